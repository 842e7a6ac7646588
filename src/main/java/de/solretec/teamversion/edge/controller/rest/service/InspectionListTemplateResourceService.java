/*
 * Handles the team-scoped REST operations on inspection list templates: reading, creating,
 * updating, copying, importing, logo upload and download, attachment repair, and single and bulk
 * deletion. Each method loads templates through the repository by id and the caller's team id.
 * Misses and rule violations become localized responses from the response factory; otherwise
 * changes are saved and the saved object is returned in the response. Remote logo file jobs are
 * collected as deferred actions and run only after the save, and for isCmuUser users only when the
 * IS_CMU_UPLOAD_SYNC preference is true. update and uploadLogo are synchronized on the single
 * service instance, so two such calls never interleave their read-modify-save sequences.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionListTemplateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListTemplateResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.BusinessUtils;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListTemplateServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionListTemplateMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionPointTemplateMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionSectionTemplateMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.ProductMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.model.entity.AppPackageEntity;
import de.solretec.teamversion.edge.data.repository.AppPackageRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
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
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose collaborators all arrive through the constructor at the end of the
 * class and are kept in final fields.
 */
@Service
public class InspectionListTemplateResourceService {
    private static final Logger log = LoggerFactory.getLogger(InspectionListTemplateResourceService.class);

    /**
     * Passed as the limit argument when destroy and destroyMany build the dependency warning text
     * for a blocked deletion.
     */
    protected static final int INVENTORY_ITEMS_INSPECTION_ITEMS_DEPENDENCIES_LIMIT = 10;

