/*
 * Shapes a user for API output, with snake_case keys for multi-word fields. Scalars are copied by
 * Java name, so renaming a field here means that value is no longer filled.
 */
package de.solretec.teamversion.edge.controller.rest.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A user as the API shows it. The scalar Java names equal the User model's, since they are copied
 * from it by name.
 */
@Data
public class UserResponse {

    /**
     * Boxed Long, so an unset id stays null instead of becoming 0.
     */
    private Long id;

    @JsonProperty("team_id")
    private Long teamId;

    @JsonProperty("first_name")
    private String firstName;

    @JsonProperty("last_name")
    private String lastName;

    private String name;

    private String email;

    private String language;

    private String logo;

    /**
     * Each role as {"name": role}.
     */
    private List<Map<String, String>> roles;

    /**
     * Each permission as {permission: true}.
     */
    private List<Map<String, Boolean>> permissions;

    @JsonProperty("deleted_at")
    private Instant deletedAt;

    @JsonProperty("disabled_by_cqs_admin_at")
    private Instant disabledByCqsAdminAt;

}
