/*
 * Builds Couchbase AssessmentList documents from store requests, import requests and parsed XML,
 * passing each nested assessment through AssessmentMapper. The store and import paths take the
 * team id from the caller's Identity and stamp a creator email. merge applies a store request onto
 * a serialization clone of an existing list, so the instance passed in is left unchanged. copy
 * derives a new user template from an existing list and gives it and its assessments fresh
 * identifiers. Paths that read Identity need its team and user to be non-null.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.MatrixData;
import de.solretec.teamversion.edge.data.model.xml.XmlAssessmentList;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public final class AssessmentListMapper {

    private static final Logger log = LoggerFactory.getLogger(AssessmentListMapper.class);
    /**
     * copy builds its new document through this mapper before resetting identifiers.
     */
    private static final CouchbaseModelMapper<AssessmentList> cbModelMapper = new CouchbaseModelMapper<>(AssessmentList.class);

    public static AssessmentList toCouchbaseModel(AssessmentListStoreRequest request, Identity identity) {
        if (request == null) {
            return null;
        }

        AssessmentList model = new AssessmentList();
        // The two nested properties are excluded so they are converted below rather than taken
        // over as the request's own objects.
        BeanUtils.copyProperties(request, model, "assessments", "matrixData");
        // A null assessment list leaves the model's default in place; an empty one yields an empty
        // list.
        if (request.getAssessments() != null) {
            var assessments = request.getAssessments().stream()
                    .map(AssessmentMapper::toCouchbaseModel).toList();
            model.setAssessments(assessments);
        }
        if (request.getMatrixData() != null) {
            model.setMatrixData(toCouchbaseModel(request.getMatrixData()));
        }
        // Team and list type always come from here, overriding anything the property copy took
        // from the request.
        model.setTeamId(identity.getTeam().getId());
        model.setAssessmentListType("team-version");
        // A creator supplied in the request is kept; only a missing one falls back to the caller's
        // email.
        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        return model;
    }

    /**
     * Both requireNonEmpty calls throw if an argument is null.
     */
    public static AssessmentList merge(AssessmentListStoreRequest request, AssessmentList assessmentList) {
        ObjectUtils.requireNonEmpty(request, "Missing source storeRequest");
        ObjectUtils.requireNonEmpty(assessmentList, "Missing target assessmentList");
        // The serialization clone is deep, so the caller's list and its nested objects are never
        // modified; AssessmentList must be Serializable for this to work.
        var mergedAssessmentList = SerializationUtils.clone(assessmentList);
        // BeanUtils also copies null values, so a request with a null title clears the merged
        // list's title.
        BeanUtils.copyProperties(request, mergedAssessmentList, "assessments", "matrixData");
        // A null assessment list in the request keeps the cloned existing assessments; a non-null
        // one replaces them wholesale.
        if (request.getAssessments() != null) {
            var assessments = request.getAssessments().stream()
                    .map(AssessmentMapper::toCouchbaseModel).toList();
            mergedAssessmentList.setAssessments(assessments);
        }
        if (request.getMatrixData() != null) {
            mergedAssessmentList.setMatrixData(toCouchbaseModel(request.getMatrixData()));
        }

        return mergedAssessmentList;
    }

    /**
     * Clears both ids and the timestamps so saving the result creates a new document, gives it a
     * new cqsId, marks it as a user template owned by the copying user, and clears the sample
     * flag.
     */
    public static AssessmentList copy(AssessmentList model, Identity identity) {
        var copiedModel = cbModelMapper.toCouchbaseModel(model);

        copiedModel.setId(null);
        copiedModel.set_id(null);
        copiedModel.setCqsId(UUID.randomUUID().toString());
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setIsUserTemplate(true);
        copiedModel.setIsSampleDocument(null);
        copiedModel.setCreator(identity.getUser().getEmail());
        // Each assessment gets a new _id and cqsId so none of them shares identifiers with the
        // source list.
        if (copiedModel.getAssessments() != null && !copiedModel.getAssessments().isEmpty()) {
            for (Assessment assessment : copiedModel.getAssessments()) {
                assessment.set_id(Utils.getUniqueId());
                assessment.setCqsId(UUID.randomUUID().toString());
            }
        }

        return copiedModel;
    }

    /**
     * BeanUtils makes a shallow copy: the MatrixData object is new, but any nested objects are
     * still shared with the request.
     */
    private static MatrixData toCouchbaseModel(MatrixData request) {
        if (request == null) {
            return null;
        }

        var model = new MatrixData();
        BeanUtils.copyProperties(request, model);

        return model;
    }

    /**
     * Maps the import fields explicitly; unlike the store path, the creator is always the
     * importing user's email, even if the request names one.
     */
    public static AssessmentList toCouchbaseModel(AssessmentListImportRequest request, Identity identity) {
        if (request == null) {
            return null;
        }

        var model = new AssessmentList();
        model.setTitle(request.getTitle());
        model.setAssessmentListType(request.getAssessmentListType());
        model.setLanguage(request.getLanguage());
        model.setCreator(identity.getUser().getEmail());
        model.setCqsId(request.getCqsId());
        model.setDocumentType(request.getDocumentType());
        model.setEloquentType(request.getEloquentType());
        model.setTemplateId(request.getTemplateId());
        model.setIsSampleDocument(request.getIsSampleDocument());
        model.setIsUserTemplate(request.getIsUserTemplate());
        model.setTeamId(identity.getTeam().getId());
        if (request.getAssessments() != null) {
            var assessments = request.getAssessments().stream()
                    .map(AssessmentMapper::toCouchbaseModel).toList();
            model.setAssessments(assessments);
        }

        return model;
    }

    /**
     * Takes the same fields as the import-request overload, read from the parsed XML list.
     */
    public static AssessmentList toCouchbaseModel(XmlAssessmentList xmlAssessmentList, Identity identity) {
        if (xmlAssessmentList == null) {
            return null;
        }

        var model = new AssessmentList();
        model.setTitle(xmlAssessmentList.getTitle());
        model.setAssessmentListType(xmlAssessmentList.getAssessmentListType());
        model.setLanguage(xmlAssessmentList.getLanguage());
        model.setCreator(identity.getUser().getEmail());
        model.setCqsId(xmlAssessmentList.getCqsId());
        model.setDocumentType(xmlAssessmentList.getDocumentType());
        model.setEloquentType(xmlAssessmentList.getEloquentType());
        model.setTemplateId(xmlAssessmentList.getTemplateId());
        model.setIsSampleDocument(xmlAssessmentList.getIsSampleDocument());
        model.setIsUserTemplate(xmlAssessmentList.getIsUserTemplate());
        model.setTeamId(identity.getTeam().getId());

        if (xmlAssessmentList.getAssessments() != null) {
            var assessments = xmlAssessmentList.getAssessments().stream()
                    .map(AssessmentMapper::toCouchbaseModel).toList();
            model.setAssessments(assessments);
        }
        return model;
    }

    private AssessmentListMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
