/*
 * Drives the session lifecycle through the token proxy and the /manage endpoints. It covers
 * password and refresh grants, sign-out, wipes, the app type and its migration decision,
 * preference toggles, app info and the HTML index. It reads and seeds state directly through the
 * preferences helper, the cached-data repository and the routing data source, and it captures
 * standard output to check migration log lines. Tests that change the app type or move database
 * files restore them in finally blocks, so later tests again find the team app type and the
 * original files.
 */
package de.solretec.teamversion.edge.session;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.config.AppTypeRoutingDataSource;
import de.solretec.teamversion.edge.config.DataSourceConfig;
import de.solretec.teamversion.edge.config.MigrationDecisionState;
import de.solretec.teamversion.edge.data.model.entity.CachedDataEntity;
import de.solretec.teamversion.edge.data.repository.CachedDataRepository;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Sign-in and refresh, app type, sign-out, wipe, toggles, app info, UI shell. */
@ExtendWith(OutputCaptureExtension.class)
class SessionTest extends AbstractApiTest {

    @Autowired
    PreferencesHelper preferences;

    @Autowired
    CachedDataRepository cachedDataRepository;

    @Autowired
    AppTypeRoutingDataSource routingDataSource;

    /**
     * Posts an action name to /manage/invoke without a token, adding a value only when one is
     * given. Map.of rejects null values, hence the two maps.
     */
    private ResponseEntity<String> invoke(String action, Object value) {
        return call(HttpMethod.POST, "/manage/invoke", null,
                value == null ? Map.of("action", action) : Map.of("action", action, "value", value));
    }

    @Test
    void signInThenRefreshReplacesTheToken() throws Exception {
        // requestToken returns the raw reply, so both the access and the refresh token can be read
        // from it.
        ResponseEntity<String> answer = requestToken(ADMIN, ADMIN_PASSWORD, "team");
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        String token = json(answer).get("access_token").asText();
        String refreshToken = json(answer).get("refresh_token").asText();
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);

