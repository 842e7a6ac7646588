/*
 * Records label value additions and deletions on a parent document. It compares a current and a
 * previous list by id and stores one action per id that appears in only one of them.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LabelValueServiceHelper {
    private static final Logger log = LoggerFactory.getLogger(LabelValueServiceHelper.class);


    protected final ActionDataHelper actionDataHelper;


    /**
     * For example, previous [a, b] and current [b, c] store c as added and a as deleted. An id
     * present in both lists records nothing, even if its content changed. A duplicate id within
     * one list makes Collectors.toMap throw IllegalStateException before any action is stored.
     */
    public void trackChanges(String parentDocumentId, List<LabelValue> currentLabelValues, List<LabelValue> previousLabelValues) {
        Map<String, LabelValue> currentLabelValuesById = currentLabelValues.stream().collect(Collectors.toMap(LabelValue::get_id, item -> item));
        Map<String, LabelValue> previousLabelValuesById = previousLabelValues.stream().collect(Collectors.toMap(LabelValue::get_id, item -> item));

        currentLabelValues.forEach(labelValue -> {
            if (!previousLabelValuesById.containsKey(labelValue.get_id())) {
                actionDataHelper.storeAction(ActionData.Type.LABELVALUE_ADDED, parentDocumentId, labelValue.get_id());
            }
        });

        previousLabelValues.forEach(labelValue -> {
            if (!currentLabelValuesById.containsKey(labelValue.get_id())) {
                actionDataHelper.storeAction(ActionData.Type.LABELVALUE_DELETED, parentDocumentId, labelValue.get_id());
            }
        });
    }

    public LabelValueServiceHelper(final ActionDataHelper actionDataHelper) {
        this.actionDataHelper = actionDataHelper;
    }
}
