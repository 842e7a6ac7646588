/*
 * Exposes the user and own-profile endpoints under /api/v2 for user agents the class annotation
 * allows. Most handlers hand the servlet request, headers and query parameters to an invoker from
 * AbstractRestController and return its response unchanged. The profile read instead builds its
 * own backend URI from a configured template and the app type. The logo upload posts a multipart
 * body itself through the long-timeout template. After a profile read, team change, profile edit
 * or logo upload, IdentityService is asked to refresh the stored identity, and only after the
 * remote response is in hand.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.LogoFileUploadRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.PresenceService;
import de.solretec.teamversion.edge.service.response.ResolvePresenceRemoteResponse;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@RestController("userControllerV2")
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2")
@RequiredArgsConstructor
public class UserController extends AbstractRestController {

  private static final Logger log = LoggerFactory.getLogger(UserController.class);
  protected final IdentityService identityService;
  protected final PresenceService presenceService;
  /**
   * Required by the Lombok constructor but not read by any handler here; logo uploads go through
   * the inherited longTimeoutRestTemplate instead.
   */
  protected final RestTemplate fileUploadRestTemplate;
  protected final SyncHelper syncHelper;
  protected final PreferencesHelper preferencesHelper;

  /**
   * Template for the profile backend URI, read from app.backend.user_profile_by_app_type_uri. It
   * should contain an {appType} placeholder: Spring fills that from the map passed in
   * getUserProfile and throws IllegalArgumentException if the template names any other variable.
   */
  @Value("${app.backend.user_profile_by_app_type_uri}")
  protected String userProfileByAppTypeUri;

  @PostMapping(path = "/user")
  public ResponseEntity<?> registerUser(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      @RequestBody final Map<String, Object> body) {
    return getRestServiceInvoker().execute(request, headers, params, body);
  }

  @PostMapping(path = "/password/reset")
  public ResponseEntity<?> generatePasswordResetLink(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      @RequestBody final Map<String, Object> body) {
    return getRestServiceInvoker().execute(request, headers, params, body);
  }

  /**
   * Answers both /me and /me/{appType}; the first form leaves appType null, so the preference
   * decides.
   */
  @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
  @GetMapping(path = {"/me", "/me/{appType}"})
  public ResponseEntity<?> getUserProfile(
      @Auth final Identity identity,
      @PathVariable(required = false) final String appType,
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    // A non-blank path value wins, so "IOS" becomes "ios". A missing or blank one falls back to
    // the APP_TYPE preference, or to "unknown" when that is unset, and is lowercased too.
    final String resolvedAppType =
        appType != null && !appType.isBlank()
            ? appType.toLowerCase()
            : preferencesHelper
                .getOrDefault(PreferencesHelper.PreferenceKey.APP_TYPE, String.class, "unknown")
                .toLowerCase();
    // With a template such as "/profile/{appType}" and app type "web", this yields "/profile/web".
    final String uri =
        UriComponentsBuilder.fromUriString(userProfileByAppTypeUri)
            .buildAndExpand(Map.of("appType", resolvedAppType))
            .toUriString();

    // Query parameters are added only after expansion, so a=1 turns "/profile/web" into
    // "/profile/web?a=1" and takes no part in filling the template.
    final String uriWithParams =
        UriComponentsBuilder.fromUriString(uri).queryParams(params).build().toUriString();
    // Uses the cacheable invoker bound to the caller's identity and the short-timeout template,
    // and sends the computed URI instead of the incoming request path.
    final ResponseEntity<?> response =
        getRestServiceCacheableInvoker(identity, shortTimeoutRestTemplate)
            .executeWithUri(uriWithParams, headers);

    // The no-argument refresh comes after a read; handlers that change data call it with true.
    identityService.refreshIdentityUserDataIfPossible();

    return response;
  }

  @Authenticated(permission = Permission.SUPPORT_TEAMS_JOIN_ANY)
  @PutMapping(path = "/me/changeTeam")
  public ResponseEntity<?> changeTeam(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    final String uri =
        UriComponentsBuilder.fromUriString(request.getRequestURI())
            .queryParams(params)
            .build()
            .toUriString();
    final ResponseEntity<?> response = getRestServiceInvoker().execute(request, headers, params);

    // The current identity is dropped before the forced refresh, so the refresh cannot start from
    // the identity held before the team change.
    identityService.invalidateCurrentIdentity();

    identityService.refreshIdentityUserDataIfPossible(true);

    return response;
  }

  @Authenticated(permission = Permission.OWN_PROFILE_EDIT)
  @PutMapping(path = "/me")
  public ResponseEntity<?> updateUserProfile(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    final ResponseEntity<?> response = getRestServiceInvoker().execute(request, headers, params);

    identityService.refreshIdentityUserDataIfPossible(true);

    return response;
  }

  @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
  @GetMapping(path = {"/me/logo"})
  public ResponseEntity<?> downloadUserLogo(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    return getRestServiceInvoker().execute(request, headers, params);
  }

  @Authenticated(permission = Permission.OWN_PROFILE_EDIT)
  @PostMapping(
      value = "/me/logo",
      consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
  public ResponseEntity<?> uploadUserLogo(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      final LogoFileUploadRequest logoFileUpload,
      final String noLogo) {
    // The upload targets the same path the client called, plus its query parameters, relayed
    // through the long-timeout template.
    final String uri =
        UriComponentsBuilder.fromUriString(request.getRequestURI())
            .queryParams(params)
            .build()
            .toUriString();

    final MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
    // The file part is added only when one was sent, so a request with just noLogo carries no
    // "logo" entry.
    if (logoFileUpload.getLogo() != null) {
      body.add("logo", logoFileUpload.getLogo().getResource());
    }
    // Both null and the literal text "null" leave the field out, so a form that sends noLogo=null
    // behaves like one that omits it.
    if (noLogo != null && !noLogo.equals("null")) {
      body.add("noLogo", noLogo);
    }

    final RequestEntity<?> requestEntity =
        RequestEntity.post(uri).headers(headers).body(body);

    // The backend reply is returned as raw bytes together with its status and headers, without
    // further handling.
    final ResponseEntity<byte[]> response = longTimeoutRestTemplate.exchange(requestEntity, byte[].class);

    identityService.refreshIdentityUserDataIfPossible(true);

    return response;
  }

  @Authenticated(permission = Permission.OWN_PROFILE_EDIT)
  @PostMapping(
      value = "/me/password",
      consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
  public ResponseEntity<?> changePassword(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    return getRestServiceInvoker().execute(request, headers, params);
  }

  @Authenticated(permission = Permission.OWN_PROFILE_EDIT)
  @PostMapping(path = "/me/resendactivation")
  public ResponseEntity<?> resendActivation(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    return getRestServiceInvoker().execute(request, headers, params);
  }

  @PostMapping(path = "/user/request-demo-access-for-app-type")
  public ResponseEntity<?> requestDemoAccessForAppType(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      @RequestBody final Map<String, Object> body) {
    return getRestServiceInvoker().execute(request, headers, params, body);
  }

  /**
   * Requires only a logged-in caller with no particular permission. The id is bound from the path
   * but forwarded only as part of the request.
   */
  @Authenticated
  @GetMapping(path = "/user/{id}/logo")
  public ResponseEntity<?> getCurrentUserLogo(
      @Auth final Identity identity,
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      @PathVariable final String id) {
    return getRestServiceCacheableInvoker(identity, shortTimeoutRestTemplate)
        .execute(request, headers, params);
  }

  @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
  @PutMapping(path = "/me/presence")
  public ResponseEntity<?> resolvePresence(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params,
      @RequestBody final Map<String, Object> body) {
    // The answer comes from PresenceService's last known result alone, always with status 200, and
    // nothing from the request body or parameters is passed to it.
    final ResolvePresenceRemoteResponse response =
        presenceService.getLastKnownResolvePresenceResponse();
    return new ResponseEntity<>(response, HttpStatus.OK);
  }

}
