/*
 * Checks who may reach the protected endpoints. It covers switching from the signed-in admin to
 * another account, role checks per endpoint, the token and user-agent checks, and the app packages
 * tied to a sign-in. Several tests sign in as other users and so replace the admin's identity. The
 * class runs with one instance per class, so the non-static AfterAll method can sign the admin
 * back in once all tests are done.
 */
package de.solretec.teamversion.edge.session;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.support.AbstractApiTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Switching account with wipe confirmation, app packages and the auth interceptor's rules. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccessTest extends AbstractApiTest {

    @AfterAll
    void signAdminBackIn() throws Exception {
        // Runs once after every test of the class, leaving the admin as the signed-in identity for
        // whatever runs next.
        signIn(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    void switchingAccountNeedsTheWipeConfirmation() throws Exception {
        String adminToken = signInAdmin();
        Map<String, Object> inspector = Map.of("grant_type", "password",
                "username", "inspector@team-one.test", "password", "inspector-secret", "app_type", "team");
        // A password grant for another account while the admin is loaded answers 428 Precondition
        // Required, and its description names the admin's account.
        ResponseEntity<String> first = call(HttpMethod.POST, "/proxyoauth/token", null, inspector);
        assertThat(first.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_REQUIRED);
        assertThat(json(first).get("errors").get("description").asText()).contains(ADMIN);
        // the admin stays signed in until the switch is confirmed
        assertThat(call(HttpMethod.GET, "/api/v2/apps", adminToken, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // A wrong confirmation code gets the same 428 refusal, so the switch still does not
        // happen.
        ResponseEntity<String> wrongCode = call(HttpMethod.POST, "/proxyoauth/token?confirmationCode=1", null, inspector);
        assertThat(wrongCode.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_REQUIRED);

        // After the base's signIn for the inspector, the inspector's token works and the admin's
        // earlier token answers 401. Only the current identity's token is honoured.
        String inspectorToken = signIn("inspector@team-one.test", "inspector-secret");
        assertThat(call(HttpMethod.GET, "/api/v2/apps", inspectorToken, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", adminToken, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void permissionsAndTeamCustomersAreCheckedPerEndpoint() throws Exception {
        String adminToken = signIn(ADMIN, ADMIN_PASSWORD);
        assertThat(call(HttpMethod.GET, "/api/v2/team", adminToken, null).getStatusCode()).isEqualTo(HttpStatus.OK);

        String inspectorToken = signIn("inspector@team-one.test", "inspector-secret");
        // The team endpoint answers 200 for the admin but 403 for the inspector. The customer
        // account is refused even the app list.
        assertThat(call(HttpMethod.GET, "/api/v2/team", inspectorToken, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);

        String customerToken = signIn("customer@team-one.test", "customer-secret");
        assertThat(call(HttpMethod.GET, "/api/v2/apps", customerToken, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void protectedEndpointNeedsTokenAndElectronUserAgent() throws Exception {
        String token = signIn(ADMIN, ADMIN_PASSWORD);
        // Both a missing token and an unknown token answer 401.
        assertThat(call(HttpMethod.GET, "/api/v2/apps", null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", "wrong", null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // A valid token alone is not enough: with a different user agent, the same request answers
        // 403.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, "curl/8.0");
        headers.setBearerAuth(token);
        // Sent through the raw rest client instead of call, so the User-Agent header can be set by
        // hand.
        ResponseEntity<String> browser = rest.exchange("http://127.0.0.1:" + port + "/api/v2/apps", HttpMethod.GET,
                new HttpEntity<>(headers), String.class);
        assertThat(browser.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void appPackagesComeFromTheSignIn() throws Exception {
        String token = signIn(ADMIN, ADMIN_PASSWORD);
        // The admin's sign-in lists at least the electrical and ladders packages. The package
        // query narrows the list to exactly one entry, whose assessment_list_type matches it.
        JsonNode all = json(call(HttpMethod.GET, "/api/v2/apps", token, null)).get("data");
        assertThat(all.findValuesAsText("package")).contains("electrical", "ladders");
        JsonNode one = json(call(HttpMethod.GET, "/api/v2/apps?package=electrical", token, null)).get("data");
        assertThat(one.findValuesAsText("package")).containsExactly("electrical");
        assertThat(one.findValuesAsText("assessment_list_type")).containsExactly("electrical");
    }

    @Test
    void userWithoutRoleForTheAppTypeIsRefused() throws Exception {
        String token = signIn(ADMIN, ADMIN_PASSWORD);
        // Asking for a cmu token with a user that has no role for it answers 428 with a fixed
        // English message. The admin stays signed in, and the app type is still team.
        ResponseEntity<String> answer = requestToken("inspector@team-one.test", "inspector-secret", "cmu");
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_REQUIRED);
        assertThat(json(answer).get("errors").get("description").asText()).isEqualTo("Your user has no role for this app.");
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("team");
    }
}
