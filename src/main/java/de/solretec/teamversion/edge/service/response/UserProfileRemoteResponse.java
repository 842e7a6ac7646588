/*
 * Reads the signed-in user's profile: identity fields, team id, role names, a permission map and
 * licenses. Team and Role are separate slim classes that keep only an id or a name, so other keys
 * in those objects are dropped. Unknown keys are ignored at every level.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.License;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Profile of the signed-in user for an app type.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileRemoteResponse implements Serializable {

    /**
     * Null when the answer has no "data" key.
     */
    protected UserProfile data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserProfile implements Serializable {

        protected Long id;

        @JsonProperty("first_name")
        protected String firstName;

        @JsonProperty("last_name")
        protected String lastName;

        protected String email;

        protected String language;

        protected String logo;

        /**
         * Null when the key is absent.
         */
        @JsonProperty("deleted_at")
        protected Instant deletedAt;

        @JsonProperty("disabled_by_cqs_admin_at")
        protected Instant disabledByCqsAdminAt;

        /**
         * Only the team's id is read here; any richer team data comes from the separate team
         * answer.
         */
        protected Team team;

        protected List<Role> roles;

        /**
         * Permission name to flag; only the names are used.
         */
        protected Map<String, Object> permissions;

        /**
         * Built directly from the JSON using the data model's License class, so that class decides
         * which keys are read.
         */
        protected List<License> licenses;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Team implements Serializable {
        protected Long id;
    }

    /**
     * Keeps only the role name.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Role implements Serializable {
        protected String name;
    }
}
