/*
 * Serves the REST operations on a team's inventory items: single, list and paginated reads;
 * create, update, copy and delete; CSV import and export; and logo and file attachment upload,
 * download, check and removal. Each method takes the team from the Identity, loads models through
 * repositories, mostly with the team id, and returns a ResponseEntity built by a response factory,
 * stopping early with a not-found response when a lookup fails. Methods that change an item save
 * it first, pass the saved and the earlier state to trackChanges, and only then schedule remote
 * upload or delete jobs for attachment files. The paginated views of an item's inspection items
 * and inspection lists load everything, then filter, sort with buildOrderding and cut the page in
 * memory. update, uploadAttachment and deleteAttachment are synchronized on the service instance,
 * so these three never run concurrently on the same bean.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.CsvImportHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CopyInventoryItemRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.CustomerResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionListTemplateResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InventoryItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ProductResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.BusinessUtils;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.csv.CsvExportFormat;
import de.solretec.teamversion.edge.controller.rest.service.helper.csv.CsvExporter;
import de.solretec.teamversion.edge.data.mapper.couchbase.InventoryItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.LabelValueMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.util.Strings;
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
 * Spring service bean whose collaborators all arrive through the constructor at the end of the
 * class and are held in final fields, so the bean carries no per-request state apart from the
 * monitor used by its synchronized methods.
 */
@Service
public class InventoryItemResourceService {

    /**
     * Used for CSV parse failures, file download warnings and the date parsing errors in
     * refreshInfoUsingConnectedInspectionItem.
     */
    private final static Logger log = LoggerFactory.getLogger(InventoryItemResourceService.class);

    /**
     * Customer lookups here always pass the team id explicitly instead of going through a scoped
     * repository.
     */
    protected final CustomerRepository              customerRepo;
    
    protected final ProductRepository               productRepo;
    
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    
    /**
     * Used in two ways: through getScopedRepo(identity) for most reads and deletes, and directly
     * for save and for the lookup in refreshInfoUsingConnectedInspectionItem.
     */
    protected final InventoryItemRepository         inventoryItemRepo;
    
    /**
     * Inspection items are read by inventory item id after the owning inventory item has been
     * confirmed to exist in the caller's team.
     */
    protected final InspectionItemRepository        inspectionItemRepo;
    
    protected final InventoryItemServiceHelper      inventoryItemServiceHelper;
    
    protected final InspectionItemServiceHelper     inspectionItemServiceHelper;
    
    protected final InspectionListServiceHelper     inspectionListServiceHelper;
    
    protected final CsvImportHelper                 csvImportHelper;
    
    protected final LogoAttachmentServiceHelper     logoAttachmentServiceHelper;
    
    protected final FileAttachmentServiceHelper     fileAttachmentServiceHelper;
    
    protected final StorageService                  storageService;
    
    protected final RemoteFileJobScheduler          remoteFileJobScheduler;
    
    protected final PreloadService                  preloadService;
    
    protected final PreferencesHelper               preferencesHelper;
    
    protected final BackgroundJobService            backgroundJobService;
    
    protected final I18nHelper                      i18n;
    
    /**
     * Supplies the AttachmentCopyHelper that copy uses to duplicate the logo and file attachments
     * of the source item.
     */
    protected final AttachmentCopyService           attachmentCopyService;
    
    private final MissingAttachmentRepairHelper     missingAttachmentRepairHelper;

    
    /**
     * Looks the item up in the caller's team, resolves its relationships with the full flag set,
     * and picks the found or not-found response depending on whether the lookup returned an item.
     */
    public ResponseEntity<?> get(String id, Identity identity) {
    	// add the full relations
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());

        inventoryItemServiceHelper.resolveRelationships(inventoryItem, identity, true);

