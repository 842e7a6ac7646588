/*
 * Handles team details under /api/v2/team. Reads go through TeamResourceService or the inherited
 * invoker. Updates re-encode the multipart form, post it with the long-timeout template and then
 * refresh the caller's identity data. The import-status endpoint forwards with the short-timeout
 * template. When the reply's data.description is "completed", it records that in the team
 * preferences, and it maps access failures to 404.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.TeamStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.service.TeamResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/team")
@RequiredArgsConstructor
public class TeamController extends AbstractRestController {

    private final static Logger log = LoggerFactory.getLogger(TeamController.class);
    protected final IdentityService identityService;
    protected final TeamResourceService teamResourceService;
    protected final SyncHelper syncHelper;
    protected final PreferencesHelper preferencesHelper;

    /**
     * The optional appType segment is matched by the mapping but not read by the handler, so both
     * paths return the same team.
     */
    @Authenticated(permission = Permission.TEAM_DETAILS_VIEW)
    @GetMapping({"", "/{appType}"})
    public ResponseEntity<?> getTeam(@Auth Identity identity) {

        return teamResourceService.getTeam(identity);
    }

    @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> updateTeam(HttpServletRequest request, @RequestHeader HttpHeaders headers, TeamStoreFormRequest storeFormRequest, String _method, LogoFileUploadRequest logoFileUpload) {

        // Flattens the form object into a field-name-to-value map with Jackson so each field can
        // become a multipart part.
        Map<String, Object> requestFields = Utils.getObjectMapper().convertValue(storeFormRequest, new TypeReference<>() {
        });
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        // Forwards to the same request path and carries _method as a query parameter, taken from
        // the incoming form or query.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParam("_method", _method).build().toUriString();

        if (logoFileUpload.getLogo() != null) {
            // The logo is added only when a file was uploaded, and is sent as the file's Resource
            // so it goes out as a file part.
            body.add("logo", logoFileUpload.getLogo().getResource());
        }

        for (Map.Entry<String, Object> field : requestFields.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }

        RequestEntity<?> requestEntity = RequestEntity.post(uri).headers(headers).body(body);
        // The upstream body is kept as raw bytes and returned unchanged together with its status
        // and headers.
        ResponseEntity<byte[]> response = longTimeoutRestTemplate.exchange(requestEntity, byte[].class);

        // Runs only after exchange returns, so the cached identity data is refreshed against the
        // updated team.
        identityService.refreshIdentityUserDataIfPossible(true);

        return response;
    }

    @Authenticated(permission = Permission.TEAM_DETAILS_VIEW)
    @GetMapping("/logo")
    public ResponseEntity<?> downloadUserLogo(HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        return getRestServiceInvoker().execute(request, headers, params);
    }

    @Authenticated(permission = Permission.TEAM_DETAILS_VIEW)
    @GetMapping("/import-status")
    public ResponseEntity<?> getImportStatus(HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        // The caller's path and query are rebuilt into a GET carrying the original headers, sent
        // with the short-timeout template.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<?> requestEntity = RequestEntity.get(uri).headers(headers).build();

        try {
            ResponseEntity<Map<String, Object>> response = shortTimeoutRestTemplate.exchange(requestEntity, new ParameterizedTypeReference<>() {
            });

            if (containsImportStatusCompleted(response.getBody())) {
                log.info("setting TEAM_SAMPLE_DATA_IMPORT_COMPLETED true");

                // The flag is written each time a completed status is seen, not only on the first
                // time.
                preferencesHelper.set(PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED, true);
            }

            return response;
        } catch (ResourceAccessException rae) {
            log.warn("import-status Resource access exception");
            return new ResponseEntity<>("Not Found", HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Reads body.data.description. For example, {"data":{"description":" Completed "}} trims to
     * "Completed" and matches ignoring case. A null body, a missing data entry or a blank
     * description gives false.
     */
    protected boolean containsImportStatusCompleted(Map<String, Object> body) {

        Map<String, Object> importStatus = body != null ? Utils.getObjectMapper().convertValue(body.get("data"), new TypeReference<>() {
        }) : null;

        return importStatus != null && "completed".equalsIgnoreCase(Strings.trimToNull((String) importStatus.get("description")));
    }
}
