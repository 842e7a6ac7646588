/*
 * Integration tests that drive the program's HTTP API as the admin of team one and check what
 * comes back from the remote side: sign-in, own profile, team edits, member delete and restore,
 * presence, statistics and plans. One access token is kept for the whole class. Before each test
 * it is checked and renewed only when it no longer works. Tests that rename something set the old
 * value back afterwards, so tests that compare exact names pass in any order. Tests that
 * invalidate the token sign in again before they end.
 */
package de.solretec.teamversion.edge.team;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.service.PresenceService;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Own profile, team, team members, presence and the pass-throughs to the remote API, signed in as
 * the admin of the stand-in server's team one.
 */
class TeamAndProfileTest extends AbstractApiTest {

    @Autowired
    private PresenceService presenceService;

    /**
     * Static because JUnit makes a new instance for each test method by default; an instance field
     * would force a sign-in before every test.
     */
    private static String token;

    @BeforeEach
    void signedIn() throws Exception {
        // GET /api/v2/apps serves only as a probe. Any answer other than 200, such as a 401 after
        // a test revoked the token, leads to a fresh sign-in.
        if (token == null || call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode() != HttpStatus.OK) {
            token = signInAdmin();
        }
    }

    @Test
    void signInAnswersTheUserAndTeamAndRefusesAWrongPassword() throws Exception {
        // Passes no bearer token, because the token route is called while signed out.
        ResponseEntity<String> wrong = call(HttpMethod.POST, "/proxyoauth/token", null,
                Map.of("grant_type", "password", "username", ADMIN, "password", "wrong", "app_type", "team"));
        assertThat(wrong.getStatusCode().is2xxSuccessful()).isFalse();
        // The body is checked as well as the status, so an error answer that still hands out a
        // token would fail the test.
        assertThat(wrong.getBody()).doesNotContain("access_token");

        JsonNode me = json(get("/api/v2/me")).path("data");
        assertThat(me.path("email").asText()).isEqualTo(ADMIN);
        assertThat(me.path("team").path("id").asLong()).isEqualTo(1);
        JsonNode team = json(get("/api/v2/team")).path("data");
        assertThat(team.path("id").asLong()).isEqualTo(1);
        assertThat(team.path("users").findValuesAsText("email")).contains(ADMIN, "inspector@team-one.test");
    }

