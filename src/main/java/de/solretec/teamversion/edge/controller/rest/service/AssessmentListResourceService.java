/*
 * Serves the team-scoped assessment list REST operations. Each method takes the caller's team from
 * the Identity, reads or writes through AssessmentListRepository, and turns the outcome into a
 * localized ResponseEntity from AssessmentListResponseFactory. Operations on an existing list
 * first load it by id together with the team id. A null result from that lookup short-circuits to
 * a not-found response. Store, copy and import build a new model with AssessmentListMapper and
 * save it. Update merges the request into the loaded list, saves it, and then hands the saved and
 * previous states to the helper for change tracking.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.controller.rest.request.AssessmentListImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListStoreRequest;
import de.solretec.teamversion.edge.controller.rest.response.factory.AssessmentListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AssessmentListServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.AssessmentListMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AssessmentListResourceService {

    private static final Logger log = LoggerFactory.getLogger(AssessmentListResourceService.class);
    protected final AssessmentListRepository assessmentListRepo;
    protected final AssessmentListServiceHelper assessmentListServiceHelper;
    protected final PreloadService preloadService;

    /**
     * The lookup is keyed by both the id and the team id, and a null result becomes the not-found
     * response in the caller's locale.
     */
    public ResponseEntity<?> get(String id, Identity identity) {
        var assessmentList = assessmentListRepo.getSingle(id, identity.getTeam().getId());
        return assessmentList == null
            ? AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale())
            : AssessmentListResponseFactory.getTeamAssessmentListFoundResponse(assessmentList, identity.getLocale());
    }

    public ResponseEntity<?> getAll(Identity identity) {
        // Passing null types leaves the filtering decision to the repository, so this overload
        // adds no type restriction of its own.
        return this.getAll(identity, null);
    }

    public ResponseEntity<?> getAll(Identity identity, List<String>assessmentListTypes) {
        var assessmentLists = assessmentListRepo.getAllByAssessmentListTypes(identity.getTeam().getId(), assessmentListTypes);
        return AssessmentListResponseFactory.getTeamAssessmentListsFoundResponse(assessmentLists, identity.getLocale());
    }

    public ResponseEntity<?> getPaginated(PaginatorParams params, Identity identity) {
        // A sort on the nested field assessments.title is expanded into ten per-index sort
        // entries, assessments[0].title through assessments[9].title, all in the requested
        // direction. For example, DESC yields ten maps, each with order desc. Only the first ten
        // assessments of a list take part in that ordering. The entries are written into the
        // caller's params object, and a null params skips this block and goes straight to the
        // repository.
        if (params != null && Objects.equals(params.getSort(), "assessments.title")) {
            List<Map<String, String>> tempSortEntries = new ArrayList<>();
            // Any direction other than ASC, including a null direction, maps to desc.
            String sortOrder = params.getDirection() == PaginatorParams.Direction.ASC ? "asc" : "desc";

            for (int i = 0; i < 10; i++) {
                var map = new HashMap<String, String>();
                map.put("field", "assessments[" + i + "].title");
                map.put("order", sortOrder);
                tempSortEntries.add(map);
            }

            params.setSortMany(tempSortEntries);
        }
        var paginatedResult = assessmentListRepo.getPaginated(params, identity.getTeam().getId());
        return AssessmentListResponseFactory.getTeamAssessmentListsFoundResponse(paginatedResult, identity.getLocale());
    }

    public ResponseEntity<?> store(AssessmentListStoreRequest storeRequest, Identity identity) {
        var assessmentList = AssessmentListMapper.toCouchbaseModel(storeRequest, identity);
        var savedAssessmentList = assessmentListRepo.save(assessmentList);
        return AssessmentListResponseFactory.getTeamAssessmentListCreatedResponse(savedAssessmentList, identity.getLocale());
    }

    /**
     * Being synchronized serializes calls to update on this service instance, so two
     * load-merge-save sequences cannot interleave within it.
     */
    public synchronized ResponseEntity<?> update(AssessmentListStoreRequest storeRequest, Identity identity) {
        var existingAssessmentList = assessmentListRepo.getSingle(storeRequest.getId(), identity.getTeam().getId());
        if (existingAssessmentList == null) {
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale());
        }
        var updatedAssessmentList = AssessmentListMapper.merge(storeRequest, existingAssessmentList);
        var savedAssessmentList = assessmentListRepo.save(updatedAssessmentList);
        // Change tracking receives the saved result and the state loaded before the merge. Because
        // it runs only after save has returned, an exception from save skips tracking.
        assessmentListServiceHelper.trackChanges(savedAssessmentList, existingAssessmentList);
        return AssessmentListResponseFactory.getTeamAssessmentListUpdatedResponse(savedAssessmentList, identity.getLocale());
    }

    public ResponseEntity<?> destroy(String id, Identity identity) {
        var existingAssessmentList = assessmentListRepo.getSingle(id, identity.getTeam().getId());
        if (existingAssessmentList == null) {
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale());
        }
        // Deletion passes the acting user's id along with the team id. The lookup above makes an
        // unknown id return not-found instead of reaching destroy.
        assessmentListRepo.destroy(id, identity.getTeam().getId(), identity.getUser().getId());
        return AssessmentListResponseFactory.getTeamAssessmentListDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> copy(String id, Identity identity) {
        var existingAssessmentListTemplate = assessmentListRepo.getSingle(id, identity.getTeam().getId());
        if (existingAssessmentListTemplate == null) {
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale());
        }
        // The source is loaded under the caller's team before copying, and the copy is saved as
        // its own document and answered with the created response.
        var copiedAssessmentListTemplate = AssessmentListMapper.copy(existingAssessmentListTemplate, identity);
        var savedAssessmentListTemplate = assessmentListRepo.save(copiedAssessmentListTemplate);
        return AssessmentListResponseFactory.getTeamAssessmentListCreatedResponse(savedAssessmentListTemplate, identity.getLocale());
    }

    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {
        // A null or empty id list is answered with the plural not-found response.
        if (CollectionUtils.isEmpty(ids)) {
            return AssessmentListResponseFactory.getTeamAssessmentListsNotFoundResponse(identity.getLocale());
        }
        var existingAssessmentLists = assessmentListRepo.getMany(ids, identity.getTeam().getId());
        // Any mismatch between the number of requested ids and the number of lists found fails the
        // whole request before anything is deleted. For example, 3 ids of which one is unknown
        // give 2 results.
        if (existingAssessmentLists.size() != ids.size()) {
            return AssessmentListResponseFactory.getTeamAssessmentListsNotFoundResponse(identity.getLocale());
        }
        // Every list in the batch must be a user template. A single non-template rejects the whole
        // batch, and since this loop finishes before destroyMany, a rejected batch deletes
        // nothing.
        for (var assessmentList : existingAssessmentLists) {
            if (!assessmentList.isUserTemplate()) {
                return AssessmentListResponseFactory.getTeamAssessmentListsIsNotUserTemplateGroupResponse(identity.getLocale());
            }
        }
        assessmentListRepo.destroyMany(ids, identity.getTeam().getId(), identity.getUser().getId());
        return AssessmentListResponseFactory.getTeamAssessmentListsDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> importDocument(AssessmentListImportRequest importRequest, Identity identity) {
        // Import follows the same map-then-save path as store, using the mapper overload for
        // import requests.
        var newAssessmentList = AssessmentListMapper.toCouchbaseModel(importRequest, identity);
        var savedAssessmentList = assessmentListRepo.save(newAssessmentList);
        return AssessmentListResponseFactory.getTeamAssessmentListCreatedResponse(savedAssessmentList, identity.getLocale());
    }

    public AssessmentListResourceService(
        final AssessmentListRepository assessmentListRepo,
        final AssessmentListServiceHelper assessmentListServiceHelper,
        final PreloadService preloadService
    ) {
        this.assessmentListRepo = assessmentListRepo;
        this.assessmentListServiceHelper = assessmentListServiceHelper;
        this.preloadService = preloadService;
    }

}
