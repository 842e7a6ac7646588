/*
 * Holds a user's profile, roles, permissions and licences, and answers role and permission
 * questions from those lists. Role checks trim each entry and ignore case, while permission checks
 * trim both sides and compare case-sensitively. Null entries and null lists never match. The
 * derived flags are hidden from JSON, so they are computed on read and never written.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.logging.log4j.util.Strings;

/**
 * Domain user. Roles hold {@link Role} values (e.g. "team-admin") and permissions hold
 * {@link Permission} values (e.g. "team_inspections-view"), as stored comma-joined in the users
 * table.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Long id;
    protected Long teamId;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected String language;
    protected List<String> roles;
    protected List<String> permissions;
    protected String logo;
    protected Instant deletedAt;
    protected Instant disabledByCqsAdminAt;
    protected List<License> licenses;
    protected Instant createdAt;
    protected Instant updatedAt;

    /**
     * First and last name separated by a space; a blank part is left out.
     */
    public String getName() {
        // Example: "Ann" and null give "Ann"; "Ann" and "Lee" give "Ann Lee"; two blank parts give
        // an empty string.
        return Stream.of(firstName, lastName)
                .filter(Strings::isNotBlank)
                .collect(Collectors.joining(" "));
    }

    @JsonIgnore
    public boolean isTeamAdmin() {
        return hasRole(Role.TEAM_ADMIN);
    }

    @JsonIgnore
    public boolean isTeamLeader() {
        return hasRole(Role.TEAM_LEADER);
    }

    @JsonIgnore
    public boolean isTeamInspectorExtended() {
        return hasRole(Role.TEAM_INSPECTOR_EXTENDED);
    }

    @JsonIgnore
    public boolean isTeamCustomer() {
        return hasRole(Role.TEAM_CUSTOMER);
    }

    @JsonIgnore
    public boolean isSupportUser() {
        return hasRole(Role.SUPPORT_USER);
    }

    /**
     * A user of the mobile (CMU) app type, i.e. one with the role "current-mobile-user".
     */
    @JsonIgnore
    public boolean isCmuUser() {
        return hasRole(Role.CURRENT_MOBILE_USER);
    }

    /**
     * No role marks demo users; a user without any licence counts as one.
     */
    @JsonIgnore
    public boolean isDemoUser() {
        return licenses == null || licenses.isEmpty();
    }

    /**
     * True when the user holds every given permission; an empty list is always satisfied.
     */
    public boolean hasAllPermissions(final List<String> requiredPermissions) {
        // A null list is treated as empty, and allMatch over an empty stream is true, so a null
        // requirement passes.
        return Optional.ofNullable(requiredPermissions).orElse(List.of()).stream().allMatch(this::hasPermission);
    }

    /**
     * True when the user holds at least one of the given permissions.
     */
    public boolean hasAnyPermissions(final List<String> anyPermissions) {
        // A null or empty list gives false, because anyMatch over an empty stream finds nothing.
        return Optional.ofNullable(anyPermissions).orElse(List.of()).stream().anyMatch(this::hasPermission);
    }

    /**
     * True when the user may see only the scoped part: holds the scoped permission but not the
     * full one. Users not restricted see all.
     */
    public boolean isRestricted(final Permission fullPermission, final Permission scopedPermission) {
        // Both arguments must be non-null, since their value fields are read directly. Holding
        // only the scoped permission gives true; holding both, or neither, gives false.
        return !hasPermission(fullPermission.value) && hasPermission(scopedPermission.value);
    }

    protected boolean hasRole(final Role role) {
        // Example: a stored entry " TEAM-ADMIN " matches the role value "team-admin" after
        // trimming and ignoring case.
        return roles != null && roles.stream()
                .filter(Objects::nonNull)
                .anyMatch(r -> r.trim().equalsIgnoreCase(role.value));
    }

    protected boolean hasPermission(final String permission) {
        // A blank required permission never matches, so hasAllPermissions with a list holding ""
        // returns false even for a user who holds every other permission.
        return Strings.isNotBlank(permission) && permissions != null && permissions.stream()
                .filter(Objects::nonNull)
                .anyMatch(p -> p.trim().equals(permission.trim()));
    }
}
