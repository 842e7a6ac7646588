/*
 * Exposes REST endpoints for inspection list templates: reading, paging, grouping, storing,
 * updating, copying, importing, logo upload and download, attachment repair and deletion. Each
 * handler is gated by @Authenticated with its own permission and hands the resolved Identity and
 * request data to InspectionListTemplateResourceService, returning that service's ResponseEntity
 * unchanged. Only store, update, downloadLogo and delete prepare their input before delegating.
 * The controller keeps no request state of its own; its collaborators are set once in the
 * constructor.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionListTemplateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.InspectionListTemplateResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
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
@RequestMapping("/api/v2/inspection-list-templates")
public class InspectionListTemplateController {

    private static final Logger log = LoggerFactory.getLogger(InspectionListTemplateController.class);

    /**
     * The service that every handler delegates to, which builds each HTTP response; injected
     * through the constructor.
     */
    protected final InspectionListTemplateResourceService inspectionListTemplateResourceService;
    protected final ValidatorHelper validationHelper;
    protected final I18nHelper i18nHelper;

    /**
     * Passes the path id through untouched; the service decides the response for unknown ids.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_VIEW)
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable final String id) {
        return this.inspectionListTemplateResourceService.get(id, identity);
    }

    /**
     * PaginatorParams has no binding annotation, so Spring fills it from query parameters as a
     * model attribute.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_VIEW)
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity, PaginatorParams params) {
        return this.inspectionListTemplateResourceService.getPaginated(params, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_VIEW)
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity) {
        return this.inspectionListTemplateResourceService.getAll(identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_VIEW)
    @GetMapping("/groups")
    public ResponseEntity<?> getGroups(@Auth Identity identity) {
        return this.inspectionListTemplateResourceService.getAvailableGroups(identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_EDIT)
    @PostMapping
    public ResponseEntity<?> store(@Auth final Identity identity, @Valid @RequestBody final InspectionListTemplateStoreRequest storeRequest) {
        // When the user's isCmuUser flag is false, any package name sent by the client is replaced
        // with the fixed value below. So only isCmuUser users can choose their own package name.
        // Because the overwrite happens after @Valid, the fixed value is never validated.
        if (identity.getUser().isCmuUser() == false) {
            storeRequest.setPackageName("com.solretec.teamversion");
        }
        return this.inspectionListTemplateResourceService.store(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_EDIT)
    @PostMapping("/{id}")
    public ResponseEntity<?> update(@Auth Identity identity, @Valid @RequestBody final InspectionListTemplateStoreRequest storeRequest, @PathVariable final String id) {
        // The path id overwrites any id in the body, so an update always targets the template
        // named in the URL.
        storeRequest.setId(id);
        return this.inspectionListTemplateResourceService.update(storeRequest, identity);
    } 

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_EDIT)
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity, @PathVariable final String id, @Valid @RequestBody final CopyInspectionListTemplateRequest request) {
        return this.inspectionListTemplateResourceService.copy(id, identity, request);
    }

    /**
     * Import has its own IMPORT permission, separate from EDIT, although it also creates data.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_IMPORT)
    @PostMapping("/import")
    public ResponseEntity<?> importDocument(@Auth Identity identity, @Valid @RequestBody final InspectionListTemplateImportRequest importRequest) {
        return this.inspectionListTemplateResourceService.importDocument(importRequest, identity);
    }

    /**
     * The multipart fields are bound into LogoFileUploadRequest and validated, but only the logo
     * part is passed on.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_FILES_UPLOAD)
    @PostMapping(path = "/{id}/logo", consumes = "multipart/form-data")
    public ResponseEntity<?> uploadLogo(@Auth Identity identity, @PathVariable final String id, @Valid LogoFileUploadRequest logoFileUpload) {
        return this.inspectionListTemplateResourceService.uploadLogo(id, logoFileUpload.getLogo(), identity);
    }

    /**
     * Two routes share this handler; on the shorter one size is null, which leaves the size choice
     * to the service.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_FILES_DOWNLOAD)
    @GetMapping({"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity, @PathVariable final String id, @PathVariable(required = false) SizeVariant size,
                                          final HttpServletRequest request,
                                          @RequestHeader final HttpHeaders headers, @RequestParam final MultiValueMap<String, String> params) {

        // getRequestURI() carries no query string, so the query parameters are appended again. For
        // example, a request to /api/v2/inspection-list-templates/abc/logo?x=1 gives the same path
        // and ?x=1.
        final String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        // Wraps the rebuilt URI and the caller's headers into a GET RequestEntity, so the service
        // sees the request as the client sent it.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return this.inspectionListTemplateResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity, @PathVariable final String id) {
        return this.inspectionListTemplateResourceService.repairAttachments(id, identity);
    }

    /**
     * The id segment holds either one template id or a JSON array of ids for deleting several at
     * once.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LIST_TEMPLATES_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity,
                                    @PathVariable final String id,
                                    @RequestParam(required = false) final Object force) {

        // Stays null unless the id parses as a JSON array of strings; the null value selects
        // single deletion below.
        List<String> ids = null;

        try {
            // For example, ["a","b"] becomes [a, b] and goes to destroyMany, while plain abc fails
            // to parse and leaves ids null. An empty array [] parses to an empty list and is still
            // sent to destroyMany.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            // do nothing, not a list of ids for multi delete
        }

        boolean forceDelete = false;

        // Only the presence of force counts, not its value: ?force=false still turns on forced
        // deletion.
        if (Objects.nonNull(force)) {
            forceDelete = true;
        }

        // For a single id, leading and trailing double quotes are stripped, so "abc" is deleted as
        // abc.
        return ids != null
                ? this.inspectionListTemplateResourceService.destroyMany(ids, identity, forceDelete)
                : this.inspectionListTemplateResourceService.destroy(StringUtils.strip(id, "\""), identity, forceDelete);
    }

    /**
     * Constructor injection; all three fields are final and set only here.
     */
    public InspectionListTemplateController(final InspectionListTemplateResourceService inspectionListTemplateResourceService,
                                            final ValidatorHelper validationHelper, final I18nHelper i18nHelper) {
        this.inspectionListTemplateResourceService = inspectionListTemplateResourceService;
        this.validationHelper = validationHelper;
        this.i18nHelper = i18nHelper;
    }
}
