/*
 * Spring service that handles the file attachments of one inspection point inside an inspection
 * list: it checks that an attachment exists, downloads it, uploads it, deletes it, and validates a
 * point while preloading its attachments. Each public method loads the list through the
 * repository, scoped to the caller's identity. It then runs the shared validation, which returns
 * either a localized error response or null, and finds the point by walking from the section id to
 * the point id. Upload and delete hold the service lock, refuse locked inspections, edit a
 * serialized deep copy and save it. They compare the saved copy with the original only for users
 * who are not CMU users, or when the CMU upload sync preference is on.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionPointResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionSectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InventoryItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every collaborator arrives through the constructor at the end of the class, so all fields are
 * final and set once.
 */
@Service
public class InspectionPointResourceService {

    private static final Logger log = LoggerFactory.getLogger(InspectionPointResourceService.class);
    /**
     * Queues remote upload and delete jobs after a local save has succeeded.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    /**
     * Reads a list by id and identity, and persists the modified copy.
     */
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final CMUInspectionListServiceHelper cmuInspectionListServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    /**
     * Provides the list-level check (access and lock state) that runs first in the shared
     * validation.
     */
    protected final InspectionListResourceService inspectionListResourceService;
    protected final StorageService storageService;
    /**
     * Read only for IS_CMU_UPLOAD_SYNC, which decides whether CMU users' changes are tracked and
     * sent to remote jobs.
     */
    protected final PreferencesHelper preferencesHelper;
    protected final PreloadService preloadService;

