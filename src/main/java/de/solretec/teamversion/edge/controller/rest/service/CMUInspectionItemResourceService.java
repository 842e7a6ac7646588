/*
 * Spring service behind the REST endpoints for CMU inspection items: reading, creating, updating,
 * copying and deleting items, plus their logo and file attachments, each method answering with a
 * ResponseEntity built by the response factories. Nearly every method loads the item through the
 * identity-aware repository and then calls getValidateInspectionItemResponse, going on only when
 * it returns null. Writes save the item first; remote upload or delete jobs and change tracking
 * follow only when the IS_CMU_UPLOAD_SYNC preference is true. Creating, copying and deleting then
 * recount the parent inspection's items and save it, and update, uploadAttachment and
 * deleteAttachment are synchronized on the service instance.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ProductResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionItemMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lombok makes every instance field protected and final and generates one constructor taking them
 * all in declaration order, which Spring uses for injection; the static logger is not part of that
 * constructor, so adding an instance field adds a constructor parameter.
 */
@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
public class CMUInspectionItemResourceService {

    private static final Logger log = LoggerFactory.getLogger(CMUInspectionItemResourceService.class);

    IdentityService identityService;

    /**
     * Item repository, used both directly (getSingle with the identity, getMany, getAll,
     * getByInspectionId) and through getScopedRepo for paginated queries.
     */
    CMUInspectionItemRepository cmuInspectionItemRepo;

    /**
     * Inspection repository; lookups that must respect the caller's scope go through
     * getScopedRepo(identity) plus the team id.
     */
    CMUInspectionRepository cmuInspectionRepo;

    CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper;

    CMUInspectionServiceHelper cmuInspectionServiceHelper;

    LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    StorageService storageService;

    FileAttachmentServiceHelper fileAttachmentServiceHelper;

    CMUInspectionListServiceHelper inspectionListServiceHelper;

    /**
     * Queues remote upload and delete jobs for attachments; every call in this class sits behind
     * the IS_CMU_UPLOAD_SYNC preference check.
     */
    RemoteFileJobScheduler remoteFileJobScheduler;

    /**
     * Read afresh on each call for IS_CMU_UPLOAD_SYNC with a default of false, so a missing
     * preference disables remote sync, change tracking and deferred jobs.
     */
    PreferencesHelper preferencesHelper;

    /**
     * Returns one item with its relationships resolved, where each inspection list is reduced to
     * its header data plus the most dangerous assessment, if it has one.
     */
    public ResponseEntity<?> get(String id, Identity identity) {
        var inspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(inspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        cmuInspectionItemServiceHelper.resolveRelationships(inspectionItem, identity, true);

        // A null list collection is treated as empty; only lists carrying a most dangerous
        // assessment id get the full assessment looked up and attached.
        Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.of()).forEach(inspectionList -> {
            if (inspectionList.getMostDangerousAssessmentId() != null) {
                inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
            }
        });

        // Sections and assessment lists are cleared in a second pass, after the lookup above has
        // received the complete list objects, so the response carries no nested content.
        Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.of()).forEach(inspectionList -> {
            inspectionList.setInspectionSections(null);
            inspectionList.setAssessmentLists(null);
        });

