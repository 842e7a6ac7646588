package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionListUpdateRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for {@link CMUInspectionList} Couchbase model
 */
public final class CMUInspectionListMapper {
    private static final Logger log = LoggerFactory.getLogger(CMUInspectionListMapper.class);

    /**
     * Merge properties from the {@link CMUInspectionListUpdateRequest} into the target {@link CMUInspectionList}
     *
     * @param updateRequest {@link CMUInspectionList} store request
     * @param inspectionList {@link CMUInspectionList} model
     * @param identity {@link Identity}
     * @param assessmentListRepo {@link AssessmentListRepository}
     * @return Target {@link CMUInspectionList} with merged properties
     */
    public static CMUInspectionList merge(
        final CMUInspectionListUpdateRequest updateRequest,
        final CMUInspectionList inspectionList,
        final Identity identity,
        final AssessmentListRepository assessmentListRepo
    ) {
        ObjectUtils.requireNonEmpty(updateRequest, "Missing source updateRequest");
        ObjectUtils.requireNonEmpty(inspectionList, "Missing target inspectionList");

        // Deep copy through serialization, so the caller's inspectionList is never modified,
        // including the nested points rewritten below. The model must be Serializable.
        final var mergedInspectionList = SerializationUtils.clone(inspectionList);
        // Spring copies every matching property, nulls included, so a null field in the request
        // clears the stored value. The three listed properties are skipped: label values and
        // sections are merged separately below, and file attachments always keep the stored value.
        BeanUtils.copyProperties(updateRequest, mergedInspectionList, new String[]{"fileAttachments", "labelValues", "inspectionSections"});

        // LabelValues
        if (updateRequest.getLabelValues() != null) {
            // A non-null list replaces all stored label values, and an empty list removes them. A
            // null list keeps them unchanged.
            final var labelValues = updateRequest.getLabelValues()
                .stream()
                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTION_LISTS))
                .toList();

