/*
 * Decides which of two versions of one child map, the local or the remote, survives a sync
 * conflict under a parent document id, and returns null when neither should be kept. To decide, it
 * asks the injected ActionDataHelper whether FILEATTACHMENT_ADDED or FILEATTACHMENT_DELETED is
 * stored as the last action for that parent and the map's _id value.
 */
package de.solretec.teamversion.edge.data.conflict.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LogoConflictResolverHelper {
    protected static final String PROPERTY_ID = "_id";

    protected final ActionDataHelper actionDataHelper;

    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        if (localDocMap == null && remoteDocMap == null) {
            return null;
        } else if (remoteDocMap == null) {
            return isAdded(documentId, localDocMap) ? localDocMap : null;
        } else if (localDocMap == null) {
            return isDeleted(documentId, remoteDocMap) ? null : remoteDocMap;
        } else if (idOf(localDocMap).equals(idOf(remoteDocMap))) {
            return localDocMap;
        }

        // Example: local id a and remote id b. Remote wins only when a was not last added and b
        // was not last deleted; otherwise local wins.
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

    protected boolean isDeleted(String parentDocumentId, Map<String, Object> docMap) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.FILEATTACHMENT_DELETED, parentDocumentId, idOf(docMap));
    }

    protected boolean isAdded(String parentDocumentId, Map<String, Object> docMap) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.FILEATTACHMENT_ADDED, parentDocumentId, idOf(docMap));
    }

    protected String idOf(final Map<String, Object> docMap) {
        return (String) docMap.get(PROPERTY_ID);
    }
}
