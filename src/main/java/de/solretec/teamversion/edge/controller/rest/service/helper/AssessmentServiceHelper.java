/*
 * Compares two versions of a document's embedded assessments by _id and stores an action for each
 * assessment that appeared or disappeared. Assessments present in both versions produce no action,
 * whatever their other fields hold.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class AssessmentServiceHelper {

    protected final ActionDataHelper actionDataHelper;

    public void trackChanges(String parentDocumentId, List<Assessment> currentAssessments, List<Assessment> previousAssessments) {
        // Collectors.toMap throws IllegalStateException if two assessments in one list share an
        // _id, so ids must be unique within each list.
        Map<String, Assessment> currentAssessmentsById = currentAssessments.stream()
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        Map<String, Assessment> previousAssessmentsById = previousAssessments.stream()
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));

        // Example: previous ids {a, b} and current ids {b, c} store ASSESSMENT_ADDED for c and
        // ASSESSMENT_DELETED for a, while b is skipped.
        currentAssessments.forEach(assessment -> {
            if (!previousAssessmentsById.containsKey(assessment.get_id()))
                actionDataHelper.storeAction(ActionData.Type.ASSESSMENT_ADDED, parentDocumentId, assessment.get_id());
        });

        previousAssessments.forEach(assessment -> {
            if (!currentAssessmentsById.containsKey(assessment.get_id()))
                actionDataHelper.storeAction(ActionData.Type.ASSESSMENT_DELETED, parentDocumentId, assessment.get_id());
        });
    }
}
