/*
 * Couchbase Lite repository for inspection list documents of the INSPECTION_LIST type. Besides
 * inherited paging and lookup, it finds lists by inspection item id, pages them with an optional
 * inspection_type condition on the t1 source, and builds its own query to collect distinct group
 * names. That query reuses the inherited document type, database, default joins and default
 * wheres, so any scope added to those applies there too.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CMUInspectionListRepository
    extends CouchbaseModelRepositoryImpl<CMUInspectionList>
{
    private static final Logger log = LoggerFactory.getLogger(
        CMUInspectionListRepository.class);

    protected static final String PROPERTY_GROUP = "group";
    protected static final String PROPERTY_INSPECTION_ITEM_ID =
        "inspection_item_id";
    protected static final String PROPERTY_INSPECTION_TYPE = "inspection_type";

    /**
     * Returned by getDefaultSortBy, so updated_at is the sort property this repository reports.
     */
    protected static final String DEFAULT_SORT_BY = "updated_at";

    public CMUInspectionListRepository(
        final @Autowired
        CouchbaseDbService dbService)
    {
        super(dbService, CMUInspectionList.class, CouchbaseDocumentType.INSPECTION_LIST);
    }

    @Override
    public String getDefaultSortBy()
    {
        return DEFAULT_SORT_BY;
    }

    /*
    * Returns the distinct non-blank groups of non-deleted lists, sorted
    * case-insensitively; an empty list on failure.
    */
    public List<String> getGroupsDistinct(final Long organizationId)
    {
        try {
            // Besides matching the document type, a document must have a group that is present and
            // not the empty string, and it must have no deleted_at value.
            final Expression wheres = Aliased.Expression.property(
                    "document_type")
                .equalTo(Expression.string(documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_GROUP).isValued())
                .and(Aliased.Expression.property(PROPERTY_GROUP).notEqualTo(
                    Expression.string("")))
                .and(Aliased.Expression.property(
                    "deleted_at").isNotValued());

            // Grouping by group makes each value appear once. A null defaultJoins is replaced by
            // an empty array, and defaultWheres is AND-combined with the filters above.
            final Query query = QueryBuilder.select(SelectResult.expression(
                    Aliased.Expression.property(PROPERTY_GROUP)))
                .from(Aliased.DataSource.database(dbService.getDb()))
                .join(Optional.ofNullable(defaultJoins).orElse(new Join[] { }))
                .where(CouchbaseUtils.conjunctWheres(wheres, defaultWheres))
                .groupBy(Aliased.Expression.property(PROPERTY_GROUP))
                .orderBy(
                    Ordering.expression(Aliased.Expression.property(
                            PROPERTY_GROUP))
                        .ascending());

            final List<Result> results = query.execute().allResults();

            // The database order is replaced by a case-insensitive sort, and whitespace-only names
            // that passed the empty-string test are dropped; for example, "beta", "Alpha", " "
            // comes out as "Alpha", "beta".
            return results.stream()
                .map(result -> result.getString(PROPERTY_GROUP))
                .filter(Strings::isNotBlank)
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
        } catch (final Exception e) {
            log.error("Error fetching documents", e);
        }

        return List.of();
    }

    /**
     * Passes null as the organization id, so the inspection_item_id equality is the only condition
     * handed to getAll.
     */
    public List<CMUInspectionList> getByInspectionItemId(
        final String inspectionItemId)
    {
        return getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID)
            .equalTo(Expression.string(inspectionItemId)));
    }

    @Override
    public PaginatorTyped<CMUInspectionList> getPaginated(
        final PaginatorParams params, final Long organizationId)
    {
        // Without an inspection_type extended filter, paging is left unchanged.
        if (!params.hasExtendedFilter(PROPERTY_INSPECTION_TYPE)) {
            return super.getPaginated(params, organizationId);
        }

        final String inspectionType = params.getExtendedFilterValue(
            PROPERTY_INSPECTION_TYPE);

        // The filter value is used as given, with no blank check, and compared against
        // inspection_type on the t1 source; for example, "weekly" keeps only lists whose
        // inspection_type is exactly "weekly".
        final Expression whereExpression = Expression.property(
                PROPERTY_INSPECTION_TYPE)
            .from("t1")
            .equalTo(Expression.string(inspectionType));

        return super.getPaginated(
            params, organizationId, whereExpression);
    }
}
