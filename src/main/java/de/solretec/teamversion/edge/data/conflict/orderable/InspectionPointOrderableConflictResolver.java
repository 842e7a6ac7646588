/*
 * Provides the inspection point hooks for AbstractOrderableConflictResolver. An entry counts as
 * added or deleted when INSPECTION_POINT_ADDED or INSPECTION_POINT_DELETED is stored as the last
 * action for the parent id and the entry's idOf value. Merging two versions of one point is passed
 * unchanged to the injected InspectionPointConflictResolver.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import com.couchbase.lite.Dictionary;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.conflict.InspectionPointConflictResolver;
import de.solretec.teamversion.edge.data.conflict.base.AbstractOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class InspectionPointOrderableConflictResolver extends AbstractOrderableConflictResolver {
    protected final InspectionPointConflictResolver inspectionPointConflictResolver;
    protected final ActionDataHelper actionDataHelper;

    @Override
    public boolean isDeleted(String parentDocumentId, Dictionary dictionary) {
        // The parent id scopes the check, so the same point id under a different parent gives an
        // independent answer.
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.INSPECTION_POINT_DELETED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public boolean isAdded(String parentDocumentId, Dictionary dictionary) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.INSPECTION_POINT_ADDED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        // Null maps are forwarded as given.
        return inspectionPointConflictResolver.resolve(documentId, localDocMap, remoteDocMap);
    }
}