    /**
     * Answers with HTTP 200 and a body of 1 or 0 for whether the attachment's file is present; an
     * unknown attachment, or any exception from the check, becomes the attachment-not-found
     * response without logging.
     */
    public ResponseEntity<?> checkAttachment(final String inspectionListId, final String inspectionSectionId, final String inspectionPointId,
        final String attachmentId, final Identity identity, final RequestEntity<?> originalRequest) {

        // Uses the read-only validation overload, so a locked inspection can still be checked.
        final InspectionList inspectionList = this.inspectionListRepo.getSingle(inspectionListId, identity);
        final ResponseEntity<?> validateInspectionListAndSectionResponse = this.getValidateInspectionListAndSectionResponse(inspectionList,
            inspectionSectionId, inspectionPointId, identity);

        if (validateInspectionListAndSectionResponse != null) {

            return validateInspectionListAndSectionResponse;
        }

        // Validation has already found both ids in this list; this repeats the first-match search
        // to get the point object, so a duplicated section id only ever resolves to its first
        // occurrence.
        final InspectionPoint inspectionPoint = inspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst().stream()
            .flatMap(section -> section.getInspectionPoints().stream())
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElse(null);
        // A missing point or an unknown attachment id both end as null here and share the
        // not-found response below.
        final FileAttachment fileAttachment = Optional.ofNullable(inspectionPoint)
            .map(point -> point.getFileAttachmentById(attachmentId))
            .orElse(null);

        if (fileAttachment == null) {

            return InspectionPointResponseFactory.getInspectionPointAttachmentNotFoundResponse(identity.getLocale());
        }

        try {

            // BooleanUtils.toInteger maps true to 1 and false to 0, so an existing file yields a
            // body of 1.
            final int result = BooleanUtils.toInteger(
                this.fileAttachmentServiceHelper.checkAttachmentFileExists(fileAttachment, originalRequest)
            );

            return new ResponseEntity<>(result, new HttpHeaders(), HttpStatus.OK);
        } catch (final Exception e) {

            return InspectionPointResponseFactory.getInspectionPointAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Streams the attachment file with its stored content type; the size variant and uri are
     * passed on so the helper can pick or fetch the right file.
     */
    public ResponseEntity<?> downloadAttachment(final String inspectionListId, final String inspectionSectionId, final String inspectionPointId,
        final String attachmentId, final SizeVariant size, final Identity identity, final RequestEntity<?> originalRequest, final String uri) {

        final InspectionList inspectionList = this.inspectionListRepo.getSingle(inspectionListId, identity);
        final ResponseEntity<?> validateInspectionListAndSectionResponse = this.getValidateInspectionListAndSectionResponse(inspectionList,
            inspectionSectionId, inspectionPointId, identity);

        if (validateInspectionListAndSectionResponse != null) {

            return validateInspectionListAndSectionResponse;
        }

        final InspectionPoint inspectionPoint = inspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst().stream()
            .flatMap(section -> section.getInspectionPoints().stream())
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElse(null);
        final FileAttachment fileAttachment = Optional.ofNullable(inspectionPoint)
            .map(point -> point.getFileAttachmentById(attachmentId))
            .orElse(null);

        if (fileAttachment == null) {

            return InspectionPointResponseFactory.getInspectionPointAttachmentNotFoundResponse(identity.getLocale());
        }

        try {

            // Returns storage metadata for the file, possibly after downloading it first; any
            // failure here or in reading the file falls to the catch below.
            final StorageData storageData = this.fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(fileAttachment, originalRequest, size, uri,
                identity);
            final HttpHeaders responseHeaders = new HttpHeaders();

            responseHeaders.add(HttpHeaders.CONTENT_TYPE, storageData.getFileContentType());

            // The FileSystemResource is returned as the body, so Spring writes the file content
            // directly into the response.
            final FileSystemResource content = this.storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (final Exception e) {

            // Only the exception message is logged, with no stack trace, before the client gets a
            // not-found response.
            log.warn(e.getMessage());

            return InspectionPointResponseFactory.getInspectionPointAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Synchronized on this singleton bean, so uploads and deletes in this process run their
     * read-copy-save sequence one at a time instead of overwriting each other's saves.
     */
    public synchronized ResponseEntity<?> uploadAttachment(final String inspectionListId, final String inspectionSectionId,
        final String inspectionPointId, final MultipartFile file, final Identity identity) {

        final InspectionList existingInspectionList = this.inspectionListRepo.getSingle(inspectionListId, identity);
        // Passing true makes a locked inspection fail validation, which blocks changes to it.
        final ResponseEntity<?> validateInspectionListAndSectionResponse = this.getValidateInspectionListAndSectionResponse(existingInspectionList,
            inspectionSectionId, inspectionPointId, identity, true);

        if (validateInspectionListAndSectionResponse != null) {

            return validateInspectionListAndSectionResponse;
        }

        // Runs before the owner lookup, which walks from the inspection item to the inspection to
        // its inspector.
        this.inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);

        final Owner owner = Owner.from(existingInspectionList.getInspectionItem().getInspection().getInspector(), identity.getTeam());
        // Deep copy through Java serialization; the untouched original stays the "before" state
        // for trackChanges, whereas editing it in place would leave nothing to compare.
        final InspectionList modifiedInspectionList = SerializationUtils.clone(existingInspectionList);
        // Section and point are taken from the copy, so the new attachment lands in the object
        // that is saved.
        final InspectionSection inspectionSection = modifiedInspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing inspection section"));
        final InspectionPoint inspectionPoint = inspectionSection.getInspectionPoints().stream()
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing inspection point"));
        // Builds the attachment from the uploaded file under the "inspection_points" category as a
        // plain file attachment; the final argument is passed as null.
        final FileAttachment fileAttachment = this.fileAttachmentServiceHelper.makeAttachment(file, "inspection_points", identity,
            Attachment.Type.FILEATTACHMENT, null);

        // The owner pairs the list's inspector with the caller's team.
        fileAttachment.setOwner(owner);

        inspectionPoint.addFileAttachment(fileAttachment);

        final InspectionList savedInspectionList = this.inspectionListRepo.save(modifiedInspectionList);

        // Relationships are resolved again on the saved instance before it goes to change tracking
        // and the upload job.
        this.inspectionListServiceHelper.resolveRelationships(savedInspectionList, identity);

        // Non-CMU users always get tracking and a remote upload; CMU users get them only when the
        // preference is true, and it defaults to false. For example, a CMU user with the
        // preference unset saves the attachment locally but schedules no upload job.
        if (!identity.getUser().isCmuUser()
            || this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {

            this.inspectionListServiceHelper.trackChanges(savedInspectionList, existingInspectionList);
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspectionList, inspectionSection, inspectionPoint);
        }

        // Built from the copy's point, so the response already includes the new attachment.
        return InspectionPointResponseFactory.getInspectionPointUpdatedResponse(inspectionPoint, identity.getLocale());
    }

    /**
     * Removes the listed attachments from one point; ids with no match are skipped, and the
     * request fails only when none match. For example, ids [a, x] where only a exists removes a
     * and ignores x.
     */
    public synchronized ResponseEntity<?> deleteAttachment(final String inspectionListId, final String inspectionSectionId,
        final String inspectionPointId, final List<String> attachmentIds, final Identity identity) {

        final InspectionList existingInspectionList = this.inspectionListRepo.getSingle(inspectionListId, identity);
        final ResponseEntity<?> validateInspectionListAndSectionResponse = this.getValidateInspectionListAndSectionResponse(existingInspectionList,
            inspectionSectionId, inspectionPointId, identity, true);

        if (validateInspectionListAndSectionResponse != null) {

            return validateInspectionListAndSectionResponse;
        }

        this.inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);

        // Same copy-then-edit pattern as upload, keeping the original for the change comparison.
        final InspectionList modifiedInspectionList = SerializationUtils.clone(existingInspectionList);
        final InspectionPoint inspectionPoint = modifiedInspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst().stream()
            .flatMap(section -> section.getInspectionPoints().stream())
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElse(null);
        // getFileAttachmentById gives null for unknown ids, and those are filtered out; a missing
        // point gives an empty list.
        final List<FileAttachment> fileAttachments = Optional.ofNullable(inspectionPoint)
            .map(point -> attachmentIds.stream()
                .map(point::getFileAttachmentById)
                .filter(Objects::nonNull)
                .toList())
            .orElse(List.of());

        if (fileAttachments.isEmpty()) {

            return InspectionPointResponseFactory.getInspectionPointAttachmentNotFoundResponse(identity.getLocale());
        }

        // Removes from the copy's point, which was resolved above; an empty list has already
        // returned.
        fileAttachments.forEach(inspectionPoint::removeFileAttachment);

        final InspectionList savedInspectionList = this.inspectionListRepo.save(modifiedInspectionList);

        if (!identity.getUser().isCmuUser()
            || this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {

            this.inspectionListServiceHelper.trackChanges(savedInspectionList, existingInspectionList);
            // One remote delete job is scheduled for each removed attachment.
            fileAttachments.forEach(this.remoteFileJobScheduler::scheduleRemoteDeleteFileJob);
        }

        // For CMU users, attachments are also destroyed through the CMU helper after the save,
        // whatever the preference is; a CMU user with the preference on gets both remote delete
        // jobs and this step.
        if (identity.getUser().isCmuUser()) {

            fileAttachments.forEach(this.cmuInspectionListServiceHelper::destroyAttachment);
        }

        return InspectionPointResponseFactory.getInspectionPointUpdatedResponse(inspectionPoint, identity.getLocale());
    }

    /**
     * Read-only overload that lets locked inspections pass.
     */
    protected ResponseEntity<?> getValidateInspectionListAndSectionResponse(final InspectionList inspectionList,
        final String inspectionSectionId, final String inspectionPointId, final Identity identity) {

        return this.getValidateInspectionListAndSectionResponse(inspectionList, inspectionSectionId, inspectionPointId, identity, false);
    }

    /**
     * Runs three checks in order and returns the first failure: the list check from the list
     * resource service, then the section id, then the point id. Null means every check passed, and
     * callers return any non-null result unchanged.
     */
    protected ResponseEntity<?> getValidateInspectionListAndSectionResponse(final InspectionList inspectionList,
        final String inspectionSectionId, final String inspectionPointId, final Identity identity, final boolean failOnLockedInspection) {

        final ResponseEntity<?> validateInspectionListResponse = this.inspectionListResourceService.getValidateInspectionListResponse(inspectionList,
            identity, failOnLockedInspection);

        if (validateInspectionListResponse != null) {

            return validateInspectionListResponse;
        }

        // A null section list counts as empty, which gives section-not-found rather than an
        // exception.
        final InspectionSection inspectionSection = Optional.ofNullable(inspectionList.getInspectionSections())
            .orElse(List.of()).stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst()
            .orElse(null);

        if (inspectionSection == null) {

            return InspectionSectionResponseFactory.getInspectionSectionNotFoundResponse(identity.getLocale());
        }

        // A null point list is treated the same way and gives point-not-found.
        final InspectionPoint inspectionPoint = Optional.ofNullable(inspectionSection.getInspectionPoints())
            .orElse(List.of()).stream()
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElse(null);

        if (inspectionPoint == null) {

            return InspectionPointResponseFactory.getInspectionPointNotFoundResponse(identity.getLocale());
        }

        return null;
    }

    /**
     * Validates and preloads attachments for a specific inspection point.
     *
     * @param inspectionListId    - ID of the inspection list
     * @param inspectionSectionId - ID of the inspection section
     * @param inspectionPointId   - ID of the inspection point
     * @param identity            - authenticated user's identity
     * @return ResponseEntity containing either the validated inspection point or error response
     */
    public ResponseEntity<?> validateAndPreloadAttachments(final String inspectionListId, final String inspectionSectionId,
        final String inspectionPointId, final Identity identity) {

        // Uses the read-only validation, so locked inspections can be preloaded.
        final InspectionList existingInspectionList = this.inspectionListRepo.getSingle(inspectionListId, identity);

        final ResponseEntity<?> validateInspectionListAndSectionResponse =
            this.getValidateInspectionListAndSectionResponse(existingInspectionList, inspectionSectionId, inspectionPointId, identity);

        if (validateInspectionListAndSectionResponse != null) {

            return validateInspectionListAndSectionResponse;
        }

        final InspectionSection inspectionSection = existingInspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst()
            .orElse(null);

        final InspectionPoint inspectionPoint = existingInspectionList.getInspectionSections().stream()
            .filter(section -> section.get_id().equals(inspectionSectionId))
            .findFirst().stream()
            .flatMap(section -> section.getInspectionPoints().stream())
            .filter(point -> point.get_id().equals(inspectionPointId))
            .findFirst()
            .orElse(null);

        if (inspectionSection != null && inspectionPoint != null) {

            // Narrows the loaded list in place to this one section and point, so preloading only
            // covers this point's attachments; the narrowed list is never saved.
            inspectionSection.setInspectionPoints(List.of(inspectionPoint));

            existingInspectionList.setInspectionSections(List.of(inspectionSection));

            // Preloads where needed, then blocks the request thread until those attachments load
            // or the timeout constant runs out.
            final List<Attachment> attachments = this.preloadService.preloadAttachmentsIfNeeded(existingInspectionList, identity);

            this.preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

            // The single status check below adds at most one entry across these three lists; they
            // only select which factory response is returned.
            final List<ResponseEntity> preloadResponsesPreloading = new ArrayList<>();
            final List<ResponseEntity> preloadResponsesPreloadNeeded = new ArrayList<>();
            final List<ResponseEntity> preloadResponsesScheduledButOffline = new ArrayList<>();

            // The status is computed over this point's file attachments; any status not listed in
            // the switch leaves all three lists empty and leads to the found response.
            switch (this.preloadService.checkPreloadStatus(inspectionPoint.getFileAttachments())) {
                case PRELOADING -> preloadResponsesPreloading.add(
                    CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                case PRELOAD_NEEDED -> preloadResponsesPreloadNeeded.add(
                    InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(), identity.getLocale()));
                case PRELOAD_SCHEDULED_BUT_OFFLINE -> preloadResponsesScheduledButOffline.add(
                    CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                default -> {
                }
            }

            // No pending or failed preload means the point is returned as found.
            if (preloadResponsesPreloading.isEmpty() && preloadResponsesPreloadNeeded.isEmpty() && preloadResponsesScheduledButOffline.isEmpty()) {

                return InspectionPointResponseFactory.getInspectionPointsFoundResponse(inspectionPoint, identity.getLocale());
            }

            // Precedence is offline-scheduled first, then preloading in progress, then preload
            // failure.
            if (!preloadResponsesScheduledButOffline.isEmpty()) {

                return CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponsesResponse(
                    preloadResponsesScheduledButOffline, identity.getLocale());
            }

            if (!preloadResponsesPreloading.isEmpty()) {

                return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadResponsesResponse(
                    preloadResponsesPreloading, identity.getLocale());
            }

            // Reached only for PRELOAD_NEEDED; it wraps the missing-file message labelled with the
            // inspection point file attachment type.
            return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadFailedResponsesResponse(
                preloadResponsesPreloadNeeded, identity.getLocale());
        }

        // Reached only if the section or point lookup returned null even though validation had
        // passed.
        return InspectionPointResponseFactory.getInspectionPointNotFoundResponse(identity.getLocale());
    }

    /**
     * Constructor injection; Spring supplies every collaborator when it creates this bean.
     */
    public InspectionPointResourceService(final RemoteFileJobScheduler remoteFileJobScheduler, final InspectionListRepository inspectionListRepo,
        final InspectionListServiceHelper inspectionListServiceHelper, final CMUInspectionListServiceHelper cmuInspectionListServiceHelper,
        final FileAttachmentServiceHelper fileAttachmentServiceHelper, final InspectionListResourceService inspectionListResourceService,
        final StorageService storageService, final PreferencesHelper preferencesHelper, final PreloadService preloadService) {

        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.cmuInspectionListServiceHelper = cmuInspectionListServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.inspectionListResourceService = inspectionListResourceService;
        this.storageService = storageService;
        this.preferencesHelper = preferencesHelper;
        this.preloadService = preloadService;
    }
}
