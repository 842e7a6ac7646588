/*
 * Serves the REST operations on inspection lists: reading, creating one from a template, updating,
 * copying, deleting, repairing attachments, and downloading or replacing the logo. Each operation
 * returns a ResponseEntity built by the response factories. Most entry points load the list scoped
 * to the caller and pass it to getValidateInspectionListResponse, which follows list → inspection
 * item → inspection and returns an error response or null. Writes pass true there, so a locked or
 * sync-blocked inspection rejects them. Where remote upload or delete jobs arise, they are
 * collected in a local list and run only after the repository save. create, update and uploadLogo
 * are synchronized on this instance, so those three never run at the same time on it.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionListRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListCreateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionPointUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionSectionUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.AssessmentListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListTemplateResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionListMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment.DocumentFileType;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring singleton bean wired through the constructor at the end of the class. Its mutable state
 * lives in the repositories and helpers; each request keeps its own schedule list in locals.
 */
@Service
public class InspectionListResourceService {
    /**
     * Used for the template-mapping failure in create and for swallowed exceptions in
     * downloadLogo.
     */
    private static final Logger log = LoggerFactory.getLogger(InspectionListResourceService.class);
    /**
     * Receives the deferred upload and delete jobs that create, update and uploadLogo queue until
     * their save has succeeded.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final AssessmentListRepository assessmentListRepo;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final StorageService storageService;
    protected final PreloadService preloadService;
    protected final BackgroundJobService backgroundJobService;
    /**
     * Supplies the AttachmentCopyHelper that create and update use to turn preloaded source
     * attachments into new attachment copies owned by the target's owner.
     */
    protected final AttachmentCopyService attachmentCopyService;
    protected final PreferencesHelper preferencesHelper;
    /**
     * Only repairAttachments uses this, after its team-admin check and not-found check.
     */
    private final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    /**
     * Read path. It validates without the lock flag, so a locked or sync-blocked inspection can
     * still be read. Relationships are resolved only after validation passes, because the response
     * needs them filled in.
     */
    public ResponseEntity<?> get(
            String id,
            Identity identity
    ) {
        // The lookup is scoped by the caller's identity. A null result is turned into a not-found
        // response by the validation below.
        InspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList, identity);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // Loads the list's related documents so the found response can include them. It must run
        // after the null check because it dereferences the list.
        inspectionListServiceHelper.resolveRelationships(inspectionList, identity);

