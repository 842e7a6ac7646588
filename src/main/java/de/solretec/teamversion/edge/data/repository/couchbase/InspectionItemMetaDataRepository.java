/*
 * Looks up inspection item metadata documents by the inspection item they belong to. No default
 * filter or identity scope is added, and every query passes null where the other repositories pass
 * a team id.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemMetaData;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class InspectionItemMetaDataRepository extends CouchbaseModelRepositoryImpl<InspectionItemMetaData> {

    public final static String PROPERTY_INSPECTION_ITEM_ID = "inspection_item_id";

    @Autowired
    public InspectionItemMetaDataRepository(CouchbaseDbService dbService) {
        super(dbService, InspectionItemMetaData.class, CouchbaseDocumentType.INSPECTION_ITEM_METADATA);
    }

    /**
     * Takes no identity and returns this instance unchanged.
     */
    public InspectionItemMetaDataRepository getScopedRepo() {
        return this;
    }

    public List<InspectionItemMetaData> getByInspectionItemId(String inspectionItemId) {
        return getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID).equalTo(Expression.string(inspectionItemId)));
    }

    /**
     * Uses the same condition as getByInspectionItemId, but passes it to getFirstBy, with null as
     * its first and last arguments, to get one document.
     */
    public InspectionItemMetaData getFirstByInspectionItemId(String inspectionItemId) {
        return getFirstBy(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID).equalTo(Expression.string(inspectionItemId)), null);
    }

    public InspectionItemMetaData getByLastUpdatedAtByInspectionItemIds(List<String> inspectionItemIds) {
        // A null or empty id list returns null without a query; otherwise the ids become string
        // expressions for an IN condition and getLastUpdatedAtMetadataByIds picks the result, e.g.
        // ids [x, y] match documents whose inspection_item_id is x or y.
        return inspectionItemIds != null
                && !inspectionItemIds.isEmpty()
                ? getLastUpdatedAtMetadataByIds(null, Aliased.Expression.property(PROPERTY_INSPECTION_ITEM_ID).in(inspectionItemIds.stream().map(Expression::string).toArray(Expression[]::new)))
                : null;
    }
}
