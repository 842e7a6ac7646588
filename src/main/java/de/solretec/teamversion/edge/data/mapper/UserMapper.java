package de.solretec.teamversion.edge.data.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.controller.rest.response.UserResponse;
import de.solretec.teamversion.edge.data.model.License;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.entity.UserEntity;
import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;
import de.solretec.teamversion.edge.service.response.UserProfileRemoteResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

public final class UserMapper {

    /**
     * Shared by serializeLicenses and deserializeLicenses; it is never reconfigured after
     * construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Copies a domain user field by field into a new entity; unlike the profile overload it sets
     * no licenses and no timestamps.
     */
    public static UserEntity toEntity(User domain) {
        if (domain == null) {
            return null;
        }

        // A null list stays null instead of becoming an empty string, e.g. ["admin","editor"]
        // becomes "admin,editor" while an empty list becomes "".
        var roles = Optional.ofNullable(domain.getRoles()).map(rolesList -> String.join(",", rolesList)).orElse(null);
        var permissions = Optional.ofNullable(domain.getPermissions()).map(permissionsList -> String.join(",", permissionsList)).orElse(null);

        var entity = new UserEntity();
        entity.setId(domain.getId());
        entity.setTeamId(domain.getTeamId());
        entity.setFirstName(domain.getFirstName());
        entity.setLastName(domain.getLastName());
        entity.setEmail(domain.getEmail());
        entity.setLanguage(domain.getLanguage());
        entity.setRoles(roles);
        entity.setPermissions(permissions);
        entity.setLogo(domain.getLogo());
        entity.setDeletedAt(domain.getDeletedAt());
        entity.setDisabledByCqsAdminAt(domain.getDisabledByCqsAdminAt());

        return entity;
    }

    public static UserEntity toEntity(UserProfileRemoteResponse.UserProfile response) {
        if (response == null) {
            return null;
        }

        // A profile without a team yields a null team id instead of failing.
        var teamId = Optional.ofNullable(response.getTeam())
                .map(UserProfileRemoteResponse.Team::getId)
                .orElse(null);

        // Only each role's name is kept, joined with commas in the response's order.
        var roles = Optional.ofNullable(response.getRoles())
                .map(rolesList -> rolesList.stream()
                        .map(UserProfileRemoteResponse.Role::getName)
                        .collect(Collectors.joining(",")))
                .orElse(null);

        // Only the keys of the permissions map are kept and the values are ignored; the joined
        // order follows the map's key iteration.
        var permissions = Optional.ofNullable(response.getPermissions())
                .map(permissionsMap -> String.join(",", permissionsMap.keySet()))
                .orElse(null);

        // A missing list becomes empty, which serializeLicenses then stores as null, so "no
        // licenses" and "empty licenses" look the same on the entity.
        List<License> licenses = Optional.ofNullable(response.getLicenses())
                .orElse(List.of());

        var entity = new UserEntity();
        entity.setId(response.getId());
        entity.setTeamId(teamId);
        entity.setFirstName(response.getFirstName());
        entity.setLastName(response.getLastName());
        entity.setEmail(response.getEmail());
        entity.setLanguage(response.getLanguage());
        entity.setRoles(roles);
        entity.setPermissions(permissions);
        entity.setLogo(response.getLogo());
        entity.setDeletedAt(response.getDeletedAt());
        entity.setDisabledByCqsAdminAt(response.getDisabledByCqsAdminAt());
        entity.setLicenses(serializeLicenses(licenses));

        return entity;
    }

    /**
     * Builds one entity per team member, all carrying the team's id instead of any id on the
     * member; a null member list yields an empty, unmodifiable list.
     */
    public static List<UserEntity> toEntities(TeamRemoteResponse.Team response) {
        if (response == null) {
            return null;
        }

        var teamId = response.getId();

        return Optional.ofNullable(response.getUsers()).orElse(List.of()).stream().map(u -> {
            var roles = Optional.ofNullable(u.getRoles())
                    .map(rolesList -> rolesList.stream()
                            .map(TeamRemoteResponse.Team.User.Role::getName)
                            .collect(Collectors.joining(",")))
                    .orElse(null);

            var entity = new UserEntity();
            entity.setId(u.getId());
            entity.setTeamId(teamId);
            entity.setFirstName(u.getFirstName());
            entity.setLastName(u.getLastName());
            entity.setEmail(u.getEmail());
            entity.setLanguage(u.getLanguage());
            entity.setRoles(roles);
            entity.setPermissions("");
            entity.setLogo(u.getLogo());
            entity.setDeletedAt(u.getDeletedAt());
            entity.setDisabledByCqsAdminAt(u.getDisabledByCqsAdminAt());

            return entity;
        }).toList();
    }

