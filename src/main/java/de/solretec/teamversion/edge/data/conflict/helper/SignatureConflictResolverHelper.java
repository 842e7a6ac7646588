package de.solretec.teamversion.edge.data.conflict.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Decides which of two versions of one signature entry to keep. A null result means the document
 * keeps no signature.
 */
@Component
@RequiredArgsConstructor
public class SignatureConflictResolverHelper {
    protected static final String PROPERTY_ID = "_id";

    protected final ActionDataHelper actionDataHelper;

    /**
     * Rules:
     * If both are null, use none
     * If remote is null, use local if it was added locally, otherwise none
     * If local is null, use remote unless it was deleted locally
     * If both have the same id, use local
     * If local was added locally, use local
     * If remote was deleted locally, use local
     * Otherwise use remote
     */
    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        if (localDocMap == null && remoteDocMap == null) {
            return null;
        } else if (remoteDocMap == null) {
            // With no remote signature, a local one not recorded as last added here is treated as
            // removed remotely, so none is kept.
            return isAdded(documentId, localDocMap) ? localDocMap : null;
        } else if (localDocMap == null) {
            // A remote signature is accepted unless the last recorded action here for its id is a
            // delete.
            return isDeleted(documentId, remoteDocMap) ? null : remoteDocMap;
        } else if (idOf(localDocMap).equals(idOf(remoteDocMap))) {
            return localDocMap;
        }

        // Both lookups run before branching, so each resolution queries the action log twice even
        // when the first flag already decides.
        boolean localDocAddedLocally = isAdded(documentId, localDocMap);
        boolean remotedDocDeletedLocally = isDeleted(documentId, remoteDocMap);

        if (localDocAddedLocally) {
            return localDocMap;
        } else if (remotedDocDeletedLocally) {
            return localDocMap;
        } else {
            return remoteDocMap;
        }
    }

    /**
     * Looks up the file attachment delete action type, keyed by the parent document id and the
     * entry's "_id".
     */
    protected boolean isDeleted(String parentDocumentId, Map<String, Object> docMap) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.FILEATTACHMENT_DELETED, parentDocumentId, idOf(docMap));
    }

    /**
     * Looks up the file attachment add action type, with the same keys as the delete check.
     */
    protected boolean isAdded(String parentDocumentId, Map<String, Object> docMap) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.FILEATTACHMENT_ADDED, parentDocumentId, idOf(docMap));
    }

    /**
     * The "_id" entry cast to String. Another value type throws ClassCastException.
     */
    protected String idOf(final Map<String, Object> docMap) {
        return (String) docMap.get(PROPERTY_ID);
    }
}
