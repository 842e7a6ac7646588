/*
 * Maps the /api/v2/assessment-lists endpoints onto AssessmentListResourceService. Each handler
 * checks a view, edit or delete permission and resolves the caller identity. It reshapes request
 * input only where needed (splitting a type filter, taking the id from the path, telling one id
 * from a JSON list of ids) and returns the service's ResponseEntity unchanged.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListStoreRequest;
import de.solretec.teamversion.edge.controller.rest.service.AssessmentListResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/assessment-lists")
public class AssessmentListController {

    private static final Logger log = LoggerFactory.getLogger(AssessmentListController.class);

    protected final AssessmentListResourceService assessmentListResourceService;

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_VIEW)
    @GetMapping()
    public ResponseEntity<?> getAll(
            @Auth Identity identity,
            @RequestParam MultiValueMap<String, String> params
    ) {
        // Only the first value is used. It is split on commas, trimmed and lower-cased, so "Team,
        // SELF" becomes ["team", "self"]. A missing parameter gives an empty list, and a trailing
        // comma adds no entry.
        List<String> assessmentListTypes = Optional.ofNullable(params.getFirst("assessment_list_types"))
                .map(aplts -> Arrays.stream(aplts.split(",")).map(String::trim).map(String::toLowerCase).toList())
                .orElse(List.of());

        return assessmentListResourceService.getAll(identity, assessmentListTypes);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_VIEW)
    @GetMapping("/{id}")
    public ResponseEntity<?> getSingle(@Auth Identity identity, @PathVariable String id) {
        // The path id is passed as given, without the quote stripping done in delete.
        return assessmentListResourceService.get(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_VIEW)
    @GetMapping("/browse/fts")
    public ResponseEntity<?> getPaginated(
            @Auth Identity identity,
            PaginatorParams params
    ) {
        return assessmentListResourceService.getPaginated(params, identity);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_EDIT)
    @PostMapping
    public ResponseEntity<?> store(@Auth Identity identity, @Valid @RequestBody AssessmentListStoreRequest storeRequest) {
        return assessmentListResourceService.store(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_EDIT)
    @PostMapping("/{id}")
    public ResponseEntity<?> update(
            @Auth Identity identity,
            @Valid @RequestBody AssessmentListStoreRequest storeRequest,
            @PathVariable String id
    ) {
        // The path id replaces any id in the body. Validation has already run on the body as sent,
        // so the path id is never validated.
        storeRequest.setId(id);

        return assessmentListResourceService.update(storeRequest, identity);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_EDIT)
    @PostMapping("/{id}/copy")
    public ResponseEntity<?> copy(
            @Auth Identity identity,
            @PathVariable String id
    ) {
        // The copy needs no request body. Only the source id is passed, along with the caller.
        return assessmentListResourceService.copy(id, identity);
    }

    @Authenticated(permission = Permission.TEAM_ASSESSMENT_LISTS_DELETE)
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@Auth Identity identity, @PathVariable String id) {
        // The path segment may hold either one id or a JSON array of ids.
        List<String> ids = null;
        try {
            // An input like ["a","b"] parses to a two-element list. A plain id such as abc, or a
            // quoted "abc", is not an array, so parsing fails and ids stays null.
            ids = Utils.getObjectMapper().readValue(id, new TypeReference<List<String>>() {});
        } catch (Exception ex) {
            // Not a JSON list; treat the id as a single value
        }

        // Any parsed list, even an empty one, goes to destroyMany. Only a parse failure falls back
        // to a single delete, where strip removes surrounding double quotes, so "abc" is deleted
        // as abc.
        return ids != null ?
                assessmentListResourceService.destroyMany(ids, identity) :
                assessmentListResourceService.destroy(StringUtils.strip(id, "\""), identity);
    }

    /**
     * The only dependency; every handler delegates to this service.
     */
    public AssessmentListController(final AssessmentListResourceService assessmentListResourceService) {
        this.assessmentListResourceService = assessmentListResourceService;
    }

}
