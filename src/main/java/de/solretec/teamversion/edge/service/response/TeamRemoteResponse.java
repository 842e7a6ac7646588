/*
 * Reads the team answer as a tree: envelope, then team, its users, and each user's role names.
 * Every level is Serializable with a fixed serialVersionUID of 1L, so Java serialization of the
 * whole tree works only while every nested type stays Serializable. Unknown keys are ignored at
 * every level, so new backend fields neither fail reading nor reach storage.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The team of the signed-in user with its members and quotas. Stored whole with the team, so it
 * must read back what it writes.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamRemoteResponse implements Serializable {
    /**
     * A fixed id means bytes written earlier are still read after compatible field changes. An
     * incompatible change needs care, since the id will not flag it.
     */
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Team data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Team implements Serializable {
        @Serial
        protected static final long serialVersionUID = 1L;

        protected Long id;

        protected String name;

        protected String logo;

        /**
         * Null when the key is absent.
         */
        @JsonProperty("disabled_by_cqs_admin_at")
        protected Instant disabledByCqsAdminAt;

        /**
         * The team quota is a boxed Integer while the unassigned quota below is a Long. Both stay
         * null when missing.
         */
        @JsonProperty("inspections_quota")
        protected Integer inspectionsQuota;

        @JsonProperty("unassigned_inspections_quota")
        protected Long unassignedInspectionsQuota;

        /**
         * Kept as a free map of whatever the backend sends. Its values must be Serializable for
         * the whole object to serialize.
         */
        @JsonProperty("inspection_usage_service_plan")
        protected Map<String, Object> inspectionUsageServicePlan;

        /**
         * Each member is read with its own roles, quota and dates.
         */
        protected List<User> users;

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class User implements Serializable {
            @Serial
            protected static final long serialVersionUID = 1L;

            protected Long id;

            @JsonProperty("first_name")
            protected String firstName;

            @JsonProperty("last_name")
            protected String lastName;

            protected String email;

            protected String language;

            protected String logo;

            /**
             * Null when the key is absent or null.
             */
            @JsonProperty("deleted_at")
            protected Instant deletedAt;

            @JsonProperty("disabled_by_cqs_admin_at")
            protected Instant disabledByCqsAdminAt;

            @JsonProperty("inspections_quota")
            protected Integer inspectionsQuota;

            /**
             * Only role names are kept; any other role keys are dropped by ignoreUnknown.
             */
            protected List<Role> roles;

            @Data
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Role implements Serializable {
                @Serial
                protected static final long serialVersionUID = 1L;

                protected String name;
            }
        }
    }
}
