/*
 * Exposes the REST endpoints for CMU inspections under /api/v2/cmu-inspections. Each handler is
 * annotated with @Authenticated naming a permission, receives the caller's Identity, and hands the
 * work to CMUInspectionResourceService, or to InspectionResourceService for zip import and folder
 * cleanup. Multipart form objects are converted with the shared object mapper into the service's
 * request types and validated with the caller's locale before the service call. Download handlers
 * rebuild the incoming URI and headers into a RequestEntity for the service. Export progress needs
 * a set call order: the client first opens /export-progress, reads the GUID from the first event,
 * then passes it to an export endpoint, which looks the emitter up in the shared map.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionContactLogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionExportMultipleRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentsUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.UserDefinedUploadAttributesFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.request.ZipFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.CMUInspectionResourceService;
import de.solretec.teamversion.edge.controller.rest.service.InspectionResourceService;
import de.solretec.teamversion.edge.controller.rest.service.helper.UserDefinedUploadAttributes;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handlers keep no per-request state. The only mutable field is the emitter map, which is shared
 * by concurrent requests and is therefore a ConcurrentHashMap.
 */
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/cmu-inspections")
public class CMUInspectionController extends AbstractRestController {
    /**
     * Used only on the export paths, to log missing emitters and the SSE connection lifecycle.
     */
    private static final Logger log = LoggerFactory.getLogger(CMUInspectionController.class);

