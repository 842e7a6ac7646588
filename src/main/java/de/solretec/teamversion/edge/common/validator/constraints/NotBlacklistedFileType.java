/*
 * Bean Validation constraint handled by NotBlacklistedFileTypeValidator. It has only the standard
 * message, groups and payload attributes, and can be placed on fields, methods, parameters, type
 * uses and other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.NotBlacklistedFileTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The uploaded file has a valid name and no blacklisted extension.
 */
@Documented
@Constraint(validatedBy = NotBlacklistedFileTypeValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotBlacklistedFileType {

    // A brace-wrapped key, resolved against the validation message bundle when a violation is
    // reported.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.NotBlacklistedFileType.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
