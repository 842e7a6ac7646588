/*
 * Bean Validation constraint handled by FileReadableValidator. It has only the standard message,
 * groups and payload attributes, and can be placed on fields, methods, parameters, type uses and
 * other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.FileReadableValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The file (MultipartFile, File, FileSystemResource or path) is readable; null passes.
 */
@Documented
@Constraint(validatedBy = FileReadableValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FileReadable {

    // The default message is a key named after this annotation's full class name, looked up in the
    // validation message bundle.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.FileReadable.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
