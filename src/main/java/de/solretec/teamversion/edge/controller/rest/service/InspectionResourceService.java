/*
 * Serves the REST operations for inspections and builds every HTTP reply through the response
 * factories, which pick the status and message. Each handler follows the same pattern. It loads
 * the inspection through InspectionServiceHelper or a team-scoped repository and rejects missing,
 * locked or blocked-until-sync records. It then waits for any needed attachments through
 * PreloadService before it copies files. Mutations save first and then run deferred Consumer
 * callbacks that schedule remote upload or delete jobs against the saved entity. Write handlers
 * that touch one inspection are synchronized on this instance. They also clone the record before
 * changing it, so that trackChanges can compare the old and new states.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.XmlImportHelper;
import de.solretec.teamversion.edge.common.ZipImportHelper;
import de.solretec.teamversion.edge.common.validator.NotBlacklistedFileTypeValidator;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionInspectionItemsStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ContractorResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.CustomerResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InventoryItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ProductResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.UserResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.ExportAttachmentsOption;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionAttachmentsHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionAttachmentsLoadingOptions;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.UserDefinedUploadAttributes;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionContactMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemProductMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.PreviousInspectorMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasFileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasLogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.RemoveLocalFilesService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;
import de.solretec.teamversion.edge.service.response.BasicObjectResponse;
import de.solretec.teamversion.edge.service.response.XmlZipImportRemoteResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.util.Strings;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring-managed service that holds all collaborators as final fields set once in the constructor.
 * Methods keep no per-request state in fields, so every call works only on the Identity passed in
 * and on repository data.
 */
@Service
public class InspectionResourceService {

    /**
     * Logger for the recoverable failures below (download errors, zip and XML import problems,
     * preload counts), which are logged and then turned into a localized error response rather
     * than rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(InspectionResourceService.class);

    /**
     * Repositories and helpers are protected so subclasses can reach them. Only
     * missingAttachmentRepairHelper is private and is used solely by repairAttachments.
     */
    protected final UserRepository userRepo;
    protected final CustomerRepository customerRepo;
    protected final ContractorRepository contractorRepo;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final InspectionItemResourceService inspectionItemResourceService;
    protected final PreloadService preloadService;
    protected final StorageService storageService;
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final IdentityService identityService;
    protected final PreferencesHelper preferencesHelper;
    protected final RemoveLocalFilesService removeLocalFilesService;
    protected final LocaleHelper localeHelper;
    protected final InspectionAttachmentsHelper inspectionAttachmentsHelper;
    protected final AttachmentCopyService attachmentCopyService;
    protected final ZipImportHelper zipImportHelper;
    protected final XmlImportHelper xmlImportHelper;
    private final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    /**
     * Single constructor, so Spring injects every dependency through it. Assignment order does not
     * matter because nothing here calls other methods during construction.
     */
    public InspectionResourceService(final UserRepository userRepo,
                                     final CustomerRepository customerRepo,
                                     final ContractorRepository contractorRepo,
                                     final InspectionRepository inspectionRepo,
                                     final InspectionItemRepository inspectionItemRepo,
                                     final InventoryItemRepository inventoryItemRepo,
                                     final InspectionListTemplateRepository inspectionListTemplateRepo,
                                     final InspectionServiceHelper inspectionServiceHelper,
                                     final InspectionItemServiceHelper inspectionItemServiceHelper,
                                     final InventoryItemServiceHelper inventoryItemServiceHelper,
                                     final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
                                     final FileAttachmentServiceHelper fileAttachmentServiceHelper,
                                     final InspectionItemResourceService inspectionItemResourceService,
                                     final PreloadService preloadService,
                                     final StorageService storageService,
                                     final RemoteFileJobScheduler remoteFileJobScheduler,
                                     final IdentityService identityService,
                                     final PreferencesHelper preferencesHelper,
                                     final RemoveLocalFilesService removeLocalFilesService,
                                     final LocaleHelper localeHelper,
                                     final InspectionAttachmentsHelper inspectionAttachmentsHelper,
                                     final AttachmentCopyService attachmentCopyService,
                                     final ZipImportHelper zipImportHelper,
                                     final XmlImportHelper xmlImportHelper,
                                     final MissingAttachmentRepairHelper missingAttachmentRepairHelper) {
        this.userRepo = userRepo;
        this.customerRepo = customerRepo;
        this.contractorRepo = contractorRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionServiceHelper = inspectionServiceHelper;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inventoryItemServiceHelper = inventoryItemServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.inspectionItemResourceService = inspectionItemResourceService;
        this.preloadService = preloadService;
        this.storageService = storageService;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.identityService = identityService;
        this.preferencesHelper = preferencesHelper;
        this.removeLocalFilesService = removeLocalFilesService;
        this.localeHelper = localeHelper;
        this.inspectionAttachmentsHelper = inspectionAttachmentsHelper;
        this.attachmentCopyService = attachmentCopyService;
        this.zipImportHelper = zipImportHelper;
        this.xmlImportHelper = xmlImportHelper;
        this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
    }

    /* INSPECTION CRUD */

