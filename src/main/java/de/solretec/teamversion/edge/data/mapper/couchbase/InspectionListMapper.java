/*
 * Builds and updates inspection lists together with the assessment lists they embed. makeFrom
 * creates a list from an InspectionListTemplate: it first loads each AssessmentList that the
 * inspection points use and embeds one copy per distinct id, then maps the sections against those
 * copies. merge applies an update request to a serialized clone, then rewrites every inspection
 * point that still references a repository assessment list so that it references an embedded copy,
 * loading and embedding new ones as needed. copy duplicates a list without ids, history, sections
 * or logo. Repository lookups are scoped to the identity's team.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListUpdateRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for InspectionList.
 */
public final class InspectionListMapper {

    private static final Logger log = LoggerFactory.getLogger(InspectionListMapper.class);

    /**
     * Merges InspectionList values to inspectionList one.
     *
     * @param updateRequest       source update request
     * @param inspectionList      target inspection list to merge to
     * @param assessmentListRepo  required to extract AssessmentList from repository by id
     *
     * @return merged inspectionList
     */
    public static InspectionList merge(InspectionListUpdateRequest updateRequest, InspectionList inspectionList, Identity identity, AssessmentListRepository assessmentListRepo) {
        // Null arguments are rejected with these messages before the clone is made, so the
        // caller's list is never touched.
        ObjectUtils.requireNonEmpty(updateRequest, "Missing source updateRequest");
        ObjectUtils.requireNonEmpty(inspectionList, "Missing target inspectionList");
        // Clone target model to prevent mutation to the passed model:
        InspectionList mergedInspectionList = SerializationUtils.clone(inspectionList);
        // Spring's BeanUtils copies every request property that has a matching writable property
        // on the list, null values included; the three excluded properties get their own handling
        // below.
        BeanUtils.copyProperties(updateRequest, mergedInspectionList, "fileAttachments", "labelValues", "inspectionSections");
        // Absent label values keep the existing ones; present ones replace them, each mapped with
        // EditableBy.INSPECTION_LISTS.
        if (updateRequest.getLabelValues() != null) {
            List<LabelValue> labelValues = updateRequest.getLabelValues().stream()
                    .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTION_LISTS))
                    .toList();
            mergedInspectionList.setLabelValues(labelValues);
        }
        // Section merging is delegated to InspectionSectionMapper and runs before the loop below,
        // so points that arrive with the request are also resolved to embedded assessment lists.
        if (updateRequest.getInspectionSections() != null) {
            mergedInspectionList.setInspectionSections(
                    InspectionSectionMapper.merge(updateRequest.getInspectionSections(), mergedInspectionList.getInspectionSections())
            );
        }
        // Update AssessmentList data:
        for (InspectionSection inspectionSection : Optional.ofNullable(mergedInspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // assessmentListId at this point either be the uuid of InspectionListAssessmentList or assessment list id:
                String inspectionPointAssessmentListId = inspectionPoint.getAssessmentListId();
                // Only ids containing the repository prefix need resolving; an id without it, or a
                // null id, is taken as already pointing at an embedded copy and is left alone.
                if (Optional.ofNullable(inspectionPointAssessmentListId).map(assessmentListId -> assessmentListId.contains("assessment_lists::")).orElse(false)) {
                    // The lookup searches the embedded assessment lists of the original list,
                    // which the clone carries as well.
                    InspectionListAssessmentList existingInspectionListAssessmentList = Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of())
                            .stream()
                            .filter(assessmentList -> assessmentList.getAssessmentListId().equals(inspectionPointAssessmentListId))
                            .findFirst().orElse(null);
                    // Reusing the existing embedded copy keeps a single embedded copy per source
                    // assessment list.
                    if (existingInspectionListAssessmentList != null) {
                        inspectionPoint.setAssessmentListId(existingInspectionListAssessmentList.get_id());
                    } else {
                        // The lookup is scoped to the identity's team; a null result aborts the
                        // merge with a NoSuchElementException that names the id.
                        AssessmentList assessmentList = Optional.ofNullable(assessmentListRepo.getSingle(inspectionPointAssessmentListId, identity.getTeam().getId()))
                                .orElseThrow(() -> new NoSuchElementException("Missing AssessmentList with id: " + inspectionPointAssessmentListId));
                        InspectionListAssessmentList inspectionListAssessmentList = InspectionListAssessmentListMapper.makeFrom(assessmentList);
                        if (mergedInspectionList.getAssessmentLists() == null) {
                            mergedInspectionList.setAssessmentLists(new ArrayList<>());
                        }
                        // This check catches an assessment list already embedded earlier in this
                        // same loop. Example: two new points both reference "assessment_lists::A",
                        // which is not yet embedded. The first point adds the copy and gets its
                        // _id; the second finds that copy here and gets the same _id, although its
                        // repository lookup and mapping have still run.
                        if (!mergedInspectionList.getAssessmentLists().stream().anyMatch(item -> item.getAssessmentListId().equals(inspectionPoint.getAssessmentListId()))) {
                            mergedInspectionList.addAssessmentList(inspectionListAssessmentList);
                            inspectionPoint.setAssessmentListId(inspectionListAssessmentList.get_id());
                        } else {
                            inspectionPoint.setAssessmentListId(mergedInspectionList.getAssessmentLists().stream()
                                    .filter(item -> item.getAssessmentListId().equals(inspectionPoint.getAssessmentListId()))
                                    .findFirst().get().get_id());
                        }
                    }
                }
            }
        }

        return mergedInspectionList;
    }

    /**
     * Maps to InspectionList from inspectionListTemplate.
     *
     * @param inspectionListTemplate source InspectionListTemplate
     *
     * @return InspectionList instance
     */
    public static InspectionList makeFrom(InspectionListTemplate inspectionListTemplate, Identity identity, AssessmentListRepository assessmentListRepo) {
        if (inspectionListTemplate == null) {
            return null;
        }
        InspectionList inspectionList = new InspectionList();
        inspectionList.setIdTemplate(inspectionListTemplate.getId());
        inspectionList.setTitle(inspectionListTemplate.getTitle());
        inspectionList.setDescription(inspectionListTemplate.getDescription());
        inspectionList.setLanguage(inspectionListTemplate.getLanguage());
        inspectionList.setGroup(inspectionListTemplate.getGroup());
        inspectionList.setPackageName(inspectionListTemplate.getPackageName());
        inspectionList.setInstancesNotEditable(inspectionListTemplate.getInstancesNotEditable());
        // identity must be non-null: its user's email becomes the creator, and its team scopes the
        // repository lookups below.
        inspectionList.setCreator(identity.getUser().getEmail());
        // Template label values are converted with EditableBy.INSPECTION_LISTS, and each is given
        // a new _id.
        if (inspectionListTemplate.getLabelValues() != null) {
            inspectionList.setLabelValues(inspectionListTemplate.getLabelValues().stream()
                    .map(lv -> LabelValueMapper.copyFrom(lv, LabelValue.EditableBy.INSPECTION_LISTS))
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }
        // Create inspectionList's assessmentLists for each inspectionPoint mapped to an AssessmentList:
        for (InspectionSectionTemplate inspectionSectionTemplate : Optional.ofNullable(inspectionListTemplate.getInspectionSections()).orElse(List.of())) {
            for (InspectionPointTemplate inspectionPointTemplate : Optional.ofNullable(inspectionSectionTemplate.getInspectionPoints()).orElse(List.of())) {
                // The embedded lists are read again for each point so that copies added for
                // earlier points count in the duplicate check. Example: three points using ids A,
                // B and A load A and B once each, giving two embedded copies.
                List<InspectionListAssessmentList> inspectionListAssessmentLists = Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of());
                if (inspectionListAssessmentLists.stream()
                        .noneMatch(assessmentList -> assessmentList.getAssessmentListId().equals(inspectionPointTemplate.getAssessmentListId()))) {
                    // A missing assessment list aborts creation with a NoSuchElementException that
                    // names the id.
                    AssessmentList assessmentList = Optional.ofNullable(assessmentListRepo.getSingle(inspectionPointTemplate.getAssessmentListId(), identity.getTeam().getId()))
                            .orElseThrow(() -> new NoSuchElementException("Missing AssessmentList with id: " + inspectionPointTemplate.getAssessmentListId()));
                    inspectionList.addAssessmentList(InspectionListAssessmentListMapper.makeFrom(assessmentList));
                }
            }
        }
        // Create copy of inspectionSection with mapped inspectionPoint's and also add to this list:
        for (InspectionSectionTemplate inspectionSectionTemplate : Optional.ofNullable(inspectionListTemplate.getInspectionSections()).orElse(List.of())) {
            // Sections are mapped only after all assessment lists are embedded, because
            // InspectionSectionMapper.makeFrom receives the complete embedded list.
            inspectionList.addInspectionSection(
                    InspectionSectionMapper.makeFrom(inspectionSectionTemplate, inspectionList.getAssessmentLists())
            );
        }

        return inspectionList;
    }

    /**
     * Copies from InspectionList.
     *
     * @param model subject InspectionList
     *
     * @return copied InspectionList instance
     */
    public static InspectionList copy(InspectionList model, Identity identity, boolean exactCopy) {
        ObjectUtils.requireNonEmpty(model, "Missing model");
        InspectionList copiedModel = new InspectionList();
        // This copies every matching property by reference, including the embedded assessment
        // lists, which the copy therefore shares with the source list.
        BeanUtils.copyProperties(model, copiedModel);
        copiedModel.setCreator(identity.getUser().getEmail());
        // Do not copy ids and _ids:
        copiedModel.setId(null);
        copiedModel.set_id(null);
        // Do not copy attributes that are related to 'individual history':
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        // Do not copy the following attributes:
        copiedModel.setInspectionItem(null);
        copiedModel.setIsSampleDocument(null);
        copiedModel.setLogo(null);
        // The result has no inspection sections unless the caller sets them afterwards.
        copiedModel.setInspectionSections(null);
        copiedModel.setLabelValues(null);
        // Unless exactCopy, reset the assessment summary:
        if (!exactCopy) {
            copiedModel.setMostDangerousAssessmentId(null);
            copiedModel.setDangerousAssessmentsCount(null);
            copiedModel.setEarliestDeadline(null);
        }
        // Set new item's labelValues:
        if (model.getLabelValues() != null) {
            // Each label value is deep-cloned by serialization and given a new _id. Example: with
            // exactCopy false, a value editable by INSPECTION_LISTS is emptied while values
            // editable by others keep their content; with exactCopy true, every value is kept.
            copiedModel.setLabelValues(model.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());
                        // If exactCopy, inspection list's and user's editable label values should also be copied, otherwise:
                        if (!exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTION_LISTS)
                            lv.setValue(null);
                    })
                    .toList());
        }
        return copiedModel;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private InspectionListMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
