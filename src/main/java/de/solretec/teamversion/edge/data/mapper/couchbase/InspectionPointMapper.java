/*
 * Turns inspection point update requests and templates into inspection points, and copies points.
 * merge matches requests to existing points by _id and updates the matches in place. makeFrom
 * resolves a template's assessment list to the entry given for the inspection. copy duplicates a
 * point with fresh ids and can clear the assessment results.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionPointUpdateRequest;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class InspectionPointMapper {

    public static List<InspectionPoint> merge(List<InspectionPointUpdateRequest> updateRequests, List<InspectionPoint> inspectionPoints) {
        final List<InspectionPoint> existingInspectionPoints = Optional.ofNullable(inspectionPoints).orElse(List.of());

        // The result follows the request order and holds only requested points, so existing points
        // without a request are dropped. A request whose _id is null or matches nothing yields a
        // new point, and an existing point with a null _id throws NullPointerException.
        return updateRequests
                .stream()
                .map(updateRequest -> {
                    final InspectionPoint inspectionPoint = existingInspectionPoints
                            .stream()
                            .filter(existingInspectionPoint -> existingInspectionPoint.get_id().equals(updateRequest.get_id()))
                            .findFirst()
                            .orElse(new InspectionPoint());

                    // Matched points are updated in place, so objects in the caller's list change
                    // too. Existing attachments are kept, and a null label list in the request
                    // keeps the existing labels.
                    BeanUtils.copyProperties(updateRequest, inspectionPoint, "fileAttachments", "labelValues");

                    if (updateRequest.getLabelValues() != null) {
                        final List<LabelValue> labelValues = updateRequest.getLabelValues()
                                .stream()
                                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTION_POINTS))
                                .toList();

                        inspectionPoint.setLabelValues(labelValues);
                    }

                    return inspectionPoint;
                })
                .toList();
    }

    public static InspectionPoint makeFrom(InspectionPointTemplate inspectionPointTemplate, List<InspectionListAssessmentList> assessmentLists) {
        if (inspectionPointTemplate == null) {
            return null;
        }

        final InspectionPoint inspectionPoint = new InspectionPoint();
        inspectionPoint.set_id(Utils.getUniqueId());
        inspectionPoint.setTitle(inspectionPointTemplate.getTitle());
        inspectionPoint.setDescription(inspectionPointTemplate.getDescription());

        // The point stores the _id of the entry whose assessmentListId equals the template's.
        // Example: template id A and entry {assessmentListId A, _id x9} give x9. If nothing
        // matches, NoSuchElementException is thrown.
        final InspectionListAssessmentList assessmentList = assessmentLists
                .stream()
                .filter(al -> al.getAssessmentListId().equals(inspectionPointTemplate.getAssessmentListId()))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("AssessmentList with id: " + inspectionPointTemplate.getAssessmentListId() + " not found in given assessment lists"));

        inspectionPoint.setAssessmentListId(assessmentList.get_id());

        if (inspectionPointTemplate.getLabelValues() != null) {
            // Template labels are converted as editable by INSPECTION_POINTS, and each gets a new
            // _id.
            inspectionPoint.setLabelValues(inspectionPointTemplate.getLabelValues()
                    .stream()
                    .map( lv -> LabelValueMapper.copyFrom(lv, LabelValue.EditableBy.INSPECTION_POINTS))
                    .peek( lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }

        return inspectionPoint;
    }

    public static InspectionPoint copy(InspectionPoint model, boolean exactCopy) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final InspectionPoint copiedModel = new InspectionPoint();
        // The copy is shallow and gets a fresh _id, and attachments are not carried over.
        BeanUtils.copyProperties(model, copiedModel);

        copiedModel.set_id(Utils.getUniqueId());
        copiedModel.setFileAttachments(null);
        copiedModel.setLabelValues(null);

        // A non-exact copy clears the assessment, comment, deadline, measure and responsible,
        // while title, description and assessment list stay.
        if (!exactCopy) {
            copiedModel.setAssessmentId(null);
            copiedModel.setComment(null);
            copiedModel.setDeadline(null);
            copiedModel.setMeasure(null);
            copiedModel.setResponsible(null);
        }

        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());

                        // Only labels editable by INSPECTION_POINTS lose their value in a
                        // non-exact copy.
                        if (!exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTION_POINTS) {
                            lv.setValue(null);
                        }
                    })
                    .toList());
        }

        return copiedModel;
    }

    private InspectionPointMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
