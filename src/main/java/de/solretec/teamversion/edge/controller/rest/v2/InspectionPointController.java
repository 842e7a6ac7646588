/*
 * Serves file attachments of a single inspection point, addressed through its inspection list,
 * section and point ids. Check and download rebuild the caller's original GET request, with its
 * URI and headers, before handing it to InspectionPointResourceService. Upload turns the multipart
 * form into a list of file requests, validates the list with the caller's locale, and uploads the
 * files one at a time, stopping at the first response that is not 200. Delete accepts a JSON array
 * or a comma-separated list of attachment ids in one path segment and passes them on as a list.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.converter.FileAttachmentListUploadRequestConverter;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentListUploadFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentListUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.InspectionPointResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@Validated
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/inspection-lists")
public class InspectionPointController {

    private static final Logger log = LoggerFactory.getLogger(InspectionPointController.class);

    /**
     * A single converter instance created in place rather than injected, shared by all requests
     * through this static field.
     */
    protected static final FileAttachmentListUploadRequestConverter fileAttachmentListUploadConverter = new FileAttachmentListUploadRequestConverter();

    /**
     * Does the actual attachment work for every handler; set once in the constructor.
     */
    protected final InspectionPointResourceService inspectionPointResourceService;
    protected final ValidatorHelper validatorHelper;

    /**
     * Checks one attachment without downloading it; it needs the same download permission as
     * downloadAttachment.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DOWNLOAD)
    @GetMapping(path = "/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/attachment/{attachmentId}/check")
    public ResponseEntity<?> checkAttachment(@Auth Identity identity,
                                             @PathVariable final String inspectionListId,
                                             @PathVariable final String inspectionSectionId,
                                             @PathVariable final String inspectionPointId,
                                             @PathVariable final String attachmentId,
                                             final HttpServletRequest request,
                                             @RequestHeader final HttpHeaders headers, @RequestParam final MultiValueMap<String, String> params) {

        // The query string is lost by getRequestURI(), so the bound params are added back to
        // produce the URI the client called.
        final String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        // Unlike downloadAttachment, no size variant or URI string is passed here, only the
        // rebuilt request.
        return this.inspectionPointResourceService.checkAttachment(inspectionListId, inspectionSectionId, inspectionPointId, attachmentId, identity,
                originalRequest);
    }

    /**
     * The route without {size} binds size as null; the route with it binds one of the SizeVariant
     * values.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DOWNLOAD)
    @GetMapping({"/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/attachment/{attachmentId}",
                 "/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/attachment/{attachmentId}/{size}"})
    public ResponseEntity<?> downloadAttachment(@Auth Identity identity,
                                                @PathVariable final String inspectionListId,
                                                @PathVariable final String inspectionSectionId,
                                                @PathVariable final String inspectionPointId,
                                                @PathVariable final String attachmentId, @PathVariable(required = false) SizeVariant size,
                                                final HttpServletRequest request,
                                                @RequestHeader final HttpHeaders headers, @RequestParam final MultiValueMap<String, String> params) {

        // The URI is rebuilt the same way as in checkAttachment. It is passed on both inside
        // originalRequest and on its own as uri.
        final String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return this.inspectionPointResourceService.downloadAttachment(inspectionListId, inspectionSectionId, inspectionPointId, attachmentId, size, identity,
                originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_UPLOAD)
    @PostMapping(path = "/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/attachments",
            consumes = "multipart/form-data")
    public ResponseEntity<?> uploadAttachments(@Auth Identity identity,
            @PathVariable final String inspectionListId,
            @PathVariable final String inspectionSectionId,
            @PathVariable final String inspectionPointId,
            FileAttachmentListUploadFormRequest formRequest) {

        // Converts the raw form files into one upload request per file.
        final FileAttachmentListUploadRequest requestList = fileAttachmentListUploadConverter.convert(formRequest.getFiles());
        
        // Validation uses the caller's locale and runs before any file is uploaded.
        this.validatorHelper.validate(requestList, identity.getLocale());
        
        // Stays null when the converted list holds no requests, and that null is what the method
        // then returns.
        ResponseEntity<?> response = null;

        // Files are uploaded in list order. Files uploaded before a failure stay uploaded, because
        // nothing here undoes them.
        for (final FileAttachmentUploadRequest request : requestList.getRequests()) {
            response = inspectionPointResourceService.uploadAttachment(inspectionListId, inspectionSectionId, inspectionPointId, request.getFile(), identity);

            // The check is for exactly 200, so a 201 or 204 from the service also ends the loop
            // and is returned as is.
            if (response.getStatusCode() != HttpStatus.OK) {
                return response;
            }
        }

        // When every file succeeds, this is the response for the last file.
        return response;
    }

    /**
     * One path segment holds one id, a JSON array of ids, or a comma-separated list of ids.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DELETE)
    @DeleteMapping("/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/attachment/{attachmentId}")
    public ResponseEntity<?> deleteAttachment(@Auth Identity identity,
                                              @PathVariable final String inspectionListId,
                                              @PathVariable final String inspectionSectionId,
                                              @PathVariable final String inspectionPointId,
                                              @PathVariable final String attachmentId) {

        List<String> attachmentIds = null;

        try {
            // json array for multi-delete
            attachmentIds = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            // not a json array, check if a comma separated string
            attachmentIds = Arrays.stream(attachmentId.split(",")).map(String::trim).toList();
        }
        
        return this.inspectionPointResourceService.deleteAttachment(inspectionListId, inspectionSectionId, inspectionPointId, attachmentIds, identity);
    }

    /**
     * Covers every attachment of the point at once; no attachment id is given.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DOWNLOAD)
    @GetMapping({"/{inspectionListId}/inspection-sections/{inspectionSectionId}/inspection-points/{inspectionPointId}/validate-attachments"})
    public ResponseEntity<?> validateAndPreloadAttachments(@Auth Identity identity,
                                                           @PathVariable final String inspectionListId,
                                                           @PathVariable final String inspectionSectionId,
                                                           @PathVariable final String inspectionPointId) {

        return this.inspectionPointResourceService.validateAndPreloadAttachments(inspectionListId, inspectionSectionId, inspectionPointId, identity);
    }

    /**
     * Constructor injection of the service and of the validator used by uploadAttachments.
     */
    public InspectionPointController(final InspectionPointResourceService inspectionPointResourceService,
            final ValidatorHelper validatorHelper) {
        this.inspectionPointResourceService = inspectionPointResourceService;
        this.validatorHelper = validatorHelper;
    }
}
