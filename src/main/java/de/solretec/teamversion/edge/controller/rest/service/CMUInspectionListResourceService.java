/*
 * Serves the REST operations on CMU inspection lists: reading them, creating them from templates,
 * updating, copying and deleting them, and downloading or uploading their logo. Most handlers load
 * the list scoped to the caller's identity and pass it through getValidateInspectionListResponse,
 * which checks that the list, its inspection item and that item's inspection all exist. Only then
 * do they resolve relationships through the list helper and build a localized response through the
 * response factories. Write paths queue remote file jobs and run them only after the list is
 * saved, and only while the IS_CMU_UPLOAD_SYNC preference is true. After a change they recompute
 * the most dangerous assessment of the owning item and save the item and inspection, so the
 * derived fields further up stay current.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionListUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionPointUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionSectionUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.AssessmentListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListTemplateResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionListMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.Collection;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean with a single shared instance. The synchronized methods (createTwoLevel,
 * create, update, uploadLogo) block one another on that instance. get, getAll, getPaginated, copy,
 * destroy and downloadLogo take no lock and can run alongside them.
 */
@Service
public class CMUInspectionListResourceService {

    private static final Logger log = LoggerFactory.getLogger(CMUInspectionListResourceService.class);

    /**
     * Used only inside deferred jobs, which run after the affected list has been saved and only
     * while IS_CMU_UPLOAD_SYNC is true.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;

    protected final CMUInspectionRepository inspectionRepo;
    protected final CMUInspectionListRepository inspectionListRepo;

    /**
     * Read only by create and createTwoLevel, which build a new list from the template named in
     * the request.
     */
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;

    protected final CMUInspectionItemRepository inspectionItemRepo;
    protected final AssessmentListRepository assessmentListRepo;

    protected final CMUInspectionServiceHelper cmuInspectionServiceHelper;

    protected final CMUInspectionItemServiceHelper inspectionItemServiceHelper;
    protected final CMUInspectionListServiceHelper inspectionListServiceHelper;

    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    /**
     * Copies file attachments that an update request marks for copying, and gives each copy the
     * caller's team as owner.
     */
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    protected final StorageService storageService;

    protected final PreloadService preloadService;

    /**
     * Holds the IS_CMU_UPLOAD_SYNC flag, read with a default of false. Each write path reads it
     * once when it queues a job and again before it runs the queued jobs. A job therefore runs
     * only if the flag is true at both reads.
     */
    protected final PreferencesHelper preferencesHelper;

