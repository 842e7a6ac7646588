/*
 * Works like the plain document-exists check but lets empty values through: a null value, or one
 * whose string form is empty or null, is valid without a lookup. Any other value must equal the
 * configured property of at least one document in the current team's repository, and initialize
 * must have resolved the repository and property before isValid runs.
 */
package de.solretec.teamversion.edge.common.validator;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.validator.constraints.NullEmptyOrCouchbaseDocumentExists;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.service.IdentityService;

import java.util.Objects;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class NullEmptyOrCouchbaseDocumentExistsValidator implements ConstraintValidator<NullEmptyOrCouchbaseDocumentExists, Object> {

    @Autowired
    protected IdentityService identityService;

    protected CouchbaseRepository repository;
    
    protected String propertyName;

    @Override
    public void initialize(NullEmptyOrCouchbaseDocumentExists annotation) {
        identityService = AppContextHelper.getBean(IdentityService.class);
        repository = AppContextHelper.getBean(annotation.repository());
        propertyName = annotation.property();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext cxt) {
        // Emptiness is judged by toString, so "" or an object printing as "" passes, while
        // whitespace such as " " still triggers the lookup.
        if(value == null || Objects.equals(value.toString(), "") || Objects.equals(value.toString(), null)) {
            return true;
        }
        // Only non-empty values reach the identity lookup, so a missing identity or team throws a
        // NullPointerException only for those values.
        Long teamId = identityService.getIdentity().getTeam().getId();
        return CollectionUtils.isNotEmpty(repository.findAll(
            teamId,
            Aliased.Expression.property(propertyName).equalTo(Expression.value(value))
        ));
    }

}
