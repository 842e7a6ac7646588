/*
 * Provides the inspection point template hooks for AbstractOrderableConflictResolver. An entry
 * counts as added or deleted when INSPECTION_POINT_TEMPLATE_ADDED or
 * INSPECTION_POINT_TEMPLATE_DELETED is stored as the last action for the parent id and the entry's
 * idOf value. Merging two versions of one template is passed unchanged to
 * InspectionPointTemplateConflictResolver.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import com.couchbase.lite.Dictionary;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.conflict.InspectionPointTemplateConflictResolver;
import de.solretec.teamversion.edge.data.conflict.base.AbstractOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class InspectionPointTemplateOrderableConflictResolver extends AbstractOrderableConflictResolver {
    protected final InspectionPointTemplateConflictResolver inspectionPointTemplateConflictResolver;
    protected final ActionDataHelper actionDataHelper;

    @Override
    public boolean isDeleted(String parentDocumentId, Dictionary dictionary) {
        // The template-specific type keeps these checks apart from plain inspection point actions
        // that use the same ids.
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.INSPECTION_POINT_TEMPLATE_DELETED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public boolean isAdded(String parentDocumentId, Dictionary dictionary) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.INSPECTION_POINT_TEMPLATE_ADDED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        // Null maps are forwarded as given.
        return inspectionPointTemplateConflictResolver.resolve(documentId, localDocMap, remoteDocMap);
    }
}
