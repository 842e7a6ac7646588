/*
 * Exposes inspection-item operations under /api/v2/inspection-items as a Spring REST controller
 * whose handlers each forward to InspectionItemResourceService and return its result unchanged.
 * Before forwarding, handlers only shape the request lightly. They turn an optional query
 * parameter's presence into a flag, resolve a localized copy label, stamp the path id onto the
 * update body and validate it, and read an attachment path segment as either a JSON id list or one
 * id. For file downloads and checks they rebuild the incoming GET as a RequestEntity from the
 * request path, query parameters and headers. The controller holds no mutable state; its four
 * collaborators arrive through the constructor and stay final.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CopyModeRequest;
import de.solretec.teamversion.edge.controller.rest.request.CreateFromExistingInspectionItemRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemRefreshRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.InspectionItemResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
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
@RequestMapping("/api/v2/inspection-items")
public class InspectionItemController {

    private static final Logger log = LoggerFactory.getLogger(InspectionItemController.class);

    /**
     * Each handler in this class delegates here and returns exactly what the service returns.
     */
    protected final InspectionItemResourceService inspectionItemResourceService;
    protected final ValidatorHelper               validatorHelper;
    /**
     * Read only in copy, to look up the user's APP_LOCALE preference.
     */
    protected final PreferencesHelper             preferencesHelper;
    /**
     * Used only in copy, to translate the common.label_copy key.
     */
    protected final I18nHelper                    i18n;

    /**
     * Returns a reduced view of one item; including inspection list templates is opt-in through
     * the withInspectionListTemplates query parameter.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping("/{id}/minified")
    public ResponseEntity<?> getMinified(@Auth Identity identity,
                                         @PathVariable String id,
                                         @RequestParam(name = "withInspectionListTemplates", required = false) String withIlt) {

        // Only presence matters: ?withInspectionListTemplates=false still yields true because the
        // value is non-null, and omitting the parameter yields false.
        boolean withInspectionListTemplates = Objects.nonNull(withIlt);

        return inspectionItemResourceService.getMinified(id, identity, withInspectionListTemplates);
    }

    /**
     * Delegates the template lookup for this item id to the service with no extra shaping.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping("/{id}/inspection-list-templates")
    public ResponseEntity<?> getInspectionListTemplates(@Auth Identity identity,
                                                        @PathVariable String id) {
        return inspectionItemResourceService.getInspectionListTemplates(id, identity);
    }

    /**
     * The body is optional, so copyMode is null when the client sends none, and the service
     * receives that null.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity,
                                  @PathVariable String id,
                                  @RequestBody(required = false) CopyModeRequest copyMode) {

        // The locale comes from the APP_LOCALE preference, with the identity's own locale as the
        // fallback default passed to getOrDefault.
        Locale locale   = this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_LOCALE, Locale.class, identity.getLocale());
        // The label is translated here, within the request, and handed to the service as a plain
        // string together with the copy mode.
        String copyText = this.i18n.translate("common.label_copy", locale);

        return inspectionItemResourceService.copy(id, identity, copyText, copyMode);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping("/{id}")
    public ResponseEntity<?> update(@Auth Identity identity,
                                    @RequestBody InspectionItemStoreRequest storeRequest,
                                    @PathVariable String id) {

        // The path id overwrites any id in the body, so the URL decides which item is updated.
        // This must come before validation so that rules inspecting the id see the path value.
        storeRequest.setId(id);

        // Runs before the service call and uses the identity's locale, not the APP_LOCALE
        // preference that copy uses.
        this.validatorHelper.validate(storeRequest, identity.getLocale());

        return inspectionItemResourceService.update(storeRequest, identity);
    }

    /**
     * Creates an item for newInspectionId based on the existing item id. Spring validates the body
     * before this method runs.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = "/{id}/create-from-existing-inspection-item/{newInspectionId}")
    public ResponseEntity<?> createFromExistingInspectionItem(@Auth Identity identity,
                                                              @PathVariable String id,
                                                              @PathVariable String newInspectionId,
                                                              @Valid @RequestBody CreateFromExistingInspectionItemRequest request) {
        return this.inspectionItemResourceService.createFromExistingInspectionItem(id, newInspectionId, identity, request);
    }

    /**
     * Returns a bare boolean instead of a ResponseEntity. Both query parameters are required, so
     * Spring rejects the request before this method runs when either is missing.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping("/are-all-inspection-items-already-in-use")
    public boolean areAllInspectionItemsAlreadyInUse(@Auth Identity identity,
                                                     @RequestParam(name = "inspection_id", required = true) String inspectionId,
                                                     @RequestParam(name = "customer_id", required = true) String customerId) {
        return this.inspectionItemResourceService.areAllInspectionItemsAlreadyInUse(inspectionId, customerId, identity);
    }

    /**
     * PaginatorParams has no annotation, so Spring binds it from query parameters by property
     * name. inspection_id is required, while customer_id may reach the service as null.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params,
                                          @RequestParam(name = "customer_id", required = false) String customerId,
                                          @RequestParam(name = "inspection_id", required = true) String inspectionId) {
        return inspectionItemResourceService.getPaginated(params, customerId, inspectionId, identity);
    }

    /**
     * Every filter here is optional and absent ones reach the service as null, so the service
     * decides how a call with no filters at all behaves.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping("/browse-extended/fts")
    public ResponseEntity<?> getPaginatedExtended(@Auth Identity identity, PaginatorParams params,
                                                  @RequestParam(name = "customer_id", required = false) String customerId,
                                                  @RequestParam(name = "inspection_id", required = false) String inspectionId,
                                                  @RequestParam(name = "product_id", required = false) String productId,
                                                  @RequestParam(name = "inventory_item_id", required = false) String inventoryItemId) {
        return this.inspectionItemResourceService.getPaginatedExtended(params, customerId, inspectionId, productId, inventoryItemId, identity);
    }

    /**
     * The mapping without {size} leaves size null. For example, /42/logo gives null, while
     * /42/logo/{size} converts that segment to a SizeVariant.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity,
                                          @PathVariable String id,
                                          @PathVariable(required = false) SizeVariant size,
                                          HttpServletRequest request,
                                          @RequestHeader HttpHeaders headers,
                                          @RequestParam MultiValueMap<String, String> params) {

        // getRequestURI excludes the query string, so the query parameters are appended again. A
        // request to /api/v2/inspection-items/42/logo?v=3 gives
        // /api/v2/inspection-items/42/logo?v=3, with no scheme or host.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                                         .queryParams(params)
                                         .build()
                                         .toUriString();

        // Wraps that URI and every incoming header in a GET RequestEntity so the service works
        // from the client's original request; the same URI string is also passed separately below.
        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return this.inspectionItemResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }

    /**
     * Builds the same RequestEntity as the downloads but passes the service no size and no
     * separate URI string.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping(path = "/{id}/attachment/{attachmentId}/check")
    public ResponseEntity<?> checkAttachment(@Auth Identity identity,
                                              @PathVariable String id,
                                              @PathVariable String attachmentId,
                                              HttpServletRequest request,
                                              @RequestHeader HttpHeaders headers,
                                              @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();

        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return inspectionItemResourceService.checkAttachment(id, attachmentId, identity, originalRequest);
    }

    /**
     * The optional size segment is null on the mapping without {size}; otherwise the flow matches
     * downloadLogo, plus the attachment id.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/attachment/{attachmentId}", "/{id}/attachment/{attachmentId}/{size}"})
    public ResponseEntity<?> downloadAttachment(@Auth Identity identity,
                                                @PathVariable String id,
                                                @PathVariable String attachmentId,
                                                @PathVariable(required = false) SizeVariant size,
                                                HttpServletRequest request,
                                                @RequestHeader HttpHeaders headers,
                                                @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();

        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return this.inspectionItemResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri);
    }

    /**
     * The multipart form is bound into FileAttachmentUploadRequest by field name and validated
     * before the method runs; only its file is forwarded.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/attachment", consumes = "multipart/form-data")
    public ResponseEntity<?> uploadAttachment(@Auth Identity identity,
                                              @PathVariable String id,
                                              @Valid FileAttachmentUploadRequest request) {
        return this.inspectionItemResourceService.uploadAttachment(id, request.getFile(), identity);
    }

    /**
     * The attachmentId segment accepts either a single id or a JSON array of ids, so one endpoint
     * serves single and bulk deletion.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DELETE)
    @DeleteMapping(path = "/{id}/attachment/{attachmentId}")
    public ResponseEntity<?> deleteAttachment(@Auth Identity identity,
                                              @PathVariable String id,
                                              @PathVariable String attachmentId) {
        List<String> attachmentIds = null;

        // Any failure to read the segment as a JSON list of strings falls back to a one-element
        // list. For example, ["a","b"] becomes [a, b], while a plain id such as abc is not JSON
        // and becomes [abc].
        try {
            //try parse uuid's array of 'id' attachment for bulk deletion
            attachmentIds = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            //one elem array with 'id' attachment for deletion
            attachmentIds = List.of(attachmentId);
        }

        return this.inspectionItemResourceService.deleteAttachment(id, attachmentIds, identity);
    }

    /**
     * Same URI and header rebuilding as downloadLogo, forwarded to the product-logo download
     * instead.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/productlogo", "/{id}/productlogo/{size}"})
    public ResponseEntity<?> downloadProductLogo(@Auth Identity identity,
                                                 @PathVariable String id,
                                                 @PathVariable(required = false) SizeVariant size,
                                                 HttpServletRequest request,
                                                 @RequestHeader HttpHeaders headers,
                                                 @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                                         .queryParams(params)
                                         .build()
                                         .toUriString();

        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return this.inspectionItemResourceService.downloadProductLogo(id, identity, size, originalRequest, uri);
    }

    /**
     * Mirrors checkAttachment for the product-attachment path, again passing no size and no
     * separate URI string.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping(path = "/{id}/product-attachment/{attachmentId}/check")
    public ResponseEntity<?> checkProductAttachment(@Auth Identity identity,
                                              @PathVariable String id,
                                              @PathVariable String attachmentId,
                                              HttpServletRequest request,
                                              @RequestHeader HttpHeaders headers,
                                              @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();

        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return inspectionItemResourceService.checkProductAttachment(id, attachmentId, identity, originalRequest);
    }

    /**
     * Mirrors downloadAttachment for the product-attachment path, including the optional size
     * segment and the separate URI argument.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/product-attachment/{attachmentId}", "/{id}/product-attachment/{attachmentId}/{size}"})
    public ResponseEntity<?> downloadProductAttachment(@Auth Identity identity,
                                                       @PathVariable String id,
                                                       @PathVariable String attachmentId,
                                                       @PathVariable(required = false) SizeVariant size,
                                                       HttpServletRequest request,
                                                       @RequestHeader HttpHeaders headers,
                                                       @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();

        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                                                        .headers(headers)
                                                        .build();

        return this.inspectionItemResourceService.downloadProductAttachment(id, attachmentId, size, identity, originalRequest, uri);
    }

    /**
     * Spring validates the body before the refresh for this item id is delegated.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = "/{id}/refresh-using-connected-inventory-item")
    public ResponseEntity<?> refreshUsingConnectedInventoryItem(@Auth Identity identity,
                                                                @PathVariable String id,
                                                                @Valid @RequestBody InspectionItemRefreshRequest request) {
        return this.inspectionItemResourceService.refreshUsingConnectedInventoryItem(id, identity, request);
    }

    /**
     * Takes no body; the service does all the work for the given id.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity,
                                               @PathVariable String id) {
        return this.inspectionItemResourceService.repairAttachments(id, identity);
    }

    /**
     * This is the only constructor, so Spring injects all four collaborators through it.
     */
    public InspectionItemController(final InspectionItemResourceService inspectionItemResourceService,
                                    final ValidatorHelper validatorHelper,
                                    final PreferencesHelper preferencesHelper,
                                    final I18nHelper i18n) {
        this.inspectionItemResourceService = inspectionItemResourceService;
        this.validatorHelper = validatorHelper;
        this.preferencesHelper = preferencesHelper;
        this.i18n = i18n;
    }

}
