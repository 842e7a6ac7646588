/*
 * Serves inventory items under /api/v2/inventory-items: reading them, storing and changing them,
 * moving their files, importing and exporting. Every handler first passes the @Authenticated
 * permission check, then hands its arguments to InventoryItemResourceService and returns that
 * service's ResponseEntity unchanged. Read endpoints accept either the scoped or the full view
 * permission, while writes need edit, deletes need delete, and file downloads and export each need
 * their own permission. Multipart store and update convert the form object into an
 * InventoryItemStoreRequest and validate it by hand with the caller's locale. The two delete
 * endpoints accept either a single id or a JSON array of ids in one path segment.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.common.validator.constraints.CouchbaseDocumentExists;
import de.solretec.teamversion.edge.controller.rest.request.CopyInventoryItemRequest;
import de.solretec.teamversion.edge.controller.rest.request.CsvFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.InventoryItemResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@Validated
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/inventory-items")
@RequiredArgsConstructor
public class InventoryItemController {
    
    private static final Logger log = LoggerFactory.getLogger(InventoryItemController.class);
    
    protected final InventoryItemResourceService inventoryItemResourceService;
    /**
     * Needed only by store and update, because their bound form object is not the type that
     * carries the constraints, so validation has to run after conversion.
     */
    protected final ValidatorHelper validatorHelper;
    
    /**
     * Get a single inventory item
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {
        return inventoryItemResourceService.get(id, identity);
    }
    
    /**
     * Get a paginated list of inventory items
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params, @RequestParam(name = "customer_id", required = false) String customerId, @RequestParam(name = "product_id", required = false) String productId, @RequestParam(name = "inspection_id", required = false) String inspectionId) {
        // The customer, product and inspection filters are optional and reach the service as null
        // when absent, so any combination, including none, is passed through.
        return inventoryItemResourceService.getPaginated(params, customerId, productId, inspectionId, identity);
    }
    
    /**
     * Get a paginated list with just a single page of inventory items
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/browse/fts/no-pagination")
    public ResponseEntity<?> getSinglePage(@Auth Identity identity, PaginatorParams params) {
        // Takes no customer, product or inspection filters, unlike the other browse endpoints;
        // only the paginator parameters reach the service.
        return inventoryItemResourceService.getPaginatedSinglePage(params, identity);
    }
    
    /**
     * Get the current page number a given item is on
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/browse/fts/page-position")
    public ResponseEntity<?> getPagePosition(@Auth Identity identity, PaginatorParams params, @RequestParam(name = "inventory_item_id", required = true) String inventoryItemId, @RequestParam(name = "customer_id", required = false) String customerId, @RequestParam(name = "product_id", required = false) String productId, @RequestParam(name = "inspection_id", required = false) String inspectionId) {
        // inventory_item_id is required, so a request without it fails parameter binding before
        // this handler runs; the other filters may be null.
        return inventoryItemResourceService.getPagePosition(params, inventoryItemId, customerId, productId, inspectionId, identity);
    }
    
    /**
     * Get a list of inventory items
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity, @RequestParam(name = "customer_id", required = false) String customerId, @RequestParam(name = "product_id", required = false) String productId, @RequestParam(name = "inspection_id", required = false) String inspectionId) {
        // Same optional filters as the paginated browse, but without PaginatorParams, so the
        // service decides how much to return.
        return inventoryItemResourceService.getAll(identity, customerId, productId, inspectionId);
    }
    
    /**
     * Get statuses for inventory items
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/statuses")
    public ResponseEntity<?> getStatuses(@Auth Identity identity) {
        return inventoryItemResourceService.getAvailableStatuses(identity);
    }
    
    /**
     * Are all inventory items already in use for current inspection?
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/are-all-inventory-items-already-in-use")
    public boolean areAllInventoryItemsInUse(@Auth Identity identity, @RequestParam(name = "customer_id", required = true) String customerId, @RequestParam(name = "hierarchy_mode", required = false) String hierarchyMode, @RequestParam(name = "inspection_id", required = true) String inspectionId) {
        // Returns a bare boolean rather than a ResponseEntity, so Spring writes it directly as the
        // response body; customer_id and inspection_id are required, while hierarchy_mode may be
        // null.
        return inventoryItemResourceService.areAllInventoryItemsAlreadyInUsedInCurrentInspection(identity, customerId, hierarchyMode, inspectionId);
    }
    
    /**
     * Get inspection items assigned to the given inventory item
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/{id}/inspection-items")
    public ResponseEntity<?> getInspectionItems(@Auth Identity identity, @PathVariable String id) {
        return inventoryItemResourceService.getInspectionItems(id, identity);
    }
    
    /**
     * Get inspection items assigned to the given inventory item, paginated
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/{id}/inspection-items/browse")
    public ResponseEntity<?> getInspectionItemsPaginated(@Auth Identity identity, @PathVariable String id, PaginatorParams params) {
        return inventoryItemResourceService.getInspectionItemsPaginated(id, params, identity);
    }
    
    /**
     * Get inspection lists related to the given inventory item
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/{id}/inspection-lists")
    public ResponseEntity<?> getInspectionLists(@Auth Identity identity, @PathVariable String id) {
        return inventoryItemResourceService.getInspectionLists(id, identity);
    }
    
    /**
     * Get inspection lists related to the given inventory item, paginated
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED,
            Permission.TEAM_INVENTORY_ITEMS_VIEW,
        }
    )
    @GetMapping("/{id}/inspection-lists/browse")
    public ResponseEntity<?> getInspectionListsPaginated(@Auth Identity identity, @PathVariable String id, PaginatorParams params) {
        return inventoryItemResourceService.getInspectionListsPaginated(id, params, identity);
    }
    
    /**
     * Store a new inventory item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping(path = "", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> store(@Auth Identity identity, InventoryItemStoreFormRequest storeFormRequest, @Valid LogoFileUploadRequest logoFileUpload) {
        // Jackson maps the form-bound fields onto the store request by property name, so a field
        // only arrives if both classes expose it under the same JSON name.
        InventoryItemStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, InventoryItemStoreRequest.class);
        // Runs before the service call, so the service only receives a request that has gone
        // through validation; messages use the caller's locale.
        validatorHelper.validate(storeRequest, identity.getLocale());
        return inventoryItemResourceService.store(storeRequest, logoFileUpload.getLogo(), identity);
    }
    
    /**
     * Update an existing inventory item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping(path = "/{id}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> update(@Auth Identity identity, InventoryItemStoreFormRequest storeFormRequest, @Valid LogoFileUploadRequest logoFileUpload, @PathVariable String id) {
        InventoryItemStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, InventoryItemStoreRequest.class);
        // The path id overrides whatever id the form carried, and it is set before validation so
        // the validated request already carries it.
        storeRequest.setId(id);
        validatorHelper.validate(storeRequest, identity.getLocale());
        return inventoryItemResourceService.update(storeRequest, logoFileUpload.getLogo(), identity);
    }
    
    /**
     * Copy an existing inventory item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity, @PathVariable String id, @Valid @RequestBody CopyInventoryItemRequest copyRequest) {
        // @Valid on the JSON body means the copy request is bean-validated before this line runs.
        return inventoryItemResourceService.copy(id, identity, copyRequest);
    }
    
    /**
     * Repair attachments of an inventory item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity, @PathVariable String id) {
        return inventoryItemResourceService.repairAttachments(id, identity);
    }
    
    /**
     * Delete an inventory item, or several if the id is a JSON list of ids
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_DELETE
    )
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity, @PathVariable String id) {
        // Stays null to signal that the path segment was not a JSON list of strings.
        List<String> ids = null;
        
        try {
            // For example, a segment of ["a","b"] parses into the list a, b, while a plain abc
            // throws and the exception is swallowed, leaving ids null; a segment of [] yields an
            // empty list and still takes the many-ids branch.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {
            });
        } catch (Exception ignored) {
        }
        
        // In the single-id branch, every leading and trailing double quote is stripped, so "abc"
        // becomes abc before reaching destroy.
        return ids != null ? inventoryItemResourceService.destroyMany(ids, identity) : inventoryItemResourceService.destroy(StringUtils.strip(id, "\""), identity);
    }
    
    /**
     * Import inventory items from csv
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping(path = "/{customerId}/import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> importFromCsvFile(@Auth Identity identity, @Valid CsvFileUploadRequest entityUpload, @PathVariable @CouchbaseDocumentExists(repository = CustomerRepository.class) String customerId) {
        // The CSV upload is checked by @Valid, and customerId must name an existing document in
        // CustomerRepository through the method-level constraint; both checks run before the
        // service is called.
        return inventoryItemResourceService.importFromCsvFile(entityUpload.getFile(), customerId, identity);
    }
    
    /**
     * Download inventory item logo
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_FILES_DOWNLOAD
    )
    @GetMapping(path = {"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity, @PathVariable String id, @PathVariable(required = false) SizeVariant size, final HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {
        // Rebuilds the request as a GET RequestEntity from the servlet path, all query parameters
        // and the client's headers, so the service sees what the client sent; size is null when
        // the path without a size segment matched.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        
        // The rebuilt URI string is passed again separately, next to the RequestEntity that
        // already holds it.
        return inventoryItemResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }
    
    /**
     * Check inventory item attachment
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_FILES_DOWNLOAD
    )
    @GetMapping(path = {"/{id}/attachment/{attachmentId}/check"})
    public ResponseEntity<?> checkAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId, final HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {
        // Same rebuilding as for the logo download, but no size variant applies here and the URI
        // string is not passed on by itself.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        
        return inventoryItemResourceService.checkAttachment(id, attachmentId, identity, originalRequest);
    }
    
    /**
     * Download inventory item attachment
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_FILES_DOWNLOAD
    )
    @GetMapping(path = {"/{id}/attachment/{attachmentId}", "/{id}/attachment/{attachmentId}/{size}"})
    public ResponseEntity<?> downloadAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId, @PathVariable(required = false) SizeVariant size, final HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {
        // Rebuilds the request as in the logo download; size is null when the path without a size
        // segment matched.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        
        return inventoryItemResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri);
    }
    
    /**
     * Upload attachment for inventory item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping(path = {"/{id}/attachment"}, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> uploadAttachment(@Auth Identity identity, @PathVariable String id, @Valid FileAttachmentUploadRequest request) {
        // The uploaded file comes out of a request object checked by @Valid, so constraint
        // failures stop the call before this line.
        return inventoryItemResourceService.uploadAttachment(id, request.getFile(), identity);
    }
    
    /**
     * Delete attachment from inventory item; the attachment id may also be a JSON list of ids
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @DeleteMapping(path = {"/{id}/attachment/{attachmentId}"})
    public ResponseEntity<?> deleteAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId) {
        List<String> attachmentIds = null;
        
        try {
            // Unlike delete, a parse failure is not swallowed into null: the raw segment becomes a
            // one-element list, so the service always gets a non-null list. For example, ["x","y"]
            // gives x, y and plain x gives x; quotes are not stripped here.
            attachmentIds = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>() {
            });
        } catch (Exception e) {
            attachmentIds = List.of(attachmentId);
        }
        
        return inventoryItemResourceService.deleteAttachment(id, attachmentIds, identity);
    }
    
    /**
     * Refresh inventory item based on connected inspection item
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EDIT
    )
    @PostMapping(path = {"/{id}/refresh-info-using-connected-inspection-item"})
    public ResponseEntity<?> refreshInfoUsingConnectedInspectionItem(@Auth Identity identity, @PathVariable String id, @RequestBody InspectionItemStoreRequest storeRequest) {
        
        // The body has no @Valid, so it is not bean-validated before it reaches the service.
        return inventoryItemResourceService.refreshInfoUsingConnectedInspectionItem(id, identity, storeRequest);
    }
    
    /**
     * Export inventory items in the requested format
     */
    @Authenticated(
        permission = Permission.TEAM_INVENTORY_ITEMS_EXPORT
    )
    @GetMapping("/export")
    public ResponseEntity<?> export(@Auth Identity identity, @RequestParam String exportFormat, @RequestParam(required = false) String customerId) {
        // exportFormat is required and passed through as a raw string; customerId is optional and
        // null when omitted.
        return inventoryItemResourceService.exportInventoryItems(exportFormat, customerId, identity);
    }
}
