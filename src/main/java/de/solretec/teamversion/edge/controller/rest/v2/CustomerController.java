/*
 * Exposes customer records over REST under /api/v2/customers, and each route makes exactly one
 * call on CustomerResourceService with the caller's Identity resolved through the @Auth parameter.
 * The customer routes add an inventory item count, a hierarchy view and a force option on delete.
 * Multipart store and update forms are converted and validated into CompanyStoreRequest. A delete
 * path segment may hold one id or a JSON array of ids. A logo download rebuilds the client's URI
 * and headers into a RequestEntity for the service. Permissions are declared per method with
 * @Authenticated, and the controller holds no state beyond its two injected collaborators.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.CompanyStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.request.CompanyStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CopyCustomerRequest;
import de.solretec.teamversion.edge.controller.rest.request.CsvFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.CustomerResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handlers never build responses themselves; whatever ResponseEntity the service returns, success
 * or error, is passed straight back to the client.
 */
@Slf4j
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/customers")
@RequiredArgsConstructor
public class CustomerController {

    /**
     * Injected through the Lombok-generated constructor for final fields, and every handler in
     * this class delegates to it.
     */
    protected final CustomerResourceService customerResourceService;
    /**
     * Called only by store and update, after conversion, with the caller's locale.
     */
    protected final ValidatorHelper validatorHelper;

    /**
     * Every read route lists both the scoped and the unscoped view permission under anyPermission,
     * and the identity is passed on so the service can apply the caller's scope.
     */
    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity,
                                       @PathVariable String id) {

        return customerResourceService.get(id, identity);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity,
                                          PaginatorParams params) {

        // Shares the service method with getSinglePage, but the two boolean flags are swapped
        // (false, true here; true, false there); their meaning lives in CustomerResourceService.
        return customerResourceService.getPaginated(params, identity, false, true);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping("/browse/fts/no-pagination")
    public ResponseEntity<?> getSinglePage(@Auth Identity identity,
                                           PaginatorParams params) {

        return customerResourceService.getPaginated(params, identity, true, false);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping("/{id}/inventory-items-count")
    public ResponseEntity<?> getInventoryItemsCount(@Auth Identity identity,
                                                    @PathVariable String id,
                                                    @RequestParam(name="hierarchy_mode", required = false) String hierarchyMode) {

        // hierarchy_mode is optional and is forwarded as a raw string, or as null when the
        // parameter is absent; any checking of its value happens in the service.
        return customerResourceService.getInventoryItemsCount(id, hierarchyMode, identity);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping("/{id}/hierarchy")
    public ResponseEntity<?> getHierarchy(@Auth Identity identity,
                                          @PathVariable String id) {

        // Only the id and identity are passed, so the shape of the returned hierarchy is defined
        // by the service.
        return customerResourceService.getHierarchy(id, identity);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CUSTOMERS_VIEW_SCOPED, Permission.TEAM_CUSTOMERS_VIEW})
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity) {

        return customerResourceService.getAll(identity);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_EDIT)
    @PostMapping(path = "", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> store(@Auth Identity identity,
                                   CompanyStoreFormRequest storeFormRequest,
                                   @Valid LogoFileUploadRequest logoFileUpload) {

        // The multipart form is bound without @Valid, so it is first converted with the shared
        // ObjectMapper and the resulting CompanyStoreRequest is then validated explicitly;
        // skipping this step would let unchecked fields reach the service.
        CompanyStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CompanyStoreRequest.class);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return customerResourceService.store(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_EDIT)
    @PostMapping(path = "/{id}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> update(@Auth Identity identity,
                                    CompanyStoreFormRequest storeFormRequest,
                                    @Valid LogoFileUploadRequest logoFileUpload,
                                    @PathVariable String id) {

        CompanyStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CompanyStoreRequest.class);
        // Assigning the path id after conversion overwrites any id sent in the form, and doing it
        // before validation means the validator checks the record that is actually being updated.
        storeRequest.setId(id);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return customerResourceService.update(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_EDIT)
    @PostMapping(value = "/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity,
                                  @PathVariable String id,
                                  @Valid @RequestBody CopyCustomerRequest request) {

        return customerResourceService.copy(id, identity, request);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity,
                                               @PathVariable String id) {

        return customerResourceService.repairAttachments(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity,
                                    @PathVariable String id,
                                    @RequestParam(required = false) Object force) {

        // Stays null unless the id segment parses as a JSON list of strings, which selects the
        // single-id branch below.
        List<String> ids = null;

        try {
            // Parse errors are swallowed on purpose so a plain id falls through. For example,
            // ["a","b"] gives two ids, while abc throws and leaves ids null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>(){});
        } catch (Exception ignored) {
        }

        // Any supplied value turns force on, so ?force=false still yields forceDelete true, and
        // only leaving the parameter out gives false.
        boolean forceDelete = Objects.nonNull(force);

        // The force flag reaches both branches. A single id has surrounding double quotes
        // stripped, so a quoted "abc" that is not a list deletes abc.
        return ids != null
                ? customerResourceService.destroyMany(ids, identity, forceDelete)
                : customerResourceService.destroy(StringUtils.strip(id, "\""), identity, forceDelete);
    }

    @Authenticated(permission = Permission.TEAM_CUSTOMERS_IMPORT)
    @PostMapping(path = "/import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> importFromCsvFile(@Auth Identity identity,
                                               @Valid CsvFileUploadRequest request) {

        // The CSV upload is checked by @Valid on the bound multipart request, and only its file is
        // handed to the service.
        return customerResourceService.importFromCsvFile(request.getFile(), identity);
    }

    /**
     * Size is null on /{id}/logo; on /{id}/logo/{size} the segment is converted to a SizeVariant.
     */
    @Authenticated(permission = Permission.TEAM_CUSTOMERS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity,
                                          @PathVariable String id,
                                          @PathVariable(required = false) SizeVariant size,
                                          HttpServletRequest request,
                                          @RequestHeader HttpHeaders headers,
                                          @RequestParam MultiValueMap<String, String> params) {
        // The query string is not part of getRequestURI, so the bound parameters are appended
        // again, repeated keys included. For example, /api/v2/customers/7/logo?w=1 rebuilds to the
        // same relative uri.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();
        // The synthetic GET carries every header the client sent, so the service works from the
        // client's headers together with the rebuilt URI.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return customerResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }
}
