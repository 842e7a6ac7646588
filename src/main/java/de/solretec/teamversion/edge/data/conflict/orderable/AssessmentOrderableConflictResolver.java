/*
 * Fills in the assessment-specific hooks of AbstractOrderableConflictResolver. An entry counts as
 * added or deleted when ASSESSMENT_ADDED or ASSESSMENT_DELETED is stored as the last action for
 * the parent id and the entry's idOf value. Merging two versions of the same entry is left
 * entirely to the injected AssessmentConflictResolver.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import com.couchbase.lite.Dictionary;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.conflict.AssessmentConflictResolver;
import de.solretec.teamversion.edge.data.conflict.base.AbstractOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Assessments are handed over to the assessment conflict resolver directly.
 */
@Component
@RequiredArgsConstructor
public class AssessmentOrderableConflictResolver extends AbstractOrderableConflictResolver {
    protected final AssessmentConflictResolver assessmentConflictResolver;
    protected final ActionDataHelper actionDataHelper;

    @Override
    public boolean isDeleted(String parentDocumentId, Dictionary dictionary) {
        // Both the parent id and the entry's own id are passed, so a delete recorded under another
        // parent does not count here.
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.ASSESSMENT_DELETED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public boolean isAdded(String parentDocumentId, Dictionary dictionary) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.ASSESSMENT_ADDED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        // Null maps are forwarded as given.
        return assessmentConflictResolver.resolve(documentId, localDocMap, remoteDocMap);
    }
}
