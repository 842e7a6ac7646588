/*
 * Bean Validation constraint handled by HasContentTypeValidator. Its required value lists the
 * accepted types, and it can be placed on fields, methods, parameters, type uses and other
 * annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.HasContentTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The uploaded file has one of the given content types; null passes.
 */
@Documented
@Constraint(validatedBy = HasContentTypeValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HasContentType {

    // A brace-wrapped key, resolved against the validation message bundle when a violation is
    // reported.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.HasContentType.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Allowed content types, in lowercase.
     */
    String[] value();
}