            mergedInspectionList.setLabelValues(labelValues);
        }
        // InspectionSections
        if (updateRequest.getInspectionSections() != null) {
            // Sections are merged before the loop below so that points arriving with this request
            // are also resolved.
            mergedInspectionList.setInspectionSections(
                InspectionSectionMapper.merge(
                    updateRequest.getInspectionSections(),
                    mergedInspectionList.getInspectionSections()
                )
            );
        }

        // Merge all required AssessmentLists of the inspection points from the CMUInspectionList
        for (final var inspectionSection : Optional.ofNullable(mergedInspectionList.getInspectionSections()).orElse(List.of())) {
            // Both levels treat a null list as empty, so a list without sections or a section
            // without points is valid.
            for (final var inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // An id containing "assessment_lists::" is a reference to a team AssessmentList.
                // Any other id, including null, is left as it is.
                final var inspectionPointAssessmentListId = inspectionPoint.getAssessmentListId();

                // Check if the given reference is an AssessmentList::id reference and it is not already part of the InspectionList#assessmentLists
                if (Optional.ofNullable(inspectionPointAssessmentListId).map(assessmentListId -> assessmentListId.contains("assessment_lists::")).orElse(false)) {
                    // Matches on the original AssessmentList id, so several points referencing the
                    // same list share one embedded copy. For example, two points both referencing
                    // list A cause one repository fetch and one entry in assessmentLists.
                    final var existingInspectionListAssessmentList = Optional.ofNullable(mergedInspectionList.getAssessmentLists())
                        .orElse(List.of())
                        .stream()
                        .filter(assessmentList -> assessmentList.getAssessmentListId().equals(inspectionPointAssessmentListId))
                        .findFirst()
                        .orElse(null);

                    // In both branches the point ends up holding the embedded copy's _id, so a
                    // later merge no longer finds the "assessment_lists::" marker on it.
                    if (existingInspectionListAssessmentList != null) {
                        // AssessmentList::id reference has been found and is added to the AssessmentLists.
                        // Make reference to the new inspectionListAssessmentList::id
                        inspectionPoint.setAssessmentListId(existingInspectionListAssessmentList.get_id());
                    } else {
                        // A new AssessmentList::id reference found in one of the inspection points
                        // -> replace it with the new copy of the given AssessmentList
                        final var assessmentList =
                            Optional.ofNullable(assessmentListRepo.getSingle(inspectionPointAssessmentListId, identity.getTeam().getId()))
                                .orElseThrow(() -> new NoSuchElementException("Missing AssessmentList with id: " + inspectionPointAssessmentListId));
                        // An unknown id throws NoSuchElementException and aborts the whole merge.
                        // Because the work happens on a clone, the input stays untouched.
                        final var inspectionListAssessmentList = InspectionListAssessmentListMapper.makeFrom(assessmentList);

                        // Add it to the InspectionListList#assessmentLists
                        mergedInspectionList.addAssessmentList(inspectionListAssessmentList);
                        // This must run after addAssessmentList so that later points in the same
                        // loop find this copy instead of fetching the list again.
                        inspectionPoint.setAssessmentListId(inspectionListAssessmentList.get_id());
                    }
                }
            }
        }

        return mergedInspectionList;
    }

    /**
     * Makes a fully new {@link CMUInspectionList} from the given {@link InspectionListTemplate}
     * including all required {@link AssessmentList} references of the given Template.
     *
     * @param inspectionListTemplate {@link InspectionListTemplate}
     * @param identity {@link Identity}
     * @param assessmentListRepo {@link AssessmentListRepository}
     * @return Single built {@link CMUInspectionList}
     */
    public static CMUInspectionList makeFrom(
        final InspectionListTemplate inspectionListTemplate,
        final Identity identity,
        final AssessmentListRepository assessmentListRepo
    ) {
        // A null template yields null rather than an exception. Callers must handle the null
        // result.
        if (inspectionListTemplate == null) {
            return null;
        }
        final var inspectionList = new CMUInspectionList();

        // Add all properties from the template
        inspectionList.setTeamId(identity.getTeam().getId());
        // Keeps a link to the source template. All other fields below are copied from the template
        // by value.
        inspectionList.setIdTemplate(inspectionListTemplate.getId());
        inspectionList.setTitle(inspectionListTemplate.getTitle());
        inspectionList.setDescription(inspectionListTemplate.getDescription());
        inspectionList.setLanguage(inspectionListTemplate.getLanguage());
        inspectionList.setGroup(inspectionListTemplate.getGroup());
        inspectionList.setPackageName(inspectionListTemplate.getPackageName());
        inspectionList.setInstancesNotEditable(inspectionListTemplate.getInstancesNotEditable());

        // The creator is always the current user, never the template's creator.
        inspectionList.setCreator(identity.getUser().getEmail());

        // LabelValues
        if (inspectionListTemplate.getLabelValues() != null) {
            inspectionList.setLabelValues(
                inspectionListTemplate
                    .getLabelValues()
                    .stream()
                    .map(lv -> LabelValueMapper.copyFrom(lv, LabelValue.EditableBy.INSPECTION_LISTS))
                    .peek(lv -> {
                        // Each copy gets a fresh _id so it never shares an id with the template's
                        // label value.
                        lv.set_id(Utils.getUniqueId());
                        lv.setValueEditableBy(LabelValue.EditableBy.INSPECTION_LISTS);
                        // The values are set explicitly after copyFrom, so every copied label
                        // value is owned by and editable from the inspection list.
                        lv.setParentIs(LabelValue.Parent.OWNER);
                    })
                    .toList()
            );
        }

        // Merge AssessmentLists
        for (final var inspectionSectionTemplate : Optional.ofNullable(inspectionListTemplate.getInspectionSections()).orElse(List.of())) {
            // All assessment lists are collected before any section is built, because
            // InspectionSectionMapper.makeFrom receives the complete list.
            for (final var inspectionPointTemplate : Optional.ofNullable(inspectionSectionTemplate.getInspectionPoints()).orElse(List.of())) {
                // The list is re-read on every point, because addAssessmentList may create or
                // extend it during the loop.
                final var inspectionListAssessmentLists = Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of());

                // Skip if this AssessmentList is already part of the inspection list's AssessmentLists
                if (inspectionListAssessmentLists.stream().noneMatch(assessmentList -> assessmentList.getAssessmentListId().equals(inspectionPointTemplate.getAssessmentListId()))) {
                    // Each distinct id is fetched once per list. For example, template points
                    // referencing X, X and Y cause two fetches and two entries. A missing id
                    // throws NoSuchElementException.
                    final var assessmentList =
                        Optional.ofNullable(assessmentListRepo.getSingle(inspectionPointTemplate.getAssessmentListId(), identity.getTeam().getId()))
                            .orElseThrow(() -> new NoSuchElementException("Missing AssessmentList with id: " + inspectionPointTemplate.getAssessmentListId()));

                    inspectionList.addAssessmentList(InspectionListAssessmentListMapper.makeFrom(assessmentList));
                }
            }
        }

        // InspectionSections
        for (final var inspectionSectionTemplate : Optional.ofNullable(inspectionListTemplate.getInspectionSections()).orElse(List.of())) {
            // This must follow the assessment-list loop so every point reference can be resolved
            // against getAssessmentLists().
            inspectionList.addInspectionSection(InspectionSectionMapper.makeFrom(inspectionSectionTemplate, inspectionList.getAssessmentLists()));
        }

        return inspectionList;
    }

    /**
     * Copy the given {@link CMUInspectionList} <b>model</b> and resets the properties which are not allowed to be copied
     *
     * @param model {@link CMUInspectionList}
     * @param identity {@link Identity}
     * @param exactCopy If <code>false</code> the danger summary and the values of inspection list editable LabelValues will be reset
     * @return Copied and new {@link CMUInspectionList} from the given {@link CMUInspectionList} <b>model</b>
     */
    public static CMUInspectionList copy(final CMUInspectionList model, final Identity identity, final boolean exactCopy) {
        // Null throws NullPointerException.
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final var copiedModel = new CMUInspectionList();
        // This copy is shallow: nested objects are still shared with the model until they are
        // reset or cloned below.
        BeanUtils.copyProperties(model, copiedModel);

        // Reset specific properties
        copiedModel.setCreator(identity.getUser().getEmail()); // Always set current user email as creator
        copiedModel.setId(null); // A new automatically id is required
        // Both ids are cleared, so the copy is stored as a new document rather than overwriting
        // the model.
        copiedModel.set_id(null);
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setInspectionItem(null); // Reset built inspectionItem
        copiedModel.setIsSampleDocument(null); // Reset isSampleDocument
        copiedModel.setLogo(null); // Reset logo

        // Clone all nested models and copy all values in a new model to avoid reference side effects
        copiedModel.setInspectionSections(null);
        // Nulling the shared references stops edits on the copy from reaching the model. Label
        // values are rebuilt from clones below, and the copy carries no inspection sections.
        copiedModel.setLabelValues(null);

        // When exactCopy is false, the danger summary is cleared.
        if (! exactCopy) {
            copiedModel.setMostDangerousAssessmentId(null);
            copiedModel.setDangerousAssessmentsCount(null);
            copiedModel.setEarliestDeadline(null);
        }

        // LabelValues
        if (model.getLabelValues() != null) {
            // Each label value is cloned individually and given a new _id, so no instance or id is
            // shared with the source.
            copiedModel.setLabelValues(
                model
                    .getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());

                        // Reset value for editable LabelValues
                        if (! exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTION_LISTS) {
                            lv.setValue(null);
                        }
                    })
                    .toList()
            );
        }

        return copiedModel;
    }

    /**
     * Utility class - Prevent instantiation.
     */
    private CMUInspectionListMapper() {
        // Throwing here, not just making the constructor private, also blocks instantiation
        // through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
