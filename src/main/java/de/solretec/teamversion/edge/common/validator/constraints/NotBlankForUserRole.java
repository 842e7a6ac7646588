/*
 * Bean Validation constraint handled by NotBlankForUserRoleValidator. Its required Role value
 * names the role, and the validator checks it against the current user. It can be placed on
 * fields, methods, parameters, type uses and other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.data.model.Role;
import de.solretec.teamversion.edge.common.validator.NotBlankForUserRoleValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is not blank when the current user has the given role.
 */
@Documented
@Constraint(validatedBy = NotBlankForUserRoleValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotBlankForUserRole {

    // The default message is a key named after this annotation's full class name, looked up in the
    // validation message bundle.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.NotBlankForUserRole.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * The role for which the value must not be blank.
     */
    Role value();
}
