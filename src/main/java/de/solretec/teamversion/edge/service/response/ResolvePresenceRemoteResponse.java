/*
 * Reads the backend's presence envelope, whose data holds the agent identity, the session count
 * and the validity flag. Unknown keys are ignored at both levels.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Presence answer of the backend: whether this device still holds a valid session.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResolvePresenceRemoteResponse {

    protected int code;

    protected String message;

    protected String description;

    protected PresenceStatus data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PresenceStatus {

        @JsonProperty("agent_identity")
        protected String agentIdentity;

        /**
         * A primitive int, so a missing key reads as 0.
         */
        @JsonProperty("concurrent_sessions")
        protected int concurrentSessions;

        /**
         * Boxed, so an absent key stays null, which is different from an explicit false.
         */
        @JsonProperty("is_valid_session")
        protected Boolean isValidSession;
    }
}
