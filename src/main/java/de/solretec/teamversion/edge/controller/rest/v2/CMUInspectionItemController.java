/*
 * Serves the REST endpoints under /api/v2/cmu-inspection-items for inspection items: create and
 * update from multipart forms with a logo, single and paginated reads, copying, logo and
 * attachment downloads, attachment upload and removal, and deletion. Each handler is guarded by
 * @Authenticated with a permission, receives the caller's Identity via @Auth, and passes straight
 * to CMUInspectionItemResourceService, returning its ResponseEntity as is. Copy and delete
 * endpoints take either one id or a JSON array of ids in a path segment, parsed with the shared
 * object mapper from Utils. Download endpoints rebuild the incoming GET as a RequestEntity so the
 * service sees the original path, query and headers.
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
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionItemStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionItemStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.CMUInspectionItemResourceService;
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
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class-level annotations apply to every handler below; the user-agent restriction and MDC
 * behaviour come from those interceptors, not from code here.
 */
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping(value = "/api/v2/cmu-inspection-items")
public class CMUInspectionItemController extends AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(CMUInspectionItemController.class);

    /**
     * Holds all item business logic; every endpoint delegates to it and returns its response
     * unchanged.
     */
    protected final CMUInspectionItemResourceService cmuInspectionItemResourceService;

    protected final ValidatorHelper validatorHelper;

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = "", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> store(@Auth final Identity identity, CMUInspectionItemStoreFormRequest storeFormRequest,
                                   @Valid LogoFileUploadRequest logoFileUpload)
    {
        // The form binding type is copied into the request type the service expects through the
        // shared ObjectMapper, so both types must keep matching property names.
        CMUInspectionItemStoreRequest storeRequest = Utils.getObjectMapper().convertValue(
                storeFormRequest,
                CMUInspectionItemStoreRequest.class
        );
        // Validation runs on the converted object with the caller's locale, so errors come back in
        // the user's language before anything is stored.
        this.validatorHelper.validate(storeRequest, identity.getLocale());
        return this.cmuInspectionItemResourceService.store(storeRequest, logoFileUpload.getLogo(), identity);
    }

    /**
     * Updates an existing item; same form and logo flow as store, but the target id comes from the
     * path.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = "/{id}")
    public ResponseEntity<?> update(@Auth final Identity identity, CMUInspectionItemStoreFormRequest storeFormRequest,
                                    @Valid LogoFileUploadRequest logoFile, @PathVariable String id)
    {

        CMUInspectionItemStoreRequest storeRequest = Utils.getObjectMapper().convertValue(
                storeFormRequest,
                CMUInspectionItemStoreRequest.class
        );
        // The path id overwrites any id produced by the conversion and is set before validation,
        // so the validated and stored request both refer to the item in the URL.
        storeRequest.setId(id);
        this.validatorHelper.validate(storeRequest, identity.getLocale());
        return this.cmuInspectionItemResourceService.update(storeRequest, logoFile.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping(path = "/{id}")
    public ResponseEntity<?> get(@Auth final Identity identity, @PathVariable String id) {
        return this.cmuInspectionItemResourceService.get(id, identity);
    }

    /**
     * Returns one item together with all lists, as assembled by the service.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping(path = "/{id}/get-all-lists")
    public ResponseEntity<?> getOneItemAndAllLists(@Auth final Identity identity, @PathVariable String id) {
        return this.cmuInspectionItemResourceService.getOneItemAndAllLists(id, identity);
    }


    /**
     * Paginated search; inspection_id is optional and passed as null when absent so the service
     * decides how to scope results.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping(path = "/browse/fts")
    public ResponseEntity<?> getPaginated(
            @Auth final Identity identity,
            PaginatorParams params,
            @RequestParam(name = "inspection_id", required = false) String inspectionId
    ) {
        return this.cmuInspectionItemResourceService.getPaginated(params, inspectionId, identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_VIEW)
    @GetMapping(path = "/all-inspection-items")
    public ResponseEntity<?> getAllInspectionItems(
            @Auth final Identity identity
    ) {
        return this.cmuInspectionItemResourceService.getAllThreeLevelInspectionItems(identity);
    }

    /**
     * Copies one or more items, optionally into the inspection given by inspection_id.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_EDIT)
    @PostMapping(path = "/copy/{id}")
    public ResponseEntity<?> copyFlat(@Auth final Identity identity, @PathVariable String id,
                                      @RequestParam(name = "inspection_id", required = false) String inspectionId,
                                      @RequestParam(required = false) final Object exact
    ) {
        // @todo filter if array of items with Validator
        // @todo move ids to another controller etc
        List<String> ids = null;
        try {
            // The id segment is read as a JSON array, e.g. /copy/["a","b"] gives ids [a, b]; a
            // plain id such as abc fails to parse and copyItems receives null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            // not a JSON list, ids stays null
        }

        // The flag depends only on whether the exact parameter is present, so exact=false still
        // yields a true exact copy.
        boolean exactCopy = Objects.nonNull(exact);
        return this.cmuInspectionItemResourceService.copyItems(ids, inspectionId, exactCopy, identity);
    }

    /**
     * Serves an item's logo; when the shorter path form matches, size is null.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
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
                                          @RequestParam MultiValueMap<String, String> params) {

        // getRequestURI carries no query string, so the query parameters are appended again, e.g.
        // /api/v2/cmu-inspection-items/42/logo with w=100 becomes
        // /api/v2/cmu-inspection-items/42/logo?w=100.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        // Wraps the rebuilt URI and the incoming headers in a GET RequestEntity so the service can
        // work with the request as the client sent it.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionItemResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }


    /**
     * Uses the same request rebuilding as the downloads, but the service receives only the entity,
     * not the URI string.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @GetMapping(
            path = "/{id}/attachment/{attachmentId}/check"
    )
    public ResponseEntity<?> checkAttachment(@Auth final Identity identity,
                                             @PathVariable String id,
                                             @PathVariable String attachmentId,
                                             HttpServletRequest request,
                                             @RequestHeader HttpHeaders headers,
                                             @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionItemResourceService.checkAttachment(id, attachmentId, identity, originalRequest);
    }

    /**
     * Serves an attachment, optionally in a size variant; size is null on the path without a size
     * segment.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD)
    @RequestMapping(
            path = {
                    "/{id}/attachment/{attachmentId}",
                    "/{id}/attachment/{attachmentId}/{size}",
            },
            method = RequestMethod.GET
    )
    public ResponseEntity<?> downloadAttachment(@Auth final Identity identity,
                                                @PathVariable String id,
                                                @PathVariable String attachmentId,
                                                @PathVariable(required = false) SizeVariant size,
                                                HttpServletRequest request,
                                                @RequestHeader HttpHeaders headers,
                                                @RequestParam MultiValueMap<String, String> params) {

        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();
        return this.cmuInspectionItemResourceService.downloadAttachment(id, attachmentId, size, identity, originalRequest, uri);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_UPLOAD)
    @PostMapping(path = "/{id}/attachment", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadAttachment(@Auth final Identity identity,
                                              @PathVariable String id, @Valid FileAttachmentUploadRequest request)
    {
        return this.cmuInspectionItemResourceService.uploadAttachment(id, request.getFile(), identity);
    }

    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_FILES_DELETE)
    @DeleteMapping(path = "/{id}/attachment/{attachmentId}")
    public ResponseEntity<?> deleteAttachment(@Auth final Identity identity,
                                              @PathVariable String id,
                                              @PathVariable String attachmentId) {
        List<String> attachmentIds = null;
        try {
            // A JSON array in the path removes several attachments at once; any other value is
            // treated as a single attachment id, so the service always receives a non-null list.
            attachmentIds = Utils.getObjectMapper().readValue(attachmentId, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            // @todo fix
            attachmentIds = List.of(attachmentId);
        }

        return this.cmuInspectionItemResourceService.deleteAttachment(id, attachmentIds, identity);
    }

    /**
     * Deletes one item or, if the id segment holds a JSON array, several.
     */
    @Authenticated(permission = Permission.TEAM_INSPECTION_ITEMS_DELETE)
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<?> delete(@Auth final Identity identity, @PathVariable String id) {
        // @todo replace this to another controller
        List<String> ids = null;
        try {
            // Parsing decides the branch below: success leads to destroyMany, failure leaves ids
            // null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {});
        }
        catch (Exception e) {
            // @todo check if id is valid
        }

        // On the single-id branch surrounding double quotes are stripped, e.g. a segment "abc"
        // with quotes is destroyed as abc.
        return ids != null ? this.cmuInspectionItemResourceService.destroyMany(ids, identity) : this.cmuInspectionItemResourceService.destroy(StringUtils.strip(id,"\""), identity);
    }

    /**
     * Constructor injection fills the final fields; the service and validator are the only
     * collaborators this controller uses.
     */
    public CMUInspectionItemController(
            final CMUInspectionItemResourceService cmuInspectionItemResourceService,
            final ValidatorHelper validatorHelper
    ) {
        this.cmuInspectionItemResourceService = cmuInspectionItemResourceService;
        this.validatorHelper = validatorHelper;
    }
}
