/*
 * Stores and looks up inspection metadata documents through the shared Couchbase Lite model
 * repository, typed with the metadata document type. Its one custom query returns all metadata
 * documents for an inspection id.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionMetaData;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class InspectionMetaDataRepository extends CouchbaseModelRepositoryImpl<InspectionMetaData> {
    public static final String PROPERTY_INSPECTION_ID = "inspection_id";

    @Autowired
    public InspectionMetaDataRepository(CouchbaseDbService dbService) {
        super(dbService, InspectionMetaData.class, CouchbaseDocumentType.INSPECTION_METADATA);
    }

    /**
     * Returns this same instance rather than a separately scoped copy.
     */
    public InspectionMetaDataRepository getScopedRepo() {
        return this;
    }

    public List<InspectionMetaData> getByInspectionId(String inspectionId) {
        // The null team id means no team restriction is added; matching is on inspection_id only.
        return getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ID).equalTo(Expression.string(inspectionId)));
    }
}