    /**
     * Schedules remote upload and delete jobs for logo files; every call in this class happens
     * after the related repository save or destroy.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final ProductRepository productRepo;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final AppPackageRepository appPackageRepo;
    protected final AssessmentListRepository assessmentListRepo;
    protected final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    /**
     * Resolves StorageData to a local file resource when a logo is downloaded.
     */
    protected final StorageService storageService;
    /**
     * Preloads attachments and reports their loading status before a copy, so the copy can decide
     * how to treat files that did not arrive.
     */
    protected final PreloadService preloadService;
    protected final I18nHelper i18n;
    /**
     * Hands out a per-operation AttachmentCopyHelper that copy uses to duplicate the logo
     * attachment.
     */
    protected final AttachmentCopyService attachmentCopyService;
    /**
     * Read only for the IS_CMU_UPLOAD_SYNC flag, which decides whether isCmuUser requests run
     * their deferred remote file jobs.
     */
    protected final PreferencesHelper preferencesHelper;
    private final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    /**
     * The lookup passes the caller's team id, so a null result is reported as not found.
     */
    public ResponseEntity<?> get(String id, Identity identity) {
        InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(id, identity.getTeam().getId());

        return inspectionListTemplate == null
                ? InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale())
                : InspectionListTemplateResponseFactory.getInspectionListTemplateFoundResponse(inspectionListTemplate, identity.getLocale());
    }

    /**
     * Returns every template of the caller's team in one response, with no paging.
     */
    public ResponseEntity<?> getAll(Identity identity) {
        List<InspectionListTemplate> inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId());

        return InspectionListTemplateResponseFactory.getInspectionListTemplatesFoundResponse(
                inspectionListTemplates, identity.getLocale());
    }

    /**
     * The paging parameters go to the repository unchanged together with the team id; the factory
     * wraps the typed page result.
     */
    public ResponseEntity<?> getPaginated(final PaginatorParams params, Identity identity) {
        PaginatorTyped<InspectionListTemplate> paginatedResult = inspectionListTemplateRepo.getPaginated(
                params, identity.getTeam().getId());

        return InspectionListTemplateResponseFactory.getInspectionListTemplatesFoundResponse(
                paginatedResult, identity.getLocale());
    }

    /**
     * Lists the distinct group values used by the team's templates.
     */
    public ResponseEntity<?> getAvailableGroups(final Identity identity) {
        var groups = inspectionListTemplateRepo.getGroupsDistinct(identity.getTeam().getId());

        return InspectionListTemplateResponseFactory.getInspectionListTemplatesGroupsFoundResponse(
                groups, identity.getLocale());
    }

    /**
     * Creates a template from the request without any existence or conflict check; for isCmuUser
     * users date label values are added first when the template does not already carry them.
     */
    public ResponseEntity<?> store(InspectionListTemplateStoreRequest storeRequest, Identity identity) {
        InspectionListTemplate inspectionListTemplate =
                InspectionListTemplateMapper.toCouchbaseModel(storeRequest, identity);

        if (identity.getUser().isCmuUser()) {
            inspectionListTemplate = inspectionListTemplateServiceHelper.addDateLabelValuesToInspectionListTemplateIfNotExisting(inspectionListTemplate);
        }

        InspectionListTemplate savedInspectionListTemplate = inspectionListTemplateRepo.save(inspectionListTemplate);

        return InspectionListTemplateResponseFactory.getInspectionListTemplateCreatedResponse(
                savedInspectionListTemplate, identity.getLocale());
    }

    /**
     * Synchronized so concurrent updates on this instance cannot both read the same stored
     * template and overwrite each other's merge. Only user templates may be changed.
     */
    public synchronized ResponseEntity<?> update(InspectionListTemplateStoreRequest storeRequest, Identity identity) {
        InspectionListTemplate existingInspectionListTemplate = inspectionListTemplateRepo.getSingle(
                storeRequest.getId(), identity.getTeam().getId());

        if (existingInspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        } else if (!existingInspectionListTemplate.isUserTemplate()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateIsNotUserTemplateResponse(identity.getLocale());
        }

        // The request's fields are merged onto the stored template, and the merged result is what
        // gets saved.
        InspectionListTemplate updatedInspectionListTemplate = InspectionListTemplateMapper.merge(
                storeRequest, existingInspectionListTemplate);

        // Remote file jobs are collected here and run only after the save, so a logo delete job is
        // scheduled only once the template without that logo has been stored.
        List<Runnable> schedules = new ArrayList<>();

        if (storeRequest.shouldRemoveLogo()) {
            // removeLogo returns the detached attachment, which the deferred delete job captures.
            LogoAttachment logoAttachment = updatedInspectionListTemplate.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        InspectionListTemplate savedInspectionListTemplate = inspectionListTemplateRepo.save(updatedInspectionListTemplate);

        // Non-isCmuUser callers always pass. isCmuUser callers pass only if the preference is
        // true, and it counts as false when unset; in that case the save above still stands but
        // change tracking and the logo delete job are skipped.
        if (!identity.getUser().isCmuUser() || preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            // Tracking receives both the saved result and the template as it was loaded before the
            // merge.
            inspectionListTemplateServiceHelper.trackChanges(savedInspectionListTemplate, existingInspectionListTemplate);

            schedules.forEach(Runnable::run);
        }

        return InspectionListTemplateResponseFactory.getInspectionListTemplateUpdatedResponse(
                savedInspectionListTemplate, identity.getLocale());
    }

    /**
     * Builds a new template from an existing one of the same team, copying its logo attachment and
     * deep-copying sections and points. Attachments are preloaded first so that a missing logo
     * file can stop the copy before anything is saved.
     */
    public ResponseEntity<?> copy(String id, Identity identity, CopyInspectionListTemplateRequest request) {
        InspectionListTemplate existingInspectionListTemplate = inspectionListTemplateRepo.getSingle(id, identity.getTeam().getId());

        if (existingInspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        // The logo and any other attachments of the source are requested at FULL size.
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(
                existingInspectionListTemplate, SizeVariant.FULL, false, identity);

        // Blocks the request thread until the attachments finish loading or the timeout constant
        // elapses, whichever comes first.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        // The helper combines the loading status with the request's missing-attachment policy. The
        // callback turns a missing LogoAttachment into a copy-failed response naming the logo file
        // type and returns null for any other attachment type.
        ResponseEntity<?> response = PreloadResponseHelper.getResponse(
                loadingStatus, request.getMissingAttachmentPolicy(), identity, attachment -> {
                    if (attachment instanceof LogoAttachment) {
                        return InspectionListTemplateResponseFactory.getInspectionListTemplateCopyFailedDueToMissingFileResponse(
                                Attachment.DocumentFileType.INSPECTION_LIST_TEMPLATE_LOGO.getValue(), identity.getLocale());
                    }

                    return null;
                });

        // A non-null response means the copy is aborted and nothing has been saved yet.
        if (response != null) {
            return response;
        }

        InspectionListTemplate copiedInspectionListTemplate = InspectionListTemplateMapper.copy(
                existingInspectionListTemplate, identity);

        // The helper gets the copy's type, the team as owner, and the same policy and loading
        // status used in the check above.
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
                copiedInspectionListTemplate.getEloquentType(),
                identity,
                Owner.from(identity.getTeam()),
                request.getMissingAttachmentPolicy(),
                loadingStatus);

        // Consumers rather than Runnables, because the upload job needs the saved template, which
        // exists only after the save below.
        List<Consumer<InspectionListTemplate>> schedules = new ArrayList<>();

        if (existingInspectionListTemplate.hasLogo()) {
            LogoAttachment logoAttachmentCopy =
                    attachmentCopyHelper.getAttachmentCopy(existingInspectionListTemplate.getLogo());

            copiedInspectionListTemplate.setLogo(logoAttachmentCopy);

            // The upload job is bound to the saved copy, not to the source template.
            schedules.add(inspectionListTemplate -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, inspectionListTemplate));
        }

        // Sections and their points are copied one by one; a null section or point list on the
        // source becomes an empty list, so the copy always has non-null lists at both levels.
        final var copiedInspectionSections = Optional.ofNullable(existingInspectionListTemplate.getInspectionSections())
                .orElse(List.of())
                .stream()
                .map(inspectionSection -> {
                    final var copiedInspectionSection = InspectionSectionTemplateMapper.copy(inspectionSection);

                    final var copiedInspectionPoints = Optional.ofNullable(inspectionSection.getInspectionPoints())
                            .orElse(List.of())
                            .stream()
                            .map(InspectionPointTemplateMapper::copy)
                            .toList();

                    copiedInspectionSection.setInspectionPoints(copiedInspectionPoints);

                    return copiedInspectionSection;
                })
                .toList();

        copiedInspectionListTemplate.setInspectionSections(copiedInspectionSections);

        // The deferred upload runs after this save with the instance the repository returned,
        // under the same isCmuUser and preference gate as update.
        InspectionListTemplate savedInspectionListTemplate = inspectionListTemplateRepo.save(copiedInspectionListTemplate);

        if (!identity.getUser().isCmuUser() || preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(schedule -> schedule.accept(savedInspectionListTemplate));
        }

        return InspectionListTemplateResponseFactory.getInspectionListTemplateCopiedResponse(
                savedInspectionListTemplate, identity.getLocale());
    }

    /**
     * Imports a template identified by cqsId into the caller's team. It resolves the app package
     * and assessment lists, applies the requested conflict handling, reshapes label values by role
     * and package, and saves a new template.
     */
    public ResponseEntity<?> importDocument(InspectionListTemplateImportRequest importRequest, Identity identity) {
        // Only the first template found with this cqsId in the team is considered; an empty result
        // gives null, which means no conflict.
        InspectionListTemplate existingInspectionListTemplate =
                CollectionUtils.firstElement(inspectionListTemplateRepo.getByCqsId(importRequest.getCqsId(), identity.getTeam().getId()));

        // An existing match with no conflict instruction stops the import and reports the existing
        // template's id; nothing is written.
        if (existingInspectionListTemplate != null && importRequest.getHandleConflict() == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateIsDuplicateResponse(
                    existingInspectionListTemplate.getId(), identity.getLocale());
        }


        // The racks_v2 package name is stored as the plain racks package name, so the package
        // lookup and the racks branch below treat both alike.
        if (importRequest.getPackageName() != null && importRequest.getPackageName().equals("com.solretec.racks_v2")) {
            importRequest.setPackageName("com.solretec.racks");
        }

        // Null or blank package names fall back to the work-equipment package, with a warning that
        // names the cqs id and title.
        if (importRequest.getPackageName() == null || importRequest.getPackageName().trim().isEmpty()) {
            log.warn("Empty package name for inspection list template (cqs_id: {}, title: {}), defaulting to com.solretec.workequipment",
                    importRequest.getCqsId(), importRequest.getTitle());
            importRequest.setPackageName("com.solretec.workequipment");
        }

        // An unknown package name throws IllegalStateException here instead of producing an error
        // response.
        String assessmentListType = appPackageRepo.findByPackageName(importRequest.getPackageName())
                .map(AppPackageEntity::getAssessmentListType)
                .orElseThrow(() -> new IllegalStateException(String.format(
                        "Could not resolve assessmentListType for inspection list template import (cqs_id: %s, title: %s, team_id: %s, package: %s)",
                        importRequest.getCqsId(), importRequest.getTitle(),
                        identity.getTeam().getId(), importRequest.getPackageName())));

        // A missing user or role list gives an empty role list, which counts as not having the
        // mobile-user role.
        List<String> currentUserRoles = Optional.ofNullable(identity)
                .map(Identity::getUser)
                .map(User::getRoles)
                .orElse(List.of());

        // Without the "current-mobile-user" role the type resolved from the package is replaced by
        // "team-version". The package lookup above must still succeed first, because it runs
        // before this override.
        if (!currentUserRoles.contains("current-mobile-user")) {
            assessmentListType = "team-version";
        }

        // Maps assessment list cqsId to document id for lists of the chosen type in this team.
        // Lists without a cqsId are dropped, and on duplicate cqsIds the first in stream order is
        // kept, so ids 7 then 9 for cqsId "A" give A→7.
        Map<String, String> assessmentListsMapping = assessmentListRepo.getAllByAssessmentListTypes(
                identity.getTeam().getId(), List.of(assessmentListType)).stream()
                .filter(al -> al.getCqsId() != null)
                .collect(Collectors.toMap(
                        AssessmentList::getCqsId,
                        AbstractCouchbaseModel::getId,
                        (existing, replacement) -> existing
                ));

        // The mapper receives the request together with the cqsId-to-id mapping of assessment
        // lists built above.
        InspectionListTemplate newInspectionListTemplate =
                InspectionListTemplateMapper.toCouchbaseModel(importRequest, assessmentListsMapping, identity);

        // handleConflict is non-null here whenever a match exists, because that combination
        // returned a duplicate response earlier.
        if (existingInspectionListTemplate != null) {
            switch (importRequest.getHandleConflict()) {
                case OVERWRITE:
                    // OVERWRITE deletes the old template, recording the user id, before the new
                    // one is saved, so the team holds just one template with this cqsId
                    // afterwards.
                    inspectionListTemplateRepo.destroy(existingInspectionListTemplate, identity.getUser().getId());
                    break;
                case KEEP_OLD:
                    return InspectionListTemplateResponseFactory.getInspectionListTemplateWasSkippedResponse(
                            existingInspectionListTemplate, identity.getLocale());
                // KEEP_BOTH gives the new template a random UUID as cqsId and falls through to
                // default, so both templates remain and no longer share a cqsId.
                case KEEP_BOTH:
                    newInspectionListTemplate.setCqsId(UUID.randomUUID().toString());
                default:
                    break;
            }
        }

        // Label values are reshaped only when present. Non-mobile users get one of two branches
        // depending on the package, and mobile users get the date label values added.
        if (newInspectionListTemplate.getLabelValues() != null) {
            if (!currentUserRoles.contains("current-mobile-user")) {
                // For the racks package the labels stay on the template, each marked as a template
                // with its value editable by inspection lists.
                if ("com.solretec.racks".equals(newInspectionListTemplate.getPackageName())) {
                    newInspectionListTemplate.getLabelValues().forEach(labelValue -> {
                        labelValue.setTemplate(true);
                        labelValue.setValueEditableBy(LabelValue.EditableBy.INSPECTION_LISTS);
                    });
                } else {
                    // For any other package a Product named after the template title receives the
                    // labels, and the template is saved without them.
                    ProductStoreRequest productStoreRequest = new ProductStoreRequest();
                    productStoreRequest.setName(newInspectionListTemplate.getTitle());
                    List<LabelValue> labelValueList = new ArrayList<>();
                    newInspectionListTemplate.getLabelValues().forEach(labelValue -> {
                        switch (labelValue.getLabel()) {
                            // Manufacturer, model and category labels, in English and German
                            // spellings, are not carried over; any other label becomes an empty
                            // text template label owned by the owner. Labels "Hersteller" and
                            // "Serial" give the product only "Serial".
                            case "Manufacturer", "Hersteller", "Model", "Modell", "Category", "Kategorie":
                                break;
                            default:
                                LabelValue labelValueToStore = new LabelValue();
                                // Each copied label gets a fresh unique id, and its value is reset
                                // to null; only the label text is taken from the import.
                                labelValueToStore.set_id(Utils.getUniqueId());
                                labelValueToStore.setLabel(labelValue.getLabel());
                                labelValueToStore.setValue(null);
                                labelValueToStore.setTemplate(true);
                                labelValueToStore.setValueType("text");
                                labelValueToStore.setParentIs(LabelValue.Parent.OWNER);
                                labelValueToStore.setLabelEditableBy(LabelValue.EditableBy.PRODUCTS);
                                labelValueToStore.setValueEditableBy(LabelValue.EditableBy.INVENTORY_ITEMS);
                                labelValueList.add(labelValueToStore);
                                break;
                        }
                    });
                    Product product = ProductMapper.toCouchbaseModel(productStoreRequest, identity);
                    // The product is saved once bare, then saved again after the converted labels
                    // are attached; both saves go through the repository scoped to the caller.
                    Product savedProduct = productRepo.getScopedRepo(identity).save(product);
                    savedProduct.setLabelValues(labelValueList);
                    productRepo.getScopedRepo(identity).save(savedProduct);
                    newInspectionListTemplate.setLabelValues(null);
                }
            }
            else {
                // The helper's return value replaces the template, as in store for isCmuUser
                // users.
                newInspectionListTemplate =
                        inspectionListTemplateServiceHelper.addDateLabelValuesToInspectionListTemplateIfNotExisting(
                                newInspectionListTemplate);
            }
        }

        // Every path that reaches this point saves a new template and answers with a created
        // response, including OVERWRITE and KEEP_BOTH.
        InspectionListTemplate savedInspectionListTemplate = inspectionListTemplateRepo.save(newInspectionListTemplate);

        return InspectionListTemplateResponseFactory.getInspectionListTemplateCreatedResponse(
                savedInspectionListTemplate, identity.getLocale());
    }

    /**
     * Synchronized like update. A null file changes nothing, but the template is still saved and
     * returned as updated.
     */
    public synchronized ResponseEntity<?> uploadLogo(String id, MultipartFile logoFile, Identity identity) {
        InspectionListTemplate existingInspectionListTemplate =
                inspectionListTemplateRepo.getSingle(id, identity.getTeam().getId());

        if (existingInspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        List<Runnable> schedules = new ArrayList<>();

        if (logoFile != null) {
            // An existing logo is detached and its remote delete is queued before the new
            // attachment is built, so delete is scheduled before upload.
            if (existingInspectionListTemplate.hasLogo()) {
                LogoAttachment logoAttachment = existingInspectionListTemplate.removeLogo();
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
            }

            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, existingInspectionListTemplate, identity);

            existingInspectionListTemplate.setLogo(logoAttachment);

            // The upload job captures the loaded template object, which is the one just given the
            // new logo.
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, existingInspectionListTemplate));
        }

        InspectionListTemplate savedInspectionListTemplate = inspectionListTemplateRepo.save(existingInspectionListTemplate);

        // Same gate as update: isCmuUser callers run the queued delete and upload only when the
        // sync preference is true.
        if (!identity.getUser().isCmuUser() || preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(Runnable::run);
        }

        return InspectionListTemplateResponseFactory.getInspectionListTemplateUpdatedResponse(
                savedInspectionListTemplate, identity.getLocale());
    }

    /**
     * Serves the logo file for the requested size. The original request and uri are passed on to
     * the helper that may need to download the file first.
     */
    public ResponseEntity<?> downloadLogo(String id, Identity identity, SizeVariant size,
                                          RequestEntity<?> originalRequest, String uri) {
        InspectionListTemplate existingInspectionListTemplate =
                inspectionListTemplateRepo.getSingle(id, identity.getTeam().getId());

        if (existingInspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        } else if (!existingInspectionListTemplate.hasLogo()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateHasNoLogoResponse(identity.getLocale());
        }

        try {
            // The helper returns stored data or fetches it; a null result is answered as if the
            // template had no logo.
            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                    existingInspectionListTemplate.getLogo(), originalRequest, size, uri, identity);

            if (storageData == null) {
                return InspectionListTemplateResponseFactory.getInspectionListTemplateHasNoLogoResponse(identity.getLocale());
            }

            // The Content-Type header is taken from the stored data's content type, and the file
            // resource becomes the 200 body.
            HttpHeaders responseHeaders = new HttpHeaders();

            responseHeaders.add("Content-Type", storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        }
        catch (Exception e) {
            log.warn(e.getMessage());
            return InspectionListTemplateResponseFactory.getInspectionListTemplateHasNoLogoResponse(identity.getLocale());
        }
    }

    /**
     * Only team admins may trigger repair; others get a forbidden response before any lookup. The
     * repair result is returned unchanged from the helper.
     */
    public ResponseEntity<?> repairAttachments(String id, Identity identity) {
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }

        InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(id, identity.getTeam().getId());

        if (inspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        }

        return missingAttachmentRepairHelper.repairAttachments(inspectionListTemplate, identity);
    }

    /**
     * Deletes one user template unless inventory items reference it and forceDelete is false.
     */
    public ResponseEntity<?> destroy(String id, Identity identity, boolean forceDelete) {
        Long teamId = identity.getTeam().getId();
        InspectionListTemplate existingInspectionListTemplate = inspectionListTemplateRepo.getSingle(id, teamId);

        if (existingInspectionListTemplate == null) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateNotFoundResponse(identity.getLocale());
        } else if (!existingInspectionListTemplate.isUserTemplate()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplateIsNotUserTemplateResponse(identity.getLocale());
        }

        // Inspection items are resolved one by one through peek while the list is collected, so
        // the dependency text can describe them.
        List<InventoryItem> associatedInventoryItems =
                inventoryItemRepo.getByInspectionListTemplateId(existingInspectionListTemplate.getId(), teamId);
        List<InspectionItem> associatedInspectionItems =
                inspectionItemRepo.getByInspectionListTemplateId(existingInspectionListTemplate.getId(), teamId).stream()
                        .peek(inspectionItem -> inspectionItemServiceHelper.resolveInspection(inspectionItem, identity))
                        .collect(Collectors.toList());

        // Only inventory items block the delete: a template with 0 inventory items and 3
        // inspection items is deleted. forceDelete skips the check entirely.
        if (!forceDelete && !associatedInventoryItems.isEmpty()) {
            String details = BusinessUtils.generateInventoryItemsAndInspectionItemsDependenciesDescription(
                    associatedInventoryItems, associatedInspectionItems,
                    INVENTORY_ITEMS_INSPECTION_ITEMS_DEPENDENCIES_LIMIT, i18n, identity.getLocale());

            // The dependency details are inserted into the translated warning text as its single
            // argument.
            String description = i18n.translate(
                    "api.item_has_inventory_items_or_inspection_items_dependencies_warning",
                    new Object[]{details}, identity.getLocale());

            return InspectionListTemplateResponseFactory.getInspectionListTemplateHasDependenciesResponse(description, identity.getLocale());
        }

        // The destroy call records the acting user id. The logo delete job is scheduled afterwards
        // without the isCmuUser preference gate used in update.
        inspectionListTemplateRepo.destroy(id, identity.getTeam().getId(), identity.getUser().getId());

        remoteFileJobScheduler.scheduleRemoteDeleteFileJob(existingInspectionListTemplate.getLogo());

        return InspectionListTemplateResponseFactory.getInspectionListTemplateDeletedResponse(identity.getLocale());
    }

    /**
     * Bulk delete with all-or-nothing checks: every id must exist in the team and be a user
     * template before anything is removed.
     */
    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity, boolean forceDelete) {
        Long teamId = identity.getTeam().getId();

        // A null or empty id list is answered as not found.
        if (CollectionUtils.isEmpty(ids)) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplatesNotFoundResponse(
                    identity.getLocale());
        }

        List<InspectionListTemplate> existingInspectionListTemplates = inspectionListTemplateRepo.getMany(ids, teamId);

        // If any requested id is not found in this team the counts differ, and the whole batch is
        // rejected.
        if (existingInspectionListTemplates.size() != ids.size()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplatesNotFoundResponse(identity.getLocale());
        }

        // A single non-user template rejects the batch before any deletion.
        for (InspectionListTemplate inspectionListTemplate : existingInspectionListTemplates) {
            if (!inspectionListTemplate.isUserTemplate()) {
                return InspectionListTemplateResponseFactory.getInspectionListTemplateIsNotUserTemplateGroupResponse(identity.getLocale());
            }
        }

        // Dependencies are queried per template and concatenated, so the warning covers the whole
        // batch.
        List<InventoryItem> associatedInventoryItems =
                existingInspectionListTemplates.stream()
                        .map(existingInspectionListTemplate -> inventoryItemRepo.getByInspectionListTemplateId(
                                existingInspectionListTemplate.getId(), teamId))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        List<InspectionItem> associatedInspectionItems =
                existingInspectionListTemplates.stream()
                        .map(existingInspectionListTemplate -> inspectionItemRepo.getByInspectionListTemplateId(
                                existingInspectionListTemplate.getId(), teamId))
                        .flatMap(Collection::stream)
                        .peek(inspectionItem -> inspectionItemServiceHelper.resolveInspection(inspectionItem, identity))
                        .collect(Collectors.toList());

        // As in destroy, only inventory items block deletion, and forceDelete bypasses the check.
        if (!forceDelete && !associatedInventoryItems.isEmpty()) {
            String details = BusinessUtils.generateInventoryItemsAndInspectionItemsDependenciesDescription(
                    associatedInventoryItems, associatedInspectionItems,
                    INVENTORY_ITEMS_INSPECTION_ITEMS_DEPENDENCIES_LIMIT, i18n, identity.getLocale());

            String description = i18n.translate(
                    "api.item_has_inventory_items_or_inspection_items_dependencies_warning",
                    new Object[]{details}, identity.getLocale());

            return InspectionListTemplateResponseFactory.getInspectionListTemplatesHaveDependenciesResponse(
                    description, identity.getLocale());
        }

        // All ids are removed in one repository call, then a logo delete job is scheduled for each
        // loaded template.
        inspectionListTemplateRepo.destroyMany(ids, teamId, identity.getUser().getId());

        existingInspectionListTemplates.stream()
                .map(InspectionListTemplate::getLogo)
                .forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);

        return InspectionListTemplateResponseFactory.getInspectionListTemplatesDeletedResponse(identity.getLocale());
    }

    /**
     * Constructor injection; each parameter is stored in the field of the same name.
     */
    public InspectionListTemplateResourceService(final RemoteFileJobScheduler remoteFileJobScheduler,
                                                 final InspectionListTemplateRepository inspectionListTemplateRepo,
                                                 final InventoryItemRepository inventoryItemRepo,
                                                 final InspectionItemRepository inspectionItemRepo,
                                                 final ProductRepository productRepo,
                                                 final InventoryItemServiceHelper inventoryItemServiceHelper,
                                                 final InspectionItemServiceHelper inspectionItemServiceHelper,
                                                 final AppPackageRepository appPackageRepo,
                                                 final AssessmentListRepository assessmentListRepo,
                                                 final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper,
                                                 final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
                                                 final StorageService storageService,
                                                 final PreloadService preloadService,
                                                 final I18nHelper i18n,
                                                 final AttachmentCopyService attachmentCopyService,
                                                 final PreferencesHelper preferencesHelper,
                                                 final MissingAttachmentRepairHelper missingAttachmentRepairHelper) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.productRepo = productRepo;
        this.inventoryItemServiceHelper = inventoryItemServiceHelper;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.appPackageRepo = appPackageRepo;
        this.assessmentListRepo = assessmentListRepo;
        this.inspectionListTemplateServiceHelper = inspectionListTemplateServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.storageService = storageService;
        this.preloadService = preloadService;
        this.i18n = i18n;
        this.attachmentCopyService = attachmentCopyService;
        this.preferencesHelper = preferencesHelper;
        this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
    }
}