    /**
     * Returns one list after the same three-level existence check that the write paths use.
     * Relationships are resolved only after the check passes, so a missing item or inspection
     * never reaches the helper.
     */
    public ResponseEntity<?> get(String id, Identity identity) {
        CMUInspectionList inspectionList = inspectionListRepo.getSingle(id, identity);
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList, identity);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }
        inspectionListServiceHelper.resolveRelationships(inspectionList, identity);
        return InspectionListResponseFactory.getInspectionListFoundResponse(inspectionList, identity.getLocale());
    }

    /**
     * Returns every list of the caller's team. Relationships are resolved for each list before any
     * filtering, because the filter reads the linked item and its inspection. Only "two-level" and
     * "racks" trigger filtering. Any other value, including null, returns all lists unfiltered and
     * unchanged.
     */
    public ResponseEntity<?> getAll(String inspection_type, Identity identity) {
        Long teamId = identity.getTeam().getId();
        List<CMUInspectionList> inspectionLists = inspectionListRepo.getAll(teamId);
        // Lists are resolved in place, so the filter below sees the item and inspection set by the
        // helper.
        Optional.of(inspectionLists).orElse(List.of()).forEach(inspectionList -> inspectionListServiceHelper.resolveRelationships(inspectionList, identity));

        if (inspection_type != null && (inspection_type.equals("two-level") || inspection_type.equals("racks"))) {
            inspectionLists = inspectionLists.stream().filter(inspectionList -> {

                CMUInspectionItem inspectionItem = inspectionList.getInspectionItem();
                if (inspectionItem != null) {
                    CMUInspection inspection = inspectionItem.getInspection();
                    if (inspection != null && inspection.getInspectionType() != null) {
                        // A list is kept only when its inspection's type equals the requested type
                        // exactly. Lists with no item, no inspection or no type are dropped.
                        if (inspection.getInspectionType().equals(inspection_type)) {

                            // The most dangerous assessment is recomputed only when the list
                            // already records one by id. Otherwise the field is left as loaded.
                            if (inspectionList.getMostDangerousAssessmentId() != null) {
                                inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
                            }

                            // Sections and assessment lists are cleared on the in-memory objects
                            // so the filtered response omits them. Nothing here is saved, so the
                            // stored lists keep them.
                            inspectionList.setInspectionSections(null);
                            inspectionList.setAssessmentLists(null);

                            return true;
                        }
                    }
                }

                return false;
            }).toList();
        }

        return InspectionListResponseFactory.getInspectionListsFoundResponse(inspectionLists, identity.getLocale());
    }

    /**
     * Returns one page of the team's lists. The page data is resolved and refreshed in place
     * before it is handed to the paginated response factory.
     */
    public ResponseEntity<?> getPaginated(PaginatorParams params, Identity identity) {
        PaginatorTyped<CMUInspectionList> paginatedResult = inspectionListRepo.getPaginated(params, identity.getTeam().getId());
        inspectionListServiceHelper.resolveRelationships(paginatedResult.getData(), identity);

        // A page with null data is treated as empty, so the loop does nothing.
        Optional.ofNullable(paginatedResult.getData()).orElse(List.of()).forEach(inspectionList -> {
            if (inspectionList.getMostDangerousAssessmentId() != null) {

                // set most dangerous assessment from helper method
                // based on the used assessments
                inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
            }
        });

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }

    /**
     * Creates a new inspection item inside the inspection and a list made from the template, then
     * links the two. For two-level inspections each list has its own item, so the item takes its
     * code and title from the new list. Order matters: the item is saved first so the list links a
     * stored item, the list is saved next, and only then can the item's most dangerous assessment
     * be derived from it and the inspection's item count be updated.
     */
    public synchronized ResponseEntity<?> createTwoLevel(String inspectionId, String inspectionListTemplateId, Identity identity) {
        Long teamId = identity.getTeam().getId();
        // The inspection is read through the identity-scoped repository. If the caller cannot see
        // it, the result is null and the not-found response is returned.
        CMUInspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(inspectionId, teamId);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(inspectionListTemplateId, teamId);
        if (inspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        CMUInspectionList inspectionList;
        List<Consumer<CMUInspectionList>> schedules = new ArrayList<>();
        try {
            // The mapper signals a missing referenced assessment list with NoSuchElementException.
            // Nothing has been saved yet, so returning here leaves no partial records.
            inspectionList = CMUInspectionListMapper.makeFrom(inspectionListTemplate, identity, assessmentListRepo);
        } catch (NoSuchElementException e) {
            log.error("Error creating CMUInspectionList from InspectionListTemplate with id: {}", inspectionListTemplate.getId(), e);
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale());
        }

        // A store request is built in memory so the item mapper can be reused. It carries the
        // list's code and title and the inspection id.
        CMUInspectionItemStoreRequest tempData = new CMUInspectionItemStoreRequest();
        tempData.setCode(inspectionList.getCode());
        tempData.setTitle(inspectionList.getTitle());
        tempData.setInspectionId(inspectionId);
        CMUInspectionItem inspectionItem = CMUInspectionItemMapper.toCouchbaseModel(tempData, identity);
        inspectionItem.setInspection(inspection);
        inspectionItem.setInspectionType(inspection.getInspectionType());
        // Runs after the inspection and its type have been set on the item and before the item is
        // first saved.
        inspectionItem.refreshChannels();
        CMUInspectionItem savedInspectionItem = inspectionItemRepo.save(inspectionItem);

        Owner owner = Owner.from(identity.getTeam());

        // The template's logo is copied as a new attachment owned by the team, so the new list
        // does not share the template's file.
        if (inspectionListTemplate.hasLogo()) {
            LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(inspectionListTemplate.getLogo(), owner, "inspection_lists");
            inspectionList.setLogo(logoAttachmentCopy);
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                // The upload job is stored as a Consumer because it needs the saved list, which
                // only exists after the save further down. With the flag false and a template logo
                // present, the logo is still copied but no job is queued.
                schedules.add(savedInspectionList1 -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionList1));
            }
        }

        // set the inspection on the saved item before linking it

        savedInspectionItem.setInspection(inspection);
        // The saved item, with its inspection set again, becomes the list's item. Later steps such
        // as refreshChannels and the assessment lookup read from it.
        inspectionList.setInspectionItem(savedInspectionItem);

        // initial most dangerous assessment from the used assessment lists
        inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));

        // refresh channels after linking the inspection item
        inspectionList.refreshChannels();
        // The list copies the inspection's type so that type is stored on the list document as
        // well.
        inspectionList.setInspectionType(inspection.getInspectionType());
        CMUInspectionList savedInspectionList = inspectionListRepo.save(inspectionList);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            // Each queued consumer receives the saved list. With a logo and the flag true, exactly
            // one upload job runs. Otherwise the list is empty or the block is skipped.
            schedules.forEach(schedule -> schedule.accept(savedInspectionList));
        }

        // The item's most dangerous assessment is derived only now that its list is stored, so the
        // item is saved a second time.
        savedInspectionItem.setMostDangerousAssessment(inspectionItemServiceHelper.getMostDangerousAssessment(savedInspectionItem));
        inspectionItemRepo.save(savedInspectionItem);

        // update the inspection items count
        cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);

        // Saved after the item count has been updated, so the stored inspection reflects the new
        // item.
        inspectionRepo.save(inspection);

        return InspectionListResponseFactory.getInspectionListCreatedResponse(savedInspectionList, identity.getLocale());
    }

    /**
     * Adds a template-made list to an existing inspection item. The lookups run in order: item,
     * then the item's inspection through the scoped repository, then the template. The first one
     * missing decides the not-found response. No item is created, so the inspection's item count
     * is not touched here.
     */
    public synchronized ResponseEntity<?> create(String inspectionItemId, String inspectionListTemplateId, Identity identity) {
        Long teamId = identity.getTeam().getId();
        CMUInspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionItemId, teamId);
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        CMUInspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(inspectionItem.getInspectionId(), teamId);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(inspectionListTemplateId, teamId);
        if (inspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        CMUInspectionList inspectionList;
        List<Consumer<CMUInspectionList>> schedules = new ArrayList<>();
        try {
            inspectionList = CMUInspectionListMapper.makeFrom(inspectionListTemplate, identity, assessmentListRepo);
        } catch (NoSuchElementException e) {
            log.error("Error creating CMUInspectionList from InspectionListTemplate with id: {}", inspectionListTemplate.getId(), e);
            return AssessmentListResponseFactory.getTeamAssessmentListNotFoundResponse(identity.getLocale());
        }
        // Owner is the caller's team. It is applied to the copied logo so the copy belongs to the
        // team creating the list.
        Owner owner = Owner.from(identity.getTeam());

        if (inspectionListTemplate.hasLogo()) {
            LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(inspectionListTemplate.getLogo(), owner, "inspection_lists");
            inspectionList.setLogo(logoAttachmentCopy);
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                // Deferred like in createTwoLevel, because the upload job needs the list as it was
                // saved.
                schedules.add(savedInspectionList1 -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionList1));
            }
        }

        // The resolved inspection is attached to the item before linking, so the list's derived
        // fields and channels can read it.
        inspectionItem.setInspection(inspection);
        inspectionList.setInspectionItem(inspectionItem);

        // initial most dangerous assessment from the used assessment lists
        inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
        inspectionList.setInspectionType(inspection.getInspectionType());

        inspectionList.refreshChannels();
        // The list is saved before the item's assessment is recomputed, so that computation can
        // take the new list into account.
        CMUInspectionList savedInspectionList = inspectionListRepo.save(inspectionList);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(schedule -> schedule.accept(savedInspectionList));
        }

        // update the most dangerous assessment of the inspection item
        inspectionItem.setMostDangerousAssessment(inspectionItemServiceHelper.getMostDangerousAssessment(inspectionItem));
        inspectionItemRepo.save(inspectionItem);

        // Saved even though no count changes, keeping the inspection in step with its item's new
        // state.
        inspectionRepo.save(inspection);

        return InspectionListResponseFactory.getInspectionListCreatedResponse(savedInspectionList, identity.getLocale());
    }

    /**
     * Applies an update request to an existing list. The request is merged into the resolved
     * stored list, and then attachment jobs are worked out by comparing the stored sections with
     * the merged sections. Remote jobs run only after the merged list has been saved. Derived
     * metrics are recomputed before the save. Afterwards the owning item is reloaded, its most
     * dangerous assessment is refreshed, and for two-level inspections its code and title are
     * synced from the list.
     */
    public synchronized ResponseEntity<?> update(CMUInspectionListUpdateRequest updateRequest, Identity identity) {

        CMUInspectionList existingInspectionList = inspectionListRepo.getSingle(updateRequest.getId(), identity);
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(existingInspectionList, identity, true);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        // resolve relationships so changes can be tracked
        inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);

        CMUInspectionList mergedInspectionList = CMUInspectionListMapper.merge(updateRequest, existingInspectionList, identity, assessmentListRepo);
        Owner owner = Owner.from(identity.getTeam());

        // Runnables collect every remote job so that all of them run only after a successful save
        // and only while the flag is true.
        List<Runnable> schedules = new ArrayList<>();

        List<InspectionSectionUpdateRequest> updateRequestInspectionSections = Optional.ofNullable(updateRequest.getInspectionSections()).orElse(List.of());
        List<InspectionSection> currentInspectionSections = Optional.ofNullable(mergedInspectionList.getInspectionSections()).orElse(List.of());
        List<InspectionSection> previousInspectionSections = Optional.ofNullable(existingInspectionList.getInspectionSections()).orElse(List.of());
        // Collectors.toMap throws IllegalStateException if two merged sections share an id. The
        // point map below likewise throws if two points share an id anywhere in the list, even
        // across different sections.
        Map<String, InspectionSection> currentInspectionSectionsById = currentInspectionSections.stream().collect(Collectors.toMap(InspectionSection::get_id, item -> item));
        Map<String, InspectionPoint> currentInspectionPointsById = currentInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(InspectionPoint::get_id, item -> item));

        // schedule remote deletion of the file attachments of removed inspection sections
        previousInspectionSections.forEach(inspectionSection -> {
            // A section that existed before but has no id in the merged list counts as removed.
            // Delete jobs are queued for every point's attachments in it, and sections with null
            // points contribute nothing.
            if (currentInspectionSectionsById.containsKey(inspectionSection.get_id()) == false) {
                Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())
                        .forEach(inspectionPoint -> schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(inspectionPoint.getFileAttachments())));
            }
        });

        // For each point in the request, attachments whose copy field is exactly "true" are copied
        // onto the matching merged point. Example: a point sending three attachments with copy
        // "true", "TRUE" and null copies only the first. If the point id is not in the merged
        // list, nothing is copied.
        updateRequestInspectionSections.forEach(inspectionSectionUpdateRequest -> {
            List<InspectionPointUpdateRequest> updateRequestInspectionPoints = Optional.ofNullable(inspectionSectionUpdateRequest.getInspectionPoints()).orElse(List.of());
            // Looked up by the request's section id. It is used only as context for the upload job
            // and may be null if the merged list has no such section.
            InspectionSection currentInspectionSection = currentInspectionSectionsById.get(inspectionSectionUpdateRequest.get_id());
            updateRequestInspectionPoints.forEach(inspectionPointUpdateRequest -> {
                List<FileAttachment> fileAttachmentsToCopy = Optional.ofNullable(inspectionPointUpdateRequest.getFileAttachments())
                        .orElse(List.of()).stream().filter(fa -> "true".equals(fa.getCopy())).toList();
                fileAttachmentsToCopy.forEach(fileAttachment -> {
                    Optional.ofNullable(currentInspectionPointsById.get(inspectionPointUpdateRequest.get_id())).ifPresent(currentInspectionPoint -> {
                        // Each copy gets the team as owner and is attached to the merged point.
                        // The upload job is queued only while the flag is true.
                        FileAttachment fileAttachmentCopy = fileAttachmentServiceHelper.copyAttachment(fileAttachment, owner);
                        currentInspectionPoint.addFileAttachment(fileAttachmentCopy);
                        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                            schedules.add(() -> {
                                remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, mergedInspectionList, currentInspectionSection, currentInspectionPoint);
                            });
                        }
                    });
                });
            });
        });

        // check for removed logo attachment
        if (updateRequest.shouldRemoveLogo()) {
            // The logo is detached from the merged list right away. Deleting its remote file is
            // deferred with the other jobs, and no local file is deleted here.
            LogoAttachment logoAttachment = mergedInspectionList.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        // update merged inspection list with computed metrics
        mergedInspectionList.setEarliestDeadline(inspectionListServiceHelper.getEarliestDeadline(mergedInspectionList));
        mergedInspectionList.setAssessmentLists(inspectionListServiceHelper.getUsedAssessmentLists(mergedInspectionList));
        mergedInspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(mergedInspectionList));
        mergedInspectionList.setDangerousAssessmentsCount(inspectionListServiceHelper.getDangerousAssessmentsCount(mergedInspectionList));
        CMUInspectionList savedInspectionList = inspectionListRepo.save(mergedInspectionList);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            // Change tracking compares the saved list with the resolved stored list. It and the
            // queued jobs both run only while the flag is true.
            inspectionListServiceHelper.trackChanges(savedInspectionList, existingInspectionList);
            schedules.forEach(Runnable::run);
        }

        // update most dangerous assessment of the inspection item
        CMUInspectionItem inspectionItem = inspectionItemRepo.getSingle(mergedInspectionList.getInspectionItem().getId(), identity.getTeam().getId());
        inspectionItem.setMostDangerousAssessment(inspectionItemServiceHelper.getMostDangerousAssessment(inspectionItem));

        // the inspection of the item has to be resolved
        inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);

        inspectionItemRepo.save(inspectionItem);
        CMUInspection inspection = inspectionItem.getInspection();
        inspectionRepo.save(inspection);

        // For two-level inspections the item mirrors its only list. It takes over the list's new
        // code and title and is saved a second time.
        if (inspection.getInspectionType() != null && inspection.getInspectionType().equals("two-level")) {
            // we also need to update the code and title of the inspection item for two-level lists
            inspectionItem.setCode(mergedInspectionList.getCode());
            inspectionItem.setTitle(mergedInspectionList.getTitle());
            inspectionItemRepo.save(inspectionItem);
        }

        return InspectionListResponseFactory.getInspectionListUpdatedResponse(savedInspectionList, identity.getLocale());
    }

    /**
     * Copies a list, optionally into another inspection given by parentInspectionId, and otherwise
     * into the inspection of the list's own item. exactCopy is passed through to the copy helpers.
     * The target inspection's type chooses the path: a two-level target gets a whole copied item,
     * and any other target gets a copied list inside the existing item.
     */
    public ResponseEntity<?> copy(String id, Identity identity, boolean exactCopy, String parentInspectionId) {
        CMUInspectionList existingInspectionList = inspectionListRepo.getSingle(id, identity);
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(existingInspectionList, identity, true);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }
        Owner owner = Owner.from(identity.getTeam());

        inspectionListServiceHelper.resolveRelationships(existingInspectionList, identity);
        CMUInspectionItem inspectionItem = existingInspectionList.getInspectionItem();

        CMUInspection inspection;
        if (parentInspectionId != null) {
            // use provided parent inspection
            inspection = inspectionRepo.getSingle(parentInspectionId, identity.getTeam().getId());
        } else {
            // otherwise use inspection item's inspection
            inspection = inspectionItem.getInspection();
        }

        CMUInspectionList copiedInspectionList = null;
        if (inspection != null && inspection.getInspectionType() != null && inspection.getInspectionType().equals("two-level")) {

            // two-level copies get a new inspection item within the inspection
            inspectionItem = inspectionItemServiceHelper.copyWithAttachments(inspection, inspectionItem, owner, identity, exactCopy);
            // The copied item's first list is taken as the copy returned to the caller.
            copiedInspectionList = inspectionItem.getInspectionLists().get(0);

        } else {

            // The copied list goes into the current item, which is then saved below with its
            // inspection resolved.
            copiedInspectionList = inspectionListServiceHelper.copyWithAttachments(inspectionItem, existingInspectionList, owner, identity, exactCopy);

        }

        // update the copied inspection item
        inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);
        inspectionItemRepo.save(inspectionItem);

        // update the inspection items count for two-level inspections

        if (inspection != null && inspection.getInspectionType() != null && inspection.getInspectionType().equals("two-level")) {
            // A two-level copy adds an item, so only that path updates the inspection's item
            // count.
            cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
        }

        inspectionRepo.save(inspection);
        return InspectionListResponseFactory.getInspectionListCopiedResponse(copiedInspectionList, identity.getLocale());
    }

    /**
     * Deletes a list and its attachments, then updates what sits above it. A two-level item is
     * deleted along with its list and the inspection's item count is updated. Any other item keeps
     * its remaining lists and only has its most dangerous assessment recomputed. The inspection is
     * saved in both cases.
     */
    public ResponseEntity<?> destroy(String id, Identity identity) {
        CMUInspectionList inspectionList = inspectionListRepo.getSingle(id, identity);
        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList, identity, true);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }
        inspectionListServiceHelper.destroyWithAttachments(inspectionList, identity);

        // load the inspection item of the deleted list
        CMUInspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionList.getInspectionItemId(), identity.getTeam().getId());

        // the inspection of the item has to be resolved
        inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);

        CMUInspection inspection = inspectionItem.getInspection();

        if (inspection.getInspectionType() != null && inspection.getInspectionType().equals("two-level")) {
            // A two-level item has no other list to keep, so the item and its attachments are
            // deleted too.
            inspectionItemServiceHelper.destroyWithAttachments(inspectionItem, identity);

            // update the inspection items count
            cmuInspectionServiceHelper.updateInspectionItemsCount(inspection);
        } else {
            // The item's most dangerous assessment is recomputed from the lists that remain after
            // the deletion.
            inspectionItem.setMostDangerousAssessment(inspectionItemServiceHelper.getMostDangerousAssessment(inspectionItem));
            inspectionItemRepo.save(inspectionItem);
        }

        inspectionRepo.save(inspection);

        return InspectionListResponseFactory.getInspectionListDeletedResponse(identity.getLocale());
    }

    /**
     * Streams a list's logo in the requested size variant. The storage data comes from
     * getOrDownloadAttachmentStorageData, which receives the original request and URI. A null
     * result and any exception both produce the no-logo response. An exception is only logged at
     * warn level, so the caller cannot tell a failure from an absent logo.
     */
    public ResponseEntity<?> downloadLogo(String id, Identity identity, SizeVariant size, RequestEntity<?> originalRequest, String uri) {

        CMUInspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList, identity);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        if (inspectionList.hasLogo() == false) {
            return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
        }

        try {

            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(inspectionList.getLogo(), originalRequest, size, uri, identity);
            if (storageData == null) {
                return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
            }

            HttpHeaders responseHeaders = new HttpHeaders();
            // The Content-Type header is taken from the stored file's content type, not from the
            // request.
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);

        } catch (Exception e) {
            log.warn(e.getMessage());
            return InspectionListResponseFactory.getInspectionListHasNoLogoResponse(identity.getLocale());
        }
    }

    /**
     * Replaces the list's logo with the uploaded file. A null file leaves the logo unchanged, but
     * the list is still saved and returned as updated. An existing logo is detached and its local
     * file deleted at once, while its remote deletion and the new logo's upload are queued and run
     * after the save.
     */
    public synchronized ResponseEntity<?> uploadLogo(String id, MultipartFile logoFile, Identity identity) {

        CMUInspectionList inspectionList = inspectionListRepo.getSingle(id, identity);

        ResponseEntity<?> validateInspectionListResponse = getValidateInspectionListResponse(inspectionList, identity, true);
        if (validateInspectionListResponse != null) {
            return validateInspectionListResponse;
        }

        inspectionListServiceHelper.resolveRelationships(inspectionList, identity);

        Owner owner = Owner.from(identity.getTeam());
        List<Runnable> schedules = new ArrayList<>();

        if (logoFile != null) {

            if (inspectionList.hasLogo()) {
                // remove logo attachment and delete attachments from disk
                LogoAttachment logoAttachment = inspectionList.removeLogo();

                StorageData logoStorageData = logoAttachmentServiceHelper.getAttachmentStorageData(logoAttachment);
                // The old logo's local file is deleted before the new attachment is made, so it is
                // gone even if the later save fails.
                storageService.deleteFile(logoStorageData);

                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                    schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
                }
            }

            // add the new logo attachment
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, inspectionList, identity);
            // The new attachment gets the team as owner, the same owner used for copied logos.
            logoAttachment.setOwner(owner);
            inspectionList.setLogo(logoAttachment);

            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                // The job holds the in-memory list, not the object returned by the save below.
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, inspectionList));
            }
        }

        CMUInspectionList savedInspectionList = inspectionListRepo.save(inspectionList);

        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(Runnable::run);
        }

        return InspectionListResponseFactory.getInspectionListUpdatedResponse(savedInspectionList, identity.getLocale());
    }

    /**
     * Convenience overload that passes false for the extra flag.
     */
    public ResponseEntity<?> getValidateInspectionListResponse(CMUInspectionList inspectionList, Identity identity) {
        return getValidateInspectionListResponse(inspectionList, identity, false);
    }

    /**
     * Checks in order that the list exists, that its item exists in the caller's team, and that
     * the item's inspection is visible through the identity-scoped repository. It returns the
     * matching not-found response for the first missing link, or null when all three exist, and
     * callers go on only on null.
     */
    public ResponseEntity<?> getValidateInspectionListResponse(CMUInspectionList inspectionList, Identity identity, boolean failOnLockedInspection) {

        if (inspectionList == null) {
            return InspectionListResponseFactory.getInspectionListNotFoundResponse(identity.getLocale());
        }

        CMUInspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionList.getInspectionItemId(), identity.getTeam().getId());
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        CMUInspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(inspectionItem.getInspectionId(), identity.getTeam().getId());
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        return null;
    }

    /**
     * Constructor injection. Spring supplies every collaborator once, and the final fields never
     * change afterwards.
     */
    public CMUInspectionListResourceService(final RemoteFileJobScheduler remoteFileJobScheduler, final CMUInspectionRepository inspectionRepo, final CMUInspectionListRepository inspectionListRepo, final InspectionListTemplateRepository inspectionListTemplateRepo, final CMUInspectionItemRepository inspectionItemRepo, final AssessmentListRepository assessmentListRepo, final CMUInspectionServiceHelper cmuInspectionServiceHelper, final CMUInspectionItemServiceHelper inspectionItemServiceHelper, final CMUInspectionListServiceHelper inspectionListServiceHelper, final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final FileAttachmentServiceHelper fileAttachmentServiceHelper, final StorageService storageService, final PreloadService preloadService, final PreferencesHelper preferencesHelper) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionRepo = inspectionRepo;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.assessmentListRepo = assessmentListRepo;
        this.cmuInspectionServiceHelper = cmuInspectionServiceHelper;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.storageService = storageService;
        this.preloadService = preloadService;
        this.preferencesHelper = preferencesHelper;
    }
}
