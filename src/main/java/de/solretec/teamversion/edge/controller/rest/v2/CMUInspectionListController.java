/*
 * Serves the REST endpoints under /api/v2/cmu-inspection-lists for inspection lists: reading one
 * list, listing by type, paginated search, creating from a template in two variants, updating,
 * copying, deleting, and logo download and upload. Each handler checks its permission through
 * @Authenticated, takes the caller's Identity via @Auth, and returns whatever
 * CMUInspectionListResourceService produces. JSON bodies are validated by @Valid before the
 * service is called, and the id in the URL is copied onto update requests. Logo downloads rebuild
 * the incoming GET as a RequestEntity with its path, query and headers for the service.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionListUpdateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListCreateRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTwoLevelCreateRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.CMUInspectionListResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class-level annotations apply the user-agent restriction and MDC handling to every endpoint
 * here.
 */
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/cmu-inspection-lists")
public class CMUInspectionListController {

    private static final Logger log = LoggerFactory.getLogger(CMUInspectionListController.class);

    /**
     * Single entry point for list logic; handlers only unpack request data and delegate.
     */
    protected final CMUInspectionListResourceService inspectionListResourceService;

    protected final ValidatorHelper validationHelper;

    protected final I18nHelper i18nHelper;

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_VIEW)
    @GetMapping(path = "/{id}")
    public ResponseEntity<?> getSingle(@Auth final Identity identity, @PathVariable String id) {
        return this.inspectionListResourceService.get(id, identity);
    }

    /**
     * Creates a list from a template for one inspection item; only the two ids from the validated
     * body reach the service.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping()
    public ResponseEntity<?> create(
            @Auth final Identity identity,
            @Valid @RequestBody InspectionListCreateRequest request
    ) {
        return this.inspectionListResourceService.create(
                request.getInspectionItemId(),
                request.getInspectionListTemplateId(),
                identity
        );
    }

    /**
     * Variant of create keyed by an inspection id instead of an item id, with the same template
     * id.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping(path = "/two-level")
    public ResponseEntity<?> createTwoLevel(
            @Auth final Identity identity,
            @Valid @RequestBody InspectionListTwoLevelCreateRequest request
    ) {
        return this.inspectionListResourceService.createTwoLevel(
                request.getInspectionId(),
                request.getInspectionListTemplateId(),
                identity
        );
    }

    /**
     * inspection_type is optional; when it is absent null is passed and the service decides what
     * "all" means.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_VIEW)
    @GetMapping(path = "/all")
    public ResponseEntity<?> getAllByType(
            @Auth final Identity identity,
            @RequestParam(required = false) String inspection_type
    ) {
        return this.inspectionListResourceService.getAll(inspection_type, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_VIEW)
    @GetMapping(path = "/browse/fts")
    public ResponseEntity<?> getPaginated(
            @Auth final Identity identity,
            PaginatorParams params
    ) {
        return this.inspectionListResourceService.getPaginated(params, identity);
    }


    /**
     * Updates a list from a validated JSON body.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping(path = "/{id}")
    public ResponseEntity<?> update(
            @Auth final Identity identity,
            @PathVariable String id,
            @Valid @RequestBody final CMUInspectionListUpdateRequest request
    ) {
        // The path id overwrites any id in the body, so the list in the URL is the one the service
        // updates.
        request.setId(id);
        return this.inspectionListResourceService.update(request, identity);
    }

    /**
     * Copies a list, optionally as an exact copy and optionally under another parent inspection.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_EDIT)
    @PostMapping(path = "/{id}/copy")
    public ResponseEntity<?> copy(
            @Auth final Identity identity,
            @PathVariable String id,
            @RequestParam(required = false) final Object exact,
            @RequestParam(required = false) final Object parentInspectionId
    ) {
        // Only the presence of exact matters, so exact=false still gives an exact copy.
        boolean exactCopy = Objects.nonNull(exact);
        // Taken as Object, the parameter is passed on in string form, or as null when it is not
        // given.
        String parentInspectionIdParsed = Objects.nonNull(parentInspectionId) ? parentInspectionId.toString() : null;
        return this.inspectionListResourceService.copy(id, identity, exactCopy, parentInspectionIdParsed);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_DELETE)
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<?> delete(@Auth final Identity identity, @PathVariable String id) {
        return this.inspectionListResourceService.destroy(id, identity);
    }

    /**
     * Serves a list's logo; size is null when the path without a size segment matches.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_DOWNLOAD)
    @RequestMapping(
            path = {
                    "/{id}/logo",
                    "/{id}/logo/{size}",
            },
            method = RequestMethod.GET
    )
    public ResponseEntity<?> downloadLogo(@Auth final Identity identity,
                                          @PathVariable String id,
                                          @PathVariable(required = false) SizeVariant size,
                                          HttpServletRequest request,
                                          @RequestHeader HttpHeaders headers,
                                          @RequestParam MultiValueMap<String, String> params)
    {
        // The query string is missing from getRequestURI, so the parameters are added back, e.g.
        // /api/v2/cmu-inspection-lists/7/logo with w=100 becomes
        // /api/v2/cmu-inspection-lists/7/logo?w=100, and the headers go into a GET RequestEntity
        // for the service.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.inspectionListResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_LISTS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/logo", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadLogo(@Auth final Identity identity,
                                        @PathVariable String id,
                                        @Valid LogoFileUploadRequest logoFileUpload)
    {
        return this.inspectionListResourceService.uploadLogo(id, logoFileUpload.getLogo(), identity);
    }


    /**
     * Constructor injection fills the three final fields; the handlers shown use only the resource
     * service.
     */
    public CMUInspectionListController(
        final CMUInspectionListResourceService inspectionListResourceService,
        final ValidatorHelper validationHelper,
        final I18nHelper i18nHelper
    ) {
        this.inspectionListResourceService = inspectionListResourceService;
        this.validationHelper = validationHelper;
        this.i18nHelper = i18nHelper;
    }
}