    /**
     * Reverses toEntity and is the only mapper here that also carries createdAt and updatedAt and
     * decodes stored licenses.
     */
    public static User toDomain(UserEntity entity) {
        if (entity == null) {
            return null;
        }

        // Arrays.asList returns a fixed-size list, so callers cannot add or remove roles on a
        // mapped user; a null column gives a growable empty ArrayList instead. Example:
        // "admin,editor" becomes ["admin","editor"], and trailing empty parts are dropped by
        // split.
        List<String> roles = Optional.ofNullable(entity.getRoles())
                .map(value -> Arrays.asList(value.split("\\,")))
                .orElse(new ArrayList<>());

        // Spaces are removed before splitting, so "read, write" becomes ["read","write"]; roles
        // get no such trimming.
        List<String> permissions = Optional.ofNullable(entity.getPermissions())
                .map(value -> Arrays.asList(value.replaceAll(" ", "").split("\\,")))
                .orElse(new ArrayList<>());

        // Malformed or absent JSON gives an empty list.
        List<License> licenses = Optional.ofNullable(entity.getLicenses())
                .map(UserMapper::deserializeLicenses)
                .orElse(List.of());

        var domain = new User();
        domain.setId(entity.getId());
        domain.setTeamId(entity.getTeamId());
        domain.setFirstName(entity.getFirstName());
        domain.setLastName(entity.getLastName());
        domain.setEmail(entity.getEmail());
        domain.setLanguage(entity.getLanguage());
        domain.setRoles(roles);
        domain.setPermissions(permissions);
        domain.setLogo(entity.getLogo());
        domain.setDeletedAt(entity.getDeletedAt());
        domain.setDisabledByCqsAdminAt(entity.getDisabledByCqsAdminAt());
        domain.setCreatedAt(entity.getCreatedAt());
        domain.setUpdatedAt(entity.getUpdatedAt());
        domain.setLicenses(licenses);

        return domain;
    }

    /**
     * Builds the domain user straight from a profile without going through an entity; the
     * response's own licenses list is set on the user rather than a copy, and permissions become
     * an unmodifiable list of the map's keys.
     */
    public static User toDomain(UserProfileRemoteResponse.UserProfile response) {
        if (response == null) {
            return null;
        }

        var teamId = Optional.ofNullable(response.getTeam())
                .map(UserProfileRemoteResponse.Team::getId)
                .orElse(null);

        List<String> roles = Optional.ofNullable(response.getRoles())
                .map(rolesList -> rolesList.stream().map(UserProfileRemoteResponse.Role::getName).collect(Collectors.toList()))
                .orElse(new ArrayList<>());

        List<String> permissions = Optional.ofNullable(response.getPermissions())
                .map(permissionsMap -> permissionsMap.keySet().stream().toList())
                .orElse(new ArrayList<>());

        var licenses = Optional.ofNullable(response.getLicenses())
                .orElse(List.of());

        var domain = new User();
        domain.setId(response.getId());
        domain.setTeamId(teamId);
        domain.setFirstName(response.getFirstName());
        domain.setLastName(response.getLastName());
        domain.setEmail(response.getEmail());
        domain.setLanguage(response.getLanguage());
        domain.setRoles(roles);
        domain.setPermissions(permissions);
        domain.setLogo(response.getLogo());
        domain.setDeletedAt(response.getDeletedAt());
        domain.setDisabledByCqsAdminAt(response.getDisabledByCqsAdminAt());
        domain.setLicenses(licenses);

        return domain;
    }

    /**
     * BeanUtils copies every property whose name and type match, then roles and permissions are
     * overwritten with map shapes: role "admin" becomes {"name":"admin"} and permission "edit"
     * becomes {"edit":true}. Map.of rejects nulls, so a null entry in either list throws a
     * NullPointerException.
     */
    public static UserResponse toResponse(User user) {
        if (user == null) {
            return null;
        }

        UserResponse response = new UserResponse();
        BeanUtils.copyProperties(user, response);

        var roles = Optional.ofNullable(user.getRoles())
                .orElse(List.of()).stream()
                .map(r -> Map.of("name", r))
                .toList();
        var permissions = Optional.ofNullable(user.getPermissions())
                .orElse(List.of()).stream()
                .map(p -> Map.of(p, true))
                .toList();

        response.setName(user.getName());
        response.setRoles(roles);
        response.setPermissions(permissions);

        return response;
    }

    /**
     * Builds a User holding only the given id and a localized display name, e.g. id 42 gives last
     * name "(id: 42)" and a null id gives "(id: null)". I18nHelper is looked up from the
     * application context because this static class has no injection.
     */
    public static User makeUnknownUser(Long userId, Locale userLocale) {
        User user = new User();
        var i18n = AppContextHelper.getBean(I18nHelper.class);
        user.setId(userId);
        user.setFirstName(i18n.translate("common.label_unknown_user", userLocale));
        user.setLastName(String.format("(id: %s)", userId));
        return user;
    }

    /**
     * Returns null for null or empty input, so "[]" is never stored; a write failure also yields
     * null, matching the empty case.
     */
    private static String serializeLicenses(List<License> licenses) {
        if (licenses == null || licenses.isEmpty()) {
            return null;
        }

        try {
            return MAPPER.writeValueAsString(licenses);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Null input and unparsable JSON both give an empty, unmodifiable list.
     */
    private static List<License> deserializeLicenses(String licenses) {
        if (licenses == null) {
            return List.of();
        }

        var typeFactory = MAPPER.getTypeFactory();

        try {
            // The collection type is built explicitly because List<License> loses its element type
            // at runtime; without it Jackson would produce maps instead of License objects.
            return MAPPER.readValue(licenses, typeFactory.constructCollectionType(List.class, License.class));
        } catch (JsonProcessingException e) {
            return List.of();
        }
    }

    /**
     * Throwing here also stops creation through reflection.
     */
    private UserMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
