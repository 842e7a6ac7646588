/*
 * Bean Validation constraint handled by MaxFileSizeValidator. Its required value sets the limit,
 * and it can be placed on fields, methods, parameters, type uses and other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.MaxFileSizeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The file is at most the given size in kB; null passes.
 */
@Documented
@Constraint(validatedBy = MaxFileSizeValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxFileSize {

    // The default message is a key named after this annotation's full class name, looked up in the
    // validation message bundle.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Largest allowed size in kB.
     */
    long value();
}