        return inventoryItem == null
                ? InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale())
                : InventoryItemResponseFactory.getTeamInventoryItemFoundResponse(inventoryItem, identity.getLocale());
    }

    /**
     * The customer, product and inspection filters go straight to the repository as given;
     * relationships are resolved without the full flag for every returned item before the list
     * response is built.
     */
    public ResponseEntity<?> getAll(Identity identity, String customerId, String productId, String inspectionId) {
    	// dont add the full relations
        List<InventoryItem> inventoryItems =  inventoryItemRepo.getScopedRepo(identity).getAll(
                identity.getTeam().getId(), 
                customerId,
                productId,
                inspectionId);

    	inventoryItemServiceHelper.resolveRelationships(inventoryItems, identity, false);
    	
        return InventoryItemResponseFactory.getTeamInventoryItemsFoundResponse(
                inventoryItems,
                identity.getLocale());
    }

    /**
     * Paging happens in the repository, so relationships are resolved only for the items on the
     * returned page, not for the whole matching set.
     */
    public ResponseEntity<?> getPaginated(PaginatorParams params, String customerId, String productId, String inspectionId, Identity identity) {
    	// dont add the full relations
        PaginatorTyped<InventoryItem> paginatedResult = inventoryItemRepo.getScopedRepo(identity).getPaginated(
                params,
                identity.getTeam().getId(),
                customerId,
                productId,
                inspectionId
        );

    	inventoryItemServiceHelper.resolveRelationships(paginatedResult.getData(), identity, false);
    	
        return InventoryItemResponseFactory.getTeamInventoryItemsFoundResponse(
                paginatedResult,
                identity.getLocale());
    }
    
    /**
     * Same page query but through the highlight-settings variant with its flag set to false; the
     * page is wrapped in a SinglePage before it goes to the response factory, which accepts it as
     * a plain Object.
     */
    public ResponseEntity<?> getPaginatedSinglePage(PaginatorParams params, Identity identity) {
    	// dont add the full relations
        PaginatorTyped<InventoryItem> paginatedResult = inventoryItemRepo.getScopedRepo(identity).getPaginatedWithHighlightSettings(
        		params,
                identity.getTeam().getId(),
                false
        );

    	inventoryItemServiceHelper.resolveRelationships(paginatedResult.getData(), identity, false);

    	// create the single page wrapper
    	Object result = new SinglePage<>(paginatedResult);
    	
        return InventoryItemResponseFactory.getTeamInventoryItemsFoundResponse(
        		result,
                identity.getLocale());
    }

    public ResponseEntity<?> getPagePosition(PaginatorParams params, String inventoryItemId, String customerId, String productId, String inspectionId, Identity identity) {
        // Asks the repository for the page on which the given item falls under these paging
        // parameters and the customer and product filters; the resulting Integer goes into a found
        // response as its payload.
        Integer pagePosition = inventoryItemRepo.getScopedRepo(identity).getPagePosition(params, identity.getTeam().getId(), inventoryItemId, customerId, productId);

        return InventoryItemResponseFactory.getTeamInventoryItemFoundResponse(
        		pagePosition,
                identity.getLocale());
    }

    public ResponseEntity<?> getAvailableStatuses(Identity identity) {
        // The list of statuses comes entirely from the helper; this method only wraps it in a
        // response.
        List<String> statuses = inventoryItemServiceHelper.getAvailableStatuses(identity);

        return InventoryItemResponseFactory.getTeamInventoryItemsStatusesFoundResponse(statuses, identity.getLocale());
    }

    public ResponseEntity<?> getInspectionItems(String inventoryItemId, Identity identity) {
        // The inventory item lookup is scoped to the caller's team and guards the unscoped
        // inspection item query below, so items of another team yield not-found.
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inventoryItemId, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInventoryItemId(inventoryItemId);

        // Relationships are resolved without the full flag here, unlike the paginated variant, and
        // the earliest deadline is set only on the items that remain after the removal step.
        inspectionItemServiceHelper.resolveRelationships(inspectionItems, identity, false);
        
        inspectionItemServiceHelper.removeInspectionItemsWithoutInspection(inspectionItems);
        
        inspectionItems.forEach(inspectionItem -> {
            inspectionItem.setEarliestDeadline(inspectionItemServiceHelper.getEarliestDeadline(inspectionItem));
        });

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(
                inspectionItems, 
                identity.getLocale());
    }

    public ResponseEntity<?> getInspectionItemsPaginated(String inventoryItemId, PaginatorParams params, Identity identity) {
        // Same guard as getInspectionItems; the difference is that everything after it filters,
        // sorts and pages in memory instead of in the repository.
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inventoryItemId, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInventoryItemId(inventoryItemId);

        // Full relationships and metadata are resolved before filtering and sorting, since both
        // run over this in-memory list rather than in a query.
        inspectionItemServiceHelper.resolveRelationships(inspectionItems, identity, true);

        inspectionItemServiceHelper.resolveMetadata(inspectionItems, identity);

        inspectionItemServiceHelper.removeInspectionItemsWithoutInspection(inspectionItems);
        
        inspectionItems.forEach(inspectionItem -> {
            inspectionItem.setEarliestDeadline(inspectionItemServiceHelper.getEarliestDeadline(inspectionItem));
        });

        // Without a filter every inspection item passes; with one, each item is matched by
        // BusinessUtils against the request's filterable fields, and the total used for paging
        // below is the count after this step.
        if (params.hasFilter()) {
            inspectionItems = inspectionItems.stream()
                    .filter(inspectionItem -> BusinessUtils.matchModel(inspectionItem, params.getFilterableFields(), params.getFilter()))
                    .collect(Collectors.toList());
        }
        
        // Only the first sort entry is used and any others are ignored; with none, the list is
        // ordered by updated_at ascending.
        PaginatorParams.SortEntry sortEntry = params.getSortEntries().stream().findFirst()
                .orElseGet(() -> new PaginatorParams.SortEntry("updated_at", PaginatorParams.Direction.ASC));
        
        // Sorts the list in place, which the list produced by the filter step allows.
        inspectionItems.sort(buildOrderding(sortEntry));

        // Pages are 1-based and are cut after filtering and sorting, so the total passed on is the
        // filtered count. For example, 45 items with size 20 split into chunks of 20, 20 and 5,
        // and page 3 returns the last 5. A page beyond the number of chunks returns an empty list.
        List<InspectionItem> inspectionItemsPaged = (inspectionItems.isEmpty() || params.getPage() > Lists.partition(inspectionItems, params.getSize()).size())
                ? List.of() 
                : Lists.partition(inspectionItems, params.getSize()).get(params.getPage() - 1);

        // The page slice and the filtered total are handed to PaginatorTyped, so the page count
        // the client sees reflects the filter and not the number of stored inspection items.
        PaginatorTyped<InspectionItem> paginatedResult = PaginatorTyped.from(inspectionItemsPaged, params, inspectionItems.size());

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }


    public ResponseEntity<?> getInspectionLists(String inventoryItemId, Identity identity) {
        // Guard that keeps the unscoped inspection item query below limited to an inventory item
        // the caller's team owns.
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inventoryItemId, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInventoryItemId(inventoryItemId);

        inspectionItemServiceHelper.resolveRelationships(inspectionItems, identity, true);

        inspectionItemServiceHelper.removeInspectionItemsWithoutInspection(inspectionItems);

        // Flattens the inspection lists of all remaining inspection items into one list. For
        // example, items holding 3 lists, 0 lists and null give 3 lists, because a null list is
        // replaced by an empty one.
        List<InspectionList> inspectionLists = inspectionItems.stream()
                .map(inspectionItem -> {
                    // A serialized deep copy of the parent is made so its inspectionLists can be
                    // cleared without touching the original, whose lists are still being streamed
                    // on the next line; InspectionItem must therefore be Serializable.
                    InspectionItem inspectionItemCloned =  SerializationUtils.clone(inspectionItem);
                    inspectionItemCloned.setInspectionLists(null);
                    return Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.<InspectionList>of()).stream()
                            .peek(inspectionList -> {
                                // Each list gets the list-free copy of its parent as a
                                // back-reference, so the parent attached to a list never carries
                                // the whole set of lists again.
                                inspectionList.setInspectionItem(inspectionItemCloned);
                                // The most dangerous assessment is computed per inspection list
                                // and stored on it before the response is built.
                                inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousAssessment(inspectionList));
                            })
                            .toList();
                })
                .flatMap(Collection::stream)
                .toList();

        return InventoryItemResponseFactory.getTeamInventoryItemInspectionListsFoundResponse(
                inspectionLists, 
                identity.getLocale());
    }

    public ResponseEntity<?> getInspectionListsPaginated(String inventoryItemId, PaginatorParams params, Identity identity) {
        // Same ownership guard as getInspectionLists, after which the lists are built the same way
        // and then filtered, sorted and paged in memory.
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inventoryItemId, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        List<InspectionItem> inspectionItems = inspectionItemRepo.getByInventoryItemId(inventoryItemId);

        inspectionItemServiceHelper.resolveRelationships(inspectionItems, identity, true);

        inspectionItemServiceHelper.removeInspectionItemsWithoutInspection(inspectionItems);

        // Collected with Collectors.toList rather than Stream.toList because Stream.toList returns
        // an unmodifiable list and the sort further down works in place.
        List<InspectionList> inspectionLists = inspectionItems.stream()
            .map(inspectionItem -> {
                InspectionItem inspectionItemCloned =  SerializationUtils.clone(inspectionItem);
                inspectionItemCloned.setInspectionLists(null);
                return Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.<InspectionList>of()).stream()
                        .peek(inspectionList -> {
                            inspectionList.setInspectionItem(inspectionItemCloned);
                            inspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousAssessment(inspectionList));
                        })
                        .toList();
            })
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        // Filtering runs on the flattened inspection lists, so the filterable fields are matched
        // against list models, not inspection items.
        if (params.hasFilter()) {
            inspectionLists = inspectionLists.stream()
                    .filter(inspectionItem -> BusinessUtils.matchModel(inspectionItem, params.getFilterableFields(), params.getFilter()))
                    .collect(Collectors.toList());
        }
        
        // As with the inspection items, only the first sort entry counts and updated_at ascending
        // is the fallback.
        PaginatorParams.SortEntry sortEntry = params.getSortEntries().stream().findFirst()
                .orElseGet(() -> new PaginatorParams.SortEntry("updated_at", PaginatorParams.Direction.ASC));
        
        inspectionLists.sort(buildOrderding(sortEntry));

        // The page is cut after filtering and sorting. For example, 7 lists with size 3 give
        // chunks of 3, 3 and 1; page 3 returns the single last list and page 4 returns an empty
        // list. Lists.partition rejects a size below 1, and the page must be at least 1 for
        // get(page - 1) to hold.
        List<InspectionList> inspectionListsPaged = (inspectionLists.isEmpty() || params.getPage() > Lists.partition(inspectionLists, params.getSize()).size())
                ? List.of() 
                : Lists.partition(inspectionLists, params.getSize()).get(params.getPage() - 1);

        // The total passed on is the filtered count, the same as for inspection items.
        PaginatorTyped<InspectionList> paginatedResult = PaginatorTyped.from(inspectionListsPaged, params, inspectionLists.size());

        return InspectionItemResponseFactory.getInspectionItemsFoundResponse(paginatedResult, identity.getLocale());
    }


    /**
     * Creates an item only after the customer, the optional product and every requested inspection
     * list template have been found in the team; any failed lookup returns its own not-found
     * response before anything is built or saved.
     */
    public ResponseEntity<?> store(InventoryItemStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        Long  teamId   = identity.getTeam().getId();
        // company to assign
        Company customer =  customerRepo.getSingle(
                storeRequest.getCustomerId(),
                teamId);

        if (customer == null) {
            return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
        }

        // The product lookup runs whenever a productId is present, even a blank one. The check
        // below reports not-found only for a non-blank id, so a blank id that finds nothing simply
        // leaves the item without a product.
        Product product = Optional.ofNullable(storeRequest.getProductId())
        		.map(productId -> {
        			// if productId is somehow present do find a product matching to it
        			return productRepo.getSingle(productId, teamId);
        			})
        		.orElse(null);

    	// if productId is somehow present but no product was found
        if (Strings.isNotBlank(storeRequest.getProductId()) && product == null) {
            // Reached only for a non-blank productId with no product in the team, for example an
            // id of a deleted product.
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // A missing list of template ids counts as empty, so getMany is asked for nothing and the
        // size check below passes with 0 against 0.
        List<String> inspectionListTemplatesIds =
                Optional.ofNullable(storeRequest.getInspectionListTemplatesIds())
                        .orElse(List.of());
        List<InspectionListTemplate> inspectionListTemplates =
                inspectionListTemplateRepo.getMany(
                		inspectionListTemplatesIds,
                        teamId);

        // Every requested id must come back: asking for 3 ids and receiving 2 templates rejects
        // the whole request instead of storing the templates that were found.
        if (inspectionListTemplates.size() != inspectionListTemplatesIds.size()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplatesNotFoundResponse(identity.getLocale());
        }

        // create inventory item
        InventoryItem inventoryItem = InventoryItemMapper.toCouchbaseModel(storeRequest, identity);

        // add logo if given
        if (logoFile != null) {
            // The logo attachment is built against the unsaved model; its remote upload is only
            // scheduled after the save below.
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, inventoryItem, identity);
            
            inventoryItem.setLogo(logoAttachment);
        }
        
        // add the label values, note that these are copies of the product label values
        Optional.ofNullable(product)
                .map(Product::getLabelValues)
                .ifPresent(productLabelValues -> {
                	// Each product label value is copied with its editing set to INVENTORY_ITEMS,
                	// so the item gets its own entries rather than sharing the product's objects.
                	List<LabelValue> productLabelValuesCopies = productLabelValues.stream()
                			.map(productLabelValue -> LabelValueMapper.copyFrom(productLabelValue, LabelValue.EditableBy.INVENTORY_ITEMS))
                			.toList();

                    // The copies are put at index 0, ahead of the item's own values. For example,
                    // item values [A] and product values [P1, P2] give [P1, P2, A]. With no list
                    // on the item, the copied list is set as it is.
                    Optional.ofNullable(inventoryItem.getLabelValues())
                            .ifPresentOrElse(
                            		labelValues -> labelValues.addAll(0, productLabelValuesCopies),
                                    () -> inventoryItem.setLabelValues(productLabelValuesCopies));
                });
        
        // The upload is scheduled with the saved item, so the scheduler receives the state the
        // repository returned.
        InventoryItem savedInventoryItem = inventoryItemRepo.save(inventoryItem);

        // schedule storage
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInventoryItem.getLogo(), savedInventoryItem);

        // Customer, product and templates are attached to the saved object only after saving, so
        // the response carries the resolved relations that the save call did not receive.
        savedInventoryItem.setCustomer(customer);
        savedInventoryItem.setProduct(product);
        savedInventoryItem.setInspectionListTemplates(inspectionListTemplates);
        savedInventoryItem.setInspectionListTemplatesIds(inspectionListTemplatesIds);

        return InventoryItemResponseFactory.getTeamInventoryItemCreatedResponse(savedInventoryItem, identity.getLocale());
    }

    /**
     * Read-merge-save under the instance lock: the stored item is loaded, the request merged over
     * it, and the result saved, with trackChanges comparing the saved item against the loaded one.
     */
    public synchronized ResponseEntity<?> update(InventoryItemStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        Long teamId = identity.getTeam().getId();
        // The request carries the id of the item to update; an id not found in the caller's team
        // ends the call with not-found.
        InventoryItem existingInventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(storeRequest.getId(), teamId);

        if (existingInventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        // The customer is mandatory on update just as on create.
        Company customer = customerRepo.getSingle(
                storeRequest.getCustomerId(),
                teamId);

        if (customer == null) {
            return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
        }

        // Same product resolution as in store: a present id is looked up, and only a non-blank id
        // that finds nothing is rejected.
        Product product = Optional.ofNullable(storeRequest.getProductId())
        		.map(productId -> {
        			// if productId is somehow present do find a product matching to it
        			return productRepo.getSingle(productId, teamId);
        			})
        		.orElse(null);

    	// if productId is somehow present but no product was found
        if (Strings.isNotBlank(storeRequest.getProductId()) && product == null) {
            return ProductResponseFactory.getTeamProductNotFoundResponse(identity.getLocale());
        }

        // True when the product is removed or replaced. For example, stored "p1" with requested
        // "p2" is a change, stored "p1" with no product in the request is a change, and a stored
        // blank id with no product in the request is not.
        boolean productChanged =
                        (product == null && Strings.isNotBlank(existingInventoryItem.getProductId()))
                        || (product != null && !product.getId().equals(existingInventoryItem.getProductId()));


        // Templates are checked the same way as on create: all requested ids must resolve in the
        // team.
        List<String> inspectionListTemplatesIds =
                Optional.ofNullable(storeRequest.getInspectionListTemplatesIds())
                        .orElse(List.of());
        List<InspectionListTemplate> inspectionListTemplates =
                inspectionListTemplateRepo.getMany(
                        inspectionListTemplatesIds,
                        teamId);

        // Counts must match exactly; the merge and the template adjustments further down run only
        // after this passes.
        if (inspectionListTemplates.size() != inspectionListTemplatesIds.size()) {
            return InspectionListTemplateResponseFactory.getInspectionListTemplatesNotFoundResponse(identity.getLocale());
        }

        // setup inventory item
        InventoryItem updatedInventoryItem = InventoryItemMapper.merge(storeRequest, existingInventoryItem);

        // finally add any inspection list templates that are potentially orphaned from update
        ((List<String>) Optional.ofNullable(updatedInventoryItem.getInspectionListTemplatesIds()).orElse(new ArrayList<String>()))
        	.addAll(
        			inspectionListTemplateRepo.findOrphanedInspectionListTemplatesIds(
        					existingInventoryItem.getInspectionListTemplatesIds(), 
        					teamId));
        
        // handle product changed
        if (productChanged) {
            // inspection templates
            if (product != null && product.getInspectionListTemplatesIds() != null) {
                // keeps old template ids
                Set<String> oldIds = new HashSet<>(
                    Optional.ofNullable(existingInventoryItem.getInspectionListTemplatesIds())
                            .orElse(List.of())
                );

                // new templates from the product
                Set<String> newIds = new HashSet<>(product.getInspectionListTemplatesIds());

                // combine union
                oldIds.addAll(newIds);

                // On a product change this list replaces the one built by the merge and the orphan
                // step: it holds the existing item's stored template ids plus the new product's.
                // For example, stored [t1, t2] and product [t2, t3] give t1, t2 and t3 once each,
                // in an order the HashSet does not fix.
                updatedInventoryItem.setInspectionListTemplatesIds(new ArrayList<>(oldIds));
            }
            
            // now it gets detailed with the label values tailoring from a products perspective
            Boolean keepLabelValues = storeRequest.getKeepLabelValues();
            // Three outcomes: TRUE keeps every current label value as the item's own; FALSE drops
            // the product-owned ones and takes the new product's; null does the same as FALSE and
            // then carries matching values over from the old item.
            if (Boolean.TRUE.equals(keepLabelValues)) {
                // user wants to keep label/values => set all to INVENTORY_ITEMS
                Optional.ofNullable(updatedInventoryItem.getLabelValues())
                        .ifPresent(labelValues ->
                        	labelValues.stream()
                            .filter(Objects::nonNull)
                            .forEach(lv -> {
                                // With keep set, every label value becomes editable only by
                                // inventory items, stops being a template and gets OWNER as
                                // parent, so it no longer takes the product-side path that the
                                // else branch filters by.
                                lv.setValueEditableBy(LabelValue.EditableBy.INVENTORY_ITEMS);
                                lv.setLabelEditableBy(LabelValue.EditableBy.INVENTORY_ITEMS);
                                lv.setTemplate(false);
                                lv.setParentIs(LabelValue.Parent.OWNER);

                                // Every kept value also gets a fresh unique id.
                                lv.set_id(Utils.getUniqueId());
                            }));
            } else {
                // user dont wants to keep it like the user before, drop, move on to the new products

            	// drop the label values that came from the previous product
                Optional.ofNullable(updatedInventoryItem.getLabelValues())
                	.ifPresent(labelValues -> {
                		// Values whose label is editable by PRODUCTS are dropped. The filtered
                		// result is collected into an ArrayList so the product copies can be
                		// inserted at index 0 below.
                		List<LabelValue> newLabelValues = labelValues.stream()
                	        .filter(Objects::nonNull)
                	        .filter(lv -> lv.getLabelEditableBy() != LabelValue.EditableBy.PRODUCTS)
                	        .collect(Collectors.toCollection(ArrayList::new));
                		updatedInventoryItem.setLabelValues(newLabelValues);
                		});
            	
                // and load the new from the product
                List<LabelValue> productLabelValuesCopies = Optional.ofNullable(product)
                			.map(Product::getLabelValues)
                			.orElse(List.of()).stream()
                			.filter(Objects::nonNull)
                			.map(productLabelValue -> LabelValueMapper.copyFrom(productLabelValue, LabelValue.EditableBy.INVENTORY_ITEMS))
                			.toList();

                // With no label values on the new product, or no product at all, nothing is added
                // and the item keeps only its remaining values.
                if (!productLabelValuesCopies.isEmpty()) {
                	// If the item has no list, a new mutable list is created and set on the item
                	// before the copies go in, so the insert always lands in the list the item
                	// holds.
                	List<LabelValue> neuLabelValues = Optional.ofNullable(updatedInventoryItem.getLabelValues())
                				.orElseGet(() -> {
                					List<LabelValue> nl = new ArrayList<LabelValue>();
                					updatedInventoryItem.setLabelValues(nl);
                					return nl;
                					});
                	// The new product's copies go in front of the item's own values, just as on
                	// create.
                	neuLabelValues.addAll(0, productLabelValuesCopies);
                }

                // maybe the old label -> new value is transferred if label is same, maybe default value overrides this
                if (keepLabelValues == null) {
                    // Label-to-value map from the stored item. Entries with a null label or value
                    // are skipped because Collectors.toMap throws on null values, and on a
                    // repeated label the first value wins.
                    Map<String, String> preserved = Optional.ofNullable(existingInventoryItem.getLabelValues())
                            .orElse(List.of()).stream()
                            .filter(Objects::nonNull)
                            .filter(lv -> lv.getLabel() != null && lv.getValue() != null)
                            .collect(Collectors.toMap(
                                    LabelValue::getLabel,
                                    LabelValue::getValue,
                                    (v1, v2) -> v1));

                    // Only entries whose value is editable by inventory items and whose label is
                    // not receive a carried-over value. For example, a stored "Voltage" = "230"
                    // sets the value of a new entry labelled "Voltage"; labels absent from the map
                    // keep the value they already have.
                    Optional.ofNullable(updatedInventoryItem.getLabelValues())
                            .ifPresent(list ->
                                    list.stream()
                                    .filter(Objects::nonNull)
                                    .filter(lv -> lv.getValueEditableBy() == LabelValue.EditableBy.INVENTORY_ITEMS)
                                    .filter(lv -> lv.getLabelEditableBy() != LabelValue.EditableBy.INVENTORY_ITEMS)
                                    .forEach(lv -> {
                                        String newVal = preserved.get(lv.getLabel());
                                        if (newVal != null) {
                                            lv.setValue(newVal);
                                        }
                                    }));
                }
            }
        }

        // Remote jobs are collected here and run only after the save and trackChanges succeed, so
        // an exception while saving schedules no delete or upload.
        List<Runnable> schedules = new ArrayList<>();

        // drop logo if required
        if (storeRequest.shouldRemoveLogo() || logoFile != null) {
            // The old logo is removed both when removal is requested and when a new file replaces
            // it; the removed attachment is kept for the deferred remote delete.
            LogoAttachment logoAttachment = updatedInventoryItem.removeLogo();

            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }

        // add logo if given
        if (logoFile != null) {
            // A replacement logo is built against the updated model and its upload queued behind
            // the delete of the old one, so the deferred jobs run delete first, then upload.
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, updatedInventoryItem, identity);

            updatedInventoryItem.setLogo(logoAttachment);

            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, updatedInventoryItem));
        }

        // save
        InventoryItem savedInventoryItem = inventoryItemRepo.save(updatedInventoryItem);

        // handle audit logging and functional tracking for entity
        inventoryItemServiceHelper.trackChanges(savedInventoryItem, existingInventoryItem);

        // schedule additional tasks
        schedules.forEach(Runnable::run);

        // As in store, the relations are set on the saved object only for the response.
        savedInventoryItem.setCustomer(customer);
        savedInventoryItem.setProduct(product);
        savedInventoryItem.setInspectionListTemplates(inspectionListTemplates);

        return InventoryItemResponseFactory.getTeamInventoryItemUpdatedResponse(savedInventoryItem, identity.getLocale());
    }

    /**
     * Copies an item and its attachment files. The source attachments are preloaded at full size
     * and waited for, and the resulting loading status, checked against the request's missing
     * attachment policy, decides whether the copy goes ahead and how the attachment copy helper
     * treats files that are missing.
     */
    public ResponseEntity<?> copy(String id, Identity identity, CopyInventoryItemRequest request) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        // does entity exist
        InventoryItem existingInventoryItem = repository.getSingle(id, identity.getTeam().getId());
        // The source must exist in the caller's team before any attachment is preloaded.
        if (existingInventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        // preload the attachments in full size before copying
        List<Attachment> attachments =
        		preloadService.preloadAttachmentsIfNeeded(existingInventoryItem, SizeVariant.FULL, false, identity);
        
        // The loading status read next reflects whatever state the attachments reached when the
        // wait ended, whether loading finished or the timeout expired.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS); // wait at most one minute

        // now check the model if we can create the copy of the team inventory item data, pre load status needs to be available 
        // for decision on how to go on
        LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);
        
	    // check the preload status against the missing attachment policy
	    ResponseEntity<?> response = PreloadResponseHelper.getResponse(
	    		loadingStatus,
	    		request.getMissingAttachmentPolicy(),
	    		identity,
	    		attachment -> {
	    			// Builds the failure response for a missing file, naming the logo file type
	    			// for a logo and the file attachment type for anything else.
	    			if (attachment instanceof LogoAttachment) {
	    	            return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
	    	            		Attachment.DocumentFileType.INVENTORY_ITEM_LOGO.getValue(), 
	    	            		identity.getLocale());
	    			}
	    	            return InventoryItemResponseFactory.getTeamInventoryItemsCopyFailedDueToMissingFileResponse(
	    	            		Attachment.DocumentFileType.INVENTORY_ITEM_FILEATTACHMENT.getValue(), 
	    	            		identity.getLocale());
	    		});
	    
	    // A null response means the policy allows the copy to proceed.
	    if (response != null) {
	    	return response;
	    }
	    
        // create the copy model from the source
        InventoryItem copiedInventoryItem = InventoryItemMapper.copy(existingInventoryItem, identity);

        // choose helper
	    AttachmentCopyHelper attachmentCopyHelper =
	    		attachmentCopyService.getHelper(
	    				copiedInventoryItem.getEloquentType(), 
	    				identity,
	    				Owner.from(identity.getTeam()), 
	    				request.getMissingAttachmentPolicy(), 
	    				loadingStatus);
	    
        // Upload jobs take the saved copy as their argument, because that object exists only after
        // the save further down.
        List<Consumer<InventoryItem>> schedules = new ArrayList<>();

        if (existingInventoryItem.hasLogo()) {
	    	// The logo copy is set on the new item and its upload is queued for after the save.
	    	LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingInventoryItem.getLogo());
	    	
	    	copiedInventoryItem.setLogo(logoAttachmentCopy);
	
	        schedules.add((inventoryItem) -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, inventoryItem));
        }

        if (existingInventoryItem.hasFileAttachments()) {
			existingInventoryItem.getFileAttachments().forEach(fileAttachment -> {
				// The helper can return null for a file attachment, and such an attachment is left
				// out of the copy without failing the request.
				FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
				
				if (fileAttachmentCopy == null) {
					return;
				}
				
				copiedInventoryItem.addFileAttachment(fileAttachmentCopy);
	
		        schedules.add((inventoryItem) -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, inventoryItem));
			});
		}

        // persist
        InventoryItem savedInventoryItem = repository.save(copiedInventoryItem);

        // Every queued upload receives the saved copy; none run if the save throws.
        schedules.forEach(schedule -> schedule.accept(savedInventoryItem));
        
        // complete the entity
        inventoryItemServiceHelper.resolveRelationships(savedInventoryItem, identity, true);

        return InventoryItemResponseFactory.getTeamInventoryItemCopiedResponse(savedInventoryItem, identity.getLocale());
    }
    

	/**
	 * Repairing attachments requires a team admin, and this is checked before the item is even
	 * looked up, so other users get forbidden whether or not the id exists.
	 */
	public ResponseEntity<?> repairAttachments(String id, Identity identity) {
		// additionally permission check
		if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
		}

		// now do it
		CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        // does entity exist
        InventoryItem inventoryItem = repository.getSingle(id, identity.getTeam().getId());
        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }
        
		// The repair helper builds the response itself; this method only guards permission and
		// existence.
		return missingAttachmentRepairHelper.repairAttachments(inventoryItem, identity);
	}

	/**
	 * Deletion of the item together with its attachments is left entirely to the helper once the
	 * item is confirmed in the team.
	 */
	public ResponseEntity<?> destroy(String id, Identity identity) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        InventoryItem inventoryItem = repository.getSingle(id, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        inventoryItemServiceHelper.destroyWithAttachments(inventoryItem, identity);

        return InventoryItemResponseFactory.getTeamInventoryItemDeletedResponse(identity.getLocale());
    }

    /**
     * All-or-nothing: when getMany returns fewer items than ids were given, nothing is deleted and
     * a not-found response is returned. For example, 3 ids with 2 found deletes none.
     */
    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        List<InventoryItem> inventoryItems = repository.getMany(ids, identity.getTeam().getId());
        
        if (inventoryItems.size() != ids.size()) {
            return InventoryItemResponseFactory.getTeamInventoryItemsNotFoundResponse(identity.getLocale());
        }

        inventoryItemServiceHelper.destroyWithAttachments(inventoryItems, identity);

        return InventoryItemResponseFactory.getTeamInventoryItemsDeletedResponse(identity.getLocale());
    }

    /**
     * Parses and checks the whole CSV before anything is saved. A parse or mapping error, more
     * than 1000 rows, or any row with an inconsistent inspection interval rejects the file;
     * otherwise every row becomes a saved item for the given customer.
     */
    public ResponseEntity<?> importFromCsvFile(MultipartFile csvFile, String customerId, Identity identity) {
        List<InventoryItemImportRequest> importRequestModels;

        try {
            // Any exception during parsing or row mapping is caught and logged with its message
            // only, and the client gets the generic invalid-file response.
            importRequestModels = csvImportHelper.parse(csvFile).stream()
                    .map(InventoryItemMapper::toImportRequest)
                    .toList();
        } catch (Exception e) {
            log.error("Could not map CSV file: {}", e.getMessage());

            return InventoryItemResponseFactory.getTeamInventoryItemsImportFileInvalidResponse(identity.getLocale());
        }

        // enforce the import row limit
        if (importRequestModels.stream().count() >= 1000 + 1) {
            // The check is count >= 1001, so exactly 1000 rows are accepted and 1001 rejected; the
            // limit is also passed as the message argument of the translated text.
            String description = i18n.translate(
                    "api.team_inventory_items_import_file_row_limit_reached",
                    new Object[]{1000},
                    identity.getLocale());

            return InventoryItemResponseFactory.getTeamInventoryItemsImportFileRowLimitReachedResponse(description, identity.getLocale());
        }

        csvImportHelper.validate(importRequestModels, identity.getLocale());

        // A row is valid when unit and value are both set, or when the unit is blank and the value
        // is null or 0. For example, "month" with 6 passes, a blank unit with 0 passes, "month"
        // with null fails, and a blank unit with 3 fails. One failing row rejects the whole file.
        boolean hasInvalidInspectionInterval = importRequestModels.stream()
                .anyMatch(req -> {
                    String unit = req.getInspectionIntervalUnit();
                    Integer value = req.getInspectionIntervalValue();

                    boolean unitValid = unit != null && !unit.trim().isEmpty();
                    boolean valueValid = value != null && value != 0;

                    // Valid only if both are valid or both are empty/zero
                    boolean isValid = (unitValid && valueValid) || (!unitValid && (value == null || value == 0));
                    return !isValid;
                });

        if (hasInvalidInspectionInterval) {
            return InventoryItemResponseFactory.getTeamInventoryItemsImportFileInvalidResponse(identity.getLocale());
        }
        
        List<InventoryItem> importedInventoryItems = importRequestModels.stream()
                .map(importRequest -> {
                    // The product is found by its title in the team; with no match the id stays
                    // null and that null goes to getSingle on the next line.
                    String productId = productRepo.getByName(importRequest.getProductTitle(), identity.getTeam().getId())
                            .map(AbstractCouchbaseModel::getId).orElse(null);

                    // Whatever getSingle returns, including null, is handed to the mapper along
                    // with the request and the customer id.
                    Product product = productRepo.getSingle(productId, identity);

                    // Rows are saved one by one in stream order, so an exception on a later row
                    // leaves the rows before it already saved.
                    return InventoryItemMapper.toCouchbaseModel(importRequest, customerId, product, identity);
                })
                .map(inventoryItemRepo::save)
                .toList();

        // The count given to the response is the number of items saved, which at this point equals
        // the number of rows.
        return InventoryItemResponseFactory.getTeamInventoryItemsImportedResponse(
                importedInventoryItems, 
                importedInventoryItems.size(), 
                identity.getLocale());
    }

    /**
     * Returns the logo file at the requested size variant. A missing item, an item without a logo,
     * null storage data or any exception while fetching all return a response, and every case
     * after the item check uses the has-no-logo response.
     */
    public ResponseEntity<?> downloadLogo(String id, Identity identity, SizeVariant size,
    		RequestEntity<?> originalRequest, String uri) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        InventoryItem inventoryItem = repository.getSingle(id, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        if (!inventoryItem.hasLogo()) {
            return InventoryItemResponseFactory.getTeamInventoryItemHasNoLogoResponse(identity.getLocale());
        }

        try {
        	// The helper either supplies storage data for the file or returns null, which is
        	// treated the same as having no logo.
        	StorageData storageData = logoAttachmentServiceHelper
        			.getOrDownloadAttachmentStorageData(
        					inventoryItem.getLogo(),
            				originalRequest,
            				size,
            				uri,
            				identity);
        	
        	if (storageData == null) {
                return InventoryItemResponseFactory.getTeamInventoryItemHasNoLogoResponse(identity.getLocale());
        	}
        	
            HttpHeaders responseHeaders = new HttpHeaders();
            // The content type recorded in the storage data becomes the response's Content-Type
            // header.
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            // Failures are only logged at warn level with the exception message, and the client
            // sees a has-no-logo response instead of an error status.
            log.warn(e.getMessage()); // just print warn
            return InventoryItemResponseFactory.getTeamInventoryItemHasNoLogoResponse(identity.getLocale());
        }
    }

 
	/**
	 * Adds one file attachment under the instance lock. The stored item is cloned first so the
	 * unmodified original can be passed to trackChanges as the earlier state after the clone has
	 * been saved.
	 */
	public synchronized ResponseEntity<?> uploadAttachment(String id, MultipartFile file, Identity identity) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

    	// does entity exist
    	InventoryItem existingInventoryItem = repository.getSingle(id, identity.getTeam().getId());
        if (existingInventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }
        
        // create clone for save
        InventoryItem modifiedInventoryItem = SerializationUtils.clone(existingInventoryItem);

        // add the file
        FileAttachment fileAttachment = fileAttachmentServiceHelper.makeAttachment(file, modifiedInventoryItem, identity);
        // The attachment is built against the clone and added to it; the remote upload is
        // scheduled only after the save and the change tracking.
        modifiedInventoryItem.addFileAttachment(fileAttachment);

        // save the modified one
        InventoryItem savedInventoryItem = repository.save(modifiedInventoryItem);

        // handle audit logging and functional tracking for entity 
        inventoryItemServiceHelper.trackChanges(savedInventoryItem, existingInventoryItem);

        // store finally
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInventoryItem);

        // The saved clone, not the originally loaded item, goes back to the client.
        return InventoryItemResponseFactory.getTeamInventoryItemUpdatedResponse(savedInventoryItem, identity.getLocale());
	}

	/**
	 * Reports whether the attachment's file exists as 1 or 0 in the body, converted by
	 * BooleanUtils.toInteger. Any exception during the check returns attachment-not-found instead
	 * of 0.
	 */
	public ResponseEntity<?> checkAttachment(String id, String attachmentId, Identity identity,
			RequestEntity<?> originalRequest) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        InventoryItem inventoryItem = repository.getSingle(id, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }
        
        // The attachment must belong to this item; an id from another item's attachments yields
        // null and so not-found.
        FileAttachment fileAttachment = inventoryItem.getFileAttachmentById(attachmentId);
        
        if (fileAttachment == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        }
        
        try {
        	// The helper also receives the incoming request.
        	int result = BooleanUtils.toInteger(fileAttachmentServiceHelper.checkAttachmentFileExists(fileAttachment, originalRequest));
            return new ResponseEntity<>(result, new HttpHeaders(), HttpStatus.OK);
        } catch (Exception e) {
            return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        }
	}

	/**
	 * Same lookup chain as downloadLogo but for a single file attachment chosen by id, with
	 * attachment-not-found as the failure response in every case after the item check.
	 */
	public ResponseEntity<?> downloadAttachment(String id, String attachmentId, SizeVariant size, Identity identity,
			RequestEntity<?> originalRequest, String uri) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        InventoryItem inventoryItem = repository.getSingle(id, identity.getTeam().getId());

        if (inventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }
        
        FileAttachment fileAttachment = inventoryItem.getFileAttachmentById(attachmentId);
        
        if (fileAttachment == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        }
        
        try {
        	// A null result means no file could be served, answered the same way as an unknown
        	// attachment.
        	StorageData storageData =
        			fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
        					fileAttachment, 
                    		originalRequest, 
                    		size, 
                    		uri,
                    		identity);

        	if (storageData == null) {
                return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        	}
        	
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, storageData.getFileContentType());

            FileSystemResource content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            // As with the logo, the exception is logged at warn level only and turned into
            // attachment-not-found.
            log.warn(e.getMessage()); // just print warn
            return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        }
	}

	/**
	 * Removes several file attachments in one save. Ids that do not belong to the item are dropped
	 * silently, and only when none match is not-found returned. For example, ids [a, x] where only
	 * a exists removes a.
	 */
	public synchronized ResponseEntity<?> deleteAttachment(String modelId, List<String> attachmentIds, Identity identity) {
    	CouchbaseModelRepository<InventoryItem> repository = inventoryItemRepo.getScopedRepo(identity);

        // does entity exist
        InventoryItem existingInventoryItem = repository.getSingle(modelId, identity.getTeam().getId());
        if (existingInventoryItem == null) {
            return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }

        List<FileAttachment> fileAttachments = attachmentIds.stream().map(existingInventoryItem::getFileAttachmentById).filter(Objects::nonNull).toList();

        if(fileAttachments.isEmpty()) {
            return InventoryItemResponseFactory.getTeamInventoryItemAttachmentNotFoundResponse(identity.getLocale());
        }

        // create clone for save
        InventoryItem modifiedInventoryItem = SerializationUtils.clone(existingInventoryItem);

        //clear the attachments from the cloned model
        fileAttachments.forEach(modifiedInventoryItem::removeFileAttachment);

        // save the modified one
        InventoryItem savedInventoryItem = repository.save(modifiedInventoryItem);

        // handle audit logging and functional tracking for entity
        inventoryItemServiceHelper.trackChanges(savedInventoryItem, existingInventoryItem);

        // schedule the remote delete
        fileAttachments.forEach(remoteFileJobScheduler::scheduleRemoteDeleteFileJob);

        return InventoryItemResponseFactory.getTeamInventoryItemUpdatedResponse(savedInventoryItem, identity.getLocale());
	}

    /**
     * Asks the repository whether every relevant inventory item of the team is already used in the
     * given inspection. A non-blank hierarchy mode widens the customer to the ids the customer
     * repository returns for that mode; otherwise the list holds just the customer id, or is empty
     * when that id is blank.
     */
    public boolean areAllInventoryItemsAlreadyInUsedInCurrentInspection(Identity identity, String customerId, String hierarchyMode,
	String inspectionId) {
    	Long teamId = identity.getTeam().getId();
    	
    	List<String> customerIds =
    			Strings.isNotBlank(hierarchyMode)
    				? customerRepo.getRelevantCustomerIds(customerId, CustomerHierarchyMode.fromValue(hierarchyMode), teamId)
    				: Strings.isNotBlank(customerId) ? List.of(customerId) : List.of();
    	    
		return inventoryItemRepo.getScopedRepo(identity).checkIfAllAreUsedInInspection(teamId, customerIds, inspectionId);
	}


	/**
	 * Builds a Guava Ordering from one sort entry. Two keys are special: "inspection" compares the
	 * inspection code and, on a tie, the inspection name; "most_dangerous_assessment" compares by
	 * dangerment grade. Any other key is passed as a field path to BusinessUtils.compareModel.
	 */
	protected <T extends CouchbaseModel> Ordering<T> buildOrderding(PaginatorParams.SortEntry sortEntry) {
		// build an ordering dynamically via sort entry from the request
        Ordering<T> ordering = new Ordering<>() {
            @Override
            public int compare(T lhs, T rhs) {
                // The sort key is read on each comparison from the captured entry; the branches
                // below then pick the comparison.
                String field = sortEntry.getSort();

                int compare = 0;
                if (field.equals("inspection")) {
                    compare = BusinessUtils.compareModel("inspection.code", lhs, rhs);

                    // Name only breaks ties in code. For example, two inspections with code "A1"
                    // are ordered by name, while codes "A1" and "B2" decide on their own.
                    if (compare == 0) {
                        compare = BusinessUtils.compareModel("inspection.name", lhs, rhs);
                    }
                    return compare;
                } else if (field.equals("most_dangerous_assessment")) {
                    return BusinessUtils.compareModel("most_dangerous_assessment.dangerment_grade", lhs, rhs);
                } else {
                    compare = BusinessUtils.compareModel(field, lhs, rhs);
                }

                return compare;
            }
        };

        // A descending entry reverses the whole ordering, including the code-then-name tie-break;
        // any other direction keeps ascending order.
        if (sortEntry.getDirection() == PaginatorParams.Direction.DESC) {
            ordering = ordering.reverse();
        }
		return ordering;
	}
    
    
    /**
     * refresh the inventory item connected to an inspection item with the values of the inspection item store request
     * @param id id of the inspection item
     * @param identity
     * @param storeRequest
     */
    public ResponseEntity<?> refreshInfoUsingConnectedInspectionItem(String id, Identity identity, InspectionItemStoreRequest storeRequest) {
        // The inspection item is fetched through the repository with the identity.
        InspectionItem existingInspectionItem = inspectionItemRepo.getSingle(id, identity);

        if (existingInspectionItem == null) {
            return InspectionItemResponseFactory.getInspectionItemNotFoundResponse(identity.getLocale());
        }

        // The connected inventory item is loaded by its id and the team id through the repository
        // directly, not through getScopedRepo.
        InventoryItem inventoryItem = inventoryItemRepo.getSingle(existingInspectionItem.getInventoryItemId(), identity.getTeam().getId());

        if (inventoryItem == null) {
        	return InventoryItemResponseFactory.getTeamInventoryItemNotFoundResponse(identity.getLocale());
        }
        
        // The copy is taken before relationships are resolved and fields are changed, so
        // trackChanges compares against the item as loaded.
        InventoryItem originalInventoryItem = SerializationUtils.clone(inventoryItem);

        inventoryItemServiceHelper.resolveRelationships(inventoryItem, identity, true);

        // update values from storeRequest
        inventoryItem.setStatus(storeRequest.getStatus());
        inventoryItem.setLocation(storeRequest.getLocation());
        inventoryItem.setInspectionInterval(storeRequest.getInspectionInterval());

        // handle next inspection date with potential null parsing
        try {
            // A null or empty raw string clears the date; only a non-empty string is parsed. A
            // parse error returns 400 with a plain text message before anything is saved, though
            // status, location and interval were already changed in memory.
            if (storeRequest.getNextInspectionDateRaw() != null && !storeRequest.getNextInspectionDateRaw().isEmpty()) {
                inventoryItem.setNextInspectionDate(storeRequest.getNextInspectionDate());
            } else {
                inventoryItem.setNextInspectionDate(null);
            }
        } catch (Exception e) {
            log.error("Error parsing Next Inspection Date: {}", storeRequest.getNextInspectionDateRaw(), e);
            return ResponseEntity.badRequest().body("Invalid Next Inspection Date format.");
        }

        // handle inspection date with potential null parsing
        try {
            // Same rule for the last inspection date: empty clears it and a bad format returns 400
            // without saving.
            if (storeRequest.getInspectionDateRaw() != null && !storeRequest.getInspectionDateRaw().isEmpty()) {
                inventoryItem.setLastInspectionDate(storeRequest.getInspectionDate());
            } else {
                inventoryItem.setLastInspectionDate(null);
            }
        } catch (Exception e) {
            log.error("Error parsing Last Inspection Date: {}", storeRequest.getInspectionDateRaw(), e);
            return ResponseEntity.badRequest().body("Invalid Last Inspection Date format.");
        }

        // save changes
        InventoryItem savedInventoryItem = inventoryItemRepo.save(inventoryItem);

        // handle audit logging and functional tracking for entity
        inventoryItemServiceHelper.trackChanges(savedInventoryItem, originalInventoryItem);

        return InventoryItemResponseFactory.getTeamInventoryItemUpdatedResponse(savedInventoryItem, identity.getLocale());
    }


    /**
     * Exports the team's inventory items for one customer as CSV. The exporter writes to a
     * temporary file, the bytes are read back, the file is deleted, and the bytes are returned as
     * text/csv; any Throwable along the way ends in the export-failed response.
     */
    public ResponseEntity<?> exportInventoryItems(String exportFormat, String customerId, Identity identity) {
        // Product and inspection filters are passed as null, so only the customer filter is set
        // for the export.
        List<InventoryItem> inventoryItems =
                inventoryItemRepo.getScopedRepo(identity).getAll(
                        identity.getTeam().getId(),
                        customerId,
                        null,
                        null);

        inventoryItemServiceHelper.resolveRelationships(inventoryItems, identity, false);

        String tempDirPath = storageService.getLocalAppdataPath() + "tmp/";
        // The file name is the current time in milliseconds plus ".csv", placed under the tmp
        // folder of the local app data path.
        String tempFileName = System.currentTimeMillis() + ".csv";
        Path tempFilePath = Path.of(tempDirPath + tempFileName);

        CsvExportFormat csvExportFormat = CsvExportFormat.parseValue(exportFormat);
        
        // Only the Extended format selects the extended exporter; every other parsed value falls
        // back to the standard one.
        CsvExporter csvExporter = (csvExportFormat == CsvExportFormat.Extended)
                ? CsvExporter.getExtendedExporter()
                : CsvExporter.getStandardExporter();

        try {
            // The whole export is read into memory, so the response holds the complete CSV as one
            // byte array.
            csvExporter.export(inventoryItems, tempFilePath);

            // Read the exported file into a byte array
            byte[] csvBytes = Files.readAllBytes(tempFilePath);

            // Delete the temp file
            Files.delete(tempFilePath);

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, "text/csv");

            return new ResponseEntity<>(csvBytes, responseHeaders, HttpStatus.OK);
        } catch (Throwable e) {
            return InventoryItemResponseFactory.getTeamInventoryItemsExportFailedResponse(identity.getLocale());
        }
    }

	/**
	 * Spring supplies every collaborator through this constructor, and each one is stored
	 * unchanged in its final field.
	 */
	public InventoryItemResourceService(final CustomerRepository customerRepo,
			final ProductRepository productRepo,
			final InspectionListTemplateRepository inspectionListTemplateRepo, 
			final InventoryItemRepository inventoryItemRepo,
			final InspectionItemRepository inspectionItemRepo,
			final InventoryItemServiceHelper inventoryItemServiceHelper,
			final InspectionItemServiceHelper inspectionItemServiceHelper,
			final InspectionListServiceHelper inspectionListServiceHelper,
			final CsvImportHelper csvImportHelper,
			final LogoAttachmentServiceHelper logoAttachmentServiceHelper, 
			final FileAttachmentServiceHelper fileAttachmentServiceHelper,
			final StorageService storageService, 
			final RemoteFileJobScheduler remoteFileJobScheduler,
			final PreloadService preloadService,
			final PreferencesHelper preferencesHelper,
			final BackgroundJobService backgroundJobService, 
			final I18nHelper i18n,
			final AttachmentCopyService attachmentCopyService,
			final MissingAttachmentRepairHelper missingAttachmentRepairHelper) {
		this.customerRepo = customerRepo;
		this.productRepo = productRepo;
		this.inspectionListTemplateRepo = inspectionListTemplateRepo;
		this.inventoryItemRepo = inventoryItemRepo;
		this.inspectionItemRepo = inspectionItemRepo;
		this.inventoryItemServiceHelper = inventoryItemServiceHelper;
		this.inspectionItemServiceHelper = inspectionItemServiceHelper;
		this.inspectionListServiceHelper = inspectionListServiceHelper;
		this.csvImportHelper = csvImportHelper;
		this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
		this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
		this.storageService = storageService;
		this.remoteFileJobScheduler = remoteFileJobScheduler;
		this.preloadService = preloadService;
		this.preferencesHelper = preferencesHelper;
		this.backgroundJobService = backgroundJobService;
		this.i18n = i18n;
		this.attachmentCopyService = attachmentCopyService;
		this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
	}
}