        ResponseEntity<String> refreshed = call(HttpMethod.POST, "/proxyoauth/token", null,
                Map.of("grant_type", "refresh_token", "refresh_token", refreshToken));
        assertThat(refreshed.getStatusCode()).isEqualTo(HttpStatus.OK);
        String newToken = json(refreshed).get("access_token").asText();
        // The refresh issues a different access token, and from then on the old one answers 401.
        assertThat(newToken).isNotEqualTo(token);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", newToken, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        // a client token is handed back without replacing the signed-in identity
        ResponseEntity<String> client = call(HttpMethod.POST, "/proxyoauth/token", null, Map.of("grant_type", "client_credentials"));
        // The client grant needs no user credentials.
        assertThat(client.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The client token differs from the user's, and the user's token still works after it was
        // issued.
        assertThat(json(client).get("access_token").asText()).isNotEqualTo(newToken);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", newToken, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void refreshRefusedByTheCloudSignsOut() throws Exception {
        JsonNode answer = json(requestToken(ADMIN, ADMIN_PASSWORD, "team"));
        String token = answer.get("access_token").asText();
        String refreshToken = answer.get("refresh_token").asText();
        Map<String, Object> refresh = Map.of("grant_type", "refresh_token", "refresh_token", refreshToken);
        // the refresh token is used up elsewhere, so the cloud refuses it when the program sends it
        assertThat(refreshAtCloud(refreshToken).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, "/proxyoauth/token", null, refresh).getStatusCode()).isNotEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", signInAdmin(), null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void refreshWithAnotherRefreshTokenIsDeniedWithAnEnglishMessage() throws Exception {
        String token = signInAdmin();
        // A refresh token that is not the stored one answers 401 with a fixed message key and an
        // English description. The current sign-in stays valid.
        ResponseEntity<String> answer = call(HttpMethod.POST, "/proxyoauth/token", null,
                Map.of("grant_type", "refresh_token", "refresh_token", "not-the-stored-one"));
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        JsonNode errors = json(answer).get("errors");
        assertThat(errors.get("message").asText())
                .isEqualTo("refreshing_access_token_denied_while_identity_already_loaded_for_another_user");
        assertThat(errors.get("description").asText()).startsWith("Sign-in refresh denied");
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void appTypeSwitchesAndNoMigrationDecisionIsPending() throws Exception {
        String token = signInAdmin();
        assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("team");
        // the sign-in starts the run-once work; the switch is ready once it is done
        assertThat(poll(20, () -> json(call(HttpMethod.GET, "/manage/switch-ready", null, null)).get("ready").asBoolean(), ready -> ready))
                .isTrue();
        assertThat(json(call(HttpMethod.GET, "/manage/migration-status", null, null)).get("decision_pending").asBoolean())
                .isFalse();
        // With no decision pending, posting one answers 409 Conflict with the message
        // no_migration_decision_pending.
        ResponseEntity<String> decision = call(HttpMethod.POST, "/manage/migration-decision", null, Map.of("app_type", "cmu"));
        assertThat(decision.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(json(decision).get("message").asText()).isEqualTo("no_migration_decision_pending");

        // The finally switches back to team even when an assertion fails, so later tests start on
        // the team app type.
        try {
            assertThat(invoke("set_app_type", "cmu").getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("cmu");
            // The token from before the switch stays valid after it.
            assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        } finally {
            assertThat(invoke("set_app_type", "team").getStatusCode()).isEqualTo(HttpStatus.OK);
        }
        assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("team");
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void migrationDecisionOnLegacyFlatDataWritesTheAppTypeIntoTheMigratedDb(CapturedOutput output) throws Exception {
        signInAdmin();
        // the closed cmu database, moved to the H2 root, is the legacy flat database the decision migrates into cmu/
        Path flat = Path.of(DataSourceConfig.H2_PATH, DataSourceConfig.H2_NAME + ".mv.db");
        Path cmu = Path.of(DataSourceConfig.H2_PATH, "cmu", DataSourceConfig.H2_NAME + ".mv.db");
        // The cmu database must exist and be closed before its file can be moved to the flat
        // location.
        routingDataSource.ensureInitialized("cmu");
        routingDataSource.closeAppTypeDataSource("cmu");
        Files.move(cmu, flat);
        // Marks a decision as pending, so this time the endpoint accepts it instead of answering
        // 409.
        MigrationDecisionState.setPending(true);
        try {
            assertThat(call(HttpMethod.POST, "/manage/migration-decision", null, Map.of("app_type", "cmu")).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
            assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("cmu");
            // The captured output must show the MERGE that writes the app type, touching exactly
            // one row, and no encryption error.
            assertThat(output.getOut()).contains("MERGE affected 1 row(s)").doesNotContain("Encryption error");
        } finally {
            // Cleared first, so a failing assertion cannot leave a pending decision behind for
            // other tests.
            MigrationDecisionState.setPending(false);
            // without a migrated copy the flat database goes back to cmu/
            if (Files.exists(cmu)) {
                // If the decision created cmu/ again, the flat file is a leftover and is deleted.
                Files.delete(flat);
            } else {
                Files.move(flat, cmu);
            }
            // Back to team, the app type every other test expects.
            assertThat(invoke("set_app_type", "team").getStatusCode()).isEqualTo(HttpStatus.OK);
        }
    }

    @Test
    void signOutInvalidatesTheToken() throws Exception {
        String token = signInAdmin();
        // Sign-out through invoke invalidates the token; a new sign-in yields a working one.
        assertThat(invoke("invoke_sign_out", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(call(HttpMethod.GET, "/api/v2/apps", signInAdmin(), null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void wipeEmptiesLocalDataAndResetsPreferences() throws Exception {
        String token = signInAdmin();
        // Seeds one cached row and one preference, so the wipe has something of each kind to
        // clear.
        CachedDataEntity cached = new CachedDataEntity();
        cached.setUserId(1L);
        cached.setCacheKey("/api/v2/storage/usage");
        cached.setCacheValue("{}");
        cachedDataRepository.save(cached);
        preferences.set(PreferenceKey.PERIODIC_REPLICATE_ENABLED, true);

        ResponseEntity<String> answer = invoke("invoke_wipe_current_data", null);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(answer).get("data").asText()).isEqualTo("wipe successful");
        // No cached rows remain and the preference is removed, not just reset.
        assertThat(cachedDataRepository.count()).isZero();
        assertThat(preferences.has(PreferenceKey.PERIODIC_REPLICATE_ENABLED)).isFalse();
        // The token still works after the wipe, so wiping local data does not sign out.
        assertThat(call(HttpMethod.GET, "/api/v2/apps", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void togglesAreAccepted() {
        // The toggle is stored as a Boolean preference, read back after each change.
        assertThat(invoke("set_periodic_replicate_enabled", true).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(preferences.get(PreferenceKey.PERIODIC_REPLICATE_ENABLED, Boolean.class)).isTrue();
        assertThat(invoke("set_periodic_replicate_enabled", false).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(preferences.get(PreferenceKey.PERIODIC_REPLICATE_ENABLED, Boolean.class)).isFalse();
        // These actions take no value and only have to be accepted.
        assertThat(invoke("invoke_app_closed_by_user", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(invoke("invoke_recalculate_all_metadata", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // An unknown action name answers 400 Bad Request.
        assertThat(invoke("no_such_action", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void appInfoAndIndexStoreVersionAndLocale() {
        // App info stores the version and the locale as preferences.
        assertThat(call(HttpMethod.POST, "/manage/app-info", null, Map.of("app_version", "3.0.0", "locale", "fr"))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(preferences.get(PreferenceKey.APP_VERSION, String.class)).isEqualTo("3.0.0");
        assertThat(preferences.get(PreferenceKey.APP_LOCALE, String.class)).isEqualTo("fr");

        // The index page stores locale and version from its query parameters, overwriting the
        // values just set, and renders the locale into the html lang attribute.
        ResponseEntity<String> index = call(HttpMethod.GET, "/?locale=de&appVersion=3.1.0", null, null);
        assertThat(index.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(index.getHeaders().getContentType().toString()).startsWith("text/html");
        assertThat(index.getBody()).contains("lang=\"de\"");
        assertThat(preferences.get(PreferenceKey.APP_LOCALE, String.class)).isEqualTo("de");
        assertThat(preferences.get(PreferenceKey.APP_VERSION, String.class)).isEqualTo("3.1.0");
    }

    @Test
    void unknownPathFallsBackToTheIndex() {
        // Any unknown path answers with an HTML page; the status code is not checked.
        ResponseEntity<String> answer = call(HttpMethod.GET, "/no/such/page", null, null);
        assertThat(answer.getBody()).contains("<html");
    }
}
