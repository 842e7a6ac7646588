/*
 * Reads the list of Sync Gateway sessions the backend opened, each with a session id, cookie name
 * and expiry. Unknown keys are ignored at both levels.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * Sync Gateway session(s) opened for the user; the first one is used.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncGatewaySessionRemoteResponse {

    protected List<SessionData> data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SessionData {

        @JsonProperty("session_id")
        protected String sessionId;

        @JsonProperty("cookie_name")
        protected String cookieName;

        @JsonProperty("expires_at")
        @JsonAlias("expires")
        protected Instant expiresAt;
    }
}
