/*
 * Exposes contractor records over REST under /api/v2/contractors, and each route makes exactly one
 * call on ContractorResourceService, passing the caller's Identity resolved through the @Auth
 * parameter. The handlers only reshape requests. Multipart store and update forms are converted
 * and validated into a CompanyStoreRequest. A delete path segment may hold either one id or a JSON
 * array of ids. A logo download rebuilds the incoming URI and headers into a RequestEntity. Each
 * method declares its own permission with @Authenticated, and the controller keeps no state
 * besides its two injected collaborators.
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
import de.solretec.teamversion.edge.controller.rest.request.CopyContractorRequest;
import de.solretec.teamversion.edge.controller.rest.request.CsvFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.ContractorResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.io.IOException;
import java.util.List;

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
 * Every handler returns the service's ResponseEntity unchanged, so status codes, bodies and error
 * responses are decided by the service, not here.
 */
@Slf4j
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/contractors")
@RequiredArgsConstructor
public class ContractorController {

    /**
     * Final fields are injected through the Lombok-generated constructor, and every handler below
     * delegates to this service.
     */
    protected final ContractorResourceService contractorResourceService;
    /**
     * Used only by store and update, which pass the caller's locale along with the converted
     * request.
     */
    protected final ValidatorHelper validatorHelper;

    /**
     * Read routes list both the scoped and the unscoped view permission under anyPermission; the
     * service receives the identity and so has what it needs to narrow results for a scoped
     * caller.
     */
    @Authenticated(anyPermission = {Permission.TEAM_CONTRACTORS_VIEW_SCOPED, Permission.TEAM_CONTRACTORS_VIEW})
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity,
                                       @PathVariable String id) {

        return contractorResourceService.get(id, identity);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CONTRACTORS_VIEW_SCOPED, Permission.TEAM_CONTRACTORS_VIEW})
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(@Auth Identity identity,
                                          PaginatorParams params) {

        // Same service call as getSinglePage but with the two boolean flags swapped (false, true
        // here; true, false there); what each flag switches is defined in
        // ContractorResourceService.
        return contractorResourceService.getPaginated(params, identity, false, true);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CONTRACTORS_VIEW_SCOPED, Permission.TEAM_CONTRACTORS_VIEW})
    @GetMapping("/browse/fts/no-pagination")
    public ResponseEntity<?> getSinglePage(@Auth Identity identity,
                                           PaginatorParams params) {

        return contractorResourceService.getPaginated(params, identity, true, false);
    }

    @Authenticated(anyPermission = {Permission.TEAM_CONTRACTORS_VIEW_SCOPED, Permission.TEAM_CONTRACTORS_VIEW})
    @GetMapping
    public ResponseEntity<?> getAll(@Auth Identity identity) {

        return contractorResourceService.getAll(identity);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_EDIT)
    @PostMapping(path = "", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> store(@Auth Identity identity,
                                   CompanyStoreFormRequest storeFormRequest,
                                   @Valid LogoFileUploadRequest logoFileUpload) throws IOException {

        // The form binds without @Valid, so the ObjectMapper conversion comes first and
        // validatorHelper then checks the resulting CompanyStoreRequest before anything reaches
        // the service.
        CompanyStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CompanyStoreRequest.class);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return contractorResourceService.store(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_EDIT)
    @PostMapping(path = "/{id}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> update(@Auth Identity identity,
                                    CompanyStoreFormRequest storeFormRequest,
                                    @Valid LogoFileUploadRequest logoFileUpload,
                                    @PathVariable String id) {

        CompanyStoreRequest storeRequest = Utils.getObjectMapper().convertValue(storeFormRequest, CompanyStoreRequest.class);
        // The path id is set after conversion, replacing any id the form carried, and before
        // validation, so both the validator and the service see the id from the URL.
        storeRequest.setId(id);
        validatorHelper.validate(storeRequest, identity.getLocale());

        return contractorResourceService.update(storeRequest, logoFileUpload.getLogo(), identity);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_EDIT)
    @PostMapping(value = "/{id}/copy")
    public ResponseEntity<?> copy(@Auth Identity identity,
                                  @PathVariable String id,
                                  @Valid @RequestBody CopyContractorRequest request) {

        return contractorResourceService.copy(id, identity, request);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_EDIT)
    @PostMapping("/{id}/repair-attachments")
    public ResponseEntity<?> repairAttachments(@Auth Identity identity,
                                               @PathVariable String id) {

        return contractorResourceService.repairAttachments(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity,
                                    @PathVariable String id) {

        // Stays null unless the path segment parses as a JSON list of strings, and null selects
        // the single-id branch below.
        List<String> ids = null;

        try {
            // A parse failure is swallowed. For example, ["a","b"] yields two ids, while a plain
            // abc throws and leaves ids null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>(){});
        } catch (Exception ignored) {
        }

        // A single id has leading and trailing double quotes stripped, so a quoted "abc" that
        // fails list parsing still deletes abc. An empty array [] goes to destroyMany with no ids.
        return ids != null
                ? contractorResourceService.destroyMany(ids, identity)
                : contractorResourceService.destroy(StringUtils.strip(id, "\""), identity);
    }

    @Authenticated(permission = Permission.TEAM_CONTRACTORS_IMPORT)
    @PostMapping(path = "/import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> importFromCsvFile(@Auth Identity identity,
                                               @Valid CsvFileUploadRequest request) {

        return contractorResourceService.importFromCsvFile(request.getFile(), identity);
    }

    /**
     * The size segment is optional: on /{id}/logo size is null, and on /{id}/logo/{size} it is
     * converted to a SizeVariant.
     */
    @Authenticated(permission = Permission.TEAM_CONTRACTORS_FILES_DOWNLOAD)
    @GetMapping({"/{id}/logo", "/{id}/logo/{size}"})
    public ResponseEntity<?> downloadLogo(@Auth Identity identity,
                                          @PathVariable String id,
                                          @PathVariable(required = false) SizeVariant size,
                                          HttpServletRequest request,
                                          @RequestHeader HttpHeaders headers,
                                          @RequestParam MultiValueMap<String, String> params) {
        // getRequestURI returns the path without the query string, so the bound query parameters,
        // repeated keys included, are appended again. For example, /api/v2/contractors/42/logo?w=1
        // becomes the uri /api/v2/contractors/42/logo?w=1.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .queryParams(params)
                .build()
                .toUriString();
        // All incoming headers are copied into a synthetic GET, so the service sees the client's
        // headers together with the rebuilt URI.
        RequestEntity<?> originalRequest = RequestEntity.get(uri).headers(headers).build();

        return contractorResourceService.downloadLogo(id, identity, size, originalRequest, uri);
    }
}
