/*
 * Requires a string field to be non-blank only when the current user holds the role named by the
 * annotation; for other users any value, including null, passes. The validator is a Spring
 * component that receives the identity service through its constructor, and it reads the role in
 * initialize before isValid uses it.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.validator.constraints.NotBlankForUserRole;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Role;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.service.IdentityService;

import java.util.List;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.util.Strings;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@RequiredArgsConstructor
public class NotBlankForUserRoleValidator implements ConstraintValidator<NotBlankForUserRole, String> {

    protected final IdentityService identityService;

    protected Role userRole;

    @Override
    public void initialize(NotBlankForUserRole annotation) {
        userRole = annotation.value();
    }

    @Override
    public boolean isValid(String fieldValue, ConstraintValidatorContext cxt) {
        var identity = identityService.getIdentity();
        // A null identity, user or role list collapses to an empty list here.
        List<String> currentUserRoles = Optional
            .ofNullable(identity)
            .map(Identity::getUser)
            .map(User::getRoles)
            .orElse(List.of());
        // An empty role list is thrown as an error instead of being answered with true or false.
        if (CollectionUtils.isEmpty(currentUserRoles))
            throw new IllegalStateException("Could not resolve any role from current user");
        // Roles are compared as strings against the enum's value, e.g. a user with roles
        // ["EDITOR"] must supply text when the configured role's value is "EDITOR".
        if (currentUserRoles.contains(userRole.getValue())) {
            return Strings.isNotBlank(fieldValue);
        }
        return true;
    }

}