    /**
     * Receives almost every operation, each with the caller's Identity as an argument. The
     * constructor at the bottom sets it.
     */
    protected final CMUInspectionResourceService cmuInspectionResourceService;
    /**
     * Used only for zip import and for removing the unzipped folder.
     */
    protected final InspectionResourceService inspectionResourceService;
    protected final ValidatorHelper validatorHelper;
    // Open SSE export-progress connections, keyed by their GUID
    private Map<String, SseEmitter> sseEmitters = new ConcurrentHashMap<>();

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_VIEW)
    @GetMapping(value = "/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {
        // The service builds the whole response, status included, so this handler only passes the
        // id and identity through.
        return this.cmuInspectionResourceService.get(id, identity);
    }

    /**
     * Needs the files-download permission rather than view, and asks the service for the full
     * variant of the inspection, not the one getSingle returns.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(value = "/{id}/getInspectionForReportCreation")
    public ResponseEntity<?> getInspectionForReportCreation(@Auth Identity identity, @PathVariable String id) {
        return this.cmuInspectionResourceService.getSingleFull(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_VIEW)
    @GetMapping(value = "/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params) {
        // PaginatorParams is bound from query parameters. The false third argument is passed
        // unchanged, and its effect is decided in the service.
        return this.cmuInspectionResourceService.getPaginated(params, identity, false);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(value = "", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> store(
            @Auth Identity identity,
            CMUInspectionStoreFormRequest storeFormRequest,
            @Valid CMUInspectionContactLogoFileUploadRequest logoFileUpload
    ) {
        // The form fields are bound into CMUInspectionStoreFormRequest, then converted property by
        // property into CMUInspectionStoreRequest. A form field reaches the service only if its
        // name matches a store-request property.
        CMUInspectionStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CMUInspectionStoreRequest.class);
        // Validation runs on the converted request, because the form object carries no @Valid.
        // Only the logo upload is validated during binding.
        validatorHelper.validate(storeRequest, identity.getLocale());
        return this.cmuInspectionResourceService.store(storeRequest, logoFileUpload, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(value = "/{id}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> update(
            @Auth Identity identity,
            CMUInspectionStoreFormRequest storeFormRequest,
            @Valid CMUInspectionContactLogoFileUploadRequest logoFileUpload,
            @PathVariable String id
    ) {
        // Same conversion as in store. Update uses POST rather than PUT because the request is
        // multipart with an optional logo.
        CMUInspectionStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CMUInspectionStoreRequest.class);
        // The path id replaces any id produced by the conversion. It is set before validation, so
        // any rule that involves the id sees the path value.
        storeRequest.setId(id);
        validatorHelper.validate(storeRequest, identity.getLocale());
        return this.cmuInspectionResourceService.update(storeRequest, logoFileUpload, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_VIEW)
    @GetMapping(value = "/{id}/inspection-items")
    public ResponseEntity<?> getInspectionItems(@Auth Identity identity, @PathVariable String id) {
        // Returns the items of one inspection. The neighbouring endpoint asks the service for only
        // the most recent one.
        return this.cmuInspectionResourceService.getInspectionItems(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_VIEW)
    @GetMapping(value = "/{id}/most-recent-inspection-item")
    public ResponseEntity<?> getMostRecentInspectionItem(@Auth Identity identity, @PathVariable String id) {
        return this.cmuInspectionResourceService.getMostRecentInspectionItem(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/contractor-contact-logo", "/{id}/contractor-contact-logo/{size}"})
    public ResponseEntity<?> downloadContractorContactLogo(@Auth Identity identity,
                                                           @PathVariable String id,
                                                           @PathVariable(required = false) SizeVariant size,
                                                           HttpServletRequest request,
                                                           @RequestHeader HttpHeaders headers,
                                                           @RequestParam MultiValueMap<String, String> params) {
        // getRequestURI returns only the path, so the query parameters are appended again. For
        // example, path /api/v2/cmu-inspections/abc/contractor-contact-logo with params v=2 yields
        // .../contractor-contact-logo?v=2. When the shorter route matched, size is null.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        // Wraps that URI and every incoming header in a GET RequestEntity, so the service sees the
        // caller's request as it arrived.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionResourceService.downloadContractorContactLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/customer-contact-logo", "/{id}/customer-contact-logo/{size}"})
    public ResponseEntity<?> downloadCustomerContactLogo(@Auth Identity identity,
                                                         @PathVariable String id,
                                                         @PathVariable(required = false) SizeVariant size,
                                                         HttpServletRequest request,
                                                         @RequestHeader HttpHeaders headers,
                                                         @RequestParam MultiValueMap<String, String> params) {
        // Same URI and header rebuilding as for the contractor logo. Only the service method
        // differs.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionResourceService.downloadCustomerContactLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_DELETE)
    @DeleteMapping(value = "/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity, @PathVariable String id) {
        // Stays null unless the id parses as a JSON array of strings. That null value selects
        // single deletion below.
        List<String> ids = null;
        try {
            // The path id may carry a URL-encoded JSON list. ["a","b"] parses to [a, b] and goes
            // to destroyMany, and [] gives an empty list. A plain abc or a quoted "abc" fails to
            // parse and falls through to single deletion.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {
            });
        } catch (Exception e) {
            // not a JSON list, so the client asked to delete a single inspection
        }
        // Quotes are stripped only in the single case, so "abc" and abc both delete abc. The JSON
        // literal null parses to null, so the string null is handed to destroy.
        return ids != null
                ? this.cmuInspectionResourceService.destroyMany(ids, identity)
                : this.cmuInspectionResourceService.destroy(StringUtils.strip(id, "\""), identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PutMapping(value = "/{id}/report")
    public ResponseEntity<?> updateReportInfo(@Auth Identity identity,
                                              @Valid @RequestBody CMUInspectionReportStoreRequest storeRequest,
                                              @PathVariable String id) {
        // Unlike the multipart handlers, the JSON body is validated during binding by @Valid. The
        // id from the path overwrites any id in the body.
        storeRequest.setId(id);
        return this.cmuInspectionResourceService.updateReportInfo(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_UPLOAD)
    @PostMapping(value = "/{id}/signature/inspector", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadInspectorSignature(
            @Auth Identity identity,
            @PathVariable String id,
            @Valid FileAttachmentUploadRequest request
    ) {
        // Stored with type SIGNATURE_INSPECTOR. The null last argument is where uploadReport
        // passes its user-defined attributes.
        return this.cmuInspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.SIGNATURE_INSPECTOR, null);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/signature/inspector", "/{id}/signature/inspector/{size}"})
    public ResponseEntity<?> downloadInspectorSignature(@Auth Identity identity,
                                                        @PathVariable String id,
                                                        @PathVariable(required = false) SizeVariant size,
                                                        HttpServletRequest request,
                                                        @RequestHeader HttpHeaders headers,
                                                        @RequestParam MultiValueMap<String, String> params) {
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        // Uses the same URI rebuilding as the logo downloads. The attachment type picks which
        // signature to serve, and the second argument is always null in this class.
        return this.cmuInspectionResourceService.downloadAttachment(id, null, size, identity, originalRequest, uri, Attachment.Type.SIGNATURE_INSPECTOR);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DELETE)
    @DeleteMapping(value = "/{id}/signature/inspector")
    public ResponseEntity<?> deleteInspectorSignature(@Auth Identity identity, @PathVariable String id) {
        // Deletes by inspection id and attachment type alone, passing null as the second argument,
        // as the download does.
        return this.cmuInspectionResourceService.deleteAttachment(id, null, identity, Attachment.Type.SIGNATURE_INSPECTOR);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_UPLOAD)
    @PostMapping(value = "/{id}/signature/customer", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadCustomerSignature(
            @Auth Identity identity,
            @PathVariable String id,
            @Valid FileAttachmentUploadRequest request
    ) {
        // Identical to the inspector upload except for the SIGNATURE_CUSTOMER type.
        return this.cmuInspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.SIGNATURE_CUSTOMER, null);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PostMapping(value = "/{id}/report", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadReport(
            @Auth Identity identity,
            @PathVariable String id,
            @Valid FileAttachmentUploadRequest request,
            UserDefinedUploadAttributesFormRequest uploadAttributesFormRequest
    ) {
        // Report uploads are the only single-file uploads with extra attributes. The attribute
        // form is converted and then validated with the caller's locale before the upload starts.
        UserDefinedUploadAttributes uploadAttributes = Utils.getObjectMapper().convertValue(uploadAttributesFormRequest, UserDefinedUploadAttributes.class);
        validatorHelper.validate(uploadAttributes, identity.getLocale());
        return this.cmuInspectionResourceService.uploadAttachment(id, request.getFile(), identity, Attachment.Type.REPORT, uploadAttributes);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD)
    @PostMapping(value = "/{id}/multiple-reports-to-archive", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadReportsToArchive(
            @Auth Identity identity,
            @PathVariable String id,
            @Valid FileAttachmentsUploadRequest request
    ) {
        // Takes a list of files and stores all of them as REPORT attachments through the service's
        // archive upload.
        return this.cmuInspectionResourceService.uploadMultipleAttachmentsToArchive(id, request.getFiles(), identity, Attachment.Type.REPORT);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/signature/customer", "/{id}/signature/customer/{size}"})
    public ResponseEntity<?> downloadCustomerSignature(@Auth Identity identity,
                                                       @PathVariable String id,
                                                       @PathVariable(required = false) SizeVariant size,
                                                       HttpServletRequest request,
                                                       @RequestHeader HttpHeaders headers,
                                                       @RequestParam MultiValueMap<String, String> params) {
        // Same as the inspector signature download, but with type SIGNATURE_CUSTOMER.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionResourceService.downloadAttachment(id, null, size, identity, originalRequest, uri, Attachment.Type.SIGNATURE_CUSTOMER);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_FILES_DELETE)
    @DeleteMapping(value = "/{id}/signature/customer")
    public ResponseEntity<?> deleteCustomerSignature(@Auth Identity identity, @PathVariable String id) {
        // Removes the customer signature, keyed only by inspection id and type.
        return this.cmuInspectionResourceService.deleteAttachment(id, null, identity, Attachment.Type.SIGNATURE_CUSTOMER);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EDIT)
    @PostMapping(value = "/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity, @PathVariable String id, @RequestParam(required = false) Object exact) {
        // Only the presence of the exact parameter counts, not its value. ?exact=true and
        // ?exact=false both give an exact copy, and omitting it gives false.
        boolean exactCopy = Objects.nonNull(exact);
        return this.cmuInspectionResourceService.copy(id, identity, exactCopy);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping("/zip-import")
    public ResponseEntity<?> importXmlZipFile(@Auth Identity identity, @Valid ZipFileUploadRequest request) {
        // Zip import is handled by the generic inspection service, with false as its second
        // argument.
        return this.inspectionResourceService.importFromZipFile(request.getFile(), false, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping("/parse-xml-inspection")
    public ResponseEntity<?> parseXmlInspection(@Auth Identity identity, @Valid @RequestBody XmlInspectionParseRequest parseRequest) {
        // The request names a location produced by an earlier zip import, and the CMU service
        // parses one inspection from it.
        return this.cmuInspectionResourceService.parseSpecificInspectionFromFolderLocation(parseRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_IMPORT)
    @PostMapping("/remove-unzipped-zip-folder")
    public ResponseEntity<?> removeUnzippedZipFolder(
            @Auth Identity identity,
            @Valid @RequestBody XmlInspectionParseRequest parseRequest
    ) {
        // Cleanup of the same location goes through the generic service, which also performed the
        // import.
        return this.inspectionResourceService.removeUnzippedZipFolder(parseRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EXPORT)
    @PostMapping("/{id}/export")
    public ResponseEntity<?> exportInspectionToXml(@Auth Identity identity, @PathVariable String id, @RequestParam("guid") String guid) {
        // Try to get the emitter if it exists, but don't fail if it doesn't
        SseEmitter emitter = sseEmitters.get(guid);
        // The map has no emitter if /export-progress was never opened, or if its emitter already
        // completed or timed out. The export still runs and receives a null emitter.
        if (emitter == null) {
            log.warn("No active SSE connection found for guid: {}. Export will run without progress updates.", guid);
        }
        // The guid is passed along even when the emitter is null.
        return this.cmuInspectionResourceService.exportInspectionToXml(id, emitter, guid, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EXPORT)
    @PostMapping("/export-multiple")
    public ResponseEntity<?> exportMultipleInspectionsToXml(
            @Auth Identity identity, 
            @Valid @RequestBody CMUInspectionExportMultipleRequest request,
            @RequestParam(value = "guid", required = false) String guid
    ) {
        // Try to get the emitter if it exists, but don't fail if it doesn't
        SseEmitter emitter = guid != null ? sseEmitters.get(guid) : null;
        // Here guid is optional. The warning fires only when a guid was given but is not
        // registered, so omitting it is silent.
        if (emitter == null && guid != null) {
            log.warn("No active SSE connection found for guid: {}. Export will run without progress updates.", guid);
        }
        // Only the id list of the validated body reaches the service.
        return this.cmuInspectionResourceService.exportMultipleInspectionsToXml(request.getInspectionIds(), emitter, guid, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EXPORT)
    @GetMapping(value = "/export-progress")
    public SseEmitter eventEmitter() throws IOException {
        // 600000 ms is 10 minutes. After that the emitter times out and the callback below removes
        // it.
        SseEmitter sseEmitter = new SseEmitter(600000L); // 10 minutes timeout
        UUID guid = UUID.randomUUID();
        // Registered before the first send, so the guid is already resolvable when the client
        // reads it and calls an export endpoint.
        sseEmitters.put(guid.toString(), sseEmitter);
        // The first event, named GUI_ID, carries the UUID the client must pass as the guid
        // parameter. A failed send throws IOException out of this handler.
        sseEmitter.send(SseEmitter.event().name("GUI_ID").data(guid));
        
        // Clean up on completion or timeout
        sseEmitter.onCompletion(() -> sseEmitters.remove(guid.toString()));
        // Timeout needs its own removal. Without it, an expired emitter would stay in the map and
        // export calls would still find it.
        sseEmitter.onTimeout(() -> {
            log.warn("SSE connection timed out for guid: {}", guid);
            sseEmitters.remove(guid.toString());
        });
        
        log.info("SSE connection established with GUID: {}", guid);
        // Returning the emitter keeps the HTTP response open for the later progress events.
        return sseEmitter;
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EXPORT)
    @GetMapping("/download-exported-inspection/{fileName}")
    public ResponseEntity<?> downloadExportedInspection(
            @Auth Identity identity,
            @PathVariable String fileName
    ) {
        // The file name comes straight from the path and is resolved by the service.
        return this.cmuInspectionResourceService.downloadExportedInspection(fileName, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_EXPORT)
    @PostMapping("/remove-exported-file")
    public ResponseEntity<?> removeExportedFile(@Auth Identity identity) {
        // Takes no file name. The service decides from the identity alone which exported file to
        // remove.
        return this.cmuInspectionResourceService.removeExportedFile(identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTIONS_VIEW)
    @GetMapping(value = "/all-inspections")
    public ResponseEntity<?> getAllInspections(@Auth Identity identity) {
        // Returns inspections without the paging parameters that /browse/fts accepts.
        return this.cmuInspectionResourceService.getAllInspections(identity);
    }

    /**
     * The single constructor through which Spring supplies the three collaborators. All are final,
     * so they are fixed for the controller's lifetime.
     */
    public CMUInspectionController(final CMUInspectionResourceService cmuInspectionResourceService,
                                   final InspectionResourceService inspectionResourceService,
                                   final ValidatorHelper validatorHelper) {
        this.cmuInspectionResourceService = cmuInspectionResourceService;
        this.inspectionResourceService = inspectionResourceService;
        this.validatorHelper = validatorHelper;
    }
}
