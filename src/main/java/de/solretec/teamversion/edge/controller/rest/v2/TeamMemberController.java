/*
 * Team member endpoints under /api/v2/team, each gated by an @Authenticated permission. The
 * inspector lookup is handled by TeamMemberResourceService. The create/update endpoint builds a
 * multipart body from the bound form and logo and posts it with the long-timeout RestTemplate. The
 * other member endpoints pass the raw request, headers and query parameters to the base class's
 * rest service invoker. Every endpoint that changes a member (create/update, delete, restore,
 * customer update) calls refreshIdentityUserDataIfPossible(true) after its call returns, so the
 * cached identity data is reloaded.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.TeamMemberStoreFormRequest;
import de.solretec.teamversion.edge.controller.rest.service.TeamMemberResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.service.IdentityService;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping(value = {"/api/v2/team"})
public class TeamMemberController extends AbstractRestController {

  private static final Logger log = LoggerFactory.getLogger(TeamMemberController.class);
  // Used only after a member-changing call has returned, to refresh identity user data.
  protected final IdentityService identityService;
  protected final TeamMemberResourceService teamMemberResourceService;
  // Read once per create/update call to find the app locale preference.
  protected final PreferencesHelper preferencesHelper;

  @Authenticated(permission = Permission.TEAM_DETAILS_VIEW)
  @GetMapping("/inspector")
  public ResponseEntity<?> getInspectors(@Auth Identity identity) {
    return teamMemberResourceService.getInspectors(identity);
  }

  // Requires TEAM_DETAILS_EDIT, while getInspectors and the logo download need only
  // TEAM_DETAILS_VIEW.
  @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
  @PostMapping(path = "/team-member", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<?> createOrUpdateMember(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      TeamMemberStoreFormRequest storeFormRequest,
      final String _method,
      final LogoFileUploadRequest logoFileUpload) {
    // The stored APP_LOCALE preference wins, and the request's own locale is only the fallback, so
    // a user's chosen app language overrides the browser's Accept-Language.
    final var locale =
        preferencesHelper.getOrDefault(
            PreferencesHelper.PreferenceKey.APP_LOCALE, Locale.class, request.getLocale());
    // Only a locale with a real language code overrides the form's language; for example
    // Locale.GERMANY sets "de", while a null locale or one with an empty language leaves the
    // submitted value untouched.
    if (locale != null && !locale.getLanguage().isEmpty()) {
      storeFormRequest.setLanguage(locale.getLanguage());
    }
    // Jackson turns the form bean into a field-name to value map, so each bean property becomes
    // one multipart part under the same name the bean serialises to.
    final var requestFields =
        Utils.getObjectMapper()
            .convertValue(storeFormRequest, new TypeReference<Map<String, Object>>() {});
    final MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
    // Reuses the incoming request path as the target and adds the _method value as a query
    // parameter, so the receiving side sees the same path plus the method override.
    final String uri =
        UriComponentsBuilder.fromUriString(request.getRequestURI())
            .queryParam("_method", _method)
            .build()
            .toUriString();

    // The logo part is added before the form fields and only when a file was uploaded, so a
    // form-only update sends no logo part.
    if (logoFileUpload.getLogo() != null) {
      body.add("logo", logoFileUpload.getLogo().getResource());
    }
    // A form field serialised under the name "logo" would be added as a second value under that
    // key, because a LinkedMultiValueMap keeps all values per key.
    for (final var field : requestFields.entrySet()) {
      body.add(field.getKey(), field.getValue());
    }

    // The caller's headers are copied onto the outgoing request unchanged.
    final RequestEntity<?> requestEntity =
        RequestEntity.post(uri, new Object[0]).headers(headers).body(body);
    // Uses the long-timeout template because this call can carry a file upload. The response body
    // is kept as raw bytes and returned as is.
    final var response = this.longTimeoutRestTemplate.exchange(requestEntity, byte[].class);
    // The refresh runs only if exchange returned normally; if it throws, the exception propagates
    // and no refresh happens.
    this.identityService.refreshIdentityUserDataIfPossible(true);
    return response;
  }

  @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
  @GetMapping("/team-member/{id}")
  public ResponseEntity<?> getMember(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    // Uses the short-timeout template; the {id} path segment is not bound here and travels inside
    // the request passed to the invoker.
    return this.getRestServiceInvoker(this.shortTimeoutRestTemplate)
            .execute(request, headers, params);
  }

  @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
  @DeleteMapping("/team-member/{id}")
  public ResponseEntity<?> deleteMember(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    final var response =
        this.getRestServiceInvoker(this.shortTimeoutRestTemplate)
            .execute(request, headers, params);
    // Called after the invoker returns, so the refreshed identity data reflects the deletion.
    this.identityService.refreshIdentityUserDataIfPossible(true);
    return response;
  }

  @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
  @PostMapping(path = "/team-member/restore/{id}")
  public ResponseEntity<?> restoreMember(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    final var response =
        this.getRestServiceInvoker(this.shortTimeoutRestTemplate)
            .execute(request, headers, params);
    // Called after the invoker returns, so the refreshed identity data reflects the restore.
    this.identityService.refreshIdentityUserDataIfPossible(true);
    return response;
  }

  @Authenticated(permission = Permission.TEAM_DETAILS_EDIT)
  @PostMapping(path = "/team-member-customer", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<?> updateMemberCustomer(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    // Unlike the other member endpoints, this uses the invoker without a template argument rather
    // than the short-timeout template.
    final var response = this.getRestServiceInvoker().execute(request, headers, params);
    this.identityService.refreshIdentityUserDataIfPossible(true);
    return response;
  }

  @Authenticated(permission = Permission.TEAM_DETAILS_VIEW)
  @GetMapping("/team-member/{id}/logo")
  public ResponseEntity<?> downloadMemberLogo(
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    // Uses the invoker without a template argument and makes no identity refresh, since nothing is
    // changed.
    return this.getRestServiceInvoker().execute(request, headers, params);
  }

  public TeamMemberController(
      final IdentityService identityService,
      final TeamMemberResourceService teamMemberResourceService,
      final PreferencesHelper preferencesHelper) {
    this.identityService = identityService;
    this.teamMemberResourceService = teamMemberResourceService;
    this.preferencesHelper = preferencesHelper;
  }
}
