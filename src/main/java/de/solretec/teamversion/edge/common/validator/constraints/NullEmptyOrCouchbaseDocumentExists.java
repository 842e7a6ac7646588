/*
 * Bean Validation constraint handled by NullEmptyOrCouchbaseDocumentExistsValidator. Like
 * CouchbaseDocumentExists, it names a repository class and a property, which default to "id". It
 * can be placed on fields, methods, parameters, type uses and other annotations.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.NullEmptyOrCouchbaseDocumentExistsValidator;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepository;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is null or empty, or a document of the repository's type whose property equals it exists in the current team.
 */
@Documented
@Constraint(validatedBy = NullEmptyOrCouchbaseDocumentExistsValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NullEmptyOrCouchbaseDocumentExists {

    // A brace-wrapped key, resolved against the validation message bundle when a violation is
    // reported.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.NullEmptyOrCouchbaseDocumentExists.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Has no default, so every use of the annotation must name a repository class.
    Class<? extends CouchbaseRepository> repository();

    /**
     * The document property compared with the value.
     */
    String property() default "id";
}
