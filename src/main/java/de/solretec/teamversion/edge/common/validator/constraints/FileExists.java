/*
 * Bean Validation constraint handled by FileExistsValidator. It has only the standard message,
 * groups and payload attributes, and can be placed on fields, methods, parameters, type uses and
 * other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.FileExistsValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The file (MultipartFile, File, FileSystemResource or path) exists; null passes.
 */
@Documented
@Constraint(validatedBy = FileExistsValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FileExists {

    // A brace-wrapped key, resolved against the validation message bundle when a violation is
    // reported.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.FileExists.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