    public ResponseEntity<?> get(String id, Identity identity) {
        // Returns a lightweight view of one inspection. Relationships are not resolved by this
        // loader, and each item's template and list objects have their section trees (and, for
        // lists, assessment lists) set to null before the response is built.
        Inspection inspection = inspectionServiceHelper.getSingleWithoutRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }
        // Every level is wrapped in Optional.ofNullable(...).orElse(List.of()), so an inspection
        // with no items, or an item with no templates or lists, is simply skipped instead of
        // throwing.
        Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
            Optional.ofNullable(inspectionItem.getAvailableInspectionListTemplates()).orElse(List.of()).forEach(inspectionListTemplate -> {
                inspectionListTemplate.setInspectionSections(null);
            });
            Optional.ofNullable(inspectionItem.getInspectionListTemplates()).orElse(List.of()).forEach(inspectionListTemplate -> {
                inspectionListTemplate.setInspectionSections(null);
            });
            Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.of()).forEach(inspectionList -> {
                inspectionList.setInspectionSections(null);
                inspectionList.setAssessmentLists(null);
            });
        });
        return InspectionResponseFactory.getTeamInspectionFoundResponse(inspection, identity.getLocale());
    }

    public ResponseEntity<?> getSingleFull(String id, Identity identity) {
        // Full view: loads the inspection with relationships, triggers attachment preloading for
        // the inspection, its items and every item's inspection lists, and only returns the data
        // when no attachment is still loading or missing.
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }
        preloadService.preloadAttachmentsIfNeeded(inspection, identity);
        preloadService.preloadAttachmentsIfNeeded(inspection.getInspectionItems(), identity);
        Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
            preloadService.preloadAttachmentsIfNeeded(inspectionItem.getInspectionLists(), identity);
        });

        // CHECK ATTACHMENT PRELOADED STATUS
        Map<String, List<ResponseEntity>> preloadStatusResponse = getResponseForPreloadStatus(inspection, SizeVariant.FULL, false, true, identity);
        // Priority order matters. Offline-but-scheduled wins over in-progress, which wins over
        // needed. For example, one logo still preloading and one signature offline yields the
        // offline response, with only the offline bucket's entries passed on.
        if (preloadStatusResponse.get("PRELOADING").size() > 0 ||
                preloadStatusResponse.get("PRELOAD_NEEDED").size() > 0 ||
                preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE").size() > 0) {

            if (preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE").size() > 0) {
                return CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponsesResponse(preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE"), identity.getLocale());
            } else if (preloadStatusResponse.get("PRELOADING").size() > 0) {
                return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadResponsesResponse(preloadStatusResponse.get("PRELOADING"), identity.getLocale());
            } else if (preloadStatusResponse.get("PRELOAD_NEEDED").size() > 0) {
                return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadFailedResponsesResponse(preloadStatusResponse.get("PRELOAD_NEEDED"), identity.getLocale());
            }
        }

        return InspectionResponseFactory.getTeamInspectionFoundResponse(inspection, identity.getLocale());
    }

    public ResponseEntity<?> getInspectionForReportCreation(String id, boolean skipPreloading, Identity identity) {
        // Variant used before rendering a report document. Unless skipPreloading is set, it forces
        // a fresh COMPRESSED preload and reports outstanding work the same way getSingleFull does.
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        if (!skipPreloading) {
            // FORCE RE-PRELOAD COMPRESSED FOR DOCUMENT RENDERING
            preloadService.preloadAttachmentsIfNeeded(inspection, SizeVariant.COMPRESSED, true, identity);
            preloadService.preloadAttachmentsIfNeeded(inspection.getInspectionItems(), SizeVariant.COMPRESSED, true, identity);
            Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
                preloadService.preloadAttachmentsIfNeeded(inspectionItem.getInspectionLists(), SizeVariant.COMPRESSED, true, identity);
            });

            // CHECK ATTACHMENT PRELOADED STATUS
            Map<String, List<ResponseEntity>> preloadStatusResponse = getResponseForPreloadStatus(inspection, SizeVariant.COMPRESSED, true, true, identity);
            if (!preloadStatusResponse.get("PRELOADING").isEmpty() ||
                    !preloadStatusResponse.get("PRELOAD_NEEDED").isEmpty() ||
                    !preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE").isEmpty()) {

                if (!preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE").isEmpty()) {
                    return CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponsesResponse(preloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE"), identity.getLocale());
                } else if (!preloadStatusResponse.get("PRELOADING").isEmpty()) {
                    return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadResponsesResponse(preloadStatusResponse.get("PRELOADING"), identity.getLocale());
                } else if (!preloadStatusResponse.get("PRELOAD_NEEDED").isEmpty()) {
                    return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadFailedResponsesResponse(preloadStatusResponse.get("PRELOAD_NEEDED"), identity.getLocale());
                }
            }
        }

        return InspectionResponseFactory.getTeamInspectionFoundResponse(inspection, identity.getLocale());
    }

    public ResponseEntity<?> getAll(Identity identity) {
        // Returns every inspection visible to the identity, with relationships resolved and no
        // paging.
        List<Inspection> inspections = inspectionServiceHelper.getAllWithRelationships(identity);
        return InspectionResponseFactory.getTeamInspectionsFoundResponse(inspections, identity.getLocale());
    }

    public ResponseEntity<?> getPaginated(PaginatorParams params, Identity identity, boolean singlePage, boolean highlight) {
        // highlight is forwarded to the helper's paginated query. When singlePage is true, the
        // result is wrapped in SinglePage, so callers choose between the full paginator shape and
        // the single-page shape.
        PaginatorTyped<Inspection> paginatedResult = inspectionServiceHelper.getPaginatedWithoutRelationships(params, identity, highlight);
        Object result = singlePage
                ? new SinglePage<>(paginatedResult)
                : paginatedResult;
        return InspectionResponseFactory.getTeamInspectionsFoundResponse(result, identity.getLocale());
    }

    public ResponseEntity<?> getAvailableStatuses(Identity identity) {
        // Lists the status values the helper reports as available for this identity's team, for
        // example to fill a filter.
        List<String> statuses = inspectionServiceHelper.getAvailableStatuses(identity);
        return InspectionResponseFactory.getTeamInspectionStatusesFoundResponse(statuses, identity.getLocale());
    }

    public ResponseEntity<?> getInspectionItems(String id, Identity identity) {
        // The scoped repository, queried with the team id, doubles as the access check. A null
        // result means the inspection is absent or outside this identity's team, and both cases
        // get the same not-found reply.
        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // Items are loaded directly by inspection id and then have their current and available
        // templates and their inspection lists resolved one by one before being returned.
        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInspectionId(id);
        inspectionItems.forEach(inspectionItem -> {
            inspectionItemServiceHelper.resolveCurrentAndAvailableInspectionListTemplates(inspectionItem, identity.getTeam().getId());
            inspectionItemServiceHelper.resolveInspectionLists(inspectionItem);
        });

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(inspectionItems, identity.getLocale());
    }

    public ResponseEntity<?> getInspectionItemByInventoryItemId(String id, String inventoryItemId, Identity identity) {
        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // Only the first match is returned when several items of this inspection point to the same
        // inventory item. An empty list means the inventory item is not part of the inspection.
        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInspectionIdAndInventoryItemId(id, inventoryItemId);
        if (inspectionItems.isEmpty()) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        } else {
            InspectionItem inspectionItem = inspectionItems.get(0);
            inspectionItemServiceHelper.resolveCurrentAndAvailableInspectionListTemplates(inspectionItem, identity.getTeam().getId());
            inspectionItemServiceHelper.resolveInspectionLists(inspectionItem);
            return InspectionItemResponseFactory.getInspectionItemFoundResponse(inspectionItem, identity.getLocale());
        }
    }

    /**
     * Removes and/or adds inspection items in one request. Synchronized so that concurrent edits
     * through this service instance cannot interleave between the item-count update, the save and
     * the timestamp updates.
     */
    public synchronized ResponseEntity<?> updateInspectionItems(String id, InspectionInspectionItemsStoreRequest storeRequest, Identity identity) {
        Long teamId = identity.getTeam().getId();

        // Loaded without relationships because only the header fields, lock flags and id are
        // needed. Items are fetched separately from the item repository below.
        Inspection inspection = inspectionServiceHelper.getSingleWithoutRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // REMOVE INSPECTION ITEMS
        if (!CollectionUtils.isEmpty(storeRequest.getRemoveInspectionItemsIds())) {
            // Removal is all-or-nothing. Requested ids are matched only against items of this
            // inspection, and any id that is not found (or that belongs to another inspection)
            // aborts before anything is deleted.
            List<String> inspectionItemsToRemoveIds = storeRequest.getRemoveInspectionItemsIds();
            List<InspectionItem> inspectionItemsToRemove = inspectionItemRepo.getByInspectionId(id).stream()
                    .filter(inspectionItem -> inspectionItemsToRemoveIds.contains(inspectionItem.getId()))
                    .toList();
            // Example: ids [a, b, c] with only a and b in this inspection gives 2 != 3, so
            // not-found is returned. A duplicated id such as [a, a] also fails, because only one
            // item matches.
            if (inspectionItemsToRemove.size() != inspectionItemsToRemoveIds.size()) {
                return InspectionItemResponseFactory.getInspectionItemsNotFoundResponse(identity.getLocale());
            }

            // REMOVE INSPECTION ITEMS AND THEIR ATTACHMENTS
            inspectionItemServiceHelper.destroyWithAttachments(inspectionItemsToRemove, identity);

            // UPDATE INSPECTION ITEMS COUNT METADATA
            inspection = inspectionServiceHelper.updateInspectionItemsCountMetadata(inspection);

            // UPDATE INSPECTION LAST UPDATED AT
            inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspection.getId());

        }

        // ADD INSPECTION ITEMS
        if (!CollectionUtils.isEmpty(storeRequest.getAddInspectionItems()) || storeRequest.getAddAllInspectionItems()) {

            Map<String, List<String>> inspectionListTemplateIdsByInventoryItemId = new HashMap<>();
            List<InventoryItem> inventoryItemsToAdd = new ArrayList<>();
            // Add-all mode collects every free inventory item of the chosen customers. Otherwise
            // only the explicitly requested inventory items are added.
            if (storeRequest.getAddAllInspectionItems()) {

                // Without explicit customer ids, it falls back to the customer contact's company
                // id of this inspection. This needs a customer contact to be present.
                List<String> requestedCustomerIds = !CollectionUtils.isEmpty(storeRequest.getAddAllInspectionItemsCustomerIds())
                        ? storeRequest.getAddAllInspectionItemsCustomerIds()
                        : List.of(inspection.getCustomerContact().getCompanyId());
                // Hierarchy expansion is applied only when exactly one customer id is requested
                // and a non-blank hierarchy mode is given. With two or more ids, those ids are
                // used as-is.
                List<String> filterCustomerIds = requestedCustomerIds.size() == 1 && Strings.isNotBlank(storeRequest.getAddAllInspectionItemsHierarchyMode())
                        ? customerRepo.getRelevantCustomerIds(requestedCustomerIds.get(0), CustomerHierarchyMode.fromValue(storeRequest.getAddAllInspectionItemsHierarchyMode()), teamId)
                        : requestedCustomerIds;

                // An empty customer filter skips the repository query entirely and yields no
                // items, so add-all then adds nothing but still updates metadata and timestamps.
                List<InventoryItem> allFreeInventoryItems = filterCustomerIds.isEmpty()
                        ? List.of()
                        : inventoryItemRepo.getScopedRepo(identity).getAll(teamId, filterCustomerIds, null, inspection.getId());
                Map<String, Product> idToProductMap = new HashMap<>();
                // Items already flagged as used in this inspection are dropped. Each remaining
                // item gets its product resolved, with one idToProductMap shared across all items
                // of this request.
                inventoryItemsToAdd = allFreeInventoryItems.stream()
                        .filter(inventoryItem -> !inventoryItem.isUsedInCurrentInspection())
                        .peek(inventoryItem -> inventoryItemServiceHelper.resolveProduct(inventoryItem, identity, idToProductMap))
                        .toList();

                // ADD ALL AVAILABLE INSPECTION LIST TEMPLATES
                for (InventoryItem inventoryItem : inventoryItemsToAdd) {
                    inspectionListTemplateIdsByInventoryItemId.put(inventoryItem.getId(),
                            inventoryItem.getInspectionListTemplatesIds() != null
                                    ? inventoryItem.getInspectionListTemplatesIds()
                                    : List.of());
                }

            } else {
                // Explicit mode. The request carries inventory item ids, optionally with template
                // ids for each.
                List<String> inventoryItemsToAddIds = storeRequest.getAddInspectionItems().stream()
                        .map(InspectionInspectionItemsStoreRequest.InspectionItemAddRequest::getId)
                        .toList();
                Map<String, Product> idToProductMap = new HashMap<>();
                inventoryItemsToAdd = inventoryItemRepo.getScopedRepo(identity).getMany(inventoryItemsToAddIds, teamId).stream()
                        .peek(inventoryItem -> inventoryItemServiceHelper.resolveProduct(inventoryItem, identity, idToProductMap))
                        .toList();
                // If any requested inventory item was not returned by the scoped getMany, the
                // whole add is refused before anything is written.
                if (inventoryItemsToAdd.size() != inventoryItemsToAddIds.size()) {
                    return InventoryItemResponseFactory.getTeamInventoryItemsNotFoundResponse(identity.getLocale());
                }

                // FILTER OUT ALREADY USED INVENTORY ITEMS
                Set<String> inventoryItemsAlreadyInUse = inspectionItemRepo.getByInspectionId(inspection.getId()).stream()
                        .map(InspectionItem::getInventoryItemId)
                        .collect(Collectors.toSet());
                inventoryItemsToAdd = inventoryItemsToAdd.stream()
                        .filter(inventoryItem -> !inventoryItemsAlreadyInUse.contains(inventoryItem.getId()))
                        .toList();

                // EXTRACT SELECTED INSPECTION LIST TEMPLATE IDs FOR EACH INVENTORY ITEM
                for (InventoryItem inventoryItemToAdd : inventoryItemsToAdd) {
                    // Template ids are taken from the request only for inventory items that have
                    // templates at all. Items without templates get no map entry and fall back to
                    // an empty list when the item is built.
                    if (!CollectionUtils.isEmpty(inventoryItemToAdd.getInspectionListTemplatesIds())) {
                        // Several add entries for the same inventory item are merged by flattening
                        // their template id lists. Entries with a null list are ignored.
                        List<String> requestedInspectionListTemplatesIds = storeRequest.getAddInspectionItems().stream()
                                .filter(inspectionItemAddRequest -> inspectionItemAddRequest.getId().equals(inventoryItemToAdd.getId()))
                                .map(InspectionInspectionItemsStoreRequest.InspectionItemAddRequest::getInspectionListTemplatesIds)
                                .filter(Objects::nonNull)
                                .flatMap(Collection::stream)
                                .toList();
                        inspectionListTemplateIdsByInventoryItemId.put(inventoryItemToAdd.getId(), requestedInspectionListTemplatesIds);
                    }
                }

            }

            // Validate attachments
            ArrayList<Attachment> attachments = new ArrayList<>();
            for (InventoryItem inventoryItemToAdd : inventoryItemsToAdd) {
                List<Attachment> itemAttachments = preloadService.preloadAttachmentsIfNeeded(inventoryItemToAdd, identity);
                List<Attachment> productAttachments = preloadService.preloadAttachmentsIfNeeded(inventoryItemToAdd.getProduct(), identity);
                attachments.addAll(itemAttachments);
                attachments.addAll(productAttachments);
            }
            preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
            LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

            // A non-null reply means the loading status together with the request's
            // missing-attachment policy stops the operation. Any missing attachment is then
            // reported as a product with missing file attachments.
            ResponseEntity<?> response = PreloadResponseHelper.getResponse(
                    loadingStatus,
                    storeRequest.getMissingAttachmentPolicy(),
                    identity,
                    (attachment) -> {
                        return ProductResponseFactory.getTeamProductHasMissingFileAttachmentsResponse(identity.getLocale());
                    }
            );
            if (response != null) {
                return response;
            }

            // For each inventory item, builds a new inspection item, copies its own and its
            // product's attachments, saves it, and only then runs the queued upload jobs against
            // the saved entity.
            for (InventoryItem inventoryItemToAdd : inventoryItemsToAdd) {
                // CREATE INSPECTION ITEM FROM INVENTORY ITEM
                InspectionItem inspectionItem = InspectionItemMapper.makeFrom(inventoryItemToAdd, identity);
                inspectionItem.setInspectionId(inspection.getId());
                inspectionItem.setInspection(inspection);
                inspectionItem.setProduct(InspectionItemProductMapper.makeFrom(inventoryItemToAdd.getProduct()));
                // Items without a map entry (explicit mode with no templates on the inventory
                // item) get an empty template list, never null.
                inspectionItem.setInspectionListTemplatesIds(Optional.ofNullable(inspectionListTemplateIdsByInventoryItemId.get(inventoryItemToAdd.getId())).orElse(List.of()));

                // Upload jobs are queued as callbacks because they need the saved inspection item,
                // which only exists after inspectionItemRepo.save below.
                List<Consumer<InspectionItem>> schedules = new ArrayList<>();

                // Copied attachments are owned by the inspection's inspector within the team, not
                // by the caller. The copy helper receives the same policy and loading status as
                // the preload check above.
                Owner owner = Owner.from(inspection.getInspector(), identity.getTeam());
                AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(inspectionItem.getEloquentType(), identity, owner, storeRequest.getMissingAttachmentPolicy(), loadingStatus);

                // TRANSFER ITEM LOGO ATTACHMENT
                if (inventoryItemToAdd.hasLogo()) {
                    LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(inventoryItemToAdd.getLogo());
                    inspectionItem.setLogo(logoAttachmentCopy);
                    schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionItem));
                }
                // TRANSFER ITEM FILE ATTACHMENTS
                if (inventoryItemToAdd.hasFileAttachments()) {
                    inventoryItemToAdd.getFileAttachments().forEach(fileAttachment -> {
                        FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                        // A null copy means the helper produced no copy for this file. The file is
                        // left out of the item and no upload job is queued for it.
                        if (fileAttachmentCopy == null) {
                            return;
                        }
                        inspectionItem.addFileAttachment(fileAttachmentCopy);
                        schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionItem));
                    });
                }

                // TRANSFER PRODUCT LOGO ATTACHMENT
                if (Optional.ofNullable(inventoryItemToAdd.getProduct())
                        .map(HasLogoAttachment::hasLogo)
                        .orElse(false)) {
                    LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(inventoryItemToAdd.getProduct().getLogo());
                    inspectionItem.getProduct().setLogo(logoAttachmentCopy);
                    schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionItem, savedInspectionItem.getProduct()));
                }
                // TRANSFER PRODUCT FILE ATTACHMENTS
                if (Optional.ofNullable(inventoryItemToAdd.getProduct())
                        .map(HasFileAttachment::hasFileAttachments)
                        .orElse(false)) {
                    inventoryItemToAdd.getProduct().getFileAttachments().forEach(fileAttachment -> {
                        FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                        if (fileAttachmentCopy == null) {
                            return;
                        }
                        inspectionItem.getProduct().addFileAttachment(fileAttachmentCopy);
                        schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionItem, savedInspectionItem.getProduct()));
                    });
                }

                // SAVE INSPECTION ITEM
                InspectionItem savedInspectionItem = inspectionItemRepo.save(inspectionItem);

                // UPDATE INSPECTION ITEM LAST UPDATED AT
                inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(savedInspectionItem.getId());

                // SCHEDULE REMOTE FILE UPLOADS
                schedules.forEach(schedule -> schedule.accept(savedInspectionItem));
            }

            // UPDATE INSPECTION ITEMS COUNT METADATA
            inspection = inspectionServiceHelper.updateInspectionItemsCountMetadata(inspection);

            // UPDATE INSPECTION LAST UPDATED AT
            inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspection.getId());

        }

        // Returns the inspection as it stands after the last metadata refresh. If neither removal
        // nor addition ran, this is the unchanged loaded inspection.
        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(inspection, identity.getLocale());
    }

    /* INSPECTIONS CRUD */

    public ResponseEntity<?> store(InspectionStoreRequest storeRequest, Identity identity) {
        // Creates a new inspection for the team's customer and an optional contractor, enforcing
        // the inspector quota before anything is written.
        Long teamId = identity.getTeam().getId();

        // GET INSPECTOR
        User inspector = Optional.ofNullable(storeRequest.getInspectorId())
                .flatMap(id -> userRepo.findById(id).map(UserMapper::toDomain))
                .orElse(null);

        // CHECK INSPECTIONS LIMIT
        Integer inspectionUsageServicePlanAmount = (Integer) identity.getTeam().getOriginalRemoteResponse().getData().getInspectionUsageServicePlan().get("user_quota");
        Integer inspectionsCount = null;
        Boolean inspectorIsSet = false;
        inspectionsCount = inspectionServiceHelper.getCountInspectionsByInspector(identity, inspector);
        inspectorIsSet = inspector != null;

        // Uses >=, so the quota is the maximum count. Example: with quota 3 and 3 existing
        // inspections, creation is refused; with 2 it goes ahead and makes the third.
        if (inspectionsCount >= inspectionUsageServicePlanAmount) {
            return InspectionResponseFactory.getTeamInspectionHasReachedMaximumInspectionsQuota(identity.getLocale(), inspectorIsSet);
        }

        // VALIDATE INSPECTOR
        if (storeRequest.getInspectorId() != null && inspector == null) {
            return UserResponseFactory.getUserNotTeamMemberResponse(identity.getLocale());
        }

        // CHECK CUSTOMER
        Company customer = customerRepo.getSingle(storeRequest.getCustomerId(), teamId);
        if (customer == null) {
            return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
        }

        // CHECK CONTRACTOR (IF SET)
        Company contractor = Optional.ofNullable(storeRequest.getContractorId())
                .map(id -> (Company) contractorRepo.getSingle(id, teamId))
                .orElse(null);
        if (storeRequest.getContractorId() != null && contractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }

        // PRELOAD ATTACHMENTS OF LOGOS IF NECESSARY
        List<Attachment> customerAttachments = preloadService.preloadAttachmentsIfNeeded(customer, identity);
        ArrayList<Attachment> attachments = new ArrayList<>(customerAttachments);
        List<Attachment> contractorAttachments = preloadService.preloadAttachmentsIfNeeded(contractor, identity);
        attachments.addAll(contractorAttachments);
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                storeRequest.getMissingAttachmentPolicy(),
                identity,
                (attachment) -> {
                    if (attachment instanceof LogoAttachment) {
                        if (customer.hasLogo() && customer.getLogo().get_id().equals(attachment.get_id())) {
                            return InspectionResponseFactory.getTeamInspectionCustomerHasMissingLogoResponse(identity.getLocale());
                        } else if (contractor != null && contractor.hasLogo() && contractor.getLogo().get_id().equals(attachment.get_id())) {
                            return InspectionResponseFactory.getTeamInspectionContractorHasMissingLogoResponse(identity.getLocale());
                        }
                    }
                    return null;
                }
        );
        if (response != null) {
            return response;
        }

        // CREATE INSPECTION
        Inspection inspection = InspectionMapper.toCouchbaseModel(storeRequest, identity, localeHelper.getLocale(identity.getLocale()));
        inspection.setInspector(inspector);

        List<Consumer<Inspection>> schedules = new ArrayList<>();

        Owner owner = Owner.from(inspector, identity.getTeam());
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(inspection.getEloquentType(), identity, owner, storeRequest.getMissingAttachmentPolicy(), loadingStatus);

        // ADD CONTACTS TO INSPECTION
        inspection.setContacts(Stream.of(customer, contractor)
                .filter(Objects::nonNull)
                .map(company -> {
                    InspectionContact inspectionContact = InspectionContactMapper.makeFromCompany(company);
                    if (company.hasLogo()) {
                        LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(company.getLogo());
                        inspectionContact.setLogo(logoAttachmentCopy);
                        // The upload job is deferred until the inspection is saved. The contact is
                        // passed along so the scheduler knows which contact's logo it is.
                        schedules.add(savedInspection -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspection, inspectionContact));
                    }
                    return inspectionContact;
                })
                .toList());

        // SAVE INSPECTION
        Inspection savedInspection = inspectionRepo.save(inspection);

        // UPDATE INSPECTION ITEMS COUNT METADATA
        inspectionServiceHelper.updateInspectionItemsCountMetadata(savedInspection);

        // UPDATE INSPECTION LAST UPDATED AT
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(savedInspection.getId());

        // SCHEDULE REMOTE FILE UPLOADS
        schedules.forEach(schedule -> {
            schedule.accept(savedInspection);
        });

        // RESOLVE RELATIONSHIPS
        inspectionServiceHelper.resolveRelationships(savedInspection, identity, true, false);

        // RE-SYNC
        identityService.async_refreshIdentityUserDataIfPossible(true);

        return InspectionResponseFactory.getTeamInspectionCreatedResponse(savedInspection, identity.getLocale());
    }

    /**
     * Dry run of the quota part of store. It resolves the inspector and compares the counts
     * exactly as store does, and returns a plain OK reply when another inspection may be created.
     */
    public ResponseEntity<?> storeLimitCheck(InspectionStoreRequest storeRequest, Identity identity) {
        identity.getTeam().getId();

        // GET INSPECTOR
        User inspector = Optional.ofNullable(storeRequest.getInspectorId())
                .flatMap(id -> userRepo.findById(id).map(UserMapper::toDomain))
                .orElse(null);

        // CHECK INSPECTIONS LIMIT
        Integer inspectionUsageServicePlanAmount = (Integer) identity.getTeam().getOriginalRemoteResponse().getData().getInspectionUsageServicePlan().get("user_quota");
        Integer inspectionsCount = null;
        Boolean inspectorIsSet = false;
        inspectionsCount = inspectionServiceHelper.getCountInspectionsByInspector(identity, inspector);
        inspectorIsSet = inspector != null;

        if (inspectionsCount >= inspectionUsageServicePlanAmount) {
            return InspectionResponseFactory.getTeamInspectionHasReachedMaximumInspectionsQuota(identity.getLocale(), inspectorIsSet);
        }

        // The success reply carries status 200 with the fixed "Limit not reached" texts, so a
        // client can ask before submitting the full create form.
        return InspectionResponseFactory.getSuccessResponse("Limit not reached", 200, "Limit not reached", HttpStatus.OK, "");
    }

    /**
     * Quota check for reassigning an existing inspection to inspectorId, or to no inspector when
     * inspectorId is null.
     */
    public ResponseEntity<?> updateLimitCheck(String inspectionId, Long inspectorId, Identity identity) {
        identity.getTeam().getId();

        // GET INSPECTOR
        User inspector = Optional.ofNullable(inspectorId)
                .flatMap(id -> userRepo.findById(inspectorId).map(UserMapper::toDomain))
                .orElse(null);

        // GET INSPECTION
        Inspection inspection = inspectionRepo.getSingle(inspectionId, identity);

        // CHECK INSPECTIONS LIMIT
        Integer inspectionUsageServicePlanAmount = (Integer) identity.getTeam().getOriginalRemoteResponse().getData().getInspectionUsageServicePlan().get("user_quota");
        Integer inspectionsCount = null;
        Boolean inspectorIsSet = false;
        inspectionsCount = inspectionServiceHelper.getCountInspectionsByInspector(identity, inspector);
        inspectorIsSet = inspector != null;

        // If the inspection already belongs to that inspector, it is already in their count and is
        // taken out. Example: quota 5 and count 5 for the same inspector gives 4 < 5, which
        // passes.
        if (Objects.equals(inspection.getInspectorId(), inspectorId)) {
            inspectionsCount--;
        }

        if (inspectionsCount >= inspectionUsageServicePlanAmount) {
            return InspectionResponseFactory.getTeamInspectionHasReachedMaximumInspectionsQuota(identity.getLocale(), inspectorIsSet);
        }

        return InspectionResponseFactory.getSuccessResponse("Limit not reached", 200, "Limit not reached", HttpStatus.OK, "");
    }

    /**
     * Reassigns the inspector. Synchronized like the other write handlers. It refuses a no-op
     * change, a missing or locked inspection, and a user that cannot be found.
     */
    public synchronized ResponseEntity<?> updateInspectorLocal(String inspectionId, Long inspectorId, Identity identity) {
        Inspection inspection = inspectionServiceHelper.getSingleWithoutRelationships(inspectionId, identity);

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        } else if (Objects.equals(inspectorId, inspection.getInspectorId())) {
            return InspectionResponseFactory.getTeamInspectionInspectorNotChangedResponse(identity.getLocale());
        }

        // A null inspectorId means unassigning. No user lookup happens, and the quota is then
        // checked against the count for a null inspector.
        User newInspector = null;
        if (inspectorId != null) {
            newInspector = userRepo.findById(inspectorId).map(UserMapper::toDomain).orElse(null);
            if (newInspector == null) {
                return UserResponseFactory.getUserNotTeamMemberResponse(identity.getLocale());
            }
        }

        // CHECK INSPECTIONS LIMIT
        Integer inspectionUsageServicePlanAmount = (Integer) identity.getTeam().getOriginalRemoteResponse().getData().getInspectionUsageServicePlan().get("user_quota");
        Integer inspectionsCount = null;
        Boolean inspectorIsSet = false;
        inspectionsCount = inspectionServiceHelper.getCountInspectionsByInspector(identity, newInspector);
        inspectorIsSet = newInspector != null;

        if (inspectionsCount >= inspectionUsageServicePlanAmount) {
            return InspectionResponseFactory.getTeamInspectionHasReachedMaximumInspectionsQuota(identity.getLocale(), inspectorIsSet);
        }

        // A deep copy is taken before any change, so trackChanges later compares the saved state
        // with the real previous state rather than with the mutated object.
        Inspection existingInspection = SerializationUtils.clone(inspection);
        // The previous inspector is recorded only when one was assigned, stamped with the current
        // time.
        if (inspection.getInspectorId() != null) {
            inspection.setPreviousInspector(PreviousInspectorMapper.from(inspection.getInspector(), new Date().toInstant()));
        }
        inspection.setInspector(newInspector);

        // UPDATE INSPECTION ATTACHMENTS OWNERS AND RELATED CHANNELS
        Owner owner = Owner.from(newInspector, identity.getTeam());
        for (InspectionContact contact : inspection.getContacts()) {
            if (contact.getIsCustomer()) {
                customerRepo.refreshAttachmentsOwner(contact, owner);
            } else {
                contractorRepo.refreshAttachmentsOwner(contact, owner);
            }
        }
        inspectionRepo.refreshAttachmentsOwner(inspection, owner);

        // SAVE INSPECTION
        Inspection savedInspection = inspectionRepo.save(inspection);

        // MANUALLY TRACK CHANGES
        inspectionServiceHelper.trackChanges(savedInspection, existingInspection);

        // RESOLVE RELATIONSHIPS
        inspectionServiceHelper.resolveRelationships(savedInspection, identity, true, false);

        // UPDATE INSPECTION ITEMS ATTACHMENTS OWNERS AND RELATED CHANNELS
        for (InspectionItem inspectionItem : savedInspection.getInspectionItems()) {
            inspectionItemServiceHelper.refreshChannelsAndAttachmentsOwner(inspectionItem, savedInspection, owner);
        }

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    /**
     * Merges an edit request into an existing inspection. The only relationship change it handles
     * is swapping, adding or removing the contractor contact, and it can push the performed date
     * to inventory items.
     */
    public synchronized ResponseEntity<?> update(InspectionStoreRequest storeRequest, Identity identity) {
        Long teamId = identity.getTeam().getId();

        Company newContractor = null;
        boolean shouldUpdateContractor = false;

        // CHECK INSPECTION
        Inspection existingInspection = inspectionServiceHelper.getSingleWithoutRelationships(storeRequest.getId(), identity);
        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // CHECK CONTRACTOR
        String inspectionContractorContactId = Optional.ofNullable(existingInspection.getContractorContact()).map(InspectionContact::getCompanyId).orElse(null);
        if (!Objects.equals(storeRequest.getContractorId(), inspectionContractorContactId)) {
            // A new contractor id must exist in the team. A null id skips the lookup, leaving
            // newContractor null so that the contact is cleared below.
            if (storeRequest.getContractorId() != null) {
                newContractor = Optional.ofNullable(storeRequest.getContractorId())
                        .map(id -> (Company) contractorRepo.getSingle(id, teamId))
                        .orElse(null);
                if (newContractor == null) {
                    return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
                }
            }
            shouldUpdateContractor = true;
        }

        // MERGE STORE REQUEST INTO EXISTING INSPECTION
        Inspection updatedInspection = InspectionMapper.merge(storeRequest, existingInspection);

        List<Consumer<Inspection>> schedules = new ArrayList<>();

        // The owner for copied logos is the inspection's current inspector, not the caller. If
        // that user cannot be found, the owner is built from the team alone via a null user.
        User currentInspector = null;
        if (existingInspection.getInspectorId() != null) {
            currentInspector = userRepo.findById(existingInspection.getInspectorId()).map(UserMapper::toDomain).orElse(null);
        }
        Owner owner = Owner.from(currentInspector, identity.getTeam());

        if (shouldUpdateContractor) {
            // Only the new contractor's logo needs preloading here. Any missing attachment is
            // reported as a missing contractor logo.
            List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(newContractor, identity);
            preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
            LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

            ResponseEntity response = PreloadResponseHelper.getResponse(
                    loadingStatus,
                    storeRequest.getMissingAttachmentPolicy(),
                    identity,
                    (attachment) -> InspectionResponseFactory.getTeamInspectionContractorHasMissingLogoResponse(identity.getLocale())
            );
            if (response != null) {
                return response;
            }

            // REMOVE OLD CONTRACTOR IF EXISTS
            Optional.ofNullable(updatedInspection.getContractorContact()).ifPresent(contractorContact -> {
                schedules.add(savedInspection -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(contractorContact.getLogo()));
            });

            // ADD NEW CONTRACTOR
            updatedInspection.setContractorContact(Optional.ofNullable(newContractor)
                    .map(contractor -> {
                        InspectionContact inspectionContact = InspectionContactMapper.makeFromCompany(contractor);
                        if (contractor.hasLogo()) {
                            AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper("inspections", identity, owner, storeRequest.getMissingAttachmentPolicy(), loadingStatus);
                            LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(contractor.getLogo());
                            inspectionContact.setLogo(logoAttachmentCopy);
                            schedules.add(savedInspection -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspection, inspectionContact));
                        }
                        return inspectionContact;
                    })
                    .orElse(null));
        }

        // SAVE UPDATED INSPECTION
        Inspection savedInspection = inspectionRepo.save(updatedInspection);

        // UPDATE INSPECTION LAST UPDATED AT
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(savedInspection.getId());

        // MANUALLY TRACK CHANGES
        inspectionServiceHelper.trackChanges(savedInspection, existingInspection);

        // SCHEDULE REMOTE FILE JOBS FOR CONTRACTOR LOGOS
        schedules.forEach(schedule -> {
            schedule.accept(savedInspection);
        });

        // RESOLVE RELATIONSHIPS
        inspectionServiceHelper.resolveRelationships(savedInspection, identity, true, false);

        // Set items last_inspection_date & next_inspection_date
        if (storeRequest.shouldApplyInspectionPerformedDateToInventoryItems()) {
            for (InspectionItem inspectionItem : savedInspection.getInspectionItems()) {
                InventoryItem inventoryItem = inventoryItemRepo.getSingle(inspectionItem.getInventoryItemId(), teamId);

                // The item's own inspection date wins. For example, an item inspected on its own
                // date keeps that date, while an item without one gets the request's performed
                // date.
                Instant newLastInspectionDate = (inspectionItem.getInspectionDate() != null
                        ? inspectionItem.getInspectionDate()
                        : storeRequest.getInspectionDatePerformed());

                if (inventoryItem != null) {
                    inventoryItemServiceHelper.setLastInspectionDateAndRecalculateNextInspectionDate(inventoryItem, newLastInspectionDate, true);
                }

            }
        }

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    /**
     * Duplicates an inspection with its items. exactCopy is passed to both the preload step and
     * the copy step, which changes which attachments are included.
     */
    public ResponseEntity<?> copy(String id, Identity identity, boolean exactCopy, CopyInspectionRequest request) {
        // CHECK INSPECTION
        Inspection existingInspection = inspectionServiceHelper.getSingleWithInspectionItems(id, identity);
        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // CHECK INSPECTIONS LIMIT
        Integer inspectionUsageServicePlanAmount = (Integer) identity.getTeam().getOriginalRemoteResponse().getData().getInspectionUsageServicePlan().get("user_quota");
        Integer inspectionsCount = null;
        Boolean inspectorIsSet = false;
        inspectionsCount = inspectionServiceHelper.getCountInspectionsByInspector(identity, existingInspection.getInspector());
        inspectorIsSet = existingInspection.getInspector() != null;

        if (inspectionsCount >= inspectionUsageServicePlanAmount) {
            return InspectionResponseFactory.getTeamInspectionHasReachedMaximumInspectionsQuota(identity.getLocale(), inspectorIsSet);
        }

        // PRELOAD ALL ATTACHMENTS
        List<Attachment> inspectionAttachments = preloadService.preloadAttachmentsIfNeeded(existingInspection, SizeVariant.FULL, false, exactCopy, identity);
        ArrayList<Attachment> attachments = new ArrayList<>(inspectionAttachments);
        List<Attachment> inspectionItemsAttachments = preloadService.preloadAttachmentsIfNeeded(existingInspection.getInspectionItems(), SizeVariant.FULL, false, exactCopy, identity);
        attachments.addAll(inspectionItemsAttachments);

        Optional.ofNullable(existingInspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
            inspectionItemServiceHelper.resolveRelationships(inspectionItem, identity, true);
            List<Attachment> inspectionListsAttachments = preloadService.preloadAttachmentsIfNeeded(inspectionItem.getInspectionLists(), SizeVariant.FULL, false, exactCopy, identity);
            attachments.addAll(inspectionListsAttachments);
        });
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                request.getMissingAttachmentPolicy(),
                identity,
                (attachment) -> {
                    if (attachment instanceof LogoAttachment) {
                        InspectionContact customer = existingInspection.getCustomerContact();
                        if (customer != null && customer.hasLogo() && customer.getLogo().get_id().equals(attachment.get_id())) {
                            return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_CUSTOMER_LOGO.getValue(), identity.getLocale());
                        }
                        InspectionContact contractor = existingInspection.getContractorContact();
                        if (contractor != null && contractor.hasLogo() && contractor.getLogo().get_id().equals(attachment.get_id())) {
                            return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_CONTRACTOR_LOGO.getValue(), identity.getLocale());
                        }
                    } else if (attachment instanceof SignatureAttachment) {
                        return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_SIGNATURE.getValue(), identity.getLocale());
                    } else if (attachment instanceof ReportAttachment) {
                        return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_REPORT.getValue(), identity.getLocale());
                    }
                    return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_FILEATTACHMENT.getValue(), identity.getLocale());
                }
        );
        if (response != null) {
            return response;
        }

        // COPY INSPECTION
        Owner owner = Owner.from(existingInspection.getInspector(), identity.getTeam());
        Inspection copiedInspection = inspectionServiceHelper.copyWithAttachments(existingInspection, owner, identity, exactCopy, request.getMissingAttachmentPolicy(), loadingStatus);

        // RESOLVE RELATIONSHIPS
        inspectionServiceHelper.resolveRelationships(copiedInspection, identity, true, false);

        // RE-SYNC
        identityService.async_refreshIdentityUserDataIfPossible(true);

        // UPDATE INSPECTION ITEMS COUNT METADATA
        inspectionServiceHelper.updateInspectionItemsCountMetadata(copiedInspection);

        // UPDATE INSPECTION LAST UPDATED AT
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(copiedInspection.getId());

        return InspectionResponseFactory.getTeamInspectionCopiedResponse(copiedInspection, identity.getLocale());
    }

    /**
     * Admin-only. The role check comes before loading, so non-admins get a forbidden reply even
     * for unknown ids.
     */
    public ResponseEntity<?> repairAttachments(String id, Identity identity) {
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }

        // CHECK INSPECTION
        Inspection inspection = inspectionServiceHelper.getSingleWithInspectionItems(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // Loads the inspection with its items and hands everything else, including building the
        // reply, to MissingAttachmentRepairHelper.
        return missingAttachmentRepairHelper.repairAttachments(inspection, identity);
    }

    /**
     * Deletes one inspection. Locked or blocked-until-sync inspections are refused. Otherwise the
     * helper removes it with its attachments, then the identity data is refreshed asynchronously.
     */
    public ResponseEntity<?> destroy(String id, Identity identity) {
        // CHECK INSPECTION
        Inspection existingInspection = inspectionServiceHelper.getSingleWithInspectionItems(id, identity);
        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // DELETE INSPECTION
        inspectionServiceHelper.destroyWithAttachments(existingInspection, identity);

        // RE-SYNC
        identityService.async_refreshIdentityUserDataIfPossible(true);

        return InspectionResponseFactory.getTeamInspectionDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {
        // CHECK INSPECTIONS
        List<Inspection> existingInspections = inspectionServiceHelper.getManyWithRelationships(ids, identity);
        // All-or-nothing. If any id is not found (including duplicates in ids, which make the
        // sizes differ) or any inspection is locked or blocked, nothing is deleted.
        if (existingInspections.size() != ids.size()) {
            return InspectionResponseFactory.getTeamInspectionsNotFoundResponse(identity.getLocale());
        } else if (existingInspections.stream().anyMatch(Inspection::isLocked)) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspections.stream().anyMatch(Inspection::isBlockedUntilSync)) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // DELETE INSPECTIONS
        inspectionServiceHelper.destroyWithAttachments(existingInspections, identity);

        // RE-SYNC
        identityService.async_refreshIdentityUserDataIfPossible(true);

        return InspectionResponseFactory.getTeamInspectionsDeletedResponse(identity.getLocale());
    }

    /* INSPECTION LOGO CRUD */

    public ResponseEntity<?> downloadContractorContactLogo(String id, Identity identity, SizeVariant size, RequestEntity<?> originalRequest, String uri) {
        // Serves the contractor contact's logo in the requested size, fetching it through the logo
        // helper when it is not stored locally. Every failure maps to the "has no contractor logo"
        // reply.
        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else {
            InspectionContact inspectionContractorContact = inspection.getContractorContact();
            if (inspectionContractorContact != null && inspectionContractorContact.hasLogo()) {
                try {
                    StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                            inspectionContractorContact.getLogo(),
                            originalRequest,
                            size,
                            uri,
                            identity
                    );

                    // A null storage result, an exception from the helper or storage, and a
                    // missing contact or logo all give the same reply. Only exceptions are logged.
                    if (storageData == null) {
                        return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());
                    }

                    HttpHeaders responseHeaders = new HttpHeaders();
                    // The body is the stored file itself, with its recorded content type, so the
                    // client receives the raw image rather than JSON.
                    responseHeaders.add("Content-Type", storageData.getFileContentType());
                    FileSystemResource content = storageService.getFile(storageData);
                    return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                    return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());
                }
            } else {
                return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());
            }
        }
    }

    public ResponseEntity<?> downloadCustomerContactLogo(String id, Identity identity, SizeVariant size, RequestEntity<?> originalRequest, String uri) {
        // Same flow as the contractor logo download, but for the customer contact and its own "no
        // logo" reply.
        Inspection inspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else {
            InspectionContact inspectionCustomerContact = inspection.getCustomerContact();
            if (inspectionCustomerContact != null && inspectionCustomerContact.hasLogo()) {
                try {
                    StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                            inspectionCustomerContact.getLogo(),
                            originalRequest,
                            size,
                            uri,
                            identity
                    );

                    if (storageData == null) {
                        return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());
                    }

                    HttpHeaders responseHeaders = new HttpHeaders();
                    responseHeaders.add("Content-Type", storageData.getFileContentType());
                    FileSystemResource content = storageService.getFile(storageData);
                    return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                    return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());
                }
            } else {
                return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());
            }
        }
    }

    /* INSPECTION FILE ATTACHMENTS CRUD */

    public synchronized ResponseEntity<?> uploadMultipleAttachmentsToArchive(String id, List<MultipartFile> files, Identity identity, Attachment.Type type) {
        // Packs several uploaded files into one zip, stores it as a report attachment of the
        // inspection and schedules its remote upload. Synchronized because it works in the shared
        // tmp area and rewrites the inspection.
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        // An empty file list gets the same not-found reply as a missing inspection. The checks
        // below assume at least one file.
        if (existingInspection == null || files.isEmpty()) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // Validate files
        NotBlacklistedFileTypeValidator notBlacklistedFileTypeValidator = new NotBlacklistedFileTypeValidator();

        // Only the first file's name is checked for invalid characters, because that name alone
        // becomes the folder and zip name. Each file's type is then validated separately.
        if (!StringHelper.isNullOrEmptyString(files.get(0).getOriginalFilename())) {
            if (notBlacklistedFileTypeValidator.filenameContainsInvalidCharacters(files.get(0).getOriginalFilename())) {
                return CommonResponseFactory.getFilenameNotAllowedResponse(identity.getLocale());
            }
        }

        for (MultipartFile mpFile : files) {
            if (!notBlacklistedFileTypeValidator.isValid(mpFile, null)) {
                return CommonResponseFactory.getFiletypeNotAllowedResponse(identity.getLocale());
            }
        }

        inspectionServiceHelper.resolveInspector(existingInspection, identity);

        // Clone existing inspection
        Inspection modifiedInspection = SerializationUtils.clone(existingInspection);

        // Resolve the zip filename
        String folderName = StringHelper.isNullOrEmptyString(files.get(0).getOriginalFilename())
                ? "archive"
                : files.get(0).getOriginalFilename();
        // remove .pdf
        if (folderName.endsWith(".pdf")) {
            folderName = folderName.substring(0, folderName.length() - 4);
        }
        File tempDir = new File(storageService.getLocalAppdataPath() + "tmp/" + folderName);
        // The folder and every target file must resolve to paths strictly inside their parent. A
        // name such as "../x" normalizes outside tmp and is refused before anything is written.
        if (!isInsideDirectory(new File(storageService.getLocalAppdataPath() + "tmp"), tempDir)) {
            return CommonResponseFactory.getFilenameNotAllowedResponse(identity.getLocale());
        }
        for (MultipartFile mpFile : files) {
            if (!isInsideDirectory(tempDir, new File(tempDir.getPath() + "/" + mpFile.getOriginalFilename()))) {
                return CommonResponseFactory.getFilenameNotAllowedResponse(identity.getLocale());
            }
        }
        // A leftover folder with the same name is emptied first, so files from an earlier upload
        // do not end up in this zip.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        } else {
            storageService.deleteAllFilesIn(tempDir, folderName);
        }

        // Write the files on the disk
        for (MultipartFile mpFile : files) {
            FileUtils.writeFile(mpFile, tempDir.getPath() + "/" + mpFile.getOriginalFilename());
        }

        // Zip the folder
        try {
            // The zip is expected next to the folder as its path plus ".zip". On failure the whole
            // tmp directory is cleared and a not-found reply is returned.
            StorageService.packSourceDirectoryIntoZip(tempDir.getPath(), ".zip");

        } catch (IOException | IllegalArgumentException e) {
            log.error("uploadMultipleAttachmentsToArchive: {}", e.getMessage());
            File directoryToBeDeleted = new File(storageService.getLocalAppdataPath() + "tmp");
            storageService.deleteAllFilesInTmp(directoryToBeDeleted);
            //EXIT
            return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
        }

        // Create the storage data
        StorageData storageData = storageService.moveFileAndCreateStorageData(
                tempDir.getPath() + ".zip", "application/zip", "uploaded_files",
                String.format("%s/%s", identity.getTeam().getId(), modifiedInspection.getEloquentType()),
                identity.getUser().getId()
        );

        // Create the file attachment
        FileAttachment fileAttachment = fileAttachmentServiceHelper.createAttachmentForStorageData(storageData, folderName + ".zip", Owner.from(identity.getTeam()), type);
        // The attachment is created owned by the team and then re-owned by the inspection's
        // inspector, whom resolveInspector loaded above. The cast assumes the helper returned a
        // ReportAttachment for this type.
        fileAttachment.setOwner(Owner.from(modifiedInspection.getInspector(), identity.getTeam()));
        modifiedInspection.addReport((ReportAttachment) fileAttachment);

        // Save the inspection
        Inspection savedInspection = inspectionRepo.save(modifiedInspection);

        // Fix manual change tracking
        inspectionServiceHelper.trackChanges(savedInspection, existingInspection);

        remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspection, type);

        // Cleanup on disk temporary files (remove all the tmp/* files)
        File directoryToBeDeleted = new File(storageService.getLocalAppdataPath() + "tmp");
        storageService.deleteAllFilesInTmp(directoryToBeDeleted);

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    public synchronized ResponseEntity<?> uploadAttachment(String id, MultipartFile file, Identity identity, Attachment.Type type, UserDefinedUploadAttributes userDefinedAttributes) {
        // Loaded with metadata because this handler updates the last-updated timestamp. The
        // single-file variant picks the slot from the attachment type.
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(id, identity.getTeam().getId());

        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        inspectionServiceHelper.resolveInspector(existingInspection, identity);

        Inspection modifiedInspection = SerializationUtils.clone(existingInspection);

        // The helper builds the stored attachment from the upload and the given user-defined
        // attributes. The owner is then set to the inspection's inspector.
        FileAttachment fileAttachment = fileAttachmentServiceHelper.makeAttachment(file, modifiedInspection, identity, type, userDefinedAttributes);
        fileAttachment.setOwner(Owner.from(modifiedInspection.getInspector(), identity.getTeam()));

        // Signatures replace the existing one in their slot, reports and other files are appended.
        // Signature and report types rely on the helper returning the matching subclass for the
        // cast.
        switch (type) {
            case SIGNATURE_CUSTOMER:
                modifiedInspection.setSignatureCustomer((SignatureAttachment) fileAttachment);
                break;
            case SIGNATURE_INSPECTOR:
                modifiedInspection.setSignatureInspector((SignatureAttachment) fileAttachment);
                break;
            case REPORT:
                modifiedInspection.addReport((ReportAttachment) fileAttachment);
                break;
            default:
                modifiedInspection.addFileAttachment(fileAttachment);
                break;
        }

        // SAVE UPDATED INSPECTION
        Inspection savedInspection = inspectionRepo.save(modifiedInspection);

        // UPDATE INSPECTION LAST UPDATED AT
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(savedInspection.getId());

        // MANUALLY TRACK CHANGES
        inspectionServiceHelper.trackChanges(savedInspection, existingInspection);

        // SCHEDULE REMOTE FILE UPLOAD
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspection, type);

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    /**
     * Reports whether the attachment's file exists, answering 1 for yes and 0 for no via
     * BooleanUtils.toInteger. Signature types ignore attachmentId because there is only one of
     * each.
     */
    public ResponseEntity<?> checkAttachment(String id, String attachmentId, Identity identity, RequestEntity<?> originalRequest, Attachment.Type type) {
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        FileAttachment fileAttachment = null;

        switch (type) {
            case SIGNATURE_CUSTOMER:
                fileAttachment = existingInspection.getSignatureCustomer();
                break;
            case SIGNATURE_INSPECTOR:
                fileAttachment = existingInspection.getSignatureInspector();
                break;
            case REPORT:
                fileAttachment = existingInspection.getReportById(attachmentId);
                break;
            default:
                fileAttachment = existingInspection.getFileAttachmentById(attachmentId);
                break;
        }

        if (fileAttachment == null) {
            return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
        } else {
            try {
                int result = BooleanUtils.toInteger(fileAttachmentServiceHelper.checkAttachmentFileExists(
                                fileAttachment,
                                originalRequest
                        )
                );
                return new ResponseEntity<>(result, new HttpHeaders(), HttpStatus.OK);
            } catch (Exception e) {
                 // Any exception from the existence check is reported as attachment-not-found
                 // rather than as 0.
                 return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
            }
        }
    }

    /**
     * Same attachment lookup as checkAttachment, followed by the same get-or-download-and-stream
     * flow as the logo downloads.
     */
    public ResponseEntity<?> downloadAttachment(String id, String attachmentId, SizeVariant size, Identity identity, RequestEntity<?> originalRequest, String uri, Attachment.Type type) {
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        FileAttachment fileAttachment = null;

        switch (type) {
            case SIGNATURE_CUSTOMER:
                fileAttachment = existingInspection.getSignatureCustomer();
                break;
            case SIGNATURE_INSPECTOR:
                fileAttachment = existingInspection.getSignatureInspector();
                break;
            case REPORT:
                fileAttachment = existingInspection.getReportById(attachmentId);
                break;
            default:
                fileAttachment = existingInspection.getFileAttachmentById(attachmentId);
                break;
        }

        if (fileAttachment == null) {
            return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
        } else {
            try {
                StorageData storageData = fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                        fileAttachment,
                        originalRequest,
                        size,
                        uri,
                        identity
                );

                if (storageData == null) {
                    return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
                }

                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.add("Content-Type", storageData.getFileContentType());
                FileSystemResource content = storageService.getFile(storageData);
                return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
            } catch (Exception e) {
                // After a logged exception, control falls through to the shared not-found reply at
                // the end of the method.
                log.warn(e.getMessage());
            }
        }

        return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
    }

    /**
     * Removes one or more attachments of a type. Synchronized like the other writes. Remote
     * deletions are scheduled only after the updated inspection is saved.
     */
    public synchronized ResponseEntity<?> deleteAttachment(String modelId, List<String> attachmentIds, Identity identity, Attachment.Type type) {
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(modelId, identity.getTeam().getId());
        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // Signature types ignore attachmentIds and target their single slot. For reports and
        // files, unknown ids are dropped, so a mix of known and unknown ids deletes only the known
        // ones.
        List<FileAttachment> fileAttachments = switch (type) {
            case SIGNATURE_CUSTOMER -> Stream.<FileAttachment>ofNullable(existingInspection.getSignatureCustomer()).toList();
            case SIGNATURE_INSPECTOR -> Stream.<FileAttachment>ofNullable(existingInspection.getSignatureInspector()).toList();
            case REPORT -> attachmentIds.stream().<FileAttachment>map(attachmentId -> existingInspection.getReportById(attachmentId)).filter(Objects::nonNull).toList();
            default -> attachmentIds.stream().map(existingInspection::getFileAttachmentById).filter(Objects::nonNull).toList();
        };

        // Nothing to delete, whether from an empty slot or no matching ids, is reported as not
        // found.
        if (fileAttachments.isEmpty()) {
            return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
        }

        inspectionServiceHelper.resolveInspector(existingInspection, identity);

        Inspection modifiedInspection = SerializationUtils.clone(existingInspection);

        // Changes apply to the clone, leaving existingInspection intact for change tracking. Each
        // listed attachment is cleared from its slot or removed from its list.
        fileAttachments.forEach(fileAttachment -> {
            switch (type) {
                case SIGNATURE_CUSTOMER:
                    modifiedInspection.setSignatureCustomer(null);
                    break;
                case SIGNATURE_INSPECTOR:
                    modifiedInspection.setSignatureInspector(null);
                    break;
                case REPORT:
                    modifiedInspection.removeReport((ReportAttachment) fileAttachment);
                    break;
                default:
                    modifiedInspection.removeFileAttachment(fileAttachment);
                    break;
            }
        });

        Inspection savedInspection = inspectionRepo.save(modifiedInspection);

        // Fix manual change tracking
        inspectionServiceHelper.trackChanges(savedInspection, existingInspection);

        // Schedule remote deletion
        fileAttachments.forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    /* INSPECTION REPORTS CRUD */

    public synchronized ResponseEntity<?> updateReportInfo(InspectionReportStoreRequest storeRequest, Identity identity) {
        // Merges report-related fields from the request into the inspection and saves it, after
        // the same existence, lock and sync checks as other writes.
        Inspection existingInspection = inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(storeRequest.getId(), identity.getTeam().getId());
        if (existingInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else if (existingInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        } else if (existingInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        inspectionServiceHelper.resolveInspector(existingInspection, identity);

        // MERGE STORE REQUEST INTO EXISTING INSPECTION
        Inspection updatedInspection = InspectionMapper.merge(storeRequest, existingInspection);

        // SAVE UPDATED INSPECTION
        Inspection savedInspection = inspectionRepo.save(updatedInspection);

        return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection, identity.getLocale());
    }

    /* HELPERS */

    private static boolean isInsideDirectory(File baseDir, File target) {
        Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
    }

    /**
     * Checks the preload status of every relevant attachment and sorts one reply per problem into
     * three buckets. The map always holds exactly the keys "PRELOADING", "PRELOAD_NEEDED" and
     * "PRELOAD_SCHEDULED_BUT_OFFLINE", each possibly empty.
     */
    public Map<String, List<ResponseEntity>> getResponseForPreloadStatus(Inspection inspection, SizeVariant size, boolean onlyImages, boolean exactCopy, Identity identity) {
        List<ResponseEntity> preloadResponsesPreloading = new ArrayList<>();
        List<ResponseEntity> preloadResponsesPreloadNeeded = new ArrayList<>();
        List<ResponseEntity> preloadResponsesScheduledButOffline = new ArrayList<>();

        // VALIDATE FULL INSPECTION ATTACHMENTS
        switch (preloadService.checkPreloadStatus(Optional.ofNullable(inspection.getCustomerContact()).map(InspectionContact::getLogo).orElse(null), size))  {
            case PRELOADING:
                preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                break;
            case PRELOAD_NEEDED:
                preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_CUSTOMER_LOGO.getValue(), identity.getLocale()));
                break;
            case PRELOAD_SCHEDULED_BUT_OFFLINE:
                preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                break;
        }
        switch (preloadService.checkPreloadStatus(Optional.ofNullable(inspection.getContractorContact()).map(InspectionContact::getLogo).orElse(null), size))  {
            case PRELOADING:
                preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                break;
            case PRELOAD_NEEDED:
                preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_CONTRACTOR_LOGO.getValue(), identity.getLocale()));
                break;
            case PRELOAD_SCHEDULED_BUT_OFFLINE:
                preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                break;
        }
        // With onlyImages set, only image file attachments are checked. The filtered list is
        // judged as a whole, so it adds at most one entry per bucket.
        List<FileAttachment> insFileAttachments = Optional.ofNullable(inspection.getFileAttachments())
                .orElse(List.of())
                .stream()
                .filter(attachment -> !onlyImages || attachment.isImage())
                .toList();
        switch (preloadService.checkPreloadStatus(insFileAttachments, size))  {
            case PRELOADING:
                preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                break;
            case PRELOAD_NEEDED:
                preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_FILEATTACHMENT.getValue(), identity.getLocale()));
                break;
            case PRELOAD_SCHEDULED_BUT_OFFLINE:
                preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                break;
        }
        // Reports are checked only for exact copies that are not image-only. Signatures are
        // checked for every exact copy, both reported with the signature file type.
        if (exactCopy) {
            if (!onlyImages) {
                switch (preloadService.checkPreloadStatus(inspection.getReports()))  {
                    case PRELOADING:
                        preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                        break;
                    case PRELOAD_NEEDED:
                        preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_REPORT.getValue(), identity.getLocale()));
                        break;
                    case PRELOAD_SCHEDULED_BUT_OFFLINE:
                        preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                        break;
                }
            }
            switch (preloadService.checkPreloadStatus(inspection.getSignatureInspector(), size))  {
                case PRELOADING:
                    preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                    break;
                case PRELOAD_NEEDED:
                    preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_SIGNATURE.getValue(), identity.getLocale()));
                    break;
                case PRELOAD_SCHEDULED_BUT_OFFLINE:
                    preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                    break;
            }
            switch (preloadService.checkPreloadStatus(inspection.getSignatureCustomer(), size))  {
                case PRELOADING:
                    preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
                    break;
                case PRELOAD_NEEDED:
                    preloadResponsesPreloadNeeded.add(InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_SIGNATURE.getValue(), identity.getLocale()));
                    break;
                case PRELOAD_SCHEDULED_BUT_OFFLINE:
                    preloadResponsesScheduledButOffline.add(CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
                    break;
            }
        }

        // VALIDATE ALL INSPECTIONITEM ATTACHMENTS
        for (InspectionItem inspectionItem : inspection.getInspectionItems()) {
            Map<String, List<ResponseEntity>> inspectionItemPreloadStatusResponse = inspectionItemResourceService.getResponseForPreloadStatus(inspectionItem, size, onlyImages, exactCopy, identity);
            preloadResponsesPreloading.addAll(inspectionItemPreloadStatusResponse.get("PRELOADING"));
            preloadResponsesPreloadNeeded.addAll(inspectionItemPreloadStatusResponse.get("PRELOAD_NEEDED"));
            preloadResponsesScheduledButOffline.addAll(inspectionItemPreloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE"));
        }

        // COMPILE RETURN BUCKETS
        Map<String, List<ResponseEntity>> preloadResponses = new HashMap<>();
        preloadResponses.put("PRELOADING", preloadResponsesPreloading);
        preloadResponses.put("PRELOAD_NEEDED", preloadResponsesPreloadNeeded);
        preloadResponses.put("PRELOAD_SCHEDULED_BUT_OFFLINE", preloadResponsesScheduledButOffline);
        return preloadResponses;
    }

    /* XML IMPORT */

    public ResponseEntity<?> importFromZipFile(MultipartFile zipFile, Identity identity) {
        // Default entry point, which always enforces the team's inspection quota.
        return importFromZipFile(zipFile, true, identity);
    }

    /**
     * Unpacks an uploaded zip of XML inspections into tmp, validates it, checks the quota, and
     * returns the folder location, the XML file list and the package type for later per-file
     * parsing.
     */
    public ResponseEntity<?> importFromZipFile(MultipartFile zipFile, boolean checkInspectionCount, Identity identity) {
        File tempFolder = new File(storageService.getLocalAppdataPath() + "tmp/");
        // Clears the whole tmp folder before unzipping, which also removes any earlier unzipped
        // import still waiting to be parsed.
        xmlImportHelper.deleteDirectory(tempFolder);
        String folderLocation = zipImportHelper.unzip(zipFile);
        if (StringHelper.isNullOrEmptyString(folderLocation)) {
            log.warn("importFromZipFile failed unzipping");
            return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
        }
        // A non-null result is a ready-made error reply. The unzipped folder is deleted before
        // that reply is returned.
        ResponseEntity<?> filesInValid = xmlImportHelper.validateInspectionXMLImportFiles(folderLocation, identity);

        if (filesInValid != null) {
            log.warn("importFromZipFile files not valid");
            File folderLocationFile = new File(folderLocation);
            xmlImportHelper.deleteDirectory(folderLocationFile);
            return filesInValid;
        }

        List<String> xmlInspectionFiles = xmlImportHelper.getListOfXmlFiles(folderLocation);

        if (checkInspectionCount) {
            Integer inspectionsQuota = identity.getTeam().getOriginalRemoteResponse().getData().getInspectionsQuota();
            Integer inspectionsCount = inspectionServiceHelper.getCountInspectionsForTeam(identity);

            // Every XML file counts as one new inspection. Example: quota 10, 8 existing, 3 files
            // gives 11 > 10, so the import is refused with 3 requested and max(10 - 8, 0) = 2
            // still allowed.
            if (inspectionsCount + xmlInspectionFiles.size() > inspectionsQuota) {
                log.warn("Inspections quota reached. Inspections import cancelled.");
                File folderLocationFile = new File(folderLocation);
                xmlImportHelper.deleteDirectory(folderLocationFile);
                return InspectionResponseFactory.getTeamInspectionImportExceedsInspectionsQuota(xmlInspectionFiles.size(), Math.max(inspectionsQuota - inspectionsCount, 0), identity.getLocale());
            }
        }

        // parse the info.cqs in the folderLocation and determine package Type.
        XmlZipImportRemoteResponse.ZipImportFileNames importResponse = new XmlZipImportRemoteResponse.ZipImportFileNames();
        importResponse.setXmlZipLocation(folderLocation);
        importResponse.setXmlInspectionFiles(xmlInspectionFiles);
        // The package type is read from the unzipped folder by the XML helper. The folder is left
        // on disk for parseSpecificInspectionFromFolderLocation and removeUnzippedZipFolder.
        importResponse.setXmlPackageType(xmlImportHelper.getPackageTypeFromInfoCqs(folderLocation));
        return InspectionResponseFactory.getTeamInspectionZipFileSuccessfulUploadedResponse(importResponse, identity.getLocale());
    }

    public ResponseEntity<?> parseSpecificInspectionFromFolderLocation(XmlInspectionParseRequest parseRequest, Identity identity) {
        try {
            // Creates one inspection from one XML file in the unzipped folder. Any exception is
            // logged and turned into a parsing-failed reply.
            return xmlImportHelper.createInspectionFromXmlImport(parseRequest, identity);
        } catch(Exception e) {
            log.warn("parseSpecificInspectionFromFolderLocation failed: " + e.getMessage());
            return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
        }
    }

    public ResponseEntity<?> removeUnzippedZipFolder(XmlInspectionParseRequest parseRequest, Identity identity) {
        // The client-supplied location must lie strictly inside tmp. Otherwise nothing is deleted
        // and a filename-not-allowed reply is returned.
        String folderLocation = parseRequest.getZipFileLocation();
        File folderLocationFile = new File(folderLocation);
        if (!isInsideDirectory(new File(storageService.getLocalAppdataPath() + "tmp"), folderLocationFile)) {
            return CommonResponseFactory.getFilenameNotAllowedResponse(identity.getLocale());
        }
        xmlImportHelper.deleteDirectory(folderLocationFile);
        return InspectionResponseFactory.getTeamInspectionRemovedUnzippedFolder(identity.getLocale());
    }

    /* MANUAL LOCAL FILES REMOVAL */

    public ResponseEntity<?> removeLocallyStoredFiles(String id, Identity identity) {
        // Frees disk space by removing local copies of files that the removal service treats as
        // already uploaded, for the inspection, its items and every inspection list, and returns
        // how many were removed.
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationshipsWithoutInspectionListTemplates(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else {
            // An AtomicInteger is used because the total is also updated from inside the forEach
            // lambda, where a plain local int could not be changed.
            AtomicInteger cntRemoved = new AtomicInteger();
            cntRemoved.addAndGet(removeLocalFilesService.removeLocalFilesIfUploaded(inspection, identity));
            cntRemoved.addAndGet(removeLocalFilesService.removeLocalFilesIfUploaded(inspection.getInspectionItems(), identity));
            Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
                cntRemoved.addAndGet(removeLocalFilesService.removeLocalFilesIfUploaded(inspectionItem.getInspectionLists(), identity));
            });

            // The last preload date is cleared whatever the count, since local files may now be
            // gone.
            inspectionServiceHelper.unsetLastPreloadDate(inspection);

            // A negative total is treated as failure. Otherwise the count, which may be zero, is
            // returned in the success body.
            if (cntRemoved.get() < 0) {
                return InspectionResponseFactory.getTeamInspectionLocalFilesDeleteFailed(identity.getLocale());
            }

            BasicObjectResponse.LocalFilesRemovedResponse importResponse = new BasicObjectResponse.LocalFilesRemovedResponse();
            importResponse.setCountRemovedFiles(cntRemoved.get());

            return InspectionResponseFactory.getTeamInspectionLocalFilesDeletedSuccess(importResponse, identity.getLocale());
        }
    }

    /* MANUAL LOAD ALL ATTACHMENTS */

    public ResponseEntity<?> setLastPreloadDateToNow(String id, Identity identity) {
        // Records the current time as the inspection's last full preload, without checking that
        // the inspection exists.
        inspectionServiceHelper.setLastPreloadDateToNow(id);
        return CommonResponseFactory.getSuccessResponse(identity.getLocale());
    }

    public ResponseEntity<?> preloadFullInspectionAttachments(String id, Identity identity) {
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        } else {
            // The preload runs with identityService.getIdentity() rather than the request's
            // identity. The return value is the number of files still to download.
            int numberOfFilesToDownload = preloadService.preloadFullInspectionAttachments(inspection, identityService.getIdentity());
            log.info("preloadFullInspectionAttachments numberOfFilesToDownload: {}", numberOfFilesToDownload);
            // Zero files to fetch means everything is local, so the preload date is stamped now.
            // Otherwise earlier attachment-loading errors are reset and a still-preloading reply
            // is returned.
            if (numberOfFilesToDownload == 0) {
                log.info("preloadFullInspectionAttachments success response...");
                return setLastPreloadDateToNow(id, identity);
            }
            preferencesHelper.resetErrorsBeforeAttachmentLoading();
            log.info("preloadFullInspectionAttachments failure response...");
            return CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale());
        }
    }

    /* EXPORT INSPECTION */

    public ResponseEntity<?> exportInspection(String id, Identity identity, String exportAttachments) {
        // Builds a zip containing inspection.json and, depending on exportAttachments, an
        // attachments folder. The zip is read into memory, all temporary files are deleted, and
        // the bytes are returned.
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationships(id, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        String inspectionJson = inspectionServiceHelper.getInspectionJson(inspection);
        if (inspectionJson == null) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        // Removes "::" from the id so it can serve as a folder name. For example "inspection::abc"
        // becomes "inspectionabc".
        String inspectionId = id.replace("::", "");
        String exportDirPath = "%stmp/export/%s".formatted(storageService.getLocalAppdataPath(), inspectionId);

        // Prepare export directory
        File exportDir = new File(exportDirPath);
        // A leftover export folder for the same inspection is deleted first. mkdirs must then
        // create it, otherwise the export fails.
        if (exportDir.exists()) {
            FileSystemUtils.deleteRecursively(exportDir);
        }
        boolean isExportDirCreated = exportDir.mkdirs();
        if (!isExportDirCreated) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        // Create inspection JSON file
        String inspectionJsonPath = "%s/inspection.json".formatted(exportDirPath);
        try {
            Files.writeString(Path.of(inspectionJsonPath), inspectionJson);
        } catch (IOException e) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        // Prepare attachments directory
        String attachmentsDirPath = "%s/attachments".formatted(exportDirPath);
        File attachmentsDir = new File(attachmentsDirPath);
        boolean isAttachmentsDirCreated = attachmentsDir.mkdirs();
        if (!isAttachmentsDirCreated) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        // None skips attachments. CompressedImages exports only COMPRESSED images, Images only
        // FULL images, and any other option exports all attachment kinds in all three sizes.
        ExportAttachmentsOption exportAttachmentsOption = ExportAttachmentsOption.parseValue(exportAttachments);

        if (exportAttachmentsOption != ExportAttachmentsOption.None) {

            HashMap<String, Attachment> attachmentsMap = new HashMap<>();
            boolean shouldLoadNonImages = exportAttachmentsOption == ExportAttachmentsOption.All;
            List<SizeVariant> sizeVariants;
            if (exportAttachmentsOption == ExportAttachmentsOption.CompressedImages) {
                sizeVariants = List.of(SizeVariant.COMPRESSED);
            } else if (exportAttachmentsOption == ExportAttachmentsOption.Images) {
                sizeVariants = List.of(SizeVariant.FULL);
            } else {
                sizeVariants = List.of(SizeVariant.THUMBNAIL, SizeVariant.COMPRESSED, SizeVariant.FULL);
            }

            for (SizeVariant sizeVariant : sizeVariants) {

                // Non-image attachments are loaded only for the All option. Each size is loaded
                // with the same options value of 60000, and a null result aborts the export.
                InspectionAttachmentsLoadingOptions options = shouldLoadNonImages
                        ? InspectionAttachmentsLoadingOptions.getLoadAllOptions(sizeVariant, 60000)
                        : InspectionAttachmentsLoadingOptions.getLoadImagesOptions(sizeVariant, 60000);
                List<Attachment> loadedAttachments = inspectionAttachmentsHelper.loadAttachments(inspection, identity, options);
                if (loadedAttachments == null) {
                    return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
                }

                // Attachments are deduplicated by _id across size passes, keeping the first
                // instance seen, so each attachment is copied once per size below.
                for (Attachment attachment : loadedAttachments) {
                    if (!attachmentsMap.containsKey(attachment.get_id())) {
                        attachmentsMap.put(attachment.get_id(), attachment);
                    }
                }
            }

            Collection<Attachment> attachments = attachmentsMap.values();
            // Files are copied into one flat folder by file name. A name already present is
            // skipped, so two different attachments sharing a file name leave only the first in
            // the export.
            for (Attachment attachment : attachments) {
                for (SizeVariant sizeVariant : sizeVariants) {
                    String attachmentFilePath = "%s/%s".formatted(
                            storageService.getStorageRootPath(),
                            attachment.getRemotePathBasedOnSizeVariant(sizeVariant)
                    );
                    File attachmentFile = new File(attachmentFilePath);
                    String attachmentFileName = attachmentFile.getName();
                    try {
                        Path targetPath = Path.of("%s/%s".formatted(attachmentsDirPath, attachmentFileName));
                        if (Files.exists(targetPath)) {
                            continue;
                        }
                        Files.copy(Path.of(attachmentFilePath), targetPath);
                        // For compressed exports, a .jpg file next to a .png one is also copied
                        // under the matching .jpg name. This reuses attachmentFileName, so only
                        // the extension changes.
                        if (exportAttachmentsOption == ExportAttachmentsOption.CompressedImages && attachmentFilePath.endsWith(".png")) {
                            Path alternativeAttachmentFilePath = Path.of(attachmentFilePath.replace(".png", ".jpg"));
                            if (Files.exists(alternativeAttachmentFilePath)) {
                                Files.copy(alternativeAttachmentFilePath, Path.of("%s/%s".formatted(attachmentsDirPath, attachmentFileName.replace(".png",  ".jpg"))));
                            }
                        }
                    } catch (IOException e) {
                        return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
                    }

                }
            }

        }

        try {
            // Zips exportDirPath into a sibling file named with ".zip" appended. That is the path
            // read back below.
            StorageService.packSourceDirectoryIntoZip(exportDirPath, ".zip");
        } catch (IOException e) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        // The export folder is removed before the zip is read. Any failure after packing returns
        // an export-failed reply and may leave the zip on disk.
        FileSystemUtils.deleteRecursively(exportDir);

        Path archivePath = Path.of("%s.zip".formatted(exportDirPath));
        byte[] archiveBytes;
        try {
            archiveBytes = Files.readAllBytes(archivePath);
        } catch (IOException e) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }
        try {
            FileSystemUtils.deleteRecursively(archivePath);
        } catch (IOException e) {
            return InspectionResponseFactory.getTeamInspectionExportFailed(identity.getLocale());
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Content-Type", "application/zip");
        // The archive is returned as an in-memory byte array with the zip content type, so the
        // reply does not depend on the temporary file still existing.
        return new ResponseEntity<>(archiveBytes, responseHeaders, HttpStatus.OK);
    }

}
