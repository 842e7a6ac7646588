/*
 * Couchbase Lite repository for assessment list documents, built on the shared model repository
 * base and bound to the ASSESSMENT_LIST document type. It narrows the inherited queries with extra
 * where expressions: a user-template flag for paging, a cqs_id match and a set of list types. Each
 * method builds one Expression and passes it, with the organization id, to the inherited
 * getPaginated or getAll.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class AssessmentListRepository
    extends CouchbaseModelRepositoryImpl<AssessmentList>
{
    private static final Logger log = LoggerFactory.getLogger(
        AssessmentListRepository.class);

    protected static final String PROPERTY_ASSESSMENT_LIST_TYPE =
        "assessment_list_type";

    /**
     * Returned by getDefaultSortBy, the base class hook that reports the sort property.
     */
    protected static final String DEFAULT_SORT_BY = "updated_at";

    public AssessmentListRepository(
        final @Autowired
        CouchbaseDbService dbService)
    {
        super(dbService, AssessmentList.class, CouchbaseDocumentType.ASSESSMENT_LIST);
    }

    @Override
    public String getDefaultSortBy()
    {
        return DEFAULT_SORT_BY;
    }

    /**
     * Without an is_user_template extended filter, paging is left unchanged. Otherwise the value
     * counts as true only when it is "true" in any letter case. For example, "TRUE" selects
     * templates, while "yes" or "1" yields false and selects documents whose flag equals false.
     */
    @Override
    public PaginatorTyped<AssessmentList> getPaginated(
        final PaginatorParams params, final Long organizationId)
    {
        if (!params.hasExtendedFilter("is_user_template")) {
            return super.getPaginated(params, organizationId);
        }

        final boolean isUserTemplate = params.getExtendedFilterValue(
            "is_user_template")
            .equalsIgnoreCase("true");

        final Expression whereExpression = Aliased.Expression.property(
            "is_user_template")
            .equalTo(Expression.booleanValue(isUserTemplate));

        return super.getPaginated(params, organizationId, whereExpression);
    }

    /**
     * Exact string match on cqs_id, passed with the organization id to the inherited getAll.
     */
    public List<AssessmentList> getByCqsId(
        final String cqsId, final Long organizationId)
    {
        final Expression whereExpression = Aliased.Expression.property("cqs_id")
            .equalTo(Expression.string(cqsId));

        return getAll(organizationId, whereExpression);
    }

    public List<AssessmentList> getAllByAssessmentListTypes(
        final Long organizationId,
        final List<String> assessmentListTypes)
    {
        // A null or empty type list means no type restriction, so the method returns whatever the
        // inherited getAll returns for the organization.
        if (CollectionUtils.isEmpty(assessmentListTypes)) {
            return getAll(organizationId);
        }

        // Each type becomes a string literal for the IN test; for example, ["A", "B"] gives
        // assessment_list_type IN ("A", "B").
        final Expression[] assessmentListTypesExpressions =
            assessmentListTypes.stream()
                .map(Expression::string)
                .toArray(Expression[]::new);

        final Expression whereExpression = Aliased.Expression.property(
            PROPERTY_ASSESSMENT_LIST_TYPE)
            .in(assessmentListTypesExpressions);

        return getAll(organizationId, whereExpression);
    }
}