    @Test
    void ownProfileEditLogoAndPassword() throws Exception {
        assertThat(call(HttpMethod.PUT, "/api/v2/me?first_name=Adele", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(get("/api/v2/me")).path("data").path("first_name").asText()).isEqualTo("Adele");
        // Puts the first name back to Ada without checking the answer, so later tests see the
        // earlier profile.
        call(HttpMethod.PUT, "/api/v2/me?first_name=Ada", token, null);

        assertThat(call(HttpMethod.POST, "/api/v2/me/logo", token, form("logo", file("logo.png", PNG))).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(bytes("/api/v2/me/logo")).isEqualTo(PNG);
        // The same bytes must also be served through user id 1, which the test takes to be the
        // admin's own id.
        assertThat(bytes("/api/v2/user/1/logo")).isEqualTo(PNG);

        ResponseEntity<String> changed = call(HttpMethod.POST, "/api/v2/me/password", token, form("password", "new-secret"));
        // Only the echoed password field in the answer is checked. The shared token is used
        // afterwards without a new sign-in.
        assertThat(json(changed).path("data").path("password").asText()).isEqualTo("new-secret");
    }

    @Test
    void changeTeamSignsTheUserOut() throws Exception {
        assertThat(call(HttpMethod.PUT, "/api/v2/me/changeTeam?team_id=1", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // After the team change, the old token must be refused with 401 rather than merely giving
        // other data.
        assertThat(call(HttpMethod.GET, "/api/v2/me", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // Signs in again so the shared token is valid when the next test starts.
        token = signInAdmin();
    }

    @Test
    void registrationRoutesNeedNoToken() throws Exception {
        // Each registration-style route is posted with no token and must echo the same email back
        // under data.
        for (String path : new String[] {"/api/v2/user", "/api/v2/password/reset", "/api/v2/user/request-demo-access-for-app-type"}) {
            ResponseEntity<String> answer = call(HttpMethod.POST, path, null, Map.of("email", "new@team-three.test"));
            assertThat(json(answer).path("data").path("email").asText()).as(path).isEqualTo("new@team-three.test");
        }
        assertThat(call(HttpMethod.GET, "/api/v2/support_activity", null, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void presenceCheckReachesTheRemoteAndARevokedTokenSignsOut() throws Exception {
        // Runs the presence check directly, so the test does not depend on when the service would
        // run on its own.
        presenceService.run();
        JsonNode presence = json(call(HttpMethod.PUT, "/api/v2/me/presence", token, Map.of()));
        assertThat(presence.path("message").asText()).isEqualTo("presence_resolved");
        // The answer must carry an actual agent identity, not the literal three dots.
        assertThat(presence.path("data").path("agent_identity").asText()).isNotEqualTo("...");

        // the remote rotates the refresh token: the program's access token is revoked there
        JsonNode signedIn = json(requestToken(ADMIN, ADMIN_PASSWORD, "team"));
        // Signs in straight at the token endpoint to get both tokens. The refresh token is then
        // used at the remote, which revokes the access token stored here.
        token = signedIn.path("access_token").asText();
        refreshAtCloud(signedIn.path("refresh_token").asText());
        // The next presence run is where the program learns of the revocation, so the 401 check
        // must follow it.
        presenceService.run();
        assertThat(call(HttpMethod.GET, "/api/v2/me", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        token = signInAdmin();
    }

    @Test
    void teamDetailsUpdateLogoAndImportStatus() throws Exception {
        // A multipart POST with _method=PUT sends the logo file and the new name in one request.
        assertThat(call(HttpMethod.POST, "/api/v2/team?_method=PUT", token, form("logo", file("logo.png", PNG), "name", "Team Uno"))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(get("/api/v2/team")).path("data").path("name").asText()).isEqualTo("Team Uno");
        assertThat(bytes("/api/v2/team/logo")).isEqualTo(PNG);
        // Puts the team name back to Team One for the other tests.
        call(HttpMethod.POST, "/api/v2/team?_method=PUT", token, form("name", "Team One"));

        assertThat(json(get("/api/v2/team/import-status")).path("data").path("description").asText()).isEqualTo("completed");
    }

    @Test
    void teamMembersAndInspectors() throws Exception {
        // Member 2 is the inspector whose email is checked further down.
        assertThat(call(HttpMethod.POST, "/api/v2/team/team-member?_method=PUT", token, form("id", "2", "first_name", "Ingolf"))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // The inspector list shows the edited first name together with the last name.
        assertThat(get("/api/v2/team/inspector").getBody()).contains("Ingolf Inspector");
        call(HttpMethod.POST, "/api/v2/team/team-member?_method=PUT", token, form("id", "2", "first_name", "Ingo"));

        assertThat(json(get("/api/v2/team/team-member/2")).path("data").path("email").asText()).isEqualTo("inspector@team-one.test");
        // Deleting sets deleted_at to a text timestamp. The restore right after it sets it back to
        // null, so member 2 stays usable for other tests.
        assertThat(json(call(HttpMethod.DELETE, "/api/v2/team/team-member/2", token, null)).path("data").path("deleted_at").isTextual()).isTrue();
        assertThat(json(call(HttpMethod.POST, "/api/v2/team/team-member/restore/2", token, null)).path("data").path("deleted_at").isNull()).isTrue();
    }

    @Test
    void statisticsComeFromTheRemote() throws Exception {
        // The member count in the statistics must equal the number of users in the team answer.
        int members = json(get("/api/v2/team")).path("data").path("users").size();
        assertThat(json(get("/api/v2/team-statistics")).path("data").path("members").asInt()).isEqualTo(members);
        assertThat(json(get("/api/v2/team-member-statistics")).path("data").path("members").findValuesAsText("email")).contains(ADMIN);
        assertThat(json(get("/api/v2/team-customer-statistics")).path("data").has("inspections_by_customer")).isTrue();
    }

    @Test
    void storageUsagePlansBackupsAndHelpLinks() throws Exception {
        // 1073741824 bytes is 1 GiB (2^30).
        assertThat(json(get("/api/v2/storage/usage")).path("data").path("quota_bytes").asLong()).isEqualTo(1073741824L);
        // At least one plan must be flagged current. findValuesAsText turns the boolean into the
        // text "true".
        assertThat(json(get("/api/v2/storage-usage-plans")).path("data").path("plans").findValuesAsText("current")).contains("true");
        assertThat(json(get("/api/v2/inspection-usage-plans")).path("data").path("plans").findValuesAsText("current")).contains("true");
        assertThat(json(get("/api/v1/settings/help-links")).path("data").isArray()).isTrue();
        ResponseEntity<String> backup = call(HttpMethod.POST, "/api/v2/own-backup-tasks?type=full", token, null);
        assertThat(json(backup).path("data").path("type").asText()).isEqualTo("full");
    }

    /**
     * Fails the test on any status other than 200, naming the path in the message, then returns
     * the answer for further checks.
     */
    private ResponseEntity<String> get(String path) {
        ResponseEntity<String> answer = call(HttpMethod.GET, path, token, null);
        assertThat(answer.getStatusCode()).as(path).isEqualTo(HttpStatus.OK);
        return answer;
    }

    /**
     * Downloads with the shared token and returns only the raw body bytes.
     */
    private byte[] bytes(String path) {
        return download(path, token).getBody();
    }
}
