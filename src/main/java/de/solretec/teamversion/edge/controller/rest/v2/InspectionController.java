/*
 * Exposes inspection operations under one REST path prefix, and almost every handler is a thin
 * adapter: it takes the caller's Identity resolved by @Auth, turns path variables, query
 * parameters, JSON bodies or multipart forms into the arguments InspectionResourceService expects,
 * and returns that service's ResponseEntity unchanged. The attachment handlers share one set of
 * service methods and differ only in the Attachment.Type they pass: file attachment, report,
 * inspector signature or customer signature. Download and check handlers rebuild the incoming URI
 * and headers into a GET RequestEntity and hand it to the service. The two refresh handlers
 * instead consult ConnectivityMonitor and, only when online, forward the raw request through the
 * inherited rest service invoker, while inspector reassignment goes to
 * RemoteUpdateInspectorService.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentsUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionInspectionItemsStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.UserDefinedUploadAttributesFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.request.ZipFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.InspectionResourceService;
import de.solretec.teamversion.edge.controller.rest.service.helper.UserDefinedUploadAttributes;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.service.RemoteUpdateInspectorService;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseReplicatorService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.web.util.UriComponentsBuilder.fromUriString;

/**
 * The class-level mapping prefixes every method path, so "/{id}/copy" below answers at
 * /api/v2/inspections/{id}/copy.
 */
@UserAgentRestricted
@MDCAware
@Slf4j
@RestController
@RequestMapping(path = "/api/v2/inspections")
public class InspectionController extends AbstractRestController {

    /**
     * The controller keeps no per-request state of its own; every field is a final collaborator
     * set once in the constructor, so handlers only read them.
     */
    protected final InspectionResourceService inspectionResourceService;
    /**
     * Read only by refreshable and refresh, which forward nothing unless its status is exactly
     * ONLINE.
     */
    protected final ConnectivityMonitor connectivityMonitor;
    /**
     * Used only by updateInspector; every other inspection change goes through
     * inspectionResourceService.
     */
    protected final RemoteUpdateInspectorService remoteUpdateInspectorService;
    protected final CouchbaseReplicatorService couchbaseReplicatorService;
    /**
     * Used only by uploadReport, to validate the user-defined upload attributes in the caller's
     * locale.
     */
    protected final ValidatorHelper validatorHelper;