        return InspectionItemResponseFactory.getInspectionItemFoundResponse(inspectionItem, identity.getLocale());
    }

    /**
     * Returns the requested item, but with its inspection lists replaced by the lists of every
     * item in the same inspection, each stripped the same way as in get.
     */
    public ResponseEntity<?> getOneItemAndAllLists(String id, Identity identity) {
        var inspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(inspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        var inspectionItems = cmuInspectionItemRepo.getByInspectionId(inspectionItem.getInspectionId());
        List<CMUInspectionList> allLists = new ArrayList<>();
        // The parent inspection is loaded once and handed to ensureInspection for every sibling
        // item, rather than looked up per item.
        CMUInspection inspection = cmuInspectionRepo.getSingle(inspectionItem.getInspectionId(), identity.getTeam().getId());

        Optional.of(inspectionItems).orElse(List.of()).forEach(item -> {
            cmuInspectionItemServiceHelper.ensureInspection(item, inspection, identity);

            cmuInspectionItemServiceHelper.resolveInspectionLists(item);

            Optional.ofNullable(item.getInspectionLists()).orElse(List.of()).forEach(inspectionList -> {
                if (inspectionList.getMostDangerousAssessmentId() != null) {
                    inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
                }

                inspectionList.setInspectionSections(null);
                inspectionList.setAssessmentLists(null);

                // Lists are collected in item order, then list order: if the inspection has item A
                // with two lists and item B with one, allLists ends up holding three lists, A's
                // first.
                allLists.add(inspectionList);
            });
        });

        // The requested item's own lists are overwritten by the combined collection; it is not
        // saved, so only the response sees the change.
        inspectionItem.setInspectionLists(allLists);

        return InspectionItemResponseFactory.getInspectionItemFoundResponse(inspectionItem, identity.getLocale());
    }

    /**
     * Creates an item under an existing inspection, optionally with a logo, and returns the saved
     * item.
     */
    public ResponseEntity<?> store(CMUInspectionItemStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        var inspection = cmuInspectionRepo.getScopedRepo(identity).getSingle(storeRequest.getInspectionId(), identity.getTeam().getId());

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // Jobs are held as consumers because the remote upload needs the item returned by save,
        // which does not exist yet at this point.
        var schedules = new ArrayList<Consumer<CMUInspectionItem>>();

        var inspectionItem = CMUInspectionItemMapper.toCouchbaseModel(storeRequest, identity);
        inspectionItem.setInspection(inspection);

        if (logoFile != null) {
            var createdAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, inspectionItem, identity);

            inspectionItem.setLogo(createdAttachment);

            // The upload job is only queued when sync is on; the local attachment is created
            // either way.
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(createdAttachment, savedInspectionItem));
            }
        }

        // refreshChannels runs after the inspection and logo are set and before saving, so
        // whatever it derives reflects the item's final state.
        inspectionItem.refreshChannels();

        var savedInspectionItem = cmuInspectionItemRepo.save(inspectionItem);

        // Queued jobs run only after the save succeeded, each receiving the saved item.
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(schedule -> schedule.accept(savedInspectionItem));
        }

        // The count is refreshed only after the new item is saved, and the inspection is then
        // persisted with it.
        cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
        cmuInspectionRepo.save(inspection);

        return InspectionItemResponseFactory.getInspectionItemCreatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Copies the given items into the target inspection, including their attachments and
     * inspection lists; exactCopy is only passed on to the list copy.
     */
    public ResponseEntity<?> copyItems(List<String> itemsToCopy, String inspectionId, boolean exactCopy, Identity identity) {
        var inspection = cmuInspectionRepo.getScopedRepo(identity).getSingle(inspectionId, identity.getTeam().getId());

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // One owner, taken from the caller's team, is shared by every copied list.
        final var owner = Owner.from(identity.getTeam());
        final var copiedItems = new ArrayList<CMUInspectionItem>();

        itemsToCopy.forEach(item -> {
            final var inspectionItem = cmuInspectionItemRepo.getSingle(item, identity);

            // Ids that do not resolve are skipped silently: asking for three ids where one is
            // unknown yields two copies and still a created response.
            if (inspectionItem != null) {
                cmuInspectionItemServiceHelper.resolveRelationships(inspectionItem, identity, true);
                final var copiedInspectionItem = CMUInspectionItemMapper.flatCopy(inspectionItem, inspectionId, identity);

                cmuInspectionItemServiceHelper.copyAttachments(inspectionItem, copiedInspectionItem, identity);

                // The flat copy is saved before the lists are copied so copyWithAttachments
                // receives the stored item to attach them to.
                final var copiedItem = cmuInspectionItemRepo.save(copiedInspectionItem);

                log.info("about to copy lists: {}", Optional.ofNullable(inspectionItem.getInspectionLists()).map(List::size).orElse(0));
                final var copiedInspectionLists =
                        inspectionListServiceHelper.copyWithAttachments(copiedItem, inspectionItem.getInspectionLists(), owner, identity, exactCopy);

                copiedItem.setInspectionLists(copiedInspectionLists);
                // The most dangerous assessment is recomputed from the newly copied lists rather
                // than taken from the source item, and the second save persists both.
                copiedItem.setMostDangerousAssessment(cmuInspectionItemServiceHelper.getMostDangerousAssessment(copiedItem));

                cmuInspectionItemRepo.save(copiedItem);

                copiedItems.add(copiedItem);
            }
        });

        cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
        cmuInspectionRepo.save(inspection);

        return InspectionItemResponseFactory.getInspectionItemCreatedResponse(copiedItems, identity.getLocale());
    }

    /**
     * Returns an error response when the item is null or when its parent inspection cannot be
     * found through the identity-scoped repository for the caller's team, and null otherwise;
     * callers continue only on null.
     */
    protected ResponseEntity<?> getValidateInspectionItemResponse(CMUInspectionItem inspectionItem, Identity identity) {
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        var inspection = cmuInspectionRepo.getScopedRepo(identity).getSingle(inspectionItem.getInspectionId(), identity.getTeam().getId());

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        return null;
    }

    /**
     * Merges the request into the stored item, replaces or removes the logo, saves, then runs
     * deferred jobs and change tracking when sync is on.
     */
    public synchronized ResponseEntity<?> update(CMUInspectionItemStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        var existingInspectionItem = cmuInspectionItemRepo.getSingle(storeRequest.getId(), identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(existingInspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        var schedules = new ArrayList<Runnable>();

        // The inspection is resolved on the stored item before merging, so the merged result and
        // the later change tracking work with it attached.
        cmuInspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);

        var updatedInspectionItem = CMUInspectionItemMapper.merge(storeRequest, existingInspectionItem);
        // The inspection id is always taken from the stored item, so an update request cannot move
        // an item to another inspection.
        updatedInspectionItem.setInspectionId(existingInspectionItem.getInspectionId());

        // Removing the logo and uploading a new one both start by dropping any existing logo.
        if (storeRequest.shouldRemoveLogo() || logoFile != null) {
            if (existingInspectionItem.getLogo() != null) {
                var existingLogo = existingInspectionItem.getLogo();
                var logoStorageData = logoAttachmentServiceHelper.getAttachmentStorageData(existingLogo);

                // The local file is deleted right away, before the save; the remote delete is only
                // queued and, like the upload below, runs after the save and only when sync is on.
                storageService.deleteFile(logoStorageData);
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(existingLogo));

                updatedInspectionItem.removeLogo();
            }

            if (logoFile != null) {
                var logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, updatedInspectionItem, identity);

                updatedInspectionItem.setLogo(logoAttachment);

                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                    schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, updatedInspectionItem));
                }
            }
        }

        var savedInspectionItem = cmuInspectionItemRepo.save(updatedInspectionItem);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            // Unlike store, the queued jobs are plain runnables: the upload closure captures
            // updatedInspectionItem, not the object save returned.
            schedules.forEach(Runnable::run);
        }

        var inspectionId = savedInspectionItem.getInspectionId();

        // The parent inspection is reloaded without relationships and saved again unchanged; no
        // item count is recomputed here.
        var inspection = cmuInspectionServiceHelper.getSingleWithoutRelationships(inspectionId, identity);
        cmuInspectionRepo.save(inspection);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            // Compares the saved state with the item as loaded before the merge.
            cmuInspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);
        }

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Pages through the team's items of one inspection via the scoped repository and resolves
     * relationships with the flag false, unlike the single-item reads, which pass true.
     */
    public ResponseEntity<?> getPaginated(PaginatorParams params, String inspectionId, Identity identity) {
        var paginatedResult = cmuInspectionItemRepo.getScopedRepo(identity).getPaginated(params, identity.getTeam().getId(), inspectionId);

        cmuInspectionItemServiceHelper.resolveRelationships(paginatedResult.getData(), identity, false);

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }

    /**
     * @return List of all 3 Level Inspection Items
     */
    public ResponseEntity<?> getAllThreeLevelInspectionItems(Identity identity) {
        // Loads every item of the team, then looks up each item's inspection one by one: ten items
        // mean ten inspection lookups even when they share two inspections.
        var allInspectionItems = cmuInspectionItemRepo.getAll(identity.getTeam().getId());
        var threeLevelInspectionItems = allInspectionItems.stream().filter(item -> {
            var tempInspection = cmuInspectionRepo.getSingle(item.getInspectionId(), identity.getTeam().getId());
            // The inspection is attached to every item, including those filtered out, since the
            // assignment happens before the test.
            item.setInspection(tempInspection);
            // Items whose inspection is missing are dropped, as are those whose inspection type is
            // exactly "two-level"; every other type counts as three-level.
            return tempInspection != null && !tempInspection.getInspectionType().equals("two-level");
        }).toList();

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(threeLevelInspectionItems, identity.getLocale());
    }

    /**
     * Streams the item's logo in the requested size, labelled with the stored content type.
     */
    public ResponseEntity<?> downloadLogo(String id, Identity identity, SizeVariant size, RequestEntity<?> originalRequest, String uri) {
        var inspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(inspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        if (!inspectionItem.hasLogo()) {
            return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
        }

        try {
            // May fetch the file from remote storage, using the original request and uri, when it
            // is not held locally; a null result means no logo can be delivered.
            var storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(inspectionItem.getLogo(), originalRequest, size, uri, identity);

            if (storageData == null) {
                return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
            }

            var responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            var content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            log.warn(e.getMessage());

            return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
        }
    }

    /**
     * Reports whether an attachment's file exists, with the body 1 for true and 0 for false via
     * BooleanUtils.toInteger.
     */
    public ResponseEntity<?> checkAttachment(String id, String attachmentId, Identity identity, RequestEntity<?> originalRequest) {
        var inspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(inspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        var fileAttachment = inspectionItem.getFileAttachmentById(attachmentId);

        if (fileAttachment == null) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }

        try {
            var result = BooleanUtils.toInteger(fileAttachmentServiceHelper.checkAttachmentFileExists(fileAttachment, originalRequest));

            return new ResponseEntity<>(result, new HttpHeaders(), HttpStatus.OK);
        } catch (Exception e) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Same flow as downloadLogo, but for the file attachment picked by attachmentId, with every
     * failure mapped to attachment-not-found.
     */
    public ResponseEntity<?> downloadAttachment(String id, String attachmentId, SizeVariant size, Identity identity, RequestEntity<?> originalRequest, String uri) {
        var inspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(inspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        var fileAttachment = inspectionItem.getFileAttachmentById(attachmentId);

        if (fileAttachment == null) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }

        try {
            var storageData = fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(fileAttachment, originalRequest, size, uri, identity);

            if (storageData == null) {
                return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
            }

            var responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            var content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            log.warn(e.getMessage());

            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Adds one uploaded file as an attachment owned by the caller's team and saves the item.
     */
    public synchronized ResponseEntity<?> uploadAttachment(String id, MultipartFile file, Identity identity) {
        var existingInspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(existingInspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        cmuInspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);

        // SerializationUtils.clone makes a deep copy through Java serialization, leaving the
        // loaded item untouched so trackChanges can compare the old state with the saved one.
        var modifiedInspectionItem = SerializationUtils.clone(existingInspectionItem);
        var fileAttachment = fileAttachmentServiceHelper.makeAttachment(file, modifiedInspectionItem, identity);

        fileAttachment.setOwner(Owner.from(identity.getTeam()));
        modifiedInspectionItem.addFileAttachment(fileAttachment);

        var savedInspectionItem = cmuInspectionItemRepo.save(modifiedInspectionItem);

        // Change tracking and the remote upload happen only when sync is on; the parent inspection
        // is not saved here.
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            cmuInspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);
            remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspectionItem);
        }

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Removes the listed attachments from one item, ignoring ids the item does not hold.
     */
    public synchronized ResponseEntity<?> deleteAttachment(String modelId, List<String> attachmentIds, Identity identity) {
        var existingInspectionItem = cmuInspectionItemRepo.getSingle(modelId, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(existingInspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        // With ids [a, x] where only a exists, a is removed and the call succeeds; the not-found
        // response below comes only when no id matches.
        final var fileAttachments = attachmentIds.stream().map(existingInspectionItem::getFileAttachmentById).filter(Objects::nonNull).toList();

        if (fileAttachments.isEmpty()) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }

        cmuInspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);

        var modifiedInspectionItem = SerializationUtils.clone(existingInspectionItem);

        // Attachments are removed from the clone, so existingInspectionItem keeps them for the
        // change comparison.
        fileAttachments.forEach(modifiedInspectionItem::removeFileAttachment);

        var savedInspectionItem = cmuInspectionItemRepo.save(modifiedInspectionItem);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            cmuInspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);

            fileAttachments.forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);
        }

        // Local attachment files are destroyed last, after the save and any remote delete jobs,
        // and regardless of the sync preference.
        fileAttachments.forEach(cmuInspectionItemServiceHelper::destroyAttachment);

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Deletes one item together with its attachments, then refreshes the identity's user data and
     * recounts the parent inspection.
     */
    public ResponseEntity<?> destroy(String id, Identity identity) {
        var existingInspectionItem = cmuInspectionItemRepo.getSingle(id, identity);

        var validateInspectionItemResponse = this.getValidateInspectionItemResponse(existingInspectionItem, identity);

        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        // The inspection is fetched before the item is destroyed, because afterwards the item's
        // inspection id can no longer be loaded through the repository.
        var inspection = cmuInspectionRepo.getScopedRepo(identity).getSingle(existingInspectionItem.getInspectionId(), identity.getTeam().getId());

        cmuInspectionItemServiceHelper.destroyWithAttachments(existingInspectionItem, identity);

        identityService.refreshIdentityUserDataIfPossible(true);

        if (inspection != null) {
            cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
            cmuInspectionRepo.save(inspection);
        }

        return InspectionItemResponseFactory.getInspectionItemDeletedResponse(identity.getLocale());
    }

    /**
     * Deletes several items of the caller's team as one batch, all or nothing on lookup.
     */
    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {
        var existingInspectionItems = cmuInspectionItemRepo.getMany(ids, identity.getTeam().getId());

        // If any id is not found, nothing is deleted: three ids with two matches return
        // items-not-found.
        if (existingInspectionItems.size() != ids.size()) {
            return InspectionItemResponseFactory.getInspectionItemsNotFoundResponse(identity.getLocale());
        }

        // Only the first item's inspection is loaded, so only that inspection is recounted and
        // saved after the deletion.
        var inspection = cmuInspectionRepo.getScopedRepo(identity).getSingle(existingInspectionItems.get(0).getInspectionId(), identity.getTeam().getId());

        cmuInspectionItemServiceHelper.destroyWithAttachments(existingInspectionItems, identity);

        identityService.refreshIdentityUserDataIfPossible(true);

        if (inspection != null) {
            cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
            cmuInspectionRepo.save(inspection);
        }

        return InspectionItemResponseFactory.getInspectionItemDeletedResponse(identity.getLocale());
    }

}
