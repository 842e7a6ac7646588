/*
 * Bean Validation constraint checked by CouchbaseDocumentExistsValidator. That validator reads the
 * repository class and the property name to look up the document.
 */
package de.solretec.teamversion.edge.common.validator.constraints;

import de.solretec.teamversion.edge.common.validator.CouchbaseDocumentExistsValidator;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepository;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A document of the repository's type whose property equals the value exists in the current team.
 */
@Documented
@Constraint(validatedBy = CouchbaseDocumentExistsValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CouchbaseDocumentExists {

    // A brace-wrapped key, resolved against the validation message bundle when a violation is
    // reported.
    String message() default "{de.solretec.teamversion.edge.common.validator.constraints.CouchbaseDocumentExists.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Has no default, so every use of the annotation must name a repository class.
    Class<? extends CouchbaseRepository> repository();

    /**
     * The document property compared with the value.
     */
    String property() default "id";
}
