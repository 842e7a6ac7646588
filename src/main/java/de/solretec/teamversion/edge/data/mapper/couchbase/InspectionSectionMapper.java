/*
 * Builds inspection sections from update requests or templates and copies them, handing the point
 * level to InspectionPointMapper. merge matches sections by _id the same way points are matched.
 * makeFrom turns each point template into a point using the inspection's assessment lists. copy
 * duplicates a section under a new _id.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionSectionUpdateRequest;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;

public final class InspectionSectionMapper {

    public static List<InspectionSection> merge(List<InspectionSectionUpdateRequest> updateRequests, List<InspectionSection> inspectionSections) {
        final List<InspectionSection> existingInspectionSections = Optional.ofNullable(inspectionSections).orElse(List.of());

        return updateRequests
                .stream()
                .map(updateRequest -> {
                    // Existing sections need a non-null _id. A request with a null or unknown _id
                    // yields a new section, and sections no request names are dropped.
                    final InspectionSection inspectionSection = existingInspectionSections
                            .stream()
                            .filter(existingInspectionSection -> existingInspectionSection.get_id().equals(updateRequest.get_id()))
                            .findFirst()
                            .orElse(new InspectionSection());

                    // Matched sections are changed in place, and their points are merged one by
                    // one below instead of being replaced as a list.
                    BeanUtils.copyProperties(updateRequest, inspectionSection, "inspectionPoints");

                    if (updateRequest.getInspectionPoints() != null) {
                        // A section's current points are the merge targets, and a null list counts
                        // as empty. A null point list in the request keeps the existing points.
                        inspectionSection.setInspectionPoints(InspectionPointMapper.merge(updateRequest.getInspectionPoints(), inspectionSection.getInspectionPoints()));
                    }

                    return inspectionSection;
                })
                .toList();
    }

    public static InspectionSection makeFrom(InspectionSectionTemplate inspectionSectionTemplate, List<InspectionListAssessmentList> assessmentLists) {
        if (inspectionSectionTemplate == null) {
            return null;
        }

        InspectionSection inspectionSection = new InspectionSection();
        inspectionSection.set_id(Utils.getUniqueId());
        inspectionSection.setTitle(inspectionSectionTemplate.getTitle());
        inspectionSection.setDescription(inspectionSectionTemplate.getDescription());

        // A null point list in the template gives a section with no points. An assessment list
        // that cannot be resolved aborts with NoSuchElementException from the point mapper.
        for (InspectionPointTemplate inspectionPointTemplate : Optional.ofNullable(inspectionSectionTemplate.getInspectionPoints()).orElse(List.of())) {
            inspectionSection.addInspectionPoint(InspectionPointMapper.makeFrom(inspectionPointTemplate, assessmentLists));
        }

        return inspectionSection;
    }

    public static InspectionSection copy(InspectionSection model) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final InspectionSection copiedModel = new InspectionSection();
        // The copy is shallow, so points are not duplicated here and none of them get a new _id.
        BeanUtils.copyProperties(model, copiedModel);
        copiedModel.set_id(Utils.getUniqueId());

        return copiedModel;
    }

    private InspectionSectionMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
