/*
 * Stores and queries inspection list documents through the shared Couchbase Lite model repository,
 * typed with the inspection list document type and sorted by updated_at by default. Most lookups
 * call the inherited getAll, getAllWithSelect and getMostRecentUpdatedAt helpers with a null team
 * id and an extra where expression. getGroupsDistinct instead builds its own query on dbService's
 * database, reusing the inherited defaultJoins and defaultWheres. Both save paths first copy team,
 * inspector and customer ids from the attached inspection and inspection item onto the model, then
 * delegate to the parent save.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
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
public class InspectionListRepository extends CouchbaseModelRepositoryImpl<InspectionList> {
    private static final Logger log = LoggerFactory.getLogger(InspectionListRepository.class);

    /**
     * Document property names used in the where expressions and select results below.
     */
    protected static final String PROPERTY_GROUP = "group";
    protected static final String PROPERTY_INSPECTION_ITEM_ID = "inspection_item_id";

    /**
     * Returned by getDefaultSortBy as this repository's default sort field.
     */
    protected static final String DEFAULT_SORT_BY = "updated_at";


    public InspectionListRepository(@Autowired CouchbaseDbService dbService) {
        super(dbService, InspectionList.class, CouchbaseDocumentType.INSPECTION_LIST);
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    /**
     * returns distinct list of groups from inspection lists
     *
     * @return List<String>
     */
    public List<String> getGroupsDistinct(Long teamId) {
        try {
            // Keeps only documents of this repository's type for the given team that have a
            // non-empty group and no deleted_at.
            Expression wheres = Aliased.Expression.property("document_type")
                .equalTo(Expression.string(documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_GROUP).isValued())
                .and(Aliased.Expression.property(PROPERTY_GROUP).notEqualTo(Expression.string("")))
                .and(Aliased.Expression.property("deleted_at").isNotValued())
                .and(Aliased.Expression.property("team_id").equalTo(Expression.longValue(teamId)));

            // Grouping by group yields one row per distinct value; defaultJoins may be null, so an
            // empty join array is used in that case, and conjunctWheres combines the filter with
            // defaultWheres.
            Query query = QueryBuilder.select(SelectResult.expression(Aliased.Expression.property(PROPERTY_GROUP)))
                .from(Aliased.DataSource.database(dbService.getDb()))
                .join(Optional.ofNullable(this.defaultJoins).orElse(new Join[]{}))
                .where(CouchbaseUtils.conjunctWheres(wheres, this.defaultWheres))
                .groupBy(Aliased.Expression.property(PROPERTY_GROUP))
                .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_GROUP)).ascending());

            List<Result> results = query.execute().allResults();
            // The case-insensitive sort decides the final order whatever the query returned, e.g.
            // "b", "A", "c" becomes "A", "b", "c". The blank filter also drops whitespace-only
            // groups that pass the query's empty-string check. Groups differing only in case stay
            // separate entries.
            return results.stream()
                .map(result -> result.getString(PROPERTY_GROUP))
                .filter(Strings::isNotBlank)
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure while building or running the query is logged and turned into an
            // immutable empty list, so callers cannot tell an error from having no groups.
            log.error("Error fetching documents", e);
            return List.of();
        }
    }

    /**
     * Get all inspection list items by inspection item id
     *
     * @param inspectionItemId String
     * @return List<InspectionList>
     */
    public List<InspectionList> getByInspectionItemId(String inspectionItemId) {
        // The null team id means this call adds no team restriction; matching is on
        // inspection_item_id only.
        return getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID).equalTo(Expression.string(inspectionItemId)));
    }

    /**
     * Get all non-deleted inspection list items by inspection item id that have a most dangerous assessment,
     * selecting only the most dangerous assessment and assessmentlists properties.
     *
     * @param inspectionItemId String
     * @return List<InspectionList>
     */
    public List<InspectionList> getByInspectionItemIdMostDangerousAssessmentOnly(String inspectionItemId) {
        // Only these two properties are selected, so the returned models carry no other document
        // fields.
        List<SelectResult> selects = List.of(
            SelectResult.expression(Aliased.Expression.property("most_dangerous_assessment")),
            SelectResult.expression(Aliased.Expression.property("assessmentlists"))
        );

        // Besides matching the item id, rows must have a most_dangerous_assessment and must not be
        // soft-deleted (deleted_at unset).
        Expression whereCondition = Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID).equalTo(Expression.string(inspectionItemId))
            .and(Aliased.Expression.property("most_dangerous_assessment").isValued())
            .and(Aliased.Expression.property("deleted_at").isNotValued());

        return getAllWithSelect(null, whereCondition, null, selects);
    }

    /**
     * Fetch most recent item by inspection item id, including deleted ones
     *
     * @param inspectionItemId String
     * @return InspectionList
     */
    public InspectionList getMostRecentUpdatedAtByInspectionItemIdAlthoughIsDeleted(String inspectionItemId) {
        // Null team id; the inherited helper's name indicates that deleted documents are also
        // considered.
        return getMostRecentUpdatedAtAlthoughIsDeleted(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID)
            .equalTo(Expression.string(inspectionItemId)));
    }

    public InspectionList getMostRecentUpdatedAt(List<String> ids, Long teamId) {
        // Passes null as the third argument of the inherited three-argument overload.
        return getMostRecentUpdatedAt(ids, teamId, null);
    }

    /**
     * Looks up a single document by its id with no deleted_at filter and selects only
     * inspection_item_id. Returns null when no document has that id.
     */
    public String getParentInspectionItemIdAlthoughIsDeleted(String id) {
        List<SelectResult> selects = List.of(
            SelectResult.expression(Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID))
        );

        Expression whereCondition = Aliased.Meta.id.equalTo(Expression.string(id));

        List<InspectionList> inspectionLists = getAllWithSelect(null, whereCondition, null, selects);
        if (inspectionLists.isEmpty()) {
            return null;
        }

        return inspectionLists.get(0).getInspectionItemId();
    }

    /**
     * Same lookup as getParentInspectionItemIdAlthoughIsDeleted, but soft-deleted documents are
     * excluded, so it also returns null for a deleted list.
     */
    public String getParentInspectionItemId(String id) {
        List<SelectResult> selects = List.of(
            SelectResult.expression(Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID))
        );

        Expression whereCondition = Aliased.Meta.id.equalTo(Expression.string(id))
            .and(Aliased.Expression.property("deleted_at").isNotValued());

        List<InspectionList> inspectionLists = getAllWithSelect(null, whereCondition, null, selects);
        if (inspectionLists.isEmpty()) {
            return null;
        }

        return inspectionLists.get(0).getInspectionItemId();
    }

    /**
     * The team id is set only when it is missing, taken from the first non-null source in this
     * order: inspection item, inspection, the inspection item's inspection. If none has one, it
     * stays null. Inspector and customer ids are overwritten whenever an inspection or inspection
     * item is attached, even when the source value is null.
     */
    private void setTeamIdInspectorIdAndCustomerId(InspectionList transientModel) {
        if (transientModel.getTeamId() == null) {
            if (transientModel.getInspectionItem() != null
                && transientModel.getInspectionItem().getTeamId() != null) {
                transientModel.setTeamId(transientModel.getInspectionItem().getTeamId());
            } else if (transientModel.getInspection() != null
                && transientModel.getInspection().getTeamId() != null) {
                transientModel.setTeamId(transientModel.getInspection().getTeamId());
            } else if (transientModel.getInspectionItem() != null
                && transientModel.getInspectionItem().getInspection() != null
                && transientModel.getInspectionItem().getInspection().getTeamId() != null) {
                transientModel.setTeamId(transientModel.getInspectionItem().getInspection().getTeamId());
            }
        }

        if (transientModel.getInspection() != null) {
            transientModel.setInspectorId(transientModel.getInspection().getInspectorId());
        }

        if (transientModel.getInspectionItem() != null) {
            transientModel.setCustomerId(transientModel.getInspectionItem().getCustomerId());
        }
    }

    @Override
    public InspectionList save(InspectionList transientModel) {
        // Mutates the passed model in place before the base class persists it.
        setTeamIdInspectorIdAndCustomerId(transientModel);

        return super.save(transientModel);
    }

    @Override
    public InspectionList saveAlthoughIsDeleted(InspectionList transientModel) {
        setTeamIdInspectorIdAndCustomerId(transientModel);

        return super.saveAlthoughIsDeleted(transientModel);
    }
}