    /**
     * The read-only endpoints list both view permissions under anyPermission rather than a single
     * permission; the lookup itself receives the identity together with the id.
     */
    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = "/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {
        return inspectionResourceService.get(id, identity);
    }

    /**
     * Requires the file-download permission rather than a view permission, unlike the plain
     * single-inspection read above.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = "/{id}/fullInspection")
    public ResponseEntity<?> getSingleFull(@Auth Identity identity, @PathVariable String id) {
        return inspectionResourceService.getSingleFull(id, identity);
    }

    /**
     * Two paths map here, and the second only adds a skipPreload segment whose value is never
     * read: /{id}/getInspectionForReportCreation/false still passes true, and only omitting the
     * segment passes false.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/getInspectionForReportCreation", "/{id}/getInspectionForReportCreation/{skipPreload}" })
    public ResponseEntity<?> getInspectionForReportCreation(@Auth Identity identity, @PathVariable String id, @PathVariable(required = false) String skipPreload) {
        return inspectionResourceService.getInspectionForReportCreation(id, skipPreload != null, identity);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = { "/browse/fts" })
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params) {
        return inspectionResourceService.getPaginated(params, identity, false, true);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = { "/browse/fts/no-pagination" })
    public ResponseEntity<?> getSinglePage(@Auth Identity identity, PaginatorParams params) {
        // Same service method and parameter binding as getPaginated; only the two boolean flags
        // differ.
        return inspectionResourceService.getPaginated(params, identity, true, false);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity) {
        return inspectionResourceService.getAll(identity);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = "/statuses")
    public ResponseEntity<?> getStatuses(@Auth Identity identity) {
        // Statuses are fetched per identity, so two callers may receive different lists from the
        // same endpoint.
        return inspectionResourceService.getAvailableStatuses(identity);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = { "/{id}/inspection-item-by-inventory-item-id/{inventoryItemId}" })
    public ResponseEntity<?> getInspectionItemByInventoryItemId(@Auth Identity identity, @PathVariable String id, @PathVariable String inventoryItemId) {
        // Both the inspection id and the inventory item id come from the path and are passed in
        // that order before the identity.
        return inspectionResourceService.getInspectionItemByInventoryItemId(id, inventoryItemId, identity);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = { "/{id}/inspection-items" })
    public ResponseEntity<?> getInspectionItems(@Auth Identity identity, @PathVariable String id) {
        return inspectionResourceService.getInspectionItems(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = { "/{id}/inspection-items" })
    public ResponseEntity<?> updateInspectionItems(@Auth Identity identity, @PathVariable String id, @Valid @RequestBody InspectionInspectionItemsStoreRequest storeRequest) throws InterruptedException {
        // The path id overwrites any id in the body before the call, so the URL decides which
        // inspection is changed; the id is also passed separately. InterruptedException is
        // declared because the service call declares it.
        storeRequest.setId(id);
        return inspectionResourceService.updateInspectionItems(id, storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping
    public ResponseEntity<?> store(@Auth Identity identity, @Valid @RequestBody InspectionStoreRequest storeRequest) {
        // Creates a new inspection; no id comes from the path, so any id in the body reaches the
        // service as sent.
        return inspectionResourceService.store(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(path = "/store-limit-check")
    public ResponseEntity<?> storeLimitCheck(@Auth Identity identity, @Valid @RequestBody InspectionStoreRequest storeRequest) {
        // Takes the same validated body as store but calls the limit check instead of storing.
        return inspectionResourceService.storeLimitCheck(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(path = "/{id}")
    public ResponseEntity<?> update(@Auth Identity identity, @Valid @RequestBody InspectionStoreRequest storeRequest, @PathVariable String id) {
        // As in updateInspectionItems, the path id replaces any id in the body, so the body cannot
        // redirect the update to another inspection.
        storeRequest.setId(id);
        return inspectionResourceService.update(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @GetMapping(path = { "/update-store-limit-check/{inspectionId}" })
    public ResponseEntity<?> updateStoreLimitCheck(@Auth Identity identity, @PathVariable String inspectionId, @RequestParam(required = false) String inspectorId) {
        Long inspectorLongId = null;
        // The optional inspectorId is parsed leniently: inspectorId=42 yields 42L, while a missing
        // parameter (parseLong(null) throws NumberFormatException) or a non-numeric one such as
        // abc is swallowed and leaves null, so the service cannot tell missing from malformed.
        try {
            inspectorLongId = Long.parseLong(inspectorId);
        } catch(Exception ignored) {}
        return inspectionResourceService.updateLimitCheck(inspectionId, inspectorLongId, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_CONTRACT_EDIT)
    @PostMapping(path = "/{id}/inspector-background")
    public ResponseEntity<?> updateInspector(@Auth Identity identity, @RequestBody Map<String, Object> body, @PathVariable String id) {
        // inspector_id is read from a free-form map, so any JSON type works if its toString parses
        // as a long: 7 and "7" both give 7L, and an absent or null key gives null. A value such as
        // 7.5 or "x" throws NumberFormatException, which nothing here catches.
        Long inspectorId = body.get("inspector_id") != null ? Long.parseLong(body.get("inspector_id").toString()) : null;
        return remoteUpdateInspectorService.updateInspector(id, inspectorId, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(path = "/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity, @PathVariable String id, @RequestParam(required = false) Object exact, @Valid @RequestBody CopyInspectionRequest request) {
        // Only the presence of the exact query parameter is checked: ?exact=false still yields
        // exactCopy true, and omitting the parameter yields false.
        final boolean exactCopy = Objects.nonNull(exact);
        return inspectionResourceService.copy(id, identity, exactCopy, request);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(path = "/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity, @PathVariable String id) {
        // Takes no body; the service works from the inspection id and the identity alone.
        return inspectionResourceService.repairAttachments(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_DELETE)
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity, @PathVariable String id) {
        List<String> ids = null;
        // The id segment may hold a JSON array of ids: ["a","b"] parses into a two-element list
        // and goes to destroyMany. Any parse failure is swallowed, leaving ids null so the
        // single-id branch runs.
        try { ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>(){}); } catch(Exception ignored) {}
        // In the single-id branch StringUtils.strip removes leading and trailing double quotes, so
        // a path value of "abc" with quotes deletes the inspection abc.
        return ids != null ?
            inspectionResourceService.destroyMany(ids, identity) :
            inspectionResourceService.destroy(StringUtils.strip(id, "\""), identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/contractor-contact-logo", "/{id}/contractor-contact-logo/{size}" })
    public ResponseEntity<?> downloadContractorContactLogo(@Auth Identity identity,
                                                           @PathVariable String id,
                                                           @PathVariable(required = false) SizeVariant size,
                                                           HttpServletRequest request,
                                                           @RequestHeader HttpHeaders headers,
                                                           @RequestParam MultiValueMap<String, String> params) {
        // getRequestURI returns the path without the query string, so the query is re-appended
        // from the bound params: a call to .../contractor-contact-logo?v=2 yields that path plus
        // ?v=2. The service receives this URI string and a GET RequestEntity carrying the caller's
        // headers.
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return inspectionResourceService.downloadContractorContactLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/customer-contact-logo", "/{id}/customer-contact-logo/{size}" })
    public ResponseEntity<?> downloadCustomerContactLogo(@Auth Identity identity,
                                                         @PathVariable String id,
                                                         @PathVariable(required = false) SizeVariant size,
                                                         HttpServletRequest request,
                                                         @RequestHeader HttpHeaders headers,
                                                         @RequestParam MultiValueMap<String, String> params) {
        // Same URI and header reconstruction as the contractor logo handler, sent to the customer
        // logo service method.
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return inspectionResourceService.downloadCustomerContactLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = "/{id}/attachment/{attachmentId}/check")
    public ResponseEntity<?> checkAttachment(@Auth Identity identity,
                                             @PathVariable String id,
                                             @PathVariable String attachmentId,
                                             HttpServletRequest request,
                                             @RequestHeader HttpHeaders headers,
                                             @RequestParam MultiValueMap<String, String> params) {
        // Rebuilt as in the download handlers, but only the RequestEntity is passed on, with no
        // separate URI string.
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return inspectionResourceService.checkAttachment(id, attachmentId, identity, originalRequest, Attachment.Type.FILEATTACHMENT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/attachment", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadAttachment(@Auth Identity identity,
                                              @PathVariable String id,
                                              @Valid FileAttachmentUploadRequest request) {
        // Plain file attachments carry no user-defined upload attributes, hence null; only
        // uploadReport supplies them.
        return inspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.FILEATTACHMENT, null);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/attachment/{attachmentId}", "/{id}/attachment/{attachmentId}/{size}" })
    public ResponseEntity<?> downloadAttachment(@Auth Identity identity,
                                                @PathVariable String id,
                                                @PathVariable String attachmentId,
                                                @PathVariable(required = false) SizeVariant size,
                                                HttpServletRequest request,
                                                @RequestHeader HttpHeaders headers,
                                                @RequestParam MultiValueMap<String, String> params) {
        // The optional size segment reaches the service as null when the shorter path is used; the
        // URI is rebuilt as in the logo handlers.
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return inspectionResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri, Attachment.Type.FILEATTACHMENT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DELETE)
    @DeleteMapping(path = "/{id}/attachment/{attachmentId}")
    public ResponseEntity<?> deleteAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId) {
        List<String> ids = null;
        // Same JSON-array parsing as delete, but a parse failure wraps the raw value instead of
        // stripping quotes: the id abc becomes the one-element list [abc].
        try { ids = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>(){}); } catch(Exception e) { ids = List.of(attachmentId); }
        return inspectionResourceService.deleteAttachment(id, ids, identity, Attachment.Type.FILEATTACHMENT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PutMapping(path = "/{id}/report")
    public ResponseEntity<?> updateReportInfo(@Auth Identity identity,
                                              @Valid @RequestBody InspectionReportStoreRequest storeRequest, @PathVariable String id) {
        // The path id overrides any id in the report body, as in update.
        storeRequest.setId(id);
        return inspectionResourceService.updateReportInfo(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PostMapping(path = "/{id}/report",
                 consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadReport(@Auth Identity identity,
        @PathVariable String id,
        @Valid FileAttachmentUploadRequest request,
        UserDefinedUploadAttributesFormRequest uploadAttributesFormRequest
    ) {
        // The separately bound form object is copied into UserDefinedUploadAttributes with
        // Jackson's convertValue, and validated in the caller's locale before the upload call, so
        // the attributes are checked before the file is handed to the service.
        UserDefinedUploadAttributes uploadAttributes = Utils.getObjectMapper().convertValue(uploadAttributesFormRequest, UserDefinedUploadAttributes.class);
        validatorHelper.validate(uploadAttributes, identity.getLocale());
        return inspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.REPORT, uploadAttributes);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PostMapping(path = "/{id}/multiple-reports-to-archive",
    consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadReportsToArchive(@Auth Identity identity,
                                              @PathVariable String id,
                                              @Valid FileAttachmentsUploadRequest request) {
        // Several files from one multipart request go to the archive upload as REPORT attachments;
        // unlike uploadReport, no user-defined attributes are read.
        return inspectionResourceService.uploadMultipleAttachmentsToArchive(id, request.getFiles(), identity, Attachment.Type.REPORT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_DOWNLOAD)
    @GetMapping(path = "/{id}/report/{attachmentId}/check")
    public ResponseEntity<?> checkReport(@Auth Identity identity,
                                         @PathVariable String id,
                                         @PathVariable String attachmentId,
                                         HttpServletRequest request,
                                         @RequestHeader HttpHeaders headers,
                                         @RequestParam MultiValueMap<String, String> params) {
        // Unlike checkAttachment, the base comes from Utils.getRequestUrlWithoutSizePathVariable
        // instead of request.getRequestURI(); the query params are appended the same way.
        final String uri = fromUriString(Utils.getRequestUrlWithoutSizePathVariable(request)).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return inspectionResourceService.checkAttachment(id, attachmentId, identity, originalRequest, Attachment.Type.REPORT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_DOWNLOAD)
    @GetMapping(path = { "/{id}/report/{attachmentId}", "/{id}/report/{attachmentId}/{size}" })
    public ResponseEntity<?> downloadReport(@Auth Identity identity,
                                            @PathVariable String id,
                                            @PathVariable String attachmentId,
                                            @PathVariable(required = false) SizeVariant size,
                                            HttpServletRequest request,
                                            @RequestHeader HttpHeaders headers,
                                            @RequestParam MultiValueMap<String, String> params) {
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        // Same service method as downloadAttachment; the Attachment.Type alone keeps reports apart
        // from file attachments.
        return inspectionResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri, Attachment.Type.REPORT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_DELETE)
    @DeleteMapping(path = "/{id}/report/{attachmentId}")
    public ResponseEntity<?> deleteReport(@Auth Identity identity,
                                          @PathVariable String id,
                                          @PathVariable String attachmentId) {
        List<String> ids = null;
        // Same parsing as deleteAttachment, with a single non-JSON id wrapped into a one-element
        // list; only the type differs.
        try { ids = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>(){}); } catch(Exception e) { ids = List.of(attachmentId); }
        return inspectionResourceService.deleteAttachment(id, ids, identity, Attachment.Type.REPORT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/signature/inspector", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadInspectorSignature(@Auth Identity identity, @PathVariable String id, @Valid FileAttachmentUploadRequest request) {
        // Signatures have no attachment id in their paths; the upload is stored under the
        // SIGNATURE_INSPECTOR type with no upload attributes.
        return inspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.SIGNATURE_INSPECTOR, null);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/signature/inspector", "/{id}/signature/inspector/{size}" })
    public ResponseEntity<?> downloadInspectorSignature(@Auth Identity identity,
                                                        @PathVariable String id,
                                                        @PathVariable(required = false) SizeVariant size,
                                                        HttpServletRequest request,
                                                        @RequestHeader HttpHeaders headers,
                                                        @RequestParam MultiValueMap<String, String> params) {
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        // attachmentId is null because the inspector signature is addressed by the inspection id
        // and its type alone.
        return inspectionResourceService.downloadAttachment(id, null, size, identity, originalRequest, uri, Attachment.Type.SIGNATURE_INSPECTOR);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DELETE)
    @DeleteMapping(path = "/{id}/signature/inspector")
    public ResponseEntity<?> deleteInspectorSignature(@Auth Identity identity, @PathVariable String id) {
       // Passes null instead of an id list, since the signature path names no attachment.
       return inspectionResourceService.deleteAttachment(id, null, identity, Attachment.Type.SIGNATURE_INSPECTOR);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/signature/customer", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadCustomerSignature(@Auth Identity identity, @PathVariable String id, @Valid FileAttachmentUploadRequest request) {
        // Mirrors uploadInspectorSignature with the SIGNATURE_CUSTOMER type.
        return inspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.SIGNATURE_CUSTOMER, null);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(path = { "/{id}/signature/customer", "/{id}/signature/customer/{size}" })
    public ResponseEntity<?> downloadCustomerSignature(@Auth Identity identity,
                                                       @PathVariable String id,
                                                       @PathVariable(required = false) SizeVariant size,
                                                       HttpServletRequest request,
                                                       @RequestHeader HttpHeaders headers,
                                                       @RequestParam MultiValueMap<String, String> params) {
        final String uri = fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        final RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        // As with the inspector signature, the attachment id is null and the type selects the
        // file.
        return inspectionResourceService.downloadAttachment(id, null, size, identity, originalRequest, uri, Attachment.Type.SIGNATURE_CUSTOMER);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DELETE)
    @DeleteMapping(path = "/{id}/signature/customer")
    public ResponseEntity<?> deleteCustomerSignature(@Auth Identity identity, @PathVariable String id) {
        // Null ids again; only the SIGNATURE_CUSTOMER type names what to delete.
        return inspectionResourceService.deleteAttachment(id, null, identity, Attachment.Type.SIGNATURE_CUSTOMER);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REFRESH)
    @GetMapping(path = "/{id}/refreshable")
    public ResponseEntity<?> refreshable(@Auth Identity identity,
                                         @PathVariable String id,
                                         HttpServletRequest request,
                                         @RequestHeader HttpHeaders headers,
                                         @RequestParam MultiValueMap<String, String> params) {
        // Forwarding happens only while the monitor reports ONLINE; any other status returns the
        // document-sync-needed response in the caller's locale without any forwarding. The id
        // variable is not read here; the invoker gets the raw request, whose path already contains
        // it.
        if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
            return CommonResponseFactory.getDocumentSyncNeededResponse(identity.getLocale());
        }

        // Uses the inherited long-timeout template, whereas refresh below uses the short-timeout
        // one.
        return getRestServiceInvoker(longTimeoutRestTemplate).execute(request, headers, params);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REFRESH)
    @PostMapping(path = "/{id}/refresh")
    public ResponseEntity<?> refresh(@Auth Identity identity,
                                     HttpServletRequest request,
                                     @RequestHeader HttpHeaders headers,
                                     @RequestParam MultiValueMap<String, String> params,
                                     @RequestBody(required = false) Map<String, Object> body) {
        // Same online guard as refreshable, so a caller offline gets the sync-needed response from
        // both endpoints.
        if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
            return CommonResponseFactory.getDocumentSyncNeededResponse(identity.getLocale());
        }

        // The optional body is forwarded with the request and is null when the client sends none.
        return getRestServiceInvoker(shortTimeoutRestTemplate).execute(request, headers, params, body);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping(path = "/zip-import")
    public ResponseEntity<?> importXmlZipFile(@Auth Identity identity, @Valid ZipFileUploadRequest request) {
        // Takes the whole zip upload; the parse and folder-removal endpoints below take an
        // XmlInspectionParseRequest body instead of a file.
        return inspectionResourceService.importFromZipFile(request.getFile(), identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping(path = "/parse-xml-inspection")
    public ResponseEntity<?> parseXmlInspection(@Auth Identity identity, @Valid @RequestBody XmlInspectionParseRequest parseRequest) {
        return inspectionResourceService.parseSpecificInspectionFromFolderLocation(parseRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping(path = "/remove-unzipped-zip-folder")
    public ResponseEntity<?> removeUnzippedZipFolder(@Auth Identity identity, @Valid @RequestBody XmlInspectionParseRequest parseRequest) {
        // Shares its validated request type with parseXmlInspection, so a change to
        // XmlInspectionParseRequest affects both endpoints.
        return inspectionResourceService.removeUnzippedZipFolder(parseRequest, identity);
    }

    @Authenticated(anyPermission = {
        Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
        Permission.TEAM_INSPECTIONS_VIEW })
    @PostMapping(path = "/{id}/remove-locally-stored-files")
    public ResponseEntity<?> removeLocallyStoredFiles(@Auth Identity identity, @PathVariable String id) {
        // Acts on the one inspection named in the path.
        return inspectionResourceService.removeLocallyStoredFiles(id, identity);
    }

    @Authenticated(anyPermission = {
            Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
            Permission.TEAM_INSPECTIONS_VIEW })
    @GetMapping(path = "/{id}/preload-full-inspection-attachments")
    public ResponseEntity<?> preloadFullInspectionAttachments(@Auth Identity identity, @PathVariable String id) {
        // A GET that calls the preload service method for the inspection named in the path.
        return inspectionResourceService.preloadFullInspectionAttachments(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @GetMapping(path = "/{id}/set-metadata-preload-date-to-now")
    public ResponseEntity<?> setLastPreloadDateToNow(@Auth final Identity identity, @PathVariable String id) {
        // A GET that requires the edit permission, while the other GET endpoints here list view or
        // download permissions.
        return inspectionResourceService.setLastPreloadDateToNow(id, identity);
    }

    /**
     * Any one of three permissions is listed, including the file-download permission on its own;
     * the attachments query value is passed through as a raw string and is null when absent.
     */
    @Authenticated(
        anyPermission = {
            Permission.TEAM_INSPECTIONS_VIEW_SCOPED,
            Permission.TEAM_INSPECTIONS_VIEW,
            Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD
        }
    )
    @GetMapping(path = "/{id}/export")
    public ResponseEntity<?> exportInspection(@Auth Identity identity,
                                              @PathVariable String id,
                                              @RequestParam(value = "attachments", required = false) String exportAttachments) {
        return inspectionResourceService.exportInspection(id, identity, exportAttachments);
    }

    /**
     * Spring uses this sole constructor for injection; every collaborator is assigned once, and
     * the final fields keep them from being reassigned.
     */
    public InspectionController(final InspectionResourceService inspectionResourceService, final ConnectivityMonitor connectivityMonitor, final RemoteUpdateInspectorService remoteUpdateInspectorService, final CouchbaseReplicatorService couchbaseReplicatorService, final ValidatorHelper validatorHelper) {
        this.inspectionResourceService = inspectionResourceService;
        this.connectivityMonitor = connectivityMonitor;
        this.remoteUpdateInspectorService = remoteUpdateInspectorService;
        this.couchbaseReplicatorService = couchbaseReplicatorService;
        this.validatorHelper = validatorHelper;
    }
}
