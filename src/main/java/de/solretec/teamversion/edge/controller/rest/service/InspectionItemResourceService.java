/*
 * Serves the REST operations on inspection items: reading single and paginated items, copying an
 * item, creating one in another inspection from an existing item, updating, refreshing from the
 * linked inventory item, and reading or changing logo, file and product attachments. Most handlers
 * load the item scoped to the caller's team and run getValidateInspectionItemResponse, returning
 * its response early when it is not null, then reply through the response factories in the
 * caller's locale. Operations that copy attachments first start preloading the remote files and
 * wait up to a timeout. PreloadResponseHelper then turns missing files into an error response
 * unless the missing-attachment policy lets the copy proceed. Remote upload and delete jobs are
 * collected while the model is built and run only after the repository save; the handlers that
 * change data are synchronized on the service instance so their read-modify-save steps do not
 * interleave.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CopyModeRequest;
import de.solretec.teamversion.edge.controller.rest.request.CreateFromExistingInspectionItemRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemRefreshRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListTemplateResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InventoryItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ProductResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemProductMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InventoryItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.LabelValueMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasFileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasLogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import static java.util.Optional.ofNullable;

@Slf4j
@Service
@RequiredArgsConstructor
public class InspectionItemResourceService {

    /**
     * Collaborators injected through the Lombok-generated constructor that takes every final
     * field; repositories load and save documents, helpers resolve relationships and attachment
     * storage, and the scheduler queues remote file jobs.
     */
    protected final UserRepository userRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    /**
     * Used only to compute preload status for each inspection list, so an item's status can
     * include its lists.
     */
    protected final InspectionListResourceService inspectionListResourceService;
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final StorageService storageService;
    protected final PreloadService preloadService;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final LocaleHelper localeHelper;
    protected final InspectionListRepository inspectionListRepo;
    /**
     * Supplies AttachmentCopyHelper instances bound to a target type, owner, missing-attachment
     * policy and loading status; these produce the copied attachments.
     */
    protected final AttachmentCopyService attachmentCopyService;
    /**
     * Used only by repairAttachments, which is limited to team admins.
     */
    private final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    /**
     * Returns a reduced item: relationships are resolved (templates only when asked), each list's
     * most dangerous assessment is filled in, and the heavy section and assessment-list data is
     * dropped before the response is built.
     */
    public ResponseEntity<?> getMinified(final String id, final Identity identity, final boolean withInspectionListTemplates) {
        // Loads without default joins and with the team id rather than the scoped identity lookup
        // that the other handlers use; relationships are resolved explicitly on the next line.
        final var inspectionItem = inspectionItemRepo.getSingleWithoutDefaultJoins(id, identity.getTeam().getId());
        inspectionItemServiceHelper.resolveRelationships(inspectionItem, identity, withInspectionListTemplates);
        // Runs without the lock check, so reading works on locked or blocked inspections.
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }
        // A null list collection is treated as empty. Only lists that carry a
        // most-dangerous-assessment id get the resolved assessment object; the others are left as
        // they are.
        ofNullable(inspectionItem.getInspectionLists()).orElse(List.of())
            .forEach(inspectionList -> {
                if (inspectionList.getMostDangerousAssessmentId() != null) {
                    inspectionList.setMostDangerousAssessment(
                        inspectionListServiceHelper.getMostDangerousUsedAssessment(inspectionList));
                }
            });

        // Nulling runs as a separate pass after every assessment has been resolved, so the lookup
        // above still sees each list's full sections and assessment lists.
        ofNullable(inspectionItem.getInspectionLists()).orElse(List.of())
            .forEach(inspectionList -> {
                inspectionList.setInspectionSections(null);
                inspectionList.setAssessmentLists(null);
            });

        return InspectionItemResponseFactory.getInspectionItemFoundResponse(inspectionItem, identity.getLocale());
    }

    /**
     * Page query through the identity-scoped repository, filtered by team, customer and
     * inspection; relationships are resolved for the rows of the page only and without templates.
     */
    public ResponseEntity<?> getPaginated(final PaginatorParams params, final String customerId, final String inspectionId,
                                          final Identity identity) {
        final var paginatedResult = inspectionItemRepo.getScopedRepo(identity).getPaginated
            (params, identity.getTeam().getId(), customerId, inspectionId);
        inspectionItemServiceHelper.resolveRelationships(paginatedResult.getData(), identity, false);
        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }

    /**
     * Same as getPaginated with product and inventory item filters added to the query.
     */
    public ResponseEntity<?> getPaginatedExtended(final PaginatorParams params, final String customerId, final String inspectionId,
                                                  final String productId, final String inventoryItemId, final Identity identity) {
        final var paginatedResult = inspectionItemRepo.getScopedRepo(identity).getPaginatedExtended
            (params, identity.getTeam().getId(), customerId, inspectionId, productId, inventoryItemId);
        inspectionItemServiceHelper.resolveRelationships(paginatedResult.getData(), identity, false);
        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }

    /**
     * Answers with the inspection list template documents whose ids the item stores, looked up
     * within the caller's team.
     */
    public ResponseEntity<?> getInspectionListTemplates(final String id, final Identity identity) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }
        final var inspectionListTemplates =
            inspectionListTemplateRepo.getMany(inspectionItem.getInspectionListTemplatesIds(), identity.getTeam().getId());
        return InspectionListTemplateResponseFactory.getInspectionListTemplatesFoundResponse
            (inspectionListTemplates, identity.getLocale());
    }

    /**
     * Duplicates the item's inventory item as a new inventory item, then builds a new inspection
     * item from that copy inside the same inspection, copying logos and file attachments of the
     * inventory item and its product. With copy mode withChildren, the inspection lists are copied
     * too. The order is: check the inspection, preload and wait for every attachment, reject on
     * missing files, save the inventory copy, save the inspection item copy, copy the lists, and
     * finally refresh timestamps and counts.
     */
    public ResponseEntity<?> copy(final String id, final Identity identity, final String copyText, final CopyModeRequest copyMode) {
        final var existingInspectionItem = inspectionItemRepo.getSingle(id, identity);
        if (existingInspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }
        // The parent inspection is reloaded here because the copy goes into it and its lock state
        // decides whether the copy is allowed.
        final var parentInspection = inspectionRepo.getSingle(existingInspectionItem.getInspectionId(), identity.getTeam().getId());
        //can't add inspection items to locked/blocked inspection
        if (parentInspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        }

        if (parentInspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // The new item is built from the inventory item rather than from the inspection item's own
        // fields, so an unreachable inventory item aborts the copy before anything is written.
        final var existingInventoryItem = inventoryItemRepo.getSingle(existingInspectionItem.getInventoryItemId(), identity.getTeam().getId());
        if (existingInventoryItem == null) {
            log.warn("existingInventoryItem is null or deleted");
            return InspectionItemResponseFactory.copyInspectionItemFailedDueToInventoryItemUnreachableResponse(identity.getLocale());
        }

        // The inspector must be resolved because the inspection item copy and its attachments are
        // later owned by the inspector within the team.
        inspectionServiceHelper.resolveInspector(parentInspection, identity);

        // Starts loading the inventory item's attachments in full size, images and other files
        // alike; product attachments are added only when a product is linked.
        final var itemAttachments = preloadService.preloadAttachmentsIfNeeded(existingInventoryItem,
            SizeVariant.FULL, false, identity);
        final var attachments = new ArrayList<>(itemAttachments);
        if (existingInventoryItem.getProductId() != null) {
            // Resolving relationships fills getProduct(), which the product preload below and the
            // product attachment copies further down read.
            inventoryItemServiceHelper.resolveRelationships(existingInventoryItem, identity, true);
            final var productAttachments = preloadService.preloadAttachmentsIfNeeded(existingInventoryItem.getProduct(),
                SizeVariant.FULL, false, identity);
            attachments.addAll(productAttachments);
        }

        // Blocks until every listed attachment has loaded or the timeout passes; the status taken
        // right after is what decides whether missing files stop the copy.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        final var loadingStatus = preloadService.getLoadingStatus(attachments);
        // A null copy mode gives a null policy, which is handed unchanged to PreloadResponseHelper
        // and to the copy helpers.
        final var missingAttachmentPolicy = copyMode == null ? null : copyMode.getMissingAttachmentPolicy();

        // The callback chooses which missing-file error to report: a LogoAttachment is reported as
        // the item logo, anything else as an item file attachment. A null response means loading
        // is complete or the policy allows continuing.
        final var response = PreloadResponseHelper.getResponse(loadingStatus, missingAttachmentPolicy, identity, attachment -> {
            if (attachment instanceof LogoAttachment) {
                return InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(
                    Attachment.DocumentFileType.INSPECTION_ITEM_LOGO.getValue(), identity.getLocale());
            } else {
                return InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(
                    Attachment.DocumentFileType.INSPECTION_ITEM_FILEATTACHMENT.getValue(), identity.getLocale());
            }
        });
        if (response != null) {
            return response;
        }

        // Stays null unless child lists are copied; it is passed to copyWithAttachments further
        // down so list attachments are judged against their own loading result.
        LoadingStatus inspectionListsAttachmentsLoadingStatus = null;
        if (copyMode != null && copyMode.isWithChildren()) {
            // The lists are read here only to preload their attachments before anything is saved;
            // they are read again for the actual copy after the item is saved.
            List<InspectionList> existingInspectionLists = inspectionListRepo.getByInspectionItemId(id);
            if (!CollectionUtils.isEmpty(existingInspectionLists)) {
                final var inspectionListsAttachments = new ArrayList<Attachment>();
                for (InspectionList inspectionList : existingInspectionLists) {
                    final var inspectionListAttachments = preloadService.preloadAttachmentsIfNeeded(inspectionList,
                        SizeVariant.FULL, false, copyMode.isExactCopy(), identity);
                    inspectionListsAttachments.addAll(inspectionListAttachments);
                }
                // Waiting for the list attachments happens before any document is written, so a
                // missing list file can still abort the whole copy without leaving a half-made
                // copy behind.
                preloadService.spinWaitForLoadingWithTimeout(inspectionListsAttachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
                inspectionListsAttachmentsLoadingStatus =
                    preloadService.getLoadingStatus(inspectionListsAttachments);
                var inspectionListsAttachmentsLoadingResponse =
                    PreloadResponseHelper.getResponse(inspectionListsAttachmentsLoadingStatus,
                        missingAttachmentPolicy, identity, attachment -> {
                        if (attachment instanceof LogoAttachment) {
                            return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                Attachment.DocumentFileType.INSPECTION_LIST_LOGO.getValue(), identity.getLocale());
                        } else {
                            return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                                Attachment.DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(), identity.getLocale());
                        }
                    });
                if (inspectionListsAttachmentsLoadingResponse != null) {
                    return inspectionListsAttachmentsLoadingResponse;
                }
            }
        }

        // The inventory copy gets a new inventory number derived from the original and copyText,
        // and both inspection dates are cleared so the copy starts without inspection history.
        final var copiedInventoryItem = InventoryItemMapper.copy(existingInventoryItem, identity);
        InventoryItemMapper.setCopiedInventoryNumber(copiedInventoryItem, existingInventoryItem, copyText);
        copiedInventoryItem.setNextInspectionDate(null);
        copiedInventoryItem.setLastInspectionDate(null);

        // This helper copies attachments owned by the team, bound to the item's loading status;
        // getAttachmentCopy can return null for a file attachment, and such files are skipped.
        AttachmentCopyHelper inventoryItemAttachmentCopyHelper = attachmentCopyService.getHelper(copiedInventoryItem.getEloquentType(),
            identity, Owner.from(identity.getTeam()), missingAttachmentPolicy, loadingStatus);

        // Upload jobs need the stored entity, so each is kept as a consumer and called with the
        // saved inventory item once the save has returned.
        final var inventoryItemSchedules = new ArrayList<Consumer<InventoryItem>>();
        if (existingInventoryItem.hasLogo()) {
            final LogoAttachment logoAttachmentCopy =
                inventoryItemAttachmentCopyHelper.getAttachmentCopy(existingInventoryItem.getLogo());
            copiedInventoryItem.setLogo(logoAttachmentCopy);
            inventoryItemSchedules.add(savedInventoryItem ->
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInventoryItem));
        }
        if (existingInventoryItem.hasFileAttachments()) {
            existingInventoryItem.getFileAttachments().forEach(fileAttachment -> {
                final var fileAttachmentCopy = inventoryItemAttachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                copiedInventoryItem.addFileAttachment(fileAttachmentCopy);
                inventoryItemSchedules.add(savedInventoryItem ->
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInventoryItem));
            });
        }
        final var savedInventoryItem = inventoryItemRepo.save(copiedInventoryItem);
        inventoryItemSchedules.forEach(schedule -> schedule.accept(savedInventoryItem));
        // Resolving relationships on the saved copy fills its product, which the inspection item's
        // product snapshot is made from.
        inventoryItemServiceHelper.resolveRelationships(savedInventoryItem, identity, true);

        // Inspection item attachments are owned by the inspection's inspector within the team,
        // while the inventory copy's attachments are owned by the team alone.
        final var ownerInspection = Owner.from(parentInspection.getInspector(), identity.getTeam());

        final var schedules = new ArrayList<Consumer<InspectionItem>>();

        // Built from the saved inventory copy so the new inspection item refers to the new
        // inventory item and carries a product snapshot taken from its product.
        final var copiedInspectionItem = InspectionItemMapper.makeFrom(savedInventoryItem, identity);
        copiedInspectionItem.setProduct(InspectionItemProductMapper.makeFrom(savedInventoryItem.getProduct()));
        copiedInspectionItem.setInspectionId(parentInspection.getId());
        copiedInspectionItem.setInspection(parentInspection);

        AttachmentCopyHelper inspectionItemAttachmentCopyHelper = attachmentCopyService.getHelper(copiedInspectionItem.getEloquentType(),
            identity, ownerInspection, missingAttachmentPolicy, loadingStatus);

        // Attachments are copied a second time from the original inventory item through the
        // inspection helper, so the inspection item gets its own attachment copies with the
        // inspector as owner, separate from those on the inventory copy.
        if (existingInventoryItem.hasLogo()) {
            final LogoAttachment logoAttachmentCopy =
                inspectionItemAttachmentCopyHelper.getAttachmentCopy(existingInventoryItem.getLogo());
            copiedInspectionItem.setLogo(logoAttachmentCopy);
            schedules.add(savedInspectionItem ->
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionItem));
        }
        if (existingInventoryItem.hasFileAttachments()) {
            existingInventoryItem.getFileAttachments().forEach(fileAttachment -> {
                final var fileAttachmentCopy = inspectionItemAttachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                copiedInspectionItem.addFileAttachment(fileAttachmentCopy);
                schedules.add(savedInspectionItem ->
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionItem));
            });
        }

        // Product logo and files go onto the item's product snapshot; their upload jobs pass that
        // product as an extra argument next to the saved item.
        if (ofNullable(existingInventoryItem.getProduct()).map(HasLogoAttachment::hasLogo).orElse(false)) {
            final LogoAttachment logoAttachmentCopy =
                inspectionItemAttachmentCopyHelper.getAttachmentCopy(existingInventoryItem.getProduct().getLogo());
            copiedInspectionItem.getProduct().setLogo(logoAttachmentCopy);
            schedules.add(savedInspectionItem ->
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionItem,
                    savedInspectionItem.getProduct()));
        }
        if (ofNullable(existingInventoryItem.getProduct()).map(HasFileAttachment::hasFileAttachments).orElse(false)) {
            existingInventoryItem.getProduct().getFileAttachments().forEach(fileAttachment -> {
                final var fileAttachmentCopy = inspectionItemAttachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                copiedInspectionItem.getProduct().addFileAttachment(fileAttachmentCopy);
                schedules.add(savedInspectionItem ->
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionItem,
                        savedInspectionItem.getProduct()));
            });
        }
        var savedInspectionItem = inspectionItemRepo.save(copiedInspectionItem);

        // Runs every collected upload job with the stored item, then resolves relationships so the
        // response and the list copy see the inspection.
        schedules.forEach(schedule -> schedule.accept(savedInspectionItem));
        inspectionItemServiceHelper.resolveRelationships(savedInspectionItem, identity, true);

        // Child lists are read again from the source item id and copied under the new item; a null
        // result is treated as no lists.
        if (copyMode != null && copyMode.isWithChildren()) {

            List<InspectionList> existingInspectionList = inspectionListRepo.getByInspectionItemId(id);
            if (existingInspectionList == null) {
                existingInspectionList = Collections.emptyList();
            }

            // Owner stays null when the saved item has no resolved inspection; otherwise the list
            // copies are owned by the inspector within the team.
            Owner owner = null;
            if (savedInspectionItem.getInspection() != null) {
                owner = Owner.from(savedInspectionItem.getInspection().getInspector(), identity.getTeam());
            }

            List<InspectionList> copiedInspectionLists =
                inspectionListServiceHelper.copyWithAttachments(savedInspectionItem, existingInspectionList, owner, identity,
                    copyMode.isExactCopy(), missingAttachmentPolicy, inspectionListsAttachmentsLoadingStatus);
            savedInspectionItem.setInspectionLists(copiedInspectionLists);

            // The most-dangerous-assessment metadata of the new item is recomputed only for exact
            // copies.
            if (copyMode.isExactCopy()) {
                inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(savedInspectionItem.getId(), identity);
            }
        }
        // Timestamps and the inspection's item count are updated last, after all documents of the
        // copy are saved.
        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(savedInspectionItem.getId());
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(parentInspection.getId());
        inspectionServiceHelper.updateInspectionItemsCountMetadata(parentInspection.getId());

        return InspectionItemResponseFactory.getInspectionItemCopiedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Tells whether every inventory item used anywhere in the customer's inspections already
     * appears in the given inspection. Example: the inspection uses {A, B}; if the customer's
     * inspections use {A, B, C} the result is false because C is unused here, and if they use only
     * {A} it is true. It also answers true when either id is null or empty, when the customer has
     * no inspections, and when those inspections have no items, since allMatch on an empty stream
     * is true.
     */
    public boolean areAllInspectionItemsAlreadyInUse(final String inspectionId, final String customerId, final Identity identity) {
        if (StringHelper.isNullOrEmptyString(inspectionId) || StringHelper.isNullOrEmptyString(customerId)) {
            return true;
        }
        // The custom select fetches only the inventory_item_id property, enough to build the set
        // of used inventory item ids.
        var currentInspectionItems = inspectionItemRepo.getAllByInspectionIdCustomSelect(inspectionId,
            List.of(SelectResult.expression(Aliased.Expression.property("inventory_item_id"))));
        Set<String> inventoryItemsAlreadyInUse = currentInspectionItems.stream()
            .map(InspectionItem::getInventoryItemId)
            .collect(Collectors.toSet());
        var sameCustomerInspectionIds = inspectionRepo.getIdsByCustomerIds(List.of(customerId), identity.getTeam().getId());
        if (sameCustomerInspectionIds.isEmpty()) {
            return true;
        }
        var candidateInspectionItems = inspectionItemRepo.getAllByInspectionIdsCustomSelect(sameCustomerInspectionIds,
            List.of(SelectResult.expression(Aliased.Expression.property("inventory_item_id"))));
        return candidateInspectionItems.stream()
            .map(InspectionItem::getInventoryItemId)
            .allMatch(inventoryItemsAlreadyInUse::contains);
    }

    /**
     * Copies an existing item, with its lists and attachments, into another inspection. The source
     * only has to exist; the target must exist, be neither locked nor blocked until sync, and must
     * not already contain an item for the same inventory item.
     */
    public synchronized ResponseEntity<?> createFromExistingInspectionItem(final String inspectionItemId, final String newInspectionId,
                                                              final Identity identity,
                                                              final CreateFromExistingInspectionItemRequest request) {
        final var existingInspectionItem = inspectionItemRepo.getSingle(inspectionItemId, identity);
        // The source is validated without the lock check, so items can be taken from a locked
        // inspection.
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(existingInspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }
        final Inspection inspection = inspectionServiceHelper.getSingleWithoutRelationships(newInspectionId, identity);
        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }
        if (inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        }
        if (inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }
        // Relationships are resolved so the target's inspection items can be checked for a
        // duplicate inventory item.
        inspectionServiceHelper.resolveRelationships(inspection, identity, true, false, false);
        // This keeps one item per inventory item in the target inspection for items created this
        // way.
        if (inspection.getInspectionItems().stream().anyMatch(item -> item.getInventoryItemId().equals(existingInspectionItem.getInventoryItemId()))) {
            return InspectionItemResponseFactory.getInspectionItemCreationFailedDueToInventoryItemAlreadyUsedResponse(identity.getLocale());
        }
        // Resolving with templates fills the source's product and inspection lists, which the
        // preload and the error mapping below read.
        inspectionItemServiceHelper.resolveRelationships(existingInspectionItem, identity, true);

        // The item's own attachments and those of all its inspection lists are preloaded and
        // awaited together, so one loading status covers the whole copy.
        final var itemAttachments = preloadService.preloadAttachmentsIfNeeded(existingInspectionItem, identity);
        final var attachments = new ArrayList<>(itemAttachments);
        final var inspectionListsAttachments = preloadService.preloadAttachmentsIfNeeded(existingInspectionItem.getInspectionLists(), identity);
        attachments.addAll(inspectionListsAttachments);
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        final var loadingStatus = preloadService.getLoadingStatus(attachments);

        // A missing file is matched by attachment id: the item's logo or files first, then the
        // product's, and anything else is reported as an inspection list logo or inspection point
        // file.
        final var response = PreloadResponseHelper.getResponse(loadingStatus, request.getMissingAttachmentPolicy(), identity, attachment -> {
            final var product = existingInspectionItem.getProduct();
            if (attachment instanceof LogoAttachment) {
                if (existingInspectionItem.hasLogo() && existingInspectionItem.getLogo().get_id().equals(attachment.get_id())) {
                    return InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_ITEM_LOGO.getValue(), identity.getLocale());
                } else if (product != null && product.hasLogo() && product.getLogo().get_id().equals(attachment.get_id())) {
                    return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_ITEM_PRODUCT_LOGO.getValue(), identity.getLocale());
                } else {
                    return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_LIST_LOGO.getValue(), identity.getLocale());
                }
            } else {
                if (existingInspectionItem.hasFileAttachments() && existingInspectionItem.getFileAttachments().stream()
                    .anyMatch(file -> file.get_id().equals(attachment.get_id()))) {
                    return InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_ITEM_FILEATTACHMENT.getValue(), identity.getLocale());
                } else if (product != null && product.hasFileAttachments() && product.getFileAttachments().stream()
                    .anyMatch(a -> a.get_id().equals(attachment.get_id()))) {
                    return InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_ITEM_PRODUCT_FILEATTACHMENT.getValue(), identity.getLocale());
                } else {
                    return InspectionListResponseFactory.getInspectionListCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INSPECTION_POINT_FILEATTACHMENT.getValue(), identity.getLocale());
                }
            }
        });
        if (response != null) {
            return response;
        }

        // The new item and its attachments are owned by the target inspection's inspector within
        // the team.
        final var owner = Owner.from(inspection.getInspector(), identity.getTeam());
        // copyWithAttachments builds and saves the new item in the target inspection, using the
        // same policy and loading status that were checked above.
        final var newInspectionItem = inspectionItemServiceHelper.copyWithAttachments(inspection, existingInspectionItem, owner, identity, true, request.getMissingAttachmentPolicy(), loadingStatus);
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(inspection.getId());
        // Timestamps and the item count are updated on the target inspection only; the source
        // inspection is left untouched.
        inspectionServiceHelper.updateInspectionItemsCountMetadata(inspection);

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(newInspectionItem, identity.getLocale());
    }

    /**
     * Merges the request into the stored item, saves it, records changes, and optionally writes
     * some fields back to the linked inventory item.
     */
    public synchronized ResponseEntity<?> update(final InspectionItemStoreRequest storeRequest, final Identity identity) {
        final Long teamId = identity.getTeam().getId();

        final var existingInspectionItem = inspectionItemRepo.getSingle(storeRequest.getId(), identity);

        // Validation with the lock check: edits are refused on locked or blocked inspections.
        final var validateInspectionItemResponse =
            getValidateInspectionItemResponse(existingInspectionItem, identity, true);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        // A null id list skips the check. Otherwise every requested template must exist in the
        // team, tested by comparing counts: requesting [t1, t2, t3] when the team returns only two
        // of them gives the not-found response.
        if (storeRequest.getInspectionListTemplatesIds() != null) {
            final var requestedInspectionListTemplatesIds = storeRequest.getInspectionListTemplatesIds();
            //check if every Inspection List Template is present on the team
            if (requestedInspectionListTemplatesIds.size() !=
                inspectionListTemplateRepo.getMany(requestedInspectionListTemplatesIds, teamId).size()) {
                return InspectionListTemplateResponseFactory.getInspectionListTemplatesNotFoundResponse(identity.getLocale());
            }
        }

        // Attaches the inspection to the stored item before the merge, so the merged and saved
        // item carries it.
        inspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);

        var updatedInspectionItem = InspectionItemMapper.merge(storeRequest, existingInspectionItem);

        //keep the orphaned templates of the existing inspection item
        ofNullable(updatedInspectionItem.getInspectionListTemplatesIds()).orElse(new ArrayList<>()).addAll(
            inspectionListTemplateRepo.findOrphanedInspectionListTemplatesIds(existingInspectionItem.getInspectionListTemplatesIds(), teamId));

        // Saved before the timestamp and change tracking calls, which use the saved item's id and
        // inspection id.
        var savedInspectionItem = inspectionItemRepo.save(updatedInspectionItem);

        //update last update date of inspection item and inspection
        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(savedInspectionItem.getId());
        inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(savedInspectionItem.getInspectionId());
        // Change tracking gets both the saved item and the item as loaded before the merge.
        inspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);

        // Write-back to the inventory item happens only if at least one apply flag is present;
        // each step then also requires its flag to be true, so a flag sent as false is a no-op.
        if (storeRequest.getApplyInspectionIntervalToInvItem() != null ||
            storeRequest.getApplyInspectionDateToInvItem() != null || storeRequest.getApplyNextInspectionDateToInvItem() != null ||
            storeRequest.getApplyLocationToInvItem() != null || storeRequest.getApplyStatusToInvItem() != null) {
            final var inventoryItemId = existingInspectionItem.getInventoryItemId();
            if (!StringHelper.isNullOrEmptyString(inventoryItemId)) {
                final var existingInventoryItem = inventoryItemRepo.getSingle(inventoryItemId, teamId);
                if (existingInventoryItem != null) {
                    if (storeRequest.getApplyInspectionIntervalToInvItem() != null && storeRequest.getApplyInspectionIntervalToInvItem()) {
                        existingInventoryItem.setInspectionInterval(storeRequest.getInspectionInterval());
                    }
                    if (storeRequest.getApplyInspectionDateToInvItem() != null && storeRequest.getApplyInspectionDateToInvItem()) {
                        final var inspectionPerformedDate = storeRequest.getInspectionDate();
                        // Sets the last inspection date and recalculates the next one; if the
                        // next-date flag is also set, the step below runs afterwards and replaces
                        // the recalculated date with the requested one.
                        inventoryItemServiceHelper.setLastInspectionDateAndRecalculateNextInspectionDate(existingInventoryItem,
                            inspectionPerformedDate, false);
                    }
                    if (storeRequest.getApplyNextInspectionDateToInvItem() != null && storeRequest.getApplyNextInspectionDateToInvItem()) {
                        existingInventoryItem.setNextInspectionDate(storeRequest.getNextInspectionDate());
                    }
                    // Location and status are not written to an inventory item that has a deletion
                    // time, while the interval and dates still are.
                    if (storeRequest.getApplyLocationToInvItem() != null && storeRequest.getApplyLocationToInvItem() && existingInventoryItem.getDeletedAt() == null) {
                        existingInventoryItem.setLocation(storeRequest.getLocation());
                    }
                    if (storeRequest.getApplyStatusToInvItem() != null && storeRequest.getApplyStatusToInvItem() && existingInventoryItem.getDeletedAt() == null) {
                        existingInventoryItem.setStatus(storeRequest.getStatus());
                    }
                    // The inventory item is saved once, after all selected fields are applied; it
                    // is reached whenever the item exists, even if every flag was false.
                    inventoryItemRepo.save(existingInventoryItem);
                }
            }
        }

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Serves the item's logo in the requested size, downloading it into local storage when needed;
     * the Content-Type header comes from the stored file data.
     */
    public ResponseEntity<?> downloadLogo(final String id, final Identity identity, final SizeVariant size,
                                          final RequestEntity<?> originalRequest, final String uri) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }
        if (!inspectionItem.hasLogo()) {
            return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
        }

        try {
            final var storageData = logoAttachmentServiceHelper.
                getOrDownloadAttachmentStorageData(inspectionItem.getLogo(), originalRequest, size, uri, identity);
            // A null storage result means the file could not be provided; it is answered like a
            // missing logo.
            if (storageData == null) {
                return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
            }

            final var responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);
            return new ResponseEntity(content, responseHeaders, HttpStatus.OK);
        } catch (final Exception exception) {
            log.warn(exception.getMessage());
        }

        return InspectionItemResponseFactory.getInspectionItemHasNoLogoResponse(identity.getLocale());
    }

    /**
     * Answers 1 if the attachment's file exists and 0 if not, using BooleanUtils.toInteger; an
     * unknown attachment id or any exception gives the not-found response.
     */
    public ResponseEntity<?> checkAttachment(final String id, final String attachmentId, final Identity identity,
                                             final RequestEntity<?> originalRequest) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        final var fileAttachment = inspectionItem.getFileAttachmentById(attachmentId);
        if (fileAttachment == null) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }

        try {
            final var result = BooleanUtils.toInteger(
                fileAttachmentServiceHelper.checkAttachmentFileExists(fileAttachment, originalRequest));
            return new ResponseEntity(result, new HttpHeaders(), HttpStatus.OK);
        } catch (final Exception exception) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Same flow as downloadLogo for one file attachment selected by id; failures become the
     * attachment-not-found response.
     */
    public ResponseEntity<?> downloadAttachment(final String id, final String attachmentId, final SizeVariant size,
                                                final Identity identity, final RequestEntity<?> originalRequest, final String uri) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        final var fileAttachment = inspectionItem.getFileAttachmentById(attachmentId);
        if (fileAttachment == null) {
            return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
        }

        try {
            final var storageData = fileAttachmentServiceHelper.
                getOrDownloadAttachmentStorageData(fileAttachment, originalRequest, size, uri, identity);
            if (storageData == null) {
                return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
            }

            final var responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);
            return new ResponseEntity(content, responseHeaders, HttpStatus.OK);
        } catch (final Exception exception) {
            log.warn(exception.getMessage());
        }

        return InspectionItemResponseFactory.getInspectionItemAttachmentNotFoundResponse(identity.getLocale());
    }

    /**
     * Adds one uploaded file as an attachment owned by the inspection's inspector, saves, records
     * changes, then schedules the remote upload.
     */
    public synchronized ResponseEntity<?> uploadAttachment(final String id, final MultipartFile file, final Identity identity) {
        final var existingInspectionItem = inspectionItemRepo.getSingle(id, identity);

        final var validateInspectionItemResponse =
            getValidateInspectionItemResponse(existingInspectionItem, identity, true);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        // Resolving the inspection is required because the owner below reads its inspector.
        inspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);
        // Changes go to a serialized deep copy so the loaded item stays in its old state for
        // trackChanges.
        var modifiedInspectionItem = SerializationUtils.clone(existingInspectionItem);

        var fileAttachment = fileAttachmentServiceHelper.makeAttachment(file, modifiedInspectionItem, identity);
        fileAttachment.setOwner(Owner.from(modifiedInspectionItem.getInspection().getInspector(), identity.getTeam()));
        modifiedInspectionItem.addFileAttachment(fileAttachment);
        var savedInspectionItem = inspectionItemRepo.save(modifiedInspectionItem);
        inspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);

        // The upload job is scheduled only after the save so it refers to the stored item.
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspectionItem);

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Removes the file attachments whose ids match; ids with no matching attachment are dropped,
     * and if none match, the product attachment-not-found response is returned.
     */
    public synchronized ResponseEntity<?> deleteAttachment(final String modelId, final List<String> attachmentIds,
                                                           final Identity identity) {
        final var existingInspectionItem = inspectionItemRepo.getSingle(modelId, identity);
        final var validateInspectionItemResponse =
            getValidateInspectionItemResponse(existingInspectionItem, identity, true);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        var fileAttachments = attachmentIds.stream().map(existingInspectionItem::getFileAttachmentById).filter(Objects::nonNull).toList();
        if (fileAttachments.isEmpty()) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }

        inspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);
        // Removal happens on a deep copy so trackChanges can compare against the untouched
        // original.
        var modifiedInspectionItem = SerializationUtils.clone(existingInspectionItem);

        fileAttachments.forEach(modifiedInspectionItem::removeFileAttachment);
        var savedInspectionItem = inspectionItemRepo.save(modifiedInspectionItem);
        inspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);

        // Remote delete jobs are scheduled after the save, one per removed attachment.
        fileAttachments.forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);

        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Serves the logo of the item's product snapshot; no product, no logo, no storage data or an
     * exception all end in the product has-no-logo response.
     */
    public ResponseEntity<?> downloadProductLogo(final String id, final Identity identity, final SizeVariant size,
                                                 final RequestEntity<?> originalRequest, final String uri) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        final var inspectionItemProduct = inspectionItem.getProduct();
        if (inspectionItemProduct != null && inspectionItemProduct.hasLogo()) {
            try {
                var storageData = logoAttachmentServiceHelper.
                    getOrDownloadAttachmentStorageData(inspectionItemProduct.getLogo(), originalRequest, size, uri, identity);
                if (storageData == null) {
                    return ProductResponseFactory.getTeamProductHasNoLogoResponse(identity.getLocale());
                }

                final var responseHeaders = new HttpHeaders();
                responseHeaders.add("Content-Type", storageData.getFileContentType());

                FileSystemResource content = storageService.getFile(storageData);
                return new ResponseEntity(content, responseHeaders, HttpStatus.OK);
            } catch (final Exception exception) {
                log.warn(exception.getMessage());
            }
        }

        return ProductResponseFactory.getTeamProductHasNoLogoResponse(identity.getLocale());
    }

    /**
     * Like checkAttachment but for a file attachment of the product snapshot; a missing product or
     * attachment id gives the product attachment-not-found response.
     */
    public ResponseEntity<?> checkProductAttachment(final String id, final String attachmentId, final Identity identity,
                                                    final RequestEntity<?> originalRequest) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        final var inspectionItemProduct = inspectionItem.getProduct();
        if (inspectionItemProduct != null && inspectionItemProduct.getFileAttachmentById(attachmentId) != null) {
            try {
                final var result = BooleanUtils.toInteger(
                    fileAttachmentServiceHelper.checkAttachmentFileExists(inspectionItemProduct.getFileAttachmentById(attachmentId), originalRequest));
                return new ResponseEntity(result, new HttpHeaders(), HttpStatus.OK);
            } catch (final Exception exception) {
                return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
            }
        }

        return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
    }

    /**
     * Like downloadAttachment for a product file attachment; any failure or missing file ends in
     * the product attachment-not-found response.
     */
    public ResponseEntity<?> downloadProductAttachment(final String id, final String attachmentId, final SizeVariant size,
                                                       final Identity identity, final RequestEntity<?> originalRequest, final String uri) {
        final var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        final var validateInspectionItemResponse = getValidateInspectionItemResponse(inspectionItem, identity);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        final var inspectionItemProduct = inspectionItem.getProduct();
        if (inspectionItemProduct != null && inspectionItemProduct.getFileAttachmentById(attachmentId) != null) {
            try {
                final var storageData = fileAttachmentServiceHelper.
                    getOrDownloadAttachmentStorageData(inspectionItemProduct.getFileAttachmentById(attachmentId), originalRequest, size, uri, identity);
                if (storageData == null) {
                    return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
                }

                final var responseHeaders = new HttpHeaders();
                responseHeaders.add("Content-Type", storageData.getFileContentType());

                FileSystemResource content = storageService.getFile(storageData);
                return new ResponseEntity(content, responseHeaders, HttpStatus.OK);
            } catch (final Exception exception) {
                log.warn(exception.getMessage());
            }
        }

        return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
    }

    /**
     * Validates that the Inspection Item and its Inspection exist, without rejecting locked Inspections.
     */
    protected ResponseEntity<?> getValidateInspectionItemResponse(final InspectionItem inspectionItem, final Identity identity) {
        return getValidateInspectionItemResponse(inspectionItem, identity, false);
    }

    /**
     * Validates that the Inspection Item and its Inspection exist; optionally rejects locked or blocked Inspections.
     */
    protected ResponseEntity<?> getValidateInspectionItemResponse(
        final InspectionItem inspectionItem, final Identity identity, boolean failOnLockedInspection) {
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        // Uses the inspection already on the item if present; otherwise it is loaded with metadata
        // through the scoped repository, where the lock and sync flags are read.
        var inspection = inspectionItem.getInspection();
        if (inspection == null) {
            inspection = inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(inspectionItem.getInspectionId(),
                identity.getTeam().getId());
        }

        if (inspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        // The lock check comes before the blocked-until-sync check, so an inspection that is both
        // is reported as locked.
        if (failOnLockedInspection && inspection.isLocked()) {
            return InspectionResponseFactory.getTeamInspectionLockedResponse(identity.getLocale());
        }

        if (failOnLockedInspection && inspection.isBlockedUntilSync()) {
            return InspectionResponseFactory.getTeamInspectionBlockedUntilSyncResponse(identity.getLocale());
        }

        // Null means valid; every caller returns a non-null result as its response.
        return null;
    }

    /**
     * Sorts attachment preload results into three lists keyed PRELOADING, PRELOAD_NEEDED and
     * PRELOAD_SCHEDULED_BUT_OFFLINE. The item logo, the item files, the product logo and the
     * product files are checked in turn, each adding at most one response to at most one bucket;
     * statuses without a case add nothing. The exactCopy flag is only passed on to the inspection
     * lists.
     */
    public Map<String, List<ResponseEntity>> getResponseForPreloadStatus(
        final InspectionItem inspectionItem, final SizeVariant size, boolean onlyImages, boolean exactCopy, final Identity identity) {

        var preloadResponsesPreloading = new ArrayList<ResponseEntity>();
        var preloadResponsesPreloadNeeded = new ArrayList<ResponseEntity>();
        var preloadResponsesScheduledButOffline = new ArrayList<ResponseEntity>();

        switch (preloadService.checkPreloadStatus(inspectionItem.getLogo(), size)) {
            case PRELOADING -> preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
            case PRELOAD_NEEDED -> preloadResponsesPreloadNeeded.add(
                InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_ITEM_LOGO.getValue(), identity.getLocale()));
            case PRELOAD_SCHEDULED_BUT_OFFLINE -> preloadResponsesScheduledButOffline.add(
                CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
        }

        // With onlyImages true only files with isImage() are checked; with false every file is; a
        // null list is treated as empty.
        List<FileAttachment> iiFileAttachments = ofNullable(inspectionItem.getFileAttachments()).orElse(List.of())
            .stream()
            .filter(attachment -> !onlyImages || attachment.isImage())
            .toList();
        switch (preloadService.checkPreloadStatus(iiFileAttachments, size)) {
            case PRELOADING -> preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
            case PRELOAD_NEEDED -> preloadResponsesPreloadNeeded.add(
                InspectionItemResponseFactory.getInspectionItemCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_ITEM_FILEATTACHMENT.getValue(), identity.getLocale()));
            case PRELOAD_SCHEDULED_BUT_OFFLINE -> preloadResponsesScheduledButOffline.add(
                CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
        }

        // A missing product is passed as a null logo, just as a missing item logo is passed on
        // unchanged.
        switch (preloadService.checkPreloadStatus(ofNullable(inspectionItem.getProduct()).map(InspectionItemProduct::getLogo).orElse(null),
            size)) {
            case PRELOADING -> preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
            case PRELOAD_NEEDED -> preloadResponsesPreloadNeeded.add(
                InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_ITEM_PRODUCT_LOGO.getValue(), identity.getLocale()));
            case PRELOAD_SCHEDULED_BUT_OFFLINE -> preloadResponsesScheduledButOffline.add(
                CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
        }

        List<FileAttachment> iiProductFileAttachments = ofNullable(inspectionItem.getProduct())
            .map(InspectionItemProduct::getFileAttachments)
            .orElse(List.of())
            .stream()
            .filter(attachment -> !onlyImages || attachment.isImage())
            .toList();
        switch (preloadService.checkPreloadStatus(iiProductFileAttachments, size)) {
            case PRELOADING -> preloadResponsesPreloading.add(CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()));
            case PRELOAD_NEEDED -> preloadResponsesPreloadNeeded.add(
                InspectionResponseFactory.getTeamInspectionCopyFailedDueToMissingFileResponse(Attachment.DocumentFileType.INSPECTION_ITEM_PRODUCT_FILEATTACHMENT.getValue(), identity
                    .getLocale()));
            case PRELOAD_SCHEDULED_BUT_OFFLINE -> preloadResponsesScheduledButOffline.add(
                CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()));
        }

        // Each inspection list's result map is merged key by key into the three buckets, after the
        // item's and product's own entries.
        for (InspectionList inspectionList : ofNullable(inspectionItem.getInspectionLists()).orElse(List.of())) {
            Map<String, List<ResponseEntity>> inspectionListPreloadStatusResponse = inspectionListResourceService.getResponseForPreloadStatus(
                inspectionList, size, onlyImages, exactCopy, identity);

            preloadResponsesPreloading.addAll(inspectionListPreloadStatusResponse.get("PRELOADING"));
            preloadResponsesPreloadNeeded.addAll(inspectionListPreloadStatusResponse.get("PRELOAD_NEEDED"));
            preloadResponsesScheduledButOffline.addAll(inspectionListPreloadStatusResponse.get("PRELOAD_SCHEDULED_BUT_OFFLINE"));
        }

        // The keys written here are the same strings read from the list results, so an item result
        // can be merged the same way by a caller.
        var preloadResponses = new HashMap<String, List<ResponseEntity>>();
        preloadResponses.put("PRELOADING", preloadResponsesPreloading);
        preloadResponses.put("PRELOAD_NEEDED", preloadResponsesPreloadNeeded);
        preloadResponses.put("PRELOAD_SCHEDULED_BUT_OFFLINE", preloadResponsesScheduledButOffline);
        return preloadResponses;
    }

    /**
     * Rebuilds the item from its linked inventory item: the old logo and files of the item and its
     * product are dropped, fields and label values are taken over, and fresh attachment copies are
     * made. Delete and upload jobs run only after the save.
     */
    public synchronized ResponseEntity<?> refreshUsingConnectedInventoryItem(final String id, final Identity identity,
                                                                final InspectionItemRefreshRequest request) {
        final var existingInspectionItem = inspectionItemRepo.getSingle(id, identity);

        final var validateInspectionItemResponse =
            getValidateInspectionItemResponse(existingInspectionItem, identity, true);
        if (validateInspectionItemResponse != null) {
            return validateInspectionItemResponse;
        }

        inspectionItemServiceHelper.resolveInspection(existingInspectionItem, identity);
        // All edits go to a deep copy; the original is kept for change tracking and for its label
        // values.
        var modifiedInspectionItem = SerializationUtils.clone(existingInspectionItem);

        final InventoryItem inventoryItem =
            inventoryItemRepo.getSingle(modifiedInspectionItem.getInventoryItemId(), identity.getTeam().getId());
        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        inventoryItemServiceHelper.resolveRelationships(inventoryItem, identity, true);

        // The inventory item must belong to the same customer as the inspection item, otherwise
        // nothing is changed.
        if (!inventoryItem.getCustomerId().equals(modifiedInspectionItem.getCustomerId())) {
            return InspectionItemResponseFactory.getInspectionItemCustomerMismatchResponse(identity.getLocale());
        }

        // Attachments of the inventory item and, when linked, its product are preloaded and
        // awaited before anything is removed from the item.
        final var itemAttachments = preloadService.preloadAttachmentsIfNeeded(inventoryItem, identity);
        final var attachments = new ArrayList<>(itemAttachments);
        if (inventoryItem.getProductId() != null) {
            inventoryItemServiceHelper.resolveRelationships(inventoryItem, identity, false);
            final var productAttachments = preloadService.preloadAttachmentsIfNeeded(inventoryItem.getProduct(),
                SizeVariant.FULL, false, identity);
            attachments.addAll(productAttachments);
        }

        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        final var loadingStatus = preloadService.getLoadingStatus(attachments);

        // A missing logo is reported as the inventory item's logo if its id matches, otherwise as
        // the product logo; files are matched the same way against the inventory item's files.
        final var response = PreloadResponseHelper.getResponse(loadingStatus, request.getMissingAttachmentPolicy(), identity, attachment -> {
            if (attachment instanceof LogoAttachment) {
                if (inventoryItem.hasLogo() && inventoryItem.getLogo().get_id().equals(attachment.get_id())) {
                    return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INVENTORY_ITEM_LOGO.getValue(), identity.getLocale());
                } else {
                    return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.PRODUCT_LOGO.getValue(), identity.getLocale());
                }
            } else {
                if (inventoryItem.hasFileAttachments() && inventoryItem.getFileAttachments().stream()
                    .anyMatch(file -> file.get_id().equals(attachment.get_id()))) {
                    return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.INVENTORY_ITEM_FILEATTACHMENT.getValue(), identity.getLocale());
                } else {
                    return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.PRODUCT_FILEATTACHMENT.getValue(), identity.getLocale());
                }
            }
        });

        if (response != null) {
            return response;
        }

        // The item's inspection is loaded from the team with its inspector resolved and set back
        // on the item below.
        final var connectedInspection = inspectionRepo.getSingle(modifiedInspectionItem.getInspectionId(),
            identity.getTeam().getId());

        if (connectedInspection == null) {
            return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
        }

        inspectionServiceHelper.resolveInspector(connectedInspection, identity);

        // Jobs are kept as Runnables and run only after the save, so a failing check before the
        // save leaves the remote files untouched.
        List<Runnable> schedules = new ArrayList<>();

        if (modifiedInspectionItem.hasLogo()) {
            final var logoAttachment = modifiedInspectionItem.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        if (modifiedInspectionItem.hasFileAttachments()) {
            // Copies the attachment list first because removeFileAttachment changes the collection
            // being iterated.
            final var fileAttachments = modifiedInspectionItem.getFileAttachments().stream().toList();
            fileAttachments.forEach(modifiedInspectionItem::removeFileAttachment);
            fileAttachments.forEach(fileAttachment -> schedules.add(
                () -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(fileAttachment)));
        }

        if (modifiedInspectionItem.getProduct() != null) {
            final var inspectionItemProduct = modifiedInspectionItem.getProduct();
            if (inspectionItemProduct.hasLogo()) {
                final var logoAttachment = inspectionItemProduct.removeLogo();
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
            }
            if (inspectionItemProduct.hasFileAttachments()) {
                final var fileAttachments = inspectionItemProduct.getFileAttachments().stream().toList();
                fileAttachments.forEach(inspectionItemProduct::removeFileAttachment);
                fileAttachments.forEach(fileAttachment -> schedules.add(
                    () -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(fileAttachment)));
            }
        }

        // Scalar fields are copied from the inventory item, overwriting the values on the item.
        modifiedInspectionItem.setInventoryNumber(inventoryItem.getInventoryNumber());
        modifiedInspectionItem.setSerialNumber(inventoryItem.getSerialNumber());
        modifiedInspectionItem.setInspectionInterval(inventoryItem.getInspectionInterval());
        modifiedInspectionItem.setStatus(inventoryItem.getStatus());
        modifiedInspectionItem.setLocation(inventoryItem.getLocation());
        modifiedInspectionItem.setInspectionInterval(inventoryItem.getInspectionInterval());
        modifiedInspectionItem.setNextInspectionDate(inventoryItem.getNextInspectionDate());
        modifiedInspectionItem.setLastInspectionDate(inventoryItem.getLastInspectionDate());

        // New label values are built in three steps: the inventory item's values are copied as
        // editable by inspection items with new unique ids; the item's values whose parent is
        // OWNER are appended; then each old value editable by inspection items with a non-null
        // value is written onto the first new value with the same label. Example: inventory label
        // "Voltage" with 230 and an old item value "Voltage" with 240 give one new "Voltage" with
        // 240 and a fresh id.
        List<LabelValue> newLabelValues = new ArrayList<>();

        if (inventoryItem.getLabelValues() != null) {
            newLabelValues.
                addAll(inventoryItem.getLabelValues().stream().map(lv -> LabelValueMapper.copyFrom(lv,
                    LabelValue.EditableBy.INSPECTION_ITEMS)).peek(lv -> lv.set_id(Utils.getUniqueId())).toList());
        }

        final List<LabelValue> existingLabelValues = existingInspectionItem.getLabelValues();

        if (existingLabelValues != null) {
            newLabelValues.addAll(existingLabelValues.stream().filter(lv -> lv.getParentIs() == LabelValue.Parent.OWNER).toList());
        }

        if (existingLabelValues != null) {
            for (final LabelValue existingLabelValue : existingLabelValues) {
                if (existingLabelValue.getValueEditableBy() == LabelValue.EditableBy.INSPECTION_ITEMS && existingLabelValue.getValue() != null) {
                    final Optional<LabelValue> newLabelValue =
                        newLabelValues.stream().filter(lv -> lv.getLabel().equals(existingLabelValue.getLabel())).findFirst();
                    newLabelValue.ifPresent(labelValue -> labelValue.setValue(existingLabelValue.getValue()));
                }
            }
        }

        modifiedInspectionItem.setLabelValues(newLabelValues);
        modifiedInspectionItem.setInspectionId(connectedInspection.getId());
        modifiedInspectionItem.setInspection(connectedInspection);

        // The product snapshot is rebuilt from the inventory item's product, or cleared when it
        // has none.
        if (inventoryItem.getProduct() != null) {
            modifiedInspectionItem.setProduct(InspectionItemProductMapper.makeFrom(inventoryItem.getProduct()));
        } else {
            modifiedInspectionItem.setProduct(null);
        }

        // Both template id lists take the inventory item's ids, or an empty list when it has none.
        modifiedInspectionItem.setInspectionListTemplatesIds(ofNullable(inventoryItem.getInspectionListTemplatesIds()).orElse(List.of()));
        modifiedInspectionItem.setAvailableInspectionListTemplatesIds(ofNullable(inventoryItem.getInspectionListTemplatesIds()).orElse(List.of()));

        // The new attachment copies are owned by the team alone and use the request's policy and
        // the loading status taken above.
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(modifiedInspectionItem.getEloquentType(),
            identity, Owner.from(identity.getTeam()), request.getMissingAttachmentPolicy(), loadingStatus);

        if (inventoryItem.hasLogo()) {
            final LogoAttachment logoAttachmentCopy =
                attachmentCopyHelper.getAttachmentCopy(inventoryItem.getLogo());
            modifiedInspectionItem.setLogo(logoAttachmentCopy);
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, modifiedInspectionItem));
        }
        if (inventoryItem.hasFileAttachments()) {
            inventoryItem.getFileAttachments().forEach(fileAttachment -> {
                final var fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                modifiedInspectionItem.addFileAttachment(fileAttachmentCopy);
                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, modifiedInspectionItem));
            });
        }

        // Product logo and files are copied onto the new product snapshot; their upload jobs also
        // pass that snapshot.
        if (ofNullable(inventoryItem.getProduct()).map(HasLogoAttachment::hasLogo).orElse(false)) {
            final LogoAttachment logoAttachmentCopy =
                attachmentCopyHelper.getAttachmentCopy(inventoryItem.getProduct().getLogo());
            modifiedInspectionItem.getProduct().setLogo(logoAttachmentCopy);
            schedules.add(() ->
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, modifiedInspectionItem,
                    modifiedInspectionItem.getProduct()));
        }
        if (ofNullable(inventoryItem.getProduct()).map(HasFileAttachment::hasFileAttachments).orElse(false)) {
            inventoryItem.getProduct().getFileAttachments().forEach(fileAttachment -> {
                final var fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                modifiedInspectionItem.getProduct().addFileAttachment(fileAttachmentCopy);
                schedules.add(() ->
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, modifiedInspectionItem,
                        modifiedInspectionItem.getProduct()));
            });
        }

        // Change tracking compares the saved item with the original loaded before the refresh; the
        // collected delete and upload jobs run afterwards in the order they were added.
        final var savedInspectionItem = inspectionItemRepo.save(modifiedInspectionItem);
        inspectionItemServiceHelper.trackChanges(savedInspectionItem, existingInspectionItem);
        schedules.forEach(Runnable::run);
        return InspectionItemResponseFactory.getInspectionItemUpdatedResponse(savedInspectionItem, identity.getLocale());
    }

    /**
     * Limited to team admins; everyone else gets the forbidden response before the item is even
     * loaded, and the repair itself is done by MissingAttachmentRepairHelper.
     */
    public ResponseEntity<?> repairAttachments(String id, Identity identity) {
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }
        var inspectionItem = inspectionItemRepo.getSingle(id, identity);
        if (inspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }
        return missingAttachmentRepairHelper.repairAttachments(inspectionItem, identity);
    }

}
