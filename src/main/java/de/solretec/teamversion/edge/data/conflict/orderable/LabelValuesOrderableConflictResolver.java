/*
 * Provides the label value hooks for AbstractOrderableConflictResolver. Added and deleted checks
 * use LABELVALUE_ADDED and LABELVALUE_DELETED as the stored last action for the parent id and the
 * entry's idOf value, so each check is scoped to one parent document.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import com.couchbase.lite.Dictionary;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.conflict.base.AbstractOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.ActionData;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class LabelValuesOrderableConflictResolver extends AbstractOrderableConflictResolver {
    protected final ActionDataHelper actionDataHelper;

    @Override
    public boolean isDeleted(String parentDocumentId, Dictionary dictionary) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.LABELVALUE_DELETED, parentDocumentId, idOf(dictionary));
    }

    @Override
    public boolean isAdded(String parentDocumentId, Dictionary dictionary) {
        return actionDataHelper.isStoredAsLastAction(ActionData.Type.LABELVALUE_ADDED, parentDocumentId, idOf(dictionary));
    }

    /**
     * The remote map is never read, so a null local map yields null even when a remote version
     * exists.
     */
    @Override
    public Map<String, Object> resolve(String documentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        return localDocMap; // the local version always wins
    }
}