        return InspectionListResponseFactory.getInspectionListFoundResponse(
                inspectionList,
                identity.getLocale()
        );
    }

    /**
     * Builds a new inspection list from a template under an inspection item. Checks run in this
     * order: item, inspection, lock, sync-block, template, attachment preload. Only after all of
     * them is anything mapped or saved, so an early error response leaves no stored data and no
     * queued jobs.
     */
    public synchronized ResponseEntity<?> create(
            InspectionListCreateRequest request,
            Identity identity
    ) {
        // Both ids come from the request body. Any id that does not resolve for the caller's team
        // ends in one of the not-found responses below.
        String inspectionItemId = request.getInspectionItemId();
        String inspectionListTemplateId = request.getInspectionListTemplateId();

        // Every lookup in this method is by team id, not by the full identity, so an item or
        // template from another team is reported as not found.
        Long teamId = identity.getTeam().getId();

        InspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionItemId, teamId);
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        // The scoped repository together with the team id limits which inspections the caller can
        // resolve. Metadata is loaded along with the inspection here.
        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(
                inspectionItem.getInspectionId(),
                teamId
        );
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }
        // Create checks the lock and the sync-block itself. This path does not use
        // getValidateInspectionListResponse, because there is no list yet to validate.
        if (inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        }
        if (inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(
                inspectionListTemplateId,
                teamId
        );
        if (inspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        // Only the template's attachments are preloaded. The returned list is what the wait and
        // the status check below inspect.
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(inspectionListTemplate, identity);

        // we basically need all the attachments preloaded for the copy, so we should wait for all.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

        // use the status in order to check for errors
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        // A non-null result means the loading status plus the request's missing-attachment policy
        // call for aborting. Whatever attachment is passed, the handler answers with the
        // template-logo copy failure, since the template logo is the only attachment this method
        // copies.
        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                request.getMissingAttachmentPolicy(),
                identity,
                (attachment) -> InspectionListTemplateResponseFactory
                        .getInspectionListTemplateCopyFailedDueToMissingFileResponse(
                                DocumentFileType.INSPECTION_LIST_TEMPLATE_LOGO.getValue(),
                                identity.getLocale()
                        )
        );
        if (response != null) {
            return response;
        }

        // Declared outside the try so the mapped list is usable after the catch, which returns
        // early.
        InspectionList inspectionList;
        try {
            // The assessment list repository is passed so the mapper can resolve the template's
            // assessment lists. A NoSuchElementException from that lookup is reported as a missing
            // team assessment list rather than a server error.
            inspectionList = InspectionListMapper.makeFrom(
                    inspectionListTemplate,
                    identity,
                    assessmentListRepo
            );
        } catch (NoSuchElementException e) {
            log.error("Error creating InspectionList from InspectionListTemplate with id: {}", inspectionListTemplate.getId(), e);
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(
                    identity.getLocale()
            );
        }

        // Fills in the inspector on the inspection first, because Owner.from reads it on the next
        // line. Copied attachments are owned by that inspector within the caller's team.
        inspectionServiceHelper.resolveInspector(inspection, identity);
        Owner owner = Owner.from(inspection.getInspector(), identity.getTeam());

        // Each consumer receives the saved list, so upload jobs are bound to the persisted
        // document and not to the unsaved mapped instance.
        List<Consumer<InspectionList>> schedules = new ArrayList<>();

        // Only a template that has a logo gets a logo copy. Without one, the new list has no logo
        // and schedules stays empty.
        if (inspectionListTemplate.hasLogo()) {
            // The helper is keyed by the list's type name and carries the missing-attachment
            // policy and loading status, so the copy can decide what to do when the source file
            // did not load.
            AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
                    inspectionList.getEloquentType(),
                    identity,
                    owner,
                    request.getMissingAttachmentPolicy(),
                    loadingStatus
            );

            LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(inspectionListTemplate.getLogo());

            inspectionList.setLogo(logoAttachmentCopy);
            // Deferred, not run now: the upload must not start until the list holding the logo
            // copy has been saved.
            schedules.add((savedInspectionList) -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    logoAttachmentCopy,
                    savedInspectionList
            ));
        }

        // The item is linked to its inspection and then to the list, so the list carries the whole
        // chain before the assessment helper and the save see it.
        inspectionItem.setInspection(inspection);
        inspectionList.setInspectionItem(inspectionItem);

        // Computed before the save so the stored document already holds the most dangerous
        // assessment among those the new list uses.
        inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(
                inspectionList));

        InspectionList savedInspectionList = inspectionListRepo.save(inspectionList);
        // The item is attached again to the instance returned by save, so the created response
        // carries the item and its inspection whatever save returns.
        savedInspectionList.setInspectionItem(inspectionItem);
        // Item and inspection aggregates are refreshed after the save, because they are derived
        // from the stored lists that now include this one.
        inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(inspectionItem.getId(), identity);
        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(inspectionItem.getId());
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspection.getId());

        // Jobs run last, after every stored document is up to date. An exception before this point
        // leaves no job queued.
        schedules.forEach(schedule -> schedule.accept(savedInspectionList));

        return InspectionListResponseFactory.getInspectionListCreatedResponse(
                savedInspectionList,
                identity.getLocale()
        );
    }

    /**
     * Merges a partial update into an existing list. It deletes the remote files of removed
     * sections, attaches copied file attachments to inspection points, optionally removes the
     * logo, recomputes the derived fields, saves, and then runs the queued jobs and refreshes the
     * parent timestamps.
     */
    public synchronized ResponseEntity<?> update(
            InspectionListUpdateRequest updateRequest,
            Identity identity
    ) {
        // The list is looked up by the id inside the request, scoped to the caller's identity.
        InspectionList existingInspectionList = inspectionListRepo.getSingle(updateRequest.getId(), identity);

        // Passing true makes a locked or sync-blocked inspection reject the update, in addition to
        // the not-found checks.
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(
                existingInspectionList,
                identity,
                true
        );
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // Relationships are resolved on the existing list before merging. The merged list's item
        // and inspection, which are read further down to find the owner, come from this step.
        inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);

        // existingInspectionList is used after this call: its sections are compared against the
        // merged ones, and it is passed to trackChanges as the previous state.
        InspectionList mergedInspectionList = InspectionListMapper.merge(
                updateRequest,
                existingInspectionList,
                identity,
                assessmentListRepo
        );

        // Preloading runs on the merged list, so attachments that the request references and are
        // not yet local are fetched before copying.
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(mergedInspectionList, identity);

        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

        // use the status in order to check for errors
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        // True only if at least one requested file attachment has copy set to the string "true".
        // Null sections, points or attachments at any level count as no match rather than
        // throwing.
        boolean hasFilesCopy = updateRequest.getInspectionSections() != null && updateRequest.getInspectionSections().stream()
                .anyMatch(s -> s.getInspectionPoints() != null && s.getInspectionPoints().stream()
                        .anyMatch(p -> p.getFileAttachments() != null && p.getFileAttachments().stream()
                                .anyMatch(a -> "true".equals(a.getCopy())
                                )));

        // When nothing is being copied, the policy is forced to BYPASS, so a missing preload
        // cannot block an edit that copies no files. Example: a request that only renames a
        // section gives hasFilesCopy false and so BYPASS. If one point carries an attachment with
        // copy "true", the request's own policy is used instead.
        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                !hasFilesCopy ? MissingAttachmentPolicy.BYPASS : updateRequest.getMissingAttachmentPolicy(),
                identity,
                (attachment) -> {
                    // A logo that failed to load is reported as a list-logo failure. Any other
                    // attachment is reported as an inspection-point file-attachment failure.
                    if (attachment instanceof LogoAttachment) {
                        return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                DocumentFileType.INSPECTION_LIST_LOGO.getValue(),
                                identity.getLocale()
                        );
                    } else {
                        return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(),
                                identity.getLocale()
                        );
                    }
                }
        );
        if (response != null) {
            return response;
        }

        // The owner is taken from the merged list's inspection inspector, which
        // resolveRelationships made available. Copied attachments get this owner.
        Owner owner = Owner.from(
                mergedInspectionList.getInspectionItem().getInspection().getInspector(),
                identity.getTeam()
        );

        // Runnables rather than consumers, because every job here already captures the objects it
        // needs. All of them run only after the save and trackChanges.
        List<Runnable> schedules = new ArrayList<>();

        // A missing sections list in the request is treated as empty, so no copies are made for
        // it.
        List<InspectionSectionUpdateRequest> updateRequestInspectionSections = Optional.ofNullable(
                updateRequest.getInspectionSections()
        ).orElse(
                List.of()
        );

        // collect all current sections and points by id, so the ones
        // in the updateRequest can be changed
        List<InspectionSection> currentInspectionSections = Optional.ofNullable(
                mergedInspectionList.getInspectionSections()
        ).orElse(
                List.of()
        );

        List<InspectionSection> previousInspectionSections = Optional.ofNullable(
                existingInspectionList.getInspectionSections()
        ).orElse(
                List.of()
        );

        // Indexed by embedded id so that request entries can find the matching merged section.
        // Collectors.toMap throws IllegalStateException if two sections share an id.
        Map<String, InspectionSection> currentInspectionSectionsById = currentInspectionSections.stream().collect(
                Collectors.toMap(
                        AbstractCouchbaseEmbeddableModel::get_id,
                        item -> item
                )
        );
        // Points from all sections go into one map keyed by id, skipping sections whose point list
        // is null. A point id that appears in two sections would make toMap throw.
        Map<String, InspectionPoint> currentInspectionPointsById = currentInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(
                        Collectors.toMap(
                                AbstractCouchbaseEmbeddableModel::get_id,
                                item -> item
                        )
                );

        // A section present before the update but absent after it by id counts as removed. The
        // remote files of all its points are queued for deletion.
        previousInspectionSections.forEach(inspectionSection -> {
            if (!currentInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                // inspectionSection has been removed in the new update

                Optional.ofNullable(inspectionSection.getInspectionPoints())
                        .orElse(List.of())
                        .forEach(inspectionPoint -> {
                            // One delete job is queued per point of a removed section. It receives
                            // that point's attachment list as it stands, which may be null or
                            // empty.
                            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(
                                    inspectionPoint.getFileAttachments()
                            ));
                        });
            }
        });

        // here we take care of inspection points file attachments:
        // we simply attach the new proposed ones
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
                "inspection_points",
                identity,
                owner,
                updateRequest.getMissingAttachmentPolicy(),
                loadingStatus
        );
        // Walks the request's points and matches each to a merged point by id. Copies are added
        // only to points that exist in the merged list; request points with unknown ids are
        // skipped silently.
        updateRequestInspectionSections.forEach(inspectionSectionUpdateRequest -> {
            List<InspectionPointUpdateRequest> updateRequestInspectionPoints = Optional.ofNullable(
                    inspectionSectionUpdateRequest.getInspectionPoints()
            ).orElse(
                    List.of()
            );
            // The matching merged section is looked up by the request section's id. It is captured
            // in the upload job so the job knows where the copied file sits.
            InspectionSection currentInspectionSection = currentInspectionSectionsById.get(inspectionSectionUpdateRequest.get_id());

            updateRequestInspectionPoints.forEach(inspectionPointUpdateRequest -> {
                // Only attachments with copy exactly "true" are copied. Any other value, including
                // null, leaves the attachment alone in this step.
                List<FileAttachment> fileAttachmentsToCopy = Optional.ofNullable(
                        inspectionPointUpdateRequest.getFileAttachments()
                ).orElse(
                        List.of()
                ).stream().filter(
                        fa -> "true".equals(fa.getCopy())
                ).toList();

                fileAttachmentsToCopy.forEach(fileAttachment -> {
                    Optional.ofNullable(
                            currentInspectionPointsById.get(inspectionPointUpdateRequest.get_id())
                    ).ifPresent(currentInspectionPoint -> {
                        // A null copy means the helper produced nothing for this source under the
                        // current policy and loading status. That attachment is then neither added
                        // nor uploaded.
                        FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                        if (fileAttachmentCopy == null) {
                            // no copy available, skip this attachment
                            return;
                        }
                        // The copy is added to the merged point in memory, so it is part of the
                        // document saved below.
                        currentInspectionPoint.addFileAttachment(fileAttachmentCopy);
                        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                                fileAttachmentCopy,
                                mergedInspectionList,
                                currentInspectionSection,
                                currentInspectionPoint
                        ));
                    });
                });
            });
        });

        // Logo removal happens here rather than in the merge. The removed logo is captured so its
        // remote file can be deleted once the save has succeeded.
        if (updateRequest.shouldRemoveLogo()) {
            LogoAttachment logoAttachment = mergedInspectionList.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        // Derived fields are recomputed from the merged sections just before saving, so they
        // reflect the removed and edited sections and points.
        mergedInspectionList.setEarliestDeadline(inspectionListServiceHelper.getEarliestDeadline(mergedInspectionList));
        mergedInspectionList.setAssessmentLists(inspectionListServiceHelper.getUsedAssessmentLists(
                mergedInspectionList));
        mergedInspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(
                mergedInspectionList));
        mergedInspectionList.setDangerousAssessmentsCount(inspectionListServiceHelper.getDangerousAssessmentsCount(
                mergedInspectionList));
        InspectionList savedInspectionList =
                inspectionListRepo.save(mergedInspectionList);

        // Compares the saved list against the pre-merge list. It runs before the queued jobs, on
        // both states as they are held in memory.
        inspectionListServiceHelper.trackChanges(savedInspectionList, existingInspectionList);

        // Runs the deletes for removed sections, the uploads for copied attachments and the logo
        // delete, in the order they were queued.
        schedules.forEach(Runnable::run);

        inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(
                mergedInspectionList.getInspectionItemId(),
                identity
        );

        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(mergedInspectionList.getInspectionItemId());

        // The item is loaded again here to get its inspection id for the inspection timestamp. If
        // the item no longer resolves for the team, that step is skipped.
        InspectionItem inspectionItem = inspectionItemRepo.getSingle(
                mergedInspectionList.getInspectionItemId(),
                identity.getTeam().getId()
        );
        if (inspectionItem != null) {
            inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspectionItem.getInspectionId());
        }

        return InspectionListResponseFactory.getInspectionListUpdatedResponse(
                savedInspectionList,
                identity.getLocale()
        );
    }

    /**
     * Duplicates a list within its inspection item. Unlike create and update it is not
     * synchronized. exactCopy is passed both to the preload and to the helper that performs the
     * copy with attachments.
     */
    public ResponseEntity<?> copy(
            String id,
            Identity identity,
            boolean exactCopy,
            CopyInspectionListRequest request
    ) {
        // Copy needs an inspection that is neither locked nor sync-blocked, so validation is
        // called with true.
        InspectionList existingInspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(
                existingInspectionList,
                identity,
                true
        );
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // Preloads at FULL size. exactCopy controls whether the point file attachments are
        // preloaded along with the logo.
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(
                existingInspectionList, SizeVariant.FULL, false, exactCopy, identity);

        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

        // use the status in order to check for errors
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        // The handler maps a missing logo and a missing point file to their own failure responses
        // and returns null for any other attachment type.
        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                request.getMissingAttachmentPolicy(),
                identity,
                (attachment) -> {
                    if (attachment instanceof LogoAttachment) {
                        return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                DocumentFileType.INSPECTION_LIST_LOGO.getValue(),
                                identity.getLocale()
                        );
                    } else if (attachment instanceof FileAttachment) {
                        return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(),
                                identity.getLocale()
                        );
                    }

                    return null;
                }
        );
        if (response != null) {
            return response;
        }

        // Relationships have to be resolved before the item is read from the list on the next
        // lines.
        inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);

        InspectionItem inspectionItem = existingInspectionList.getInspectionItem();
        // Loads the item's inspection, whose inspector becomes the owner of the copied
        // attachments.
        inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);

        Owner owner = Owner.from(
                inspectionItem.getInspection().getInspector(),
                identity.getTeam()
        );

        // The helper builds and stores the copy, including its attachments, under the same item.
        // It receives the policy and loading status so it can handle files that failed to preload.
        InspectionList copiedInspectionList = inspectionListServiceHelper.copyWithAttachments(
                inspectionItem,
                existingInspectionList,
                owner,
                identity,
                exactCopy,
                request.getMissingAttachmentPolicy(),
                loadingStatus
        );

        // The copy changes the item's contents, so the item and inspection timestamps are bumped.
        // Unlike update and destroy, the most-dangerous-assessment metadata is not refreshed here.
        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(inspectionItem.getId());
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspectionItem.getInspectionId());

        return InspectionListResponseFactory.getInspectionListCopiedResponse(
                copiedInspectionList,
                identity.getLocale()
        );
    }

    /**
     * Only team admins may run this. The role check comes before the lookup, so non-admins get a
     * forbidden response even for an id that does not exist.
     */
    public ResponseEntity<?> repairAttachments(
            String id,
            Identity identity
    ) {
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }

        // Only existence is checked. Lock and sync-block state are not, so repair also runs on
        // locked inspections.
        InspectionList inspectionList = inspectionListRepo.getSingle(id, identity);
        if (inspectionList == null) {
            return InspectionListResponseFactory.getInspectionListNotFoundResponse(identity.getLocale());
        }

        return missingAttachmentRepairHelper.repairAttachments(inspectionList, identity);
    }

    /**
     * Validates with the lock flag, deletes the list together with its attachments, and then
     * refreshes the aggregates of the item it belonged to.
     */
    public ResponseEntity<?> destroy(
            String id,
            Identity identity
    ) {
        InspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(
                inspectionList,
                identity,
                true
        );
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // After this call only the in-memory list is used; its inspection item id is still
        // available for the refreshes below.
        inspectionListServiceHelper.destroyWithAttachments(inspectionList, identity);

        // The item's most-dangerous-assessment metadata is recomputed without the deleted list,
        // then its timestamp is bumped.
        inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(
                inspectionList.getInspectionItemId(),
                identity
        );
        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(inspectionList.getInspectionItemId());

        // The item is loaded again to find its inspection. A null item skips only the inspection
        // timestamp; the delete response is still returned.
        InspectionItem inspectionItem = inspectionItemRepo.getSingle(
                inspectionList.getInspectionItemId(),
                identity.getTeam().getId()
        );
        if (inspectionItem != null) {
            inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspectionItem.getInspectionId());
        }

        return InspectionListResponseFactory.getInspectionListDeletedResponse(identity.getLocale());
    }

    /**
     * Serves the logo as a file at the requested size. Validation runs without the lock flag
     * because this is a read. Every failure after validation, including a thrown exception, is
     * answered with the same has-no-logo response.
     */
    public ResponseEntity<?> downloadLogo(
            String id,
            Identity identity,
            SizeVariant size,
            RequestEntity<?> originalRequest,
            String uri
    ) {
        InspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        // Uses the two-argument form, so locked or sync-blocked inspections still allow the
        // download.
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList,
                identity
        );
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        if (!inspectionList.hasLogo()) {
            return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
        }

        try {
            // Returns local storage data for the logo in the requested size, passing along the
            // original request and uri. A null result is treated like a missing logo.
            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                    inspectionList.getLogo(),
                    originalRequest,
                    size,
                    uri,
                    identity
            );

            if (storageData == null) {
                return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
            }

            HttpHeaders responseHeaders = new HttpHeaders();
            // The content type comes from the stored data, so the response matches the stored
            // file's type.
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);

            // The cast picks the ResponseEntity constructor that takes body, headers and status.
            return new ResponseEntity<>(content, (MultiValueMap<String, String>) responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            // Only the exception message is logged, at warn level, and control falls through to
            // the has-no-logo response.
            log.warn(e.getMessage());
        }

        return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
    }

    /**
     * Replaces the logo with an uploaded file. A null file still saves the list and returns the
     * updated response, but changes nothing and queues no jobs.
     */
    public synchronized ResponseEntity<?> uploadLogo(
            String id,
            MultipartFile logoFile,
            Identity identity
    ) {
        InspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(
                inspectionList,
                identity,
                true
        );
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // Resolves the item and inspection so the inspector can be read for the owner below.
        inspectionListServiceHelper.resolveRelationships(inspectionList, identity);

        Owner owner = Owner.from(
                inspectionList.getInspectionItem().getInspection().getInspector(),
                identity.getTeam()
        );

        List<Runnable> schedules = new ArrayList<>();

        if (logoFile != null) {
            // An existing logo is taken off the list first and its remote file is queued for
            // deletion. The delete job is queued before the upload job, so it runs first.
            if (inspectionList.hasLogo()) {
                LogoAttachment logoAttachment = inspectionList.removeLogo();
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
            }

            // The new attachment is created from the multipart file for this list and identity,
            // then owned by the inspection's inspector in the caller's team.
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(
                    logoFile,
                    inspectionList,
                    identity
            );
            logoAttachment.setOwner(owner);
            inspectionList.setLogo(logoAttachment);

            // The upload job captures the in-memory list, not the saved instance, and runs only
            // after the save below.
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    logoAttachment,
                    inspectionList
            ));
        }

        InspectionList savedInspectionList = inspectionListRepo.save(inspectionList);

        schedules.forEach(Runnable::run);

        return InspectionListResponseFactory.getInspectionListUpdatedResponse(
                savedInspectionList,
                identity.getLocale()
        );
    }

    /**
     * Read-only form of the validation: a locked or sync-blocked inspection does not produce an
     * error.
     */
    public ResponseEntity<?> getValidateInspectionListResponse(
            InspectionList inspectionList,
            Identity identity
    ) {
        return getValidateInspectionListResponse(
                inspectionList,
                identity,
                false
        );
    }

    /**
     * Returns null when the list, its item and its inspection all resolve for the caller's team,
     * and, if failOnLockedInspection is true, the inspection is neither locked nor blocked until
     * sync. Otherwise it returns the first failing check's response, in that order. Example: a
     * found list whose inspection is locked yields null with false and the locked response with
     * true.
     */
    public ResponseEntity<?> getValidateInspectionListResponse(
            InspectionList inspectionList,
            Identity identity,
            boolean failOnLockedInspection
    ) {
        if (inspectionList == null) {
            return InspectionListResponseFactory.getInspectionListNotFoundResponse(identity.getLocale());
        }

        // Item and inspection are looked up by team id, so a list whose parents belong to another
        // team fails as not found.
        InspectionItem inspectionItem = inspectionItemRepo.getSingle(
                inspectionList.getInspectionItemId(),
                identity.getTeam().getId()
        );
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(
                inspectionItem.getInspectionId(),
                identity.getTeam().getId()
        );
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        if (failOnLockedInspection && inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        }

        if (failOnLockedInspection && inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        return null;
    }

    /**
     * Sorts preload problems into three buckets keyed PRELOADING, PRELOAD_NEEDED and
     * PRELOAD_SCHEDULED_BUT_OFFLINE. All three keys are always present, possibly with empty lists.
     * Any other status adds nothing. Example: with exactCopy true, a logo that is preloading and
     * two points that each need a preload give one PRELOADING entry and two PRELOAD_NEEDED
     * entries.
     */
    public Map<String, List<ResponseEntity>> getResponseForPreloadStatus(
            InspectionList inspectionList,
            SizeVariant size,
            boolean onlyImages,
            boolean exactCopy,
            Identity identity
    ) {
        List<ResponseEntity> preloadResponsesPreloading = new ArrayList<>();
        List<ResponseEntity> preloadResponsesPreloadNeeded = new ArrayList<>();
        List<ResponseEntity> preloadResponsesScheduledButOffline = new ArrayList<>();

        // The logo is always checked, whatever exactCopy is.
        switch (preloadService.checkPreloadStatus(inspectionList.getLogo(), size)) {
            case PRELOADING :
                preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(
                        identity.getLocale()
                ));
                break;

            case PRELOAD_NEEDED :
                preloadResponsesPreloadNeeded.add(InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                        DocumentFileType.INSPECTION_LIST_LOGO.getValue(),
                        identity.getLocale()
                ));
                break;

            case PRELOAD_SCHEDULED_BUT_OFFLINE :
                preloadResponsesScheduledButOffline.add(
                        CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale())
                );
                break;

            default:
                break;
        }

        // Point file attachments are examined only for an exact copy. Otherwise only the logo can
        // add entries.
        if (exactCopy) {
            for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(
                    List.of()
            )) {
                for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                    // With onlyImages set, attachments that are not images are dropped before the
                    // status check. A point left with an empty list is still checked as a group.
                    List<FileAttachment> ipFileAttachments = Optional.ofNullable(inspectionPoint.getFileAttachments()).orElse(List.of()).stream().filter(
                            attachment -> !onlyImages || attachment.isImage()
                    ).toList();

                    // The status is checked once per point for all its attachments together, so
                    // each point adds at most one entry to one bucket.
                    switch (preloadService.checkPreloadStatus(ipFileAttachments, size)) {
                        case PRELOADING :
                            preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(
                                    identity.getLocale()
                            ));
                            break;

                        case PRELOAD_NEEDED :
                            preloadResponsesPreloadNeeded.add(InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                    DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(),
                                    identity.getLocale()
                            ));
                            break;

                        case PRELOAD_SCHEDULED_BUT_OFFLINE :
                            preloadResponsesScheduledButOffline.add(
                                    CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale())
                            );
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The keys match the names of the three handled cases, so callers can read each bucket by
        // status name.
        Map<String, List<ResponseEntity>> preloadResponses = new HashMap<>();
        preloadResponses.put("PRELOADING", preloadResponsesPreloading);
        preloadResponses.put("PRELOAD_NEEDED", preloadResponsesPreloadNeeded);
        preloadResponses.put("PRELOAD_SCHEDULED_BUT_OFFLINE", preloadResponsesScheduledButOffline);

        return preloadResponses;
    }

    /**
     * Constructor injection: every dependency is assigned once into a final field, and nothing
     * else happens at construction.
     */
    public InspectionListResourceService(
            final RemoteFileJobScheduler remoteFileJobScheduler,
            final InspectionRepository inspectionRepo,
            final InspectionListRepository inspectionListRepo,
            final InspectionListTemplateRepository inspectionListTemplateRepo,
            final InspectionItemRepository inspectionItemRepo,
            final AssessmentListRepository assessmentListRepo,
            final InspectionServiceHelper inspectionServiceHelper,
            final InspectionItemServiceHelper inspectionItemServiceHelper,
            final InspectionListServiceHelper inspectionListServiceHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final StorageService storageService,
            final PreloadService preloadService,
            final BackgroundJobService backgroundJobService,
            final AttachmentCopyService attachmentCopyService,
            final PreferencesHelper preferencesHelper,
            final MissingAttachmentRepairHelper missingAttachmentRepairHelper
    ) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionRepo = inspectionRepo;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.assessmentListRepo = assessmentListRepo;
        this.inspectionServiceHelper = inspectionServiceHelper;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.storageService = storageService;
        this.preloadService = preloadService;
        this.backgroundJobService = backgroundJobService;
        this.attachmentCopyService = attachmentCopyService;
        this.preferencesHelper = preferencesHelper;
        this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
    }
}
