/*
 * Serves team-scoped product requests: reading, paginating, creating, updating, copying, deleting,
 * CSV import, and logo and file-attachment upload, check, download and delete, each returning a
 * localized HTTP response. Most methods first fetch the product through the repository scoped by
 * the caller's identity and team id, and answer with a not-found response when it is absent.
 * Writes follow one order: the model is changed, saved, change-tracked where applicable, and only
 * then are remote file upload or delete jobs scheduled, so no job runs for a change that failed to
 * persist. Updating can also push the product's label values and inspection template ids onto one
 * linked inventory item, and deletes cascade to the inventory items that reference the products.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.CsvImportHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.CopyProductRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ProductResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.BusinessUtils;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.ProductServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.LabelValueMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.ProductMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
 * {@link Product} resource.
 *
 */
@Service
public class ProductResourceService {

    /**
     * Used only for CSV mapping failures and for exceptions swallowed while serving logo and
     * attachment downloads.
     */
    private static final Logger log = LoggerFactory.getLogger(ProductResourceService.class);

    /**
     * Passed as the limit to the dependency description generator when a delete is refused because
     * inventory items still reference the product or products.
     */
    protected static final int INVENTORY_ITEMS_DEPENDENCIES_LIMIT = 10;

    /**
     * Most methods go through getScopedRepo(identity) rather than this field directly, so reads
     * and writes follow the caller's scope.
     */
    protected final ProductRepository productRepo;

    /**
     * Used without scoping, always filtered by the caller's team id, to load inventory items by id
     * or by product ids.
     */
    protected final InventoryItemRepository inventoryItemRepo;

    protected final InventoryItemServiceHelper inventoryItemServiceHelper;

    protected final ProductServiceHelper productServiceHelper;

    protected final CsvImportHelper csvImportHelper;

    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    protected final StorageService storageService;

    /**
     * Remote upload and delete jobs are scheduled only after the related product has been saved.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;

    protected final PreloadService preloadService;

    protected final I18nHelper i18n;

    protected final AttachmentCopyService attachmentCopyService;

    protected final PreferencesHelper preferencesHelper;

    /**
     * Only repairAttachments uses this helper, and only for team admins.
     */
    private final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    /**
     * Spring fills every dependency through this single constructor; the body only assigns fields.
     */
    public ProductResourceService(
            final ProductRepository productRepo,
            final InventoryItemRepository inventoryItemRepo,
            final InventoryItemServiceHelper inventoryItemServiceHelper,
            final ProductServiceHelper productServiceHelper,
            final CsvImportHelper csvImportHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final StorageService storageService,
            final RemoteFileJobScheduler remoteFileJobScheduler,
            final PreloadService preloadService,
            final I18nHelper i18n,
            final AttachmentCopyService attachmentCopyService,
            final PreferencesHelper preferencesHelper,
            final MissingAttachmentRepairHelper missingAttachmentRepairHelper
    ) {
        this.productRepo = productRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.inventoryItemServiceHelper = inventoryItemServiceHelper;
        this.productServiceHelper = productServiceHelper;
        this.csvImportHelper = csvImportHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.storageService = storageService;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.preloadService = preloadService;
        this.i18n = i18n;
        this.attachmentCopyService = attachmentCopyService;
        this.preferencesHelper = preferencesHelper;
        this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
    }

