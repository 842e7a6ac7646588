/*
 * Exposes inspection-list operations under /api/v2/inspection-lists, forwarding each request to
 * InspectionListResourceService and returning its response unchanged. Handlers read one list,
 * create, update, copy, delete, repair attachments, and download or upload a logo; request bodies
 * and the upload form are validated through @Valid during binding. Here the only request shaping
 * is copying the path id into the update body, turning an optional exact parameter into a flag,
 * and rebuilding the logo GET with its path, query and headers as a RequestEntity. Beyond the
 * final collaborators injected through the constructor, the controller holds no state.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CopyInspectionListRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListCreateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.InspectionListResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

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
@RequestMapping("/api/v2/inspection-lists")
public class InspectionListController {

    private static final Logger log = LoggerFactory.getLogger(InspectionListController.class);

    /**
     * Each handler delegates here and returns the service's response as is.
     */
    protected final InspectionListResourceService inspectionListResourceService;
    protected final ValidatorHelper               validationHelper;
    protected final I18nHelper                    i18nHelper;

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_VIEW)
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {
        return this.inspectionListResourceService.get(id, identity);
    }

    /**
     * Creates a list from a body that Spring validates before this method runs.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping
    public ResponseEntity<?> create(@Auth Identity identity,
                                    @Valid @RequestBody InspectionListCreateRequest request) {
        return this.inspectionListResourceService.create(request, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping("/{id}")
    public ResponseEntity<?> update(@Auth Identity identity,
                                    @PathVariable String id,
                                    @Valid @RequestBody InspectionListUpdateRequest request) {
        // The path id overrides the body's id, but only after @Valid has already run. Validation
        // therefore saw whatever id the client sent, or none.
        request.setId(id);

        return this.inspectionListResourceService.update(request, identity);
    }

    /**
     * exact is declared as Object, so any value binds without conversion errors.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity,
                                  @PathVariable String id,
                                  @RequestParam(required = false) Object exact,
                                  @Valid @RequestBody CopyInspectionListRequest request) {
        // Presence alone selects an exact copy: ?exact=false and ?exact=0 both give true, and only
        // omitting the parameter gives false.
        boolean exactCopy = Objects.nonNull(exact);

        return this.inspectionListResourceService.copy(id, identity, exactCopy, request);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity,
                                               @PathVariable String id) {
        return this.inspectionListResourceService.repairAttachments(id, identity);
    }

    /**
     * Deletion goes to the service's destroy method and is annotated with the separate delete
     * permission rather than the edit one.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity,
                                    @PathVariable String id) {

        return this.inspectionListResourceService.destroy(id, identity);
    }

    /**
     * The mapping without {size} leaves size null; with it, the segment is converted to a
     * SizeVariant.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity,
                                          @PathVariable String id,
                                          @PathVariable(required = false) SizeVariant size,
                                          HttpServletRequest request,
                                          @RequestHeader HttpHeaders headers,
                                          @RequestParam MultiValueMap<String, String> params) {

        // getRequestURI carries no query string, so the parameters are appended again to form the
        // full path and query, e.g. /api/v2/inspection-lists/7/logo?v=2.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();

        // All incoming headers travel with the rebuilt GET, and the URI is also passed to the
        // service as its own argument.
        RequestEntity<?> originalRequest = RequestEntity.get(uri)
                .headers(headers)
                .build();

        return this.inspectionListResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }

    /**
     * The multipart form is bound into LogoFileUploadRequest and validated before the call; only
     * its logo part is forwarded.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/logo", consumes = "multipart/form-data")
    public ResponseEntity<?> uploadLogo(@Auth Identity identity,
                                        @PathVariable String id,
                                        @Valid LogoFileUploadRequest logoFileUpload) {

        return this.inspectionListResourceService.uploadLogo(id, logoFileUpload.getLogo(), identity);
    }


    /**
     * This is the only constructor, so Spring injects the three collaborators through it.
     */
    public InspectionListController(final InspectionListResourceService inspectionListResourceService,
                                    final ValidatorHelper validationHelper,
                                    final I18nHelper i18nHelper) {
        this.inspectionListResourceService = inspectionListResourceService;
        this.validationHelper = validationHelper;
        this.i18nHelper = i18nHelper;
    }
}
