/*
 * Keeps one metadata fan-out document per inspection in step with the inspection's contact
 * companies. fanoutInspectionMetadata finds the document by reference_document_id through a
 * generic CouchbaseRepositoryImpl bound to the METADATA_FANOUT type. It reuses the first match or
 * starts a new map, overwrites the reference id and the customer and contractor company ids, and
 * saves the result.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MetadataFanoutRepository {

    protected static final String PROPERTY_REFERENCE_DOCUMENT_ID = "reference_document_id";
    protected static final String PROPERTY_CONTACTS_CUSTOMER_ID = "contacts_customer_id";
    protected static final String PROPERTY_CONTACTS_CONTRACTOR_ID = "contacts_contractor_id";

    /**
     * Built in the constructor rather than injected, so it shares only the database service with
     * other beans.
     */
    protected CouchbaseRepository metadataRepo;

    public MetadataFanoutRepository(@Autowired CouchbaseDbService dbService) {
        metadataRepo = new CouchbaseRepositoryImpl(dbService, CouchbaseDocumentType.METADATA_FANOUT);
    }

    /**
     * A missing contact yields a null company id, which is still written and overwrites any
     * earlier value. If several documents match, only the first is updated. The unchecked cast
     * depends on findAll returning maps.
     */
    @SuppressWarnings("unchecked")
    public void fanoutInspectionMetadata(final Inspection inspection) {
        final String inspectionId = inspection.getId();
        final String contactsCustomerId = Optional.ofNullable(inspection.getCustomerContact())
            .map(InspectionContact::getCompanyId)
            .orElse(null);
        final String contactsContractorId = Optional.ofNullable(inspection.getContractorContact())
            .map(InspectionContact::getCompanyId)
            .orElse(null);

        final Expression whereExpression = Aliased.Expression.property(PROPERTY_REFERENCE_DOCUMENT_ID).equalTo(Expression.value(inspectionId));

        final Map<String, Object> metadataMap = (Map<String, Object>) metadataRepo.findAll(null, whereExpression)
            .stream()
            .findFirst()
            .orElse(new HashMap<String, Object>());

        metadataMap.put(PROPERTY_REFERENCE_DOCUMENT_ID, inspectionId);
        metadataMap.put(PROPERTY_CONTACTS_CUSTOMER_ID, contactsCustomerId);
        metadataMap.put(PROPERTY_CONTACTS_CONTRACTOR_ID, contactsContractorId);

        metadataRepo.save(metadataMap);
    }
}
