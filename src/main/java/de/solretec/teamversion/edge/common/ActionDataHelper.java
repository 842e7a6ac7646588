/*
 * Records and queries document actions through the action data repository, keyed by a tag built as
 * "first/second" from two IDs. storeAction and isStoredAsLastAction build the tag the same way
 * from the parent and document IDs, so a stored action can later be checked against the newest
 * entry for that tag. deleteActions removes entries by a prefix of the parent document ID.
 */
package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.data.mapper.ActionDataMapper;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.entity.ActionDataEntity;
import de.solretec.teamversion.edge.data.repository.ActionDataRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActionDataHelper {

    private static final Logger log = LoggerFactory.getLogger(ActionDataHelper.class);

    protected final ActionDataRepository actionDataRepository;

    /**
     * Two %s slots: parent "p1" and document "d7" give the tag "p1/d7".
     */
    protected final String tagTemplate = "%s/%s";

    public void storeAction(final ActionData.Type type, final String parentDocumentId, final String documentId) {
        String tag = String.format(tagTemplate, parentDocumentId, documentId);
        actionDataRepository.save(ActionDataMapper.toEntity(new ActionData(type, tag, parentDocumentId)));
    }

    /**
     * The tag comes from the section and checkpoint IDs, so isStoredAsLastAction finds these
     * entries only when it is given the section ID and the checkpoint ID in place of the parent
     * and document IDs.
     */
    public void storeActionForInspectionPoints(final ActionData.Type type, final String sectionId, final String checkpointId, final String parentDocumentId) {
        String tag = String.format(tagTemplate, sectionId, checkpointId);
        actionDataRepository.save(ActionDataMapper.toEntity(new ActionData(type, tag, parentDocumentId)));
    }

    /**
     * Takes the entry with the highest ID for the tag and compares its stored type text with the
     * enum name; with no entry the result is false.
     */
    public boolean isStoredAsLastAction(final ActionData.Type type, final String parentDocumentId, final String documentId) {
        String tag = String.format(tagTemplate, parentDocumentId, documentId);

        return actionDataRepository.findFirstByTagOrderByIdDesc(tag)
                .map(entity -> entity.getType().equals(type.name()))
                .orElse(false);
    }

    /**
     * Matches by prefix, so "p1" also removes entries whose parent ID is "p10".
     */
    public void deleteActions(final String parentDocumentId) {
        actionDataRepository.deleteByParentDocumentIdStartingWith(parentDocumentId);
    }

    public List<ActionDataEntity> getAll() {
        return actionDataRepository.findAll();
    }

    public ActionDataHelper(final ActionDataRepository actionDataRepository) {
        this.actionDataRepository = actionDataRepository;
    }
}
