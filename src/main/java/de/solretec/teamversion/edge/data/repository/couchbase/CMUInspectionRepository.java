/*
 * Couchbase Lite repository for inspection documents of the INSPECTION type that joins each
 * inspection with its metadata fanout document. The constructor registers a left join from the
 * primary source t1 to a second copy of the database aliased t2, so inherited queries and any
 * scoped copy carry this join. Paging can be narrowed by a non-empty inspection_type filter, and
 * getScopedRepo returns either this bean or a fresh scoped copy.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.DataSource;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.Meta;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Repository;

@Repository
@DependsOn("couchbaseLiteConfig")
public class CMUInspectionRepository
    extends CouchbaseModelRepositoryImpl<CMUInspection>
{
    private static final Logger log = LoggerFactory.getLogger(
        CMUInspectionRepository.class);

    protected static final String PROPERTY_USER_ID = "user_id";

    protected static final String PROPERTY_INSPECTION_TYPE =
        "inspection_type";

    protected static final String METADATA_PROPERTY_REFERENCE_DOCUMENT_ID =
        "reference_document_id";

    protected static final String METADATA_ALIAS = "t2";

    protected static final String DEFAULT_SORT_BY = "updated_at";

    /**
     * Held only to pass to the scoped copy built in getScopedRepo.
     */
    protected final MetadataFanoutRepository metadataFanoutRepo;

    @Autowired
    public CMUInspectionRepository(
        final CouchbaseDbService dbService,
        final MetadataFanoutRepository metadataFanoutRepo)
    {
        super(dbService, CMUInspection.class, CouchbaseDocumentType.INSPECTION);

        this.metadataFanoutRepo = metadataFanoutRepo;

        // The left join keeps inspections that have no fanout document. A t2 row matches when its
        // reference_document_id equals the t1 document id and its document_type is the
        // METADATA_FANOUT value. The join relies on the primary source being aliased t1.
        final Join[] joins = new Join[] { Join.leftJoin(
                DataSource.database(dbService.getDb()).as(METADATA_ALIAS))
            .on(Meta.id.from("t1")
                .equalTo(Expression.property(
                    METADATA_PROPERTY_REFERENCE_DOCUMENT_ID).from(
                    METADATA_ALIAS))
                .and(Expression.property("document_type").from(METADATA_ALIAS)
                    .equalTo(Expression.string(CouchbaseDocumentType.METADATA_FANOUT.getDocumentTypeValue())))) };

        super.addDefaultJoins(joins);
    }

    @Override
    public String getDefaultSortBy()
    {
        return DEFAULT_SORT_BY;
    }

    public CMUInspectionRepository getScopedRepo(final Identity identity)
    {
        final Expression scope = getScope(identity);

        if (scope != null) {
            // The new instance's constructor registers the same metadata join again, and the scope
            // is added to that instance rather than to this one.
            final CMUInspectionRepository scopedRepo =
                new CMUInspectionRepository(this.dbService, metadataFanoutRepo);

            scopedRepo.addDefaultWheres(scope);

            return scopedRepo;
        }

        return this;
    }

    protected Expression getScope(final Identity identity)
    {
        return null; // Stub
    }

    @Override
    public CMUInspection save(final CMUInspection inspection)
    {
        return super.save(inspection);
    }

    @Override
    public PaginatorTyped<CMUInspection> getPaginated(
        final PaginatorParams params, final Long organizationId)
    {
        if (!params.hasExtendedFilter(PROPERTY_INSPECTION_TYPE)) {
            return super.getPaginated(params, organizationId);
        }

        final String inspectionType = params.getExtendedFilterValue(
            PROPERTY_INSPECTION_TYPE);

        // A present but null or empty inspection_type falls back to unfiltered paging instead of
        // matching the empty string.
        if (inspectionType == null || StringHelper.isNullOrEmptyString(
            inspectionType)) {
            return super.getPaginated(params, organizationId);
        }

        final Expression whereExpression = Expression.property(
                PROPERTY_INSPECTION_TYPE)
            .from("t1")
            .equalTo(Expression.string(inspectionType));

        return super.getPaginated(
            params, organizationId, whereExpression);
    }
}