    public ResponseEntity<?> get(String id, Identity identity) {
        // Relationships are resolved with the third argument true before the null check chooses
        // the response.
        Product product = productRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        productServiceHelper.resolveRelationships(product, identity, true);
        return product == null
                ? ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale())
                : ProductResponseFactory.getTeamProductFoundResponse(product, identity.getLocale());
    }

    public ResponseEntity<?> getAll(Identity identity) {
        // Returns the whole team collection unpaged; getPaginated is the paged form.
        List<Product> products = productRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
        return ProductResponseFactory.getTeamProductsFoundResponse(products, identity.getLocale());
    }

    public ResponseEntity<?> getPaginated(
            PaginatorParams params,
            Identity identity,
            boolean singlePage,
            boolean highlight
    ) {
        // The highlight flag is handed straight to the repository query; this method does not
        // interpret it.
        PaginatorTyped<Product> paginatedResult = productRepo.getScopedRepo(identity).getPaginated(
                params,
                identity.getTeam().getId(),
                highlight
        );
        // With singlePage the paginator result is wrapped in SinglePage, otherwise the paginator
        // itself is serialized, so clients choose the response shape by that flag.
        Object result = singlePage ? new SinglePage<>(paginatedResult) : paginatedResult;
        return ProductResponseFactory.getTeamProductsFoundResponse(result, identity.getLocale());
    }

    public ResponseEntity<?> store(
            ProductStoreRequest storeRequest,
            MultipartFile logoFile,
            Identity identity
    ) {
        // The new product is built from the request and identity before any logo handling, because
        // makeAttachment needs the product to attach the logo to.
        Product product = ProductMapper.toCouchbaseModel(storeRequest, identity);

        // If the logo file is not null, we want to upload and attach it to the product
        if (logoFile != null) {
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, product, identity);
            product.setLogo(logoAttachment);
        }

        // Saving happens before the upload job is scheduled, so the job receives the persisted
        // product returned by save.
        Product savedProduct = productRepo.getScopedRepo(identity).save(product);

        // Schedule the remote upload of the logo file
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedProduct.getLogo(), savedProduct);

        return ProductResponseFactory.getTeamProductCreatedResponse(savedProduct, identity.getLocale());
    }

    /**
     * synchronized on this service instance, like uploadAttachment and deleteAttachment, so these
     * read-modify-write sequences on products do not interleave within this service object.
     */
    public synchronized ResponseEntity<?> update(
            ProductStoreRequest storeRequest,
            MultipartFile logoFile,
            Identity identity
    ) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        // The id comes from the request body; an unknown id or another team's id yields the
        // not-found response with nothing changed.
        Product existingProduct = repository.getSingle(storeRequest.getId(), identity.getTeam().getId());
        if (existingProduct == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }
        // merge applies the request onto the loaded product; existingProduct is still passed to
        // trackChanges after the save as the before-state.
        Product updatedProduct = ProductMapper.merge(storeRequest, existingProduct);

        // Collect scheduling code blocks that need to be invoked only after changes saved successfully
        List<Runnable> schedules = new ArrayList<>();

        // If the flag "shouldRemoveLogo" is true or logo update is needed, we want to remove the `existing` logo, if there is one
        if (storeRequest.shouldRemoveLogo() || logoFile != null) {
            // Removal happens both for an explicit remove flag and for a replacement upload, so a
            // new logo always replaces the old one rather than adding to it; the removed
            // attachment is captured for the delete job.
            LogoAttachment logoAttachment = updatedProduct.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        // If the logo file is not null, we want to upload and attach it to the product
        if (logoFile != null) {
            // Runs after the removal block, so its delete runnable is queued before this upload
            // runnable and both run in that order after saving.
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, updatedProduct, identity);
            updatedProduct.setLogo(logoAttachment);
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, updatedProduct));
        }

        // Change tracking compares the saved product against the loaded one, so it runs only after
        // a successful save.
        Product savedProduct = repository.save(updatedProduct);
        productServiceHelper.trackChanges(savedProduct, existingProduct);

        // Invoke all collected scheduling code blocks after changes saved successfully
        schedules.forEach(Runnable::run);

        /*
            If storeRequest.getUpdateInventoryItemId() != null then we want to update the corresponding inventory item:
            1. Copy label values that are editable by products (set at product level).
            2. Copy the association to inspections that might have been edited.
         */
        if (savedProduct != null && storeRequest.getUpdateInventoryItemId() != null) {
            // The inventory item is looked up by the request's id and the caller's team id; a
            // missing item silently skips the sync and the product update still succeeds.
            InventoryItem inventoryItem = inventoryItemRepo.getSingle(
                    storeRequest.getUpdateInventoryItemId(),
                    identity.getTeam().getId()
            );
            if (inventoryItem != null) {
                // Both the id and the embedded product are set, so the item points at the saved
                // product state.
                inventoryItem.setProductId(savedProduct.getId());
                inventoryItem.setProduct(savedProduct);

                // Remove existing label values editable by `PRODUCTS`
                List<LabelValue> originalLabelValues = inventoryItem.getLabelValues();
                // Drops every label value whose label is editable by PRODUCTS, so the product's
                // own copies inserted below replace them instead of duplicating them.
                Optional.ofNullable(inventoryItem.getLabelValues())
                        .ifPresent(labelValues -> inventoryItem.setLabelValues(
                                labelValues.stream()
                                        .filter(labelValue -> labelValue.getLabelEditableBy() != LabelValue.EditableBy.PRODUCTS)
                                        .collect(Collectors.toList())
                        ));

                // Set the label values of the product, replacing them in the inventory item
                Optional.ofNullable(savedProduct)
                        .map(Product::getLabelValues)
                        .ifPresent(productLabelValues -> {
                            // Map the product's label values to copies editable by `INVENTORY_ITEMS`
                            List<LabelValue> productLabelValuesCopies = productLabelValues.stream()
                                    .map(productLabelValue -> LabelValueMapper.copyFrom(
                                            productLabelValue,
                                            LabelValue.EditableBy.INVENTORY_ITEMS
                                    ))
                                    .toList();

                            // Fill the copies with values from original label values whose value is editable by `INVENTORY_ITEMS`
                            if (originalLabelValues != null) {
                                // For each copy, the first original value with the same label
                                // whose value is editable by INVENTORY_ITEMS supplies the value,
                                // so item-level edits survive; for example, a copied label "Color"
                                // with an original item value "Red" ends up holding "Red" instead
                                // of the product's value.
                                productLabelValuesCopies.forEach(productLabelValue -> {
                                    // Matching uses label equals and stops at the first hit;
                                    // originals whose value is not editable by INVENTORY_ITEMS
                                    // never override the product's value.
                                    Optional<LabelValue> originalLabelValue = originalLabelValues.stream()
                                            .filter(labelValue -> labelValue.getValueEditableBy() == LabelValue.EditableBy.INVENTORY_ITEMS &&
                                                    labelValue.getLabel().equals(productLabelValue.getLabel()))
                                            .findFirst();

                                    originalLabelValue.ifPresent(labelValue -> productLabelValue.setValue(labelValue.getValue()));
                                });
                            }

                            // Add the copies in a top position of the label values list of the inventory item
                            Optional.ofNullable(inventoryItem.getLabelValues())
                                    .ifPresentOrElse(
                                            labelValues -> labelValues.addAll(0, productLabelValuesCopies),
                                            () -> inventoryItem.setLabelValues(productLabelValuesCopies)
                                    );
                        });

                // Update inspection list templates ids
                List<String>  productInspectionListTemplatesIds = savedProduct.getInspectionListTemplatesIds();
                // A missing list on the item starts empty so the merge below can add to it.
                List<String> inventoryItemInspectionListTemplatesIds = Optional.ofNullable(inventoryItem.getInspectionListTemplatesIds()).orElse(new ArrayList<>());
                if (productInspectionListTemplatesIds != null) {
                    // Merges as an ordered union: item ids keep their order and product ids not
                    // yet present are appended, for example item [a, b] and product [b, c] give
                    // [a, b, c]; ids are never removed here.
                    productInspectionListTemplatesIds.forEach(templateId -> {
                        if (!inventoryItemInspectionListTemplatesIds.contains(templateId)) {
                            inventoryItemInspectionListTemplatesIds.add(templateId);
                        }
                    });
                }
                inventoryItem.setInspectionListTemplatesIds(inventoryItemInspectionListTemplatesIds);

                // The inventory item is saved after the product and after the scheduled jobs ran,
                // so a failure here leaves the product update already persisted.
                inventoryItemRepo.save(inventoryItem);
            }
        }

        // The response carries the saved product whether or not an inventory item was
        // synchronized.
        return ProductResponseFactory.getTeamProductUpdatedResponse(savedProduct, identity.getLocale());
    }

    public ResponseEntity<?> copy(String id, Identity identity, CopyProductRequest request) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product existingProduct = repository.getSingle(id, identity.getTeam().getId());
        if (existingProduct == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // Attachments are preloaded at full size before copying, because copies are made from the
        // source files, which may still be loading.
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(
                existingProduct,
                SizeVariant.FULL,
                false,
                identity
        );
        // Blocks this request until loading finishes or the timeout elapses; the status read
        // afterwards reflects whatever finished by then.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);

        // Depending on the missing attachment policy, an error response may be returned for missing attachments
        ResponseEntity response = PreloadResponseHelper.getResponse(
                loadingStatus,
                request.getMissingAttachmentPolicy(),
                identity,
                attachment -> {
                    // Only LogoAttachment is treated as a logo; every other attachment type is
                    // reported as a product file attachment.
                    if (attachment instanceof LogoAttachment) {
                        return ProductResponseFactory.getTeamProductCopyFailedDueToMissingFileResponse(
                                Attachment.DocumentFileType.PRODUCT_LOGO.getValue(),
                                identity.getLocale()
                        );
                    } else {
                        return ProductResponseFactory.getTeamProductCopyFailedDueToMissingFileResponse(
                                Attachment.DocumentFileType.PRODUCT_FILEATTACHMENT.getValue(),
                                identity.getLocale()
                        );
                    }
                }
        );
        if (response != null) {
            return response;
        }

        // The copy is created only after the preload check passed, so a rejected copy creates
        // nothing.
        Product copiedProduct = ProductMapper.copy(existingProduct, identity);

        // Create an attachment copy helper to copy the attachments
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
                copiedProduct.getEloquentType(),
                identity,
                Owner.from(identity.getTeam()),
                request.getMissingAttachmentPolicy(),
                loadingStatus
        );

        // Collect scheduling code blocks that need to be invoked only after changes saved successfully
        List<Consumer<Product>> schedules = new ArrayList<>();

        // If the product has a logo, we want to copy it
        if (existingProduct.hasLogo()) {
            // Unlike file attachments, the logo copy is set and scheduled without a null check.
            LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingProduct.getLogo());
            copiedProduct.setLogo(logoAttachmentCopy);
            schedules.add(product -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, product));
        }

        // If the product has file attachments, we want to copy them
        if (existingProduct.hasFileAttachments()) {
            existingProduct.getFileAttachments().forEach(fileAttachment -> {
                // A null copy means this attachment is not copied, so it is neither added to the
                // new product nor scheduled for upload; the copy proceeds with the rest.
                FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    return;
                }
                copiedProduct.addFileAttachment(fileAttachmentCopy);
                schedules.add(product -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, product));
            });
        }

        // Every upload job gets this saved product, not copiedProduct, when the consumers run
        // below.
        Product savedProduct = repository.save(copiedProduct);

        // Invoke all collected scheduling code blocks after changes saved successfully
        schedules.forEach(schedule -> schedule.accept(savedProduct));

        return ProductResponseFactory.getTeamProductCopiedResponse(savedProduct, identity.getLocale());
    }

    public ResponseEntity<?> repairAttachments(String id, Identity identity) {
        // Checked before any lookup, so non-admins get a forbidden response even for ids that do
        // not exist.
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }

        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);
        Product product = repository.getSingle(id, identity.getTeam().getId());
        if (product == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }
        // The helper builds the response itself; this method only guards access and existence.
        return missingAttachmentRepairHelper.repairAttachments(product, identity);
    }

    public ResponseEntity<?> destroy(
            String id,
            Identity identity,
            boolean forceDelete
    ) {
        // The team id is read once and used both for the product lookup and the inventory item
        // query.
        Long teamId = identity.getTeam().getId();

        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product existingProduct = repository.getSingle(id, teamId);
        if (existingProduct == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // Finds inventory items that reference this product; an empty list lets the delete proceed
        // without the force flag.
        List<InventoryItem> associatedInventoryItems = inventoryItemRepo.getByProductIds(List.of(existingProduct.getId()), teamId);

        // Without forceDelete, any dependent inventory item blocks the delete and a localized
        // warning with the item count and a description of the items is returned instead.
        if (!forceDelete && !associatedInventoryItems.isEmpty()) {
            String details = BusinessUtils.generateInventoryItemsDependenciesDescription(
                    associatedInventoryItems,
                    INVENTORY_ITEMS_DEPENDENCIES_LIMIT,
                    i18n,
                    identity.getLocale()
            );
            String description = i18n.translate(
                    "api.item_has_inventory_items_dependencies_warning",
                    new Object[]{ associatedInventoryItems.size(), details },
                    identity.getLocale()
            );
            return ProductResponseFactory.getTeamProductHasDependenciesResponse(description, identity.getLocale());
        }

        // Dependent inventory items are removed before the product, each with its attachments; an
        // empty list removes none.
        inventoryItemServiceHelper.destroyWithAttachments(associatedInventoryItems, identity);
        productServiceHelper.destroyWithAttachments(existingProduct, identity);

        return ProductResponseFactory.getTeamProductDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> destroyMany(
            List<String> ids,
            Identity identity,
            boolean forceDelete
    ) {
        Long teamId = identity.getTeam().getId();

        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        // All-or-nothing: unless the repository returns exactly as many products as ids were
        // given, nothing is deleted and a not-found response is returned.
        List<Product> existingProducts = repository.getMany(ids, teamId);
        if (existingProducts.size() != ids.size()) {
            return ProductResponseFactory.getTeamProductsNotFoundResponse(identity.getLocale());
        }

        // One query gathers inventory items referencing any of the found products, so the
        // dependency warning covers the whole batch.
        List<InventoryItem> associatedInventoryItems = inventoryItemRepo.getByProductIds(existingProducts.stream().map(Product::getId).toList(), teamId);

        // Same rule as destroy: dependencies block the batch unless forced, and the warning counts
        // items across all the products.
        if (!forceDelete && !associatedInventoryItems.isEmpty()) {
            String details = BusinessUtils.generateInventoryItemsDependenciesDescription(
                    associatedInventoryItems,
                    INVENTORY_ITEMS_DEPENDENCIES_LIMIT,
                    i18n,
                    identity.getLocale()
            );
            String description = i18n.translate(
                    "api.item_has_inventory_items_dependencies_warning",
                    new Object[]{ associatedInventoryItems.size(), details },
                    identity.getLocale()
            );
            return ProductResponseFactory.getTeamProductsHaveDependenciesResponse(description, identity.getLocale());
        }

        // Inventory items go first, then all products in one helper call.
        inventoryItemServiceHelper.destroyWithAttachments(associatedInventoryItems, identity);
        productServiceHelper.destroyWithAttachments(existingProducts, identity);

        return ProductResponseFactory.getTeamProductsDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> importFromCsvFile(
            MultipartFile csvFile,
            Identity identity
    ) {
        List<ProductImportRequest> importRequestModels;
        try {
            // Parsing and mapping share one try block, so any exception in either step yields the
            // invalid-file response and nothing is saved.
            importRequestModels = csvImportHelper.parse(csvFile).stream()
                    .map(ProductMapper::toImportRequest)
                    .toList();
        } catch (Exception e) {
            log.error("Could not map CSV file: {}", e.getMessage());
            return ProductResponseFactory.getTeamProductsImportFileInvalidResponse(identity.getLocale());
        }

        // Counts the mapped rows, one import request per parsed record.
        long importRowsCount = importRequestModels.stream().count();

        // At most 1000 rows can be imported
        if (importRowsCount >= 1001) {
            String description = i18n.translate(
                    "api.team_product_import_file_row_limit_reached",
                    new Object[]{ 1000 },
                    identity.getLocale()
            );
            return ProductResponseFactory.getTeamProductImportFileRowLimitReachedResponse(description, identity.getLocale());
        }

        // Validation runs on the whole list before any product is built or saved.
        csvImportHelper.validate(importRequestModels, identity.getLocale());

        // Each request is mapped and saved in turn through productRepo itself; the response
        // reports the saved list and its size.
        List<Product> importedProducts = importRequestModels.stream()
                .map(importRequest -> ProductMapper.toCouchbaseModel(importRequest, identity))
                .map(productRepo::save)
                .toList();

        return ProductResponseFactory.getTeamProductsImportedResponse(
                importedProducts,
                importedProducts.size(),
                identity.getLocale()
        );
    }

    public ResponseEntity<?> downloadLogo(
            String id,
            Identity identity,
            SizeVariant size,
            RequestEntity<?> originalRequest,
            String uri
    ) {
        // Lookups are scoped and team-filtered, so another team's product id gives not-found.
        Product product = productRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (product == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }
        // A product without a logo answers differently from an unknown product.
        if (!product.hasLogo()) {
            return ProductResponseFactory.getTeamProductHasNoLogoResponse(identity.getLocale());
        }
        try {
            // Either returns locally stored data or fetches it in the requested size variant,
            // using the original request and uri; a null result is treated like a missing logo.
            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                    product.getLogo(),
                    originalRequest,
                    size,
                    uri,
                    identity
            );
            if (storageData == null) {
                return ProductResponseFactory.getTeamProductHasNoLogoResponse(identity.getLocale());
            }
            HttpHeaders responseHeaders = new HttpHeaders();
            // The stored content type is sent as the Content-Type header so clients can render the
            // file without inspecting it.
            responseHeaders.add("Content-Type", storageData.getFileContentType());
            FileSystemResource content = storageService.getFile(storageData);
            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return ProductResponseFactory.getTeamProductHasNoLogoResponse(identity.getLocale());
        }
    }

    public synchronized ResponseEntity<?> uploadAttachment(
            String id,
            MultipartFile file,
            Identity identity
    ) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product existingProduct = repository.getSingle(id, identity.getTeam().getId());
        if (existingProduct == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // Changes go to a serialization deep copy, so existingProduct stays unchanged as the
        // before-state for trackChanges.
        Product modifiedProduct = SerializationUtils.clone(existingProduct);

        // The attachment is made against the copy, which is the instance that gets saved.
        FileAttachment fileAttachment = fileAttachmentServiceHelper.makeAttachment(file, modifiedProduct, identity);
        modifiedProduct.addFileAttachment(fileAttachment);

        Product savedProduct = repository.save(modifiedProduct);
        productServiceHelper.trackChanges(savedProduct, existingProduct);

        // The upload job is scheduled only after save and change tracking, with the saved product.
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedProduct);

        return ProductResponseFactory.getTeamProductUpdatedResponse(savedProduct, identity.getLocale());
    }

    public ResponseEntity<?> checkAttachment(
            String id,
            String attachmentId,
            Identity identity,
            RequestEntity<?> originalRequest
    ) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product product = repository.getSingle(id, identity.getTeam().getId());
        if (product == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // Attachments are looked up by id within this product only, so an id from another product
        // yields attachment not-found.
        FileAttachment fileAttachment = product.getFileAttachmentById(attachmentId);
        if (fileAttachment == null) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }
        try {
            // The body is 1 when the file exists and 0 when it does not, via
            // BooleanUtils.toInteger; an exception during the check yields attachment not-found
            // instead.
            int result = BooleanUtils.toInteger(
                    fileAttachmentServiceHelper.checkAttachmentFileExists(fileAttachment, originalRequest)
            );
            return new ResponseEntity<>(result, new HttpHeaders(), HttpStatus.OK);
        } catch (Exception e) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    public ResponseEntity<?> downloadAttachment(
            String id,
            String attachmentId,
            SizeVariant size,
            Identity identity,
            RequestEntity<?> originalRequest,
            String uri
    ) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product product = repository.getSingle(id, identity.getTeam().getId());
        if (product == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // A missing attachment and a missing product produce different responses.
        FileAttachment fileAttachment = product.getFileAttachmentById(attachmentId);
        if (fileAttachment == null) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }
        try {
            // Same path as downloadLogo but for a file attachment; null storage data or any
            // exception both end in the attachment not-found response.
            StorageData storageData = fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                    fileAttachment,
                    originalRequest,
                    size,
                    uri,
                    identity
            );
            if (storageData == null) {
                return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
            }
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());
            FileSystemResource content = storageService.getFile(storageData);
            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }
    }

    public synchronized ResponseEntity<?> deleteAttachment(
            String modelId,
            List<String> attachmentIds,
            Identity identity
    ) {
        CouchbaseModelRepository<Product> repository = productRepo.getScopedRepo(identity);

        Product existingProduct = repository.getSingle(modelId, identity.getTeam().getId());
        if (existingProduct == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // Ids that match no attachment of this product are dropped; the request fails only when
        // none match, so a partly valid list deletes the matching ones.
        List<FileAttachment> fileAttachments = attachmentIds.stream()
                .map(existingProduct::getFileAttachmentById)
                .filter(Objects::nonNull)
                .toList();
        if (fileAttachments.isEmpty()) {
            return ProductResponseFactory.getTeamProductAttachmentNotFoundResponse(identity.getLocale());
        }

        // As in uploadAttachment, removals apply to a deep copy so the loaded product remains the
        // before-state.
        Product modifiedProduct = SerializationUtils.clone(existingProduct);
        fileAttachments.forEach(modifiedProduct::removeFileAttachment);

        Product savedProduct = repository.save(modifiedProduct);
        productServiceHelper.trackChanges(savedProduct, existingProduct);

        // Remote delete jobs are scheduled only after the save, one for each removed attachment,
        // so a failed save leaves the remote files in place.
        fileAttachments.forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);

        return ProductResponseFactory.getTeamProductUpdatedResponse(savedProduct, identity.getLocale());
    }
}
