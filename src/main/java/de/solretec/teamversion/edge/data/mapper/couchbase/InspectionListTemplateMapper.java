/*
 * Builds inspection list template documents from REST requests, merges updates into stored
 * templates, and copies existing templates. Store requests go through the shared
 * CouchbaseModelMapper. Imports and updates go through merge, which clones the target and rebuilds
 * its section and point tree from the request. Both creation paths stamp the caller's team and
 * default the creator to the caller's email. An import also rewrites each point's assessment list
 * id through a map from source ids to target ids. Copying produces a new user template that refers
 * back to its source.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class InspectionListTemplateMapper {

    private static final CouchbaseModelMapper<InspectionListTemplate> cbModelMapper = new CouchbaseModelMapper<>(InspectionListTemplate.class);

    public static InspectionListTemplate toCouchbaseModel(InspectionListTemplateStoreRequest request, Identity identity) {
        final InspectionListTemplate model = cbModelMapper.toCouchbaseModel(request);

        // A fresh random UUID always replaces any cqsId carried by the request, and the team
        // always comes from the caller's identity rather than the request.
        model.setCqsId(UUID.randomUUID().toString());
        model.setTeamId(identity.getTeam().getId());

        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        return model;
    }

    public static InspectionListTemplate toCouchbaseModel(InspectionListTemplateImportRequest importRequest, Map<String, String> assessmentListsMapping, Identity identity) {
        ObjectUtils.requireNonEmpty(importRequest, "Missing source importRequest");

        // Merging into an empty template with the mapping translates every inspection point's
        // assessmentListId, and any unmapped id aborts the import with IllegalStateException.
        InspectionListTemplate inspectionListTemplate = merge(importRequest, new InspectionListTemplate(), assessmentListsMapping);

        inspectionListTemplate.setTeamId(identity.getTeam().getId());

        if (Objects.isNull(inspectionListTemplate.getCreator())) {
            inspectionListTemplate.setCreator(identity.getUser().getEmail());
        }

        // Only sample documents keep the request's user-template flag, with null read as false,
        // and every other import becomes a user template. Example: isSampleDocument true and
        // isUserTemplate null gives false, while isSampleDocument null gives true.
        if (Boolean.TRUE.equals(importRequest.getIsSampleDocument())) {
            inspectionListTemplate.setIsUserTemplate(Boolean.TRUE.equals(importRequest.getIsUserTemplate()));
        } else {
            inspectionListTemplate.setIsUserTemplate(true);
        }

        inspectionListTemplate.setId(null);

        return inspectionListTemplate;
    }

    /**
     * A null mapping leaves each point's assessmentListId exactly as copied from the request.
     */
    public static InspectionListTemplate merge(InspectionListTemplateStoreRequest storeRequest, InspectionListTemplate inspectionListTemplate) {
        return merge(storeRequest, inspectionListTemplate, null);
    }

    public static InspectionListTemplate merge(InspectionListTemplateStoreRequest storeRequest, InspectionListTemplate inspectionListTemplate, Map<String, String> assessmentListsMapping) {
        ObjectUtils.requireNonEmpty(storeRequest, "Missing source storeRequest");
        ObjectUtils.requireNonEmpty(inspectionListTemplate, "Missing target inspectionListTemplate");

        // The target is deep-cloned through serialization, so the caller's object is never
        // modified, and fields the request has no property for keep their target values.
        final InspectionListTemplate mergedInspectionListTemplate = SerializationUtils.clone(inspectionListTemplate);

        // Spring copies each request property onto the same-named clone property, null values
        // included. The three excluded properties are handled by hand below, and since
        // fileAttachments is never copied, the target's attachments survive.
        BeanUtils.copyProperties(storeRequest, mergedInspectionListTemplate, "fileAttachments", "labelValues", "inspectionSections");

        // A null label list keeps the target's labels. A non-null one, even an empty one, replaces
        // them, tagged as editable by INSPECTION_LIST_TEMPLATES.
        if (storeRequest.getLabelValues() != null) {
            final List<LabelValue> labelValues = storeRequest.getLabelValues()
                    .stream()
                    .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTION_LIST_TEMPLATES))
                    .toList();

            mergedInspectionListTemplate.setLabelValues(labelValues);
        }

        // Sections and points are rebuilt as new objects rather than matched against the target's,
        // so any field the request lacks, including their file attachments, is lost. The lists
        // come from toList() and are unmodifiable.
        if (storeRequest.getInspectionSections() != null) {
            final List<InspectionSectionTemplate> inspectionSectionTemplates = storeRequest.getInspectionSections()
                    .stream()
                    .map(inspectionSectionStoreRequest -> {
                        final InspectionSectionTemplate inspectionSectionTemplate = new InspectionSectionTemplate();
                        BeanUtils.copyProperties(inspectionSectionStoreRequest, inspectionSectionTemplate, "fileAttachments", "inspectionPoints");

                        if (inspectionSectionStoreRequest.getInspectionPoints() != null) {
                            final List<InspectionPointTemplate> inspectionPointTemplates = inspectionSectionStoreRequest.getInspectionPoints()
                                    .stream()
                                    .map(inspectionPointStoreRequest -> {
                                        final InspectionPointTemplate inspectionPointTemplate = new InspectionPointTemplate();
                                        BeanUtils.copyProperties(inspectionPointStoreRequest, inspectionPointTemplate, "fileAttachments", "labelValues");

                                        // Example: a mapping of a1 to b7 turns a point's a1 into
                                        // b7, while a2 throws. The message shows the cqsId, title
                                        // and packageName as they stand after the bean copy.
                                        if (assessmentListsMapping != null) {
                                            String assessmentListId = Optional.ofNullable(assessmentListsMapping.get(inspectionPointStoreRequest.getAssessmentListId()))
                                                    .orElseThrow(() -> new IllegalStateException(String.format("Could not find related assessment list with id %s for inspection list template import (cqs_id: %s, title: %s, package: %s)",
                                                            inspectionPointStoreRequest.getAssessmentListId(), mergedInspectionListTemplate.getCqsId(), mergedInspectionListTemplate.getTitle(), mergedInspectionListTemplate.getPackageName())));

                                            inspectionPointTemplate.setAssessmentListId(assessmentListId);
                                        }

                                        // Point-level labels are tagged
                                        // INSPECTION_POINT_TEMPLATES, unlike the list-level ones.
                                        if (inspectionPointStoreRequest.getLabelValues() != null) {
                                            final List<LabelValue> labelValues = inspectionPointStoreRequest.getLabelValues()
                                                    .stream()
                                                    .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTION_POINT_TEMPLATES))
                                                    .toList();

                                            inspectionPointTemplate.setLabelValues(labelValues);
                                        }

                                        return inspectionPointTemplate;
                                    })
                                    .toList();

                            inspectionSectionTemplate.setInspectionPoints(inspectionPointTemplates);
                        }

                        return inspectionSectionTemplate;
                    })
                    .toList();

            mergedInspectionListTemplate.setInspectionSections(inspectionSectionTemplates);
        }

        return mergedInspectionListTemplate;
    }

    public static InspectionListTemplate copy(InspectionListTemplate model, Identity identity) {
        // The identity, audit and logo fields are reset below, so the copy shares no ids or
        // timestamps with the source.
        InspectionListTemplate copiedModel = cbModelMapper.toCouchbaseModel(model);
        copiedModel.setCqsId(UUID.randomUUID().toString());
        copiedModel.setId(null);
        copiedModel.set_id(null);
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setLogo(null);
        // The copy records its source through idTemplate and is always a user template. Unlike
        // toCouchbaseModel, it always gets the caller as creator.
        copiedModel.setIdTemplate(model.getId());
        copiedModel.setIsUserTemplate(true);
        copiedModel.setIsSampleDocument(null);
        copiedModel.setCreator(identity.getUser().getEmail());

        // Each label value is cloned and each clone gets a new _id, so the source's labels are
        // never mutated.
        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }

        return copiedModel;
    }

    private InspectionListTemplateMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
