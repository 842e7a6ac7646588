/*
 * Couchbase Lite repository for inspection item documents of the INSPECTION_ITEM type. It finds
 * items by their parent inspection_id, pages them with optional inspection id and inspection type
 * conditions joined by AND, and finds the most recently updated item of an inspection.
 * getScopedRepo returns either this bean or a fresh copy, and it adds any scope condition to the
 * copy rather than to itself.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CMUInspectionItemRepository
    extends CouchbaseModelRepositoryImpl<CMUInspectionItem>
{
    private static final Logger log = LoggerFactory.getLogger(
        CMUInspectionItemRepository.class);

    public static final String PROPERTY_INSPECTION_ID = "inspection_id";

    protected static final String PROPERTY_INSPECTION_TYPE =
        "inspection_type";

    protected static final String INSPECTION_ALIAS = "t2";

    protected static final String DEFAULT_SORT_BY = "updated_at";

    /**
     * Held only so that a scoped copy can be built with the same dependencies.
     */
    protected final CMUInspectionRepository inspectionRepo;

    @Autowired
    public CMUInspectionItemRepository(
        final CouchbaseDbService dbService,
        final CMUInspectionRepository inspectionRepo)
    {
        super(dbService, CMUInspectionItem.class, CouchbaseDocumentType.INSPECTION_ITEM);

        this.inspectionRepo = inspectionRepo;
    }

    @Override
    public String getDefaultSortBy()
    {
        return DEFAULT_SORT_BY;
    }

    /**
     * Passes null as the organization id, so the inspection_id equality is the only condition
     * handed to getAll.
     */
    public List<CMUInspectionItem> getByInspectionId(
        final String inspectionId)
    {
        return getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .equalTo(Expression.string(inspectionId)));
    }

    public PaginatorTyped<CMUInspectionItem> getPaginated(
        final PaginatorParams params, final Long organizationId,
        final String inspectionId)
    {
        Expression additionalWheres = null;
        // Requests inspection_id among the selected fields before paging.
        params.addSelectableFields(List.of(PROPERTY_INSPECTION_ID));

        // The explicit argument wins over the extended filter value
        final String inspectionIdValue = Optional.ofNullable(inspectionId)
            .orElse(params.getExtendedFilterValue(PROPERTY_INSPECTION_ID));

        // A null, empty or whitespace-only id adds no inspection condition.
        if (Strings.isNotBlank(inspectionIdValue)) {
            additionalWheres = Aliased.Expression.property(
                    PROPERTY_INSPECTION_ID).equalTo(
                    Expression.string(inspectionIdValue));
        }

        final String inspectionType = params.getExtendedFilterValue(
            PROPERTY_INSPECTION_TYPE);

        // inspection_type is read from the t1 source rather than through Aliased, and is
        // AND-combined with any inspection condition. additionalWheres may still be null here when
        // no id was given.
        if (Strings.isNotBlank(inspectionType)) {
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres,
                Expression.property(PROPERTY_INSPECTION_TYPE)
                    .from("t1")
                    .equalTo(Expression.string(inspectionType)));
        }

        return super.getPaginated(
            params, organizationId, additionalWheres);
    }

    /**
     * When getScope yields a condition, a new instance with the same service and inspection
     * repository receives it as an extra default where. Otherwise the method returns this
     * instance.
     */
    public CMUInspectionItemRepository getScopedRepo(final Identity identity)
    {
        final Expression scope = getScope(identity);

        if (scope != null) {
            final CMUInspectionItemRepository scopedRepo =
                new CMUInspectionItemRepository(this.dbService, inspectionRepo);

            scopedRepo.addDefaultWheres(scope);

            return scopedRepo;
        }

        return this;
    }

    protected Expression getScope(final Identity identity)
    {
        return null; // Stub
    }

    /**
     * Delegates to the inherited getMostRecentUpdatedAt with no organization id and an
     * inspection_id equality.
     */
    public CMUInspectionItem getMostRecentUpdatedAtByInspectionId(
        final String inspectionId)
    {
        final Expression where = Aliased.Expression.property(
            PROPERTY_INSPECTION_ID).equalTo(Expression.string(inspectionId));

        return getMostRecentUpdatedAt(null, where);
    }
}
