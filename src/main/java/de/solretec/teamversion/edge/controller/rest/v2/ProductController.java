/*
 * Serves the product REST API under /api/v2/own-products: reading, listing, creating, updating,
 * copying, deleting and CSV import of products, plus their logos and attachments. Each handler is
 * gated by an @Authenticated permission and passes the resolved Identity to
 * ProductResourceService, whose ResponseEntity it returns unchanged. The controller only shapes
 * input before that call. Multipart store and update forms are converted to ProductStoreRequest
 * and validated in the caller's locale. Delete paths accept a JSON list or a single id. Download
 * handlers rebuild the incoming path, query and headers into a RequestEntity for the service.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CopyProductRequest;
import de.solretec.teamversion.edge.controller.rest.request.CsvFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.ProductResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Objects;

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

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/own-products")
@RequiredArgsConstructor
public class ProductController {

    private final static Logger log = LoggerFactory.getLogger(ProductController.class);
    /**
     * Produces every response of this controller; handlers add no status or body of their own.
     */
    protected final ProductResourceService productResourceService;
    /**
     * Runs bean validation on the ProductStoreRequest built in store and update, with messages in
     * the caller's locale.
     */
    protected final ValidatorHelper validatorHelper;

    @Authenticated(permission = Permission.TEAM_PRODUCTS_VIEW)
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {

        return productResourceService.get(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_VIEW)
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params) {

        // Differs from getSinglePage only in the two boolean flags passed to the service: false,
        // true here and true, false there. PaginatorParams is bound from the query string.
        return productResourceService.getPaginated(params, identity, false, true);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_VIEW)
    @GetMapping("/browse/fts/no-pagination")
    public ResponseEntity<?> getSinglePage(@Auth Identity identity, PaginatorParams params) {

        return productResourceService.getPaginated(params, identity, true, false);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_VIEW)
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity) {

        return productResourceService.getAll(identity);
    }

    // must be form data

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @PostMapping(path = "", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> store(@Auth Identity identity, ProductStoreFormRequest storeFormRequest, @Valid LogoFileUploadRequest logoFileUpload) {

        // Jackson maps the form object to ProductStoreRequest by property name. The form object
        // carries no @Valid, so validation has to run on the converted request on the next line.
        // Only the logo upload is checked by @Valid at binding time.
        ProductStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, ProductStoreRequest.class);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return productResourceService.store(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @PostMapping(path = "/{id}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> update(@Auth Identity identity, ProductStoreFormRequest storeFormRequest, @Valid LogoFileUploadRequest logoFileUpload, @PathVariable String id) {

        ProductStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, ProductStoreRequest.class);
        // The path id is set before validation, so the validator sees it and it replaces any id
        // sent in the form.
        storeRequest.setId(id);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return productResourceService.update(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity, @PathVariable String id, @Valid @RequestBody CopyProductRequest request) {

        // Unlike store and update, the copy options arrive as a JSON body and are validated at
        // binding.
        return productResourceService.copy(id, identity, request);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity, @PathVariable String id) {

        return productResourceService.repairAttachments(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity, @PathVariable String id, @RequestParam(required = false) Object force) {

        // Stays null when the path segment does not parse as a JSON list, and that null selects
        // the single-id branch below.
        List<String> ids = null;
        try {
            // For example, a segment of ["a","b"] parses to two ids and goes to destroyMany, while
            // abc throws and leaves ids null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<>() {
            });
        } catch (Exception e) {
            // not a JSON list, treated as a single id below
        }

        // Only the presence of the force parameter counts. Both ?force and ?force=false bind a
        // non-null value, so both give true.
        boolean forceDelete = Objects.nonNull(force);

        // For the single-id case, surrounding double quotes are stripped first, so a segment of
        // "abc" is destroyed as abc.
        return ids != null ? productResourceService.destroyMany(ids, identity, forceDelete) : productResourceService.destroy(StringUtils.strip(id, "\""), identity, forceDelete);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_IMPORT)
    @PostMapping(path = "/import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> importFromCsvFile(@Auth Identity identity, @Valid CsvFileUploadRequest request) {

        // The CSV file is validated by @Valid on the request object before the service receives
        // it.
        return productResourceService.importFromCsvFile(request.getFile(), identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity, @PathVariable String id, @PathVariable(required = false) SizeVariant size, HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        // Rebuilds the caller's path with all query parameters, so the service gets the same URI
        // string the client used, both inside originalRequest and as a separate argument.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        // The copied headers travel with the rebuilt GET so the service sees the client's original
        // request. The size variant is null on the path without a size segment.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return productResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_FILES_DOWNLOAD)
    @GetMapping(path = "/{id}/attachment/{attachmentId}/check")
    public ResponseEntity<?> checkAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId, HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        // Unlike the download handlers, the check call gets only the RequestEntity and not the
        // separate uri string.
        return productResourceService.checkAttachment(id, attachmentId, identity, originalRequest);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_FILES_DOWNLOAD)
    @GetMapping(value = {"/{id}/attachment/{attachmentId}", "/{id}/attachment/{attachmentId}/{size}"})
    public ResponseEntity<?> downloadAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId, @PathVariable(required = false) SizeVariant size, HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return productResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @PostMapping(path = "/{id}/attachment", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> uploadAttachment(@Auth Identity identity, @PathVariable String id, @Valid FileAttachmentUploadRequest request) {

        return productResourceService.uploadAttachment(id, request.getFile(), identity);
    }

    @Authenticated(permission = Permission.TEAM_PRODUCTS_EDIT)
    @DeleteMapping(path = "/{id}/attachment/{attachmentId}")
    public ResponseEntity<?> deleteAttachment(@Auth Identity identity, @PathVariable String id, @PathVariable String attachmentId) {

        List<String> attachmentIds = null;
        try {
            attachmentIds = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<>() {
            });
        } catch (Exception e) {
            // If the segment is not a JSON list, it is wrapped as a one-element list, so the
            // service always receives a list. This differs from delete, which switches to a
            // separate single-id method.
            attachmentIds = List.of(attachmentId);
        }

        return productResourceService.deleteAttachment(id, attachmentIds, identity);
    }
}
