/*
 * Stores and queries inspection list template documents through the shared Couchbase Lite model
 * repository, typed with the template document type and sorted by updated_at by default. It adds a
 * lookup by cqs_id, a distinct group listing built as a hand-written query, and a paginated
 * listing that can filter on is_user_template. It also finds which given template ids no longer
 * resolve and counts system templates. Team scoping is passed on to the inherited getAll,
 * getPaginated, getMany and findTotalCount helpers.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class InspectionListTemplateRepository extends CouchbaseModelRepositoryImpl<InspectionListTemplate> {
    private static final Logger log = LoggerFactory.getLogger(InspectionListTemplateRepository.class);

    protected static final String PROPERTY_GROUP = "group";
    /**
     * Property names matched against stored template documents.
     */
    protected static final String PROPERTY_CQS_ID = "cqs_id";
    protected static final String PROPERTY_IS_USER_TEMPLATE = "is_user_template";

    protected static final String DEFAULT_SORT_BY = "updated_at";

    public InspectionListTemplateRepository(@Autowired CouchbaseDbService dbService) {
        super(dbService, InspectionListTemplate.class, CouchbaseDocumentType.INSPECTION_LIST_TEMPLATE);
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    /**
     * Get all inspection list templates by cqs id
     *
     * @param cqsId String
     * @return List<InspectionListTemplate>
     */
    public List<InspectionListTemplate> getByCqsId(String cqsId, Long teamId) {
        // A null or blank cqsId returns a new mutable empty list without querying.
        if (Strings.isNotBlank(cqsId)) {
            return getAll(teamId, Aliased.Expression.property(PROPERTY_CQS_ID).equalTo(Expression.string(cqsId)));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * returns distinct list of groups from inspection list templates
     *
     * @return List<String>
     */
    public List<String> getGroupsDistinct(Long teamId) {
        try {
            // Filters on this repository's document type and team, a non-empty group, and no
            // deleted_at.
            Expression wheres = Aliased.Expression.property("document_type")
                .equalTo(Expression.string(documentType.documentTypeValue))
                .and(Aliased.Expression.property("team_id").equalTo(Expression.longValue(teamId)))
                .and(Aliased.Expression.property(PROPERTY_GROUP).isValued())
                .and(Aliased.Expression.property(PROPERTY_GROUP).notEqualTo(Expression.string("")))
                .and(Aliased.Expression.property("deleted_at").isNotValued());

            Query query = QueryBuilder.select(SelectResult.expression(Aliased.Expression.property(PROPERTY_GROUP)))
                .from(Aliased.DataSource.database(dbService.getDb()))
                .join(Optional.ofNullable(this.defaultJoins).orElse(new Join[]{}))
                .where(CouchbaseUtils.conjunctWheres(wheres, this.defaultWheres))
                .groupBy(Aliased.Expression.property(PROPERTY_GROUP))
                .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_GROUP)).ascending());

            List<Result> results = query.execute().allResults();

            // The case-insensitive sort sets the final order (e.g. "b", "A" becomes "A", "b"), and
            // blank-string groups are dropped.
            return results.stream()
                .map(result -> result.getString(PROPERTY_GROUP))
                .filter(Strings::isNotBlank)
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
        } catch (Exception e) {
            // Errors are logged and reported as an immutable empty list.
            log.error("Error fetching documents", e);
            return List.of();
        }
    }

    @Override
    public PaginatorTyped<InspectionListTemplate> getPaginated(PaginatorParams paginatorParams, Long teamId) {
        // Without an is_user_template extended filter, the base pagination runs with no extra
        // condition.
        if (!paginatorParams.hasExtendedFilter(PROPERTY_IS_USER_TEMPLATE)) {
            return super.getPaginated(paginatorParams, teamId);
        }

        // Any value other than "true" (case ignored), e.g. "yes" or "1", becomes false and selects
        // system templates.
        boolean isUserTemplate = paginatorParams.getExtendedFilterValue(PROPERTY_IS_USER_TEMPLATE)
            .equalsIgnoreCase("true");
        Expression whereExpression =
            Aliased.Expression.property(PROPERTY_IS_USER_TEMPLATE).equalTo(Expression.booleanValue(isUserTemplate));

        return super.getPaginated(paginatorParams, teamId, whereExpression);
    }

    /**
     * Returns the requested ids that getMany does not return for the team. For example, input [a,
     * b, c] with only a and c found gives [b]. Input order and duplicates are kept, and null or
     * empty input gives an empty list.
     */
    public List<String> findOrphanedInspectionListTemplatesIds(List<String> inspectionListTemplateIds, Long teamId) {
        if (CollectionUtils.isEmpty(inspectionListTemplateIds)) {
            return List.of();
        }

        List<String> inspectionListTemplatesIds = super.getMany(inspectionListTemplateIds, teamId)
            .stream()
            .map(AbstractCouchbaseModel::getId)
            .toList();

        // contains scans a list, so the cost grows with the product of both list sizes.
        return inspectionListTemplateIds.stream()
            .filter(val -> !inspectionListTemplatesIds.contains(val))
            .toList();
    }

    public Integer getCountSystemInspectionListTemplates(Long teamId) {
        // System templates are those whose is_user_template equals false; the count is scoped by
        // the given team id.
        Expression whereCondition = Aliased.Expression.property(PROPERTY_IS_USER_TEMPLATE).equalTo(Expression.booleanValue(false));

        return findTotalCount(teamId, whereCondition);
    }
}
