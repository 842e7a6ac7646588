/*
 * REST endpoints under /api/v2/text-templates that read, create, update, copy, delete and import
 * text templates. Each handler needs a text-template permission and passes the authenticated
 * identity, along with the path id or request body, to TextTemplateResourceService. Each handler
 * returns that service's ResponseEntity. Unlike the team controllers it does not extend
 * AbstractRestController and makes no outgoing REST calls itself. The only local logic is in
 * update, which forces the path id onto the body, and in delete, which accepts either one id or a
 * JSON array of ids in the path segment.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.TextTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.TextTemplateStoreRequest;
import de.solretec.teamversion.edge.controller.rest.service.TextTemplateResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping(value = {"/api/v2/text-templates"})
public class TextTemplateController {

  private static final Logger log = LoggerFactory.getLogger(TextTemplateController.class);
  protected final TextTemplateResourceService textTemplateResourceService;
  // A separate ObjectMapper with default settings, used only to parse the delete path segment as a
  // list of strings.
  protected final ObjectMapper objectMapper = new ObjectMapper();

  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_VIEW)
  @GetMapping(value = {"/{id}"})
  public ResponseEntity<?> getSingle(@Auth final Identity identity, final @PathVariable String id) {
    return this.textTemplateResourceService.get(id, identity);
  }

  // PaginatorParams is bound from the query string, because it has no @RequestBody annotation.
  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_VIEW)
  @GetMapping(value = {"/browse/fts"})
  public ResponseEntity<?> getPaginated(
      @Auth final Identity identity, final PaginatorParams params) {
    return this.textTemplateResourceService.getPaginated(params, identity);
  }

  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_VIEW)
  @GetMapping
  public ResponseEntity<?> getAll(@Auth final Identity identity) {
    return this.textTemplateResourceService.getAll(identity);
  }

  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_VIEW)
  @GetMapping(value = {"/groups"})
  public ResponseEntity<?> getGroups(@Auth final Identity identity) {
    return this.textTemplateResourceService.getAvailableGroups(identity);
  }

  // Creates a new template; the body is validated before the service is called, and a failed
  // validation never reaches it.
  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_EDIT)
  @PostMapping
  public ResponseEntity<?> store(
      @Auth final Identity identity,
      @Valid @RequestBody final TextTemplateStoreRequest storeRequest) {
    return this.textTemplateResourceService.store(storeRequest, identity);
  }

  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_EDIT)
  @PostMapping(value = {"/{id}"})
  public ResponseEntity<?> update(
      @Auth final Identity identity,
      @Valid @RequestBody final TextTemplateStoreRequest storeRequest,
      final @PathVariable String id) {
    // The path id overwrites any id in the body, so the URL alone decides which template is
    // updated.
    storeRequest.setId(id);
    return this.textTemplateResourceService.update(storeRequest, identity);
  }

  // Copying needs TEAM_TEXT_TEMPLATES_EDIT, not a separate permission.
  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_EDIT)
  @PostMapping(value = {"/{id}/copy"})
  public ResponseEntity<?> copy(@Auth final Identity identity, final @PathVariable String id) {
    return this.textTemplateResourceService.copy(id, identity);
  }

  // Deleting needs its own TEAM_TEXT_TEMPLATES_DELETE permission, separate from edit.
  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_DELETE)
  @DeleteMapping(value = {"/{id}"})
  public ResponseEntity<?> delete(@Auth final Identity identity, final @PathVariable String id) {
    // The id may be a JSON array of ids; otherwise it is a single (possibly quoted) id
    List<String> ids = null;
    try {
      // Any parse failure is swallowed and leaves ids null. For example, ["a","b"] parses to two
      // ids, while abc or "abc" fails to parse as a list.
      ids = objectMapper.readValue(id, new TypeReference<List<String>>() {});
    } catch (Exception ignored) {
    }
    // A parsed list, including an empty [], goes to destroyMany. Otherwise surrounding double
    // quotes are stripped, so both abc and "abc" delete the single id abc. The literal null parses
    // to a null list and is then deleted as the id "null".
    return ids != null
        ? this.textTemplateResourceService.destroyMany(ids, identity)
        : this.textTemplateResourceService.destroy(StringUtils.strip(id, "\""), identity);
  }

  // Import has its own permission, TEAM_TEXT_TEMPLATES_IMPORT, and a validated request body.
  @Authenticated(permission = Permission.TEAM_TEXT_TEMPLATES_IMPORT)
  @PostMapping(value = {"/import"})
  public ResponseEntity<?> importDocument(@Auth final Identity identity,
      @Valid @RequestBody final TextTemplateImportRequest importRequest) {
    return this.textTemplateResourceService.importDocument(importRequest, identity);
  }

  public TextTemplateController(final TextTemplateResourceService textTemplateResourceService) {
    this.textTemplateResourceService = textTemplateResourceService;
  }
}
