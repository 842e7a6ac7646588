/*
 * Resolves conflicts between local and remote Inspection document maps in four steps that all
 * write into one result map. The inherited base merge runs first. The "reports" list then goes
 * through the inherited file-attachment orderable resolver, and the customer and inspector
 * signature maps go through an injected signature helper. These later steps replace the base
 * result's values for those three keys, so they only take effect because they run after
 * super.resolve.
 */
package de.solretec.teamversion.edge.data.conflict;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.helper.SignatureConflictResolverHelper;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InspectionConflictResolver extends CouchbaseModelConflictResolver<Inspection> {
    protected static final String PROPERTY_REPORTS = "reports";
    protected static final String PROPERTY_SIGNATURE_CUSTOMER = "signature_customer";
    protected static final String PROPERTY_SIGNATURE_INSPECTOR = "signature_inspector";

    @Autowired
    protected SignatureConflictResolverHelper signatureConflictResolverHelper;

    public InspectionConflictResolver() {
        super(new Inspection());
    }

    @Override
    public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);
        resolveReports(parentDocumentId, localDocMap, remoteDocMap, resolvedDocMap);
        resolveSignature(parentDocumentId, PROPERTY_SIGNATURE_CUSTOMER, localDocMap, remoteDocMap, resolvedDocMap);
        resolveSignature(parentDocumentId, PROPERTY_SIGNATURE_INSPECTOR, localDocMap, remoteDocMap, resolvedDocMap);
        return resolvedDocMap;
    }

    /**
     * An absent or non-list reports value leaves that side null for the orderable merge. A present
     * list is copied first, so the resolver works on a list apart from the document map.
     */
    protected void resolveReports(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {
        List<Object> localReports = null;
        List<Object> remoteReports = null;

        if (localDocMap.get(PROPERTY_REPORTS) instanceof List<?> localReportItems) {
            localReports = new ArrayList<>(localReportItems);
        }
        if (remoteDocMap.get(PROPERTY_REPORTS) instanceof List<?> remoteReportItems) {
            remoteReports = new ArrayList<>(remoteReportItems);
        }


        List<Object> resolvedReports = getFileAttachmentsOrderableConflictResolver().resolveList(parentDocumentId, localReports, remoteReports);

        resolvedDocMap.put(PROPERTY_REPORTS, resolvedReports);
    }

    /**
     * Shared by both signature keys: field names the entry that is read from each side and then
     * overwritten in the result.
     */
    protected void resolveSignature(String parentDocumentId, String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {
        Map<String, Object> localSignature = null;
        Map<String, Object> remoteSignature = null;

        if (localDocMap.get(field) instanceof Map<?, ?> localSignatureMap) {
            // Jackson converts the raw map, whose key and value types are unknown here, into a
            // Map<String, Object>. An absent or non-map value leaves that side null for the
            // helper.
            localSignature = Utils.getObjectMapper().convertValue(localSignatureMap, new TypeReference<>() {});
        }
        if (remoteDocMap.get(field) instanceof Map<?, ?> remoteSignatureMap) {
            remoteSignature = Utils.getObjectMapper().convertValue(remoteSignatureMap, new TypeReference<>() {});
        }
        Map<String, Object> resolvedSignature = signatureConflictResolverHelper.resolve(parentDocumentId, localSignature, remoteSignature);
        // The helper's result replaces the base merge's value under this field.
        resolvedDocMap.put(field, resolvedSignature);
    }
}
