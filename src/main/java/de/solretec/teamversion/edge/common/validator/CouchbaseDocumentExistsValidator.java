/*
 * Checks that at least one stored document of the current user's team has a configured property
 * equal to the validated value. initialize reads the repository class and property name from the
 * annotation, and isValid queries that repository scoped by team id, so initialize must run before
 * isValid.
 */
package de.solretec.teamversion.edge.common.validator;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.validator.constraints.CouchbaseDocumentExists;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.service.IdentityService;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class CouchbaseDocumentExistsValidator implements ConstraintValidator<CouchbaseDocumentExists, Object> {

    @Autowired
    protected IdentityService identityService;

    protected CouchbaseRepository repository;
    
    protected String propertyName;

    @Override
    public void initialize(CouchbaseDocumentExists annotation) {
        // The service is looked up from the application context here, which assigns the field even
        // when field injection did not take place.
        identityService = AppContextHelper.getBean(IdentityService.class);
        repository = AppContextHelper.getBean(annotation.repository());
        propertyName = annotation.property();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext cxt) {
        // A missing identity or team makes this line throw a NullPointerException instead of
        // returning false.
        Long teamId = identityService.getIdentity().getTeam().getId();
        return CollectionUtils.isNotEmpty(repository.findAll(
            teamId,
            Aliased.Expression.property(propertyName).equalTo(Expression.value(value))
        ));
    }

}
