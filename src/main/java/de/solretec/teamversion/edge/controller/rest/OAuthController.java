/*
 * Proxies OAuth token requests to a remote token endpoint and, on success, loads the returned
 * identity locally, guarding several cases around that. A request first passes the AppType
 * migration checks, then the refresh-token ownership check and the data-wipe confirmation
 * handshake, and is then forwarded with its headers, query parameters and body. Only after a
 * successful exchange does it apply a pending migration decision, prepare the AppType switch and
 * initialize the identity. The wipe handshake needs two calls: the first returns a confirmation
 * code kept in a field shared by all requests, and the second must send it back as
 * confirmationCode.
 */
package de.solretec.teamversion.edge.controller.rest;

import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.UserMissingRoleForAppTypeException;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.config.AppTypeDataSourceService;
import de.solretec.teamversion.edge.config.MigrationDecisionState;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.response.factory.OAuthResponseFactory;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.AppSwitchReadinessService;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.MigrationDecisionService;
import de.solretec.teamversion.edge.service.response.OAuthAccessTokenRemoteResponse;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/proxyoauth")
public class OAuthController extends AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(OAuthController.class);

    protected final IdentityService identityService;
    /**
     * Holds the code issued by the last wipe confirmation response, or null; as a field of the
     * singleton controller it is shared by all callers, and only the most recently issued code is
     * accepted.
     */
    protected Long dataWipeConfirmationCode;
    protected final PreferencesHelper preferencesHelper;
    protected final LocaleHelper localeHelper;
    protected final AppTypeDataSourceService appTypeDataSourceService;
    protected final AppSwitchReadinessService appSwitchReadinessService;
    protected final MigrationDecisionService migrationDecisionService;

    @PostMapping("/token")
    public ResponseEntity<?> getOrRefreshAccessToken(
        final HttpServletRequest request,
        @RequestHeader final HttpHeaders headers,
        @RequestBody final Map<String, Object> body,
        @RequestParam final MultiValueMap<String, String> params
    ) {
        // While a migration decision is pending, token requests are blocked.
        // Exception: a password grant carrying app_type in the body is applied as the decision
        // once the token exchange has succeeded.
        String pendingAppType = null;
        // A blank or whitespace-only app_type is ignored; the trimmed value becomes pendingAppType
        // and is later written back into the forwarded body.
        if (body.containsKey("app_type")) {
            String appType = Strings.trimToNull((String) body.get("app_type"));
            if (StringUtils.isNotBlank(appType)) {
                log.info("Received app_type '{}', will switch DataSource after identity is initialized", appType);
                pendingAppType = appType;
            }
        }
        boolean applyImplicitDecision = false;
        if (MigrationDecisionState.isPending()) {
            if (StringUtils.isNotBlank(pendingAppType) && !isRequestForRefreshingAccessToken(body)) {
                log.warn("Password grant while migration decision pending — applying app_type '{}' as implicit decision", pendingAppType);
                applyImplicitDecision = true;
                // Fall through and forward the request normally.
            } else {
                return new ResponseEntity<>(
                    Map.of("message", "migration_decision_pending",
                        "description", "AppType migration decision required before tokens can be issued or refreshed."),
                    HttpStatus.UNAUTHORIZED
                );
            }
        } else if (StringUtils.isNotBlank(pendingAppType) && !isRequestForRefreshingAccessToken(body)) {
            // Password grant with app_type while no decision is pending: let the service seed the
            // chosen AppType from the flat DB if applicable.
            String requestedUsername = Strings.trimToNull((String) body.get("username"));
            // This runs before the wipe check and the token exchange, so it happens even if the
            // login is rejected afterwards; the username passed here may be null.
            migrationDecisionService.lateSeedFromFlatDbIfApplicable(pendingAppType, requestedUsername);
        }
        // A refresh whose refresh_token does not match the currently loaded identity is rejected
        // here with a localized response before anything is forwarded.
        if (!isRefreshingAccessTokenAllowed(body)) {
            return OAuthResponseFactory.getRefreshingAccessTokenDeniedWhileIdentityAlreadyLoadedForAnotherUserResponse(localeHelper.getLocale(request.getLocale()));
        }
        // On a first login as a different user, a fresh code is stored and returned together with
        // the last logged-in user, and the client repeats the request with that code to proceed. A
        // wrong or missing code restarts the handshake with a new code.
        if (dataWipeConfirmationNeeded(body, pendingAppType) && !dataWipeConfirmed(params)) {
            dataWipeConfirmationCode = Instant.now().getEpochSecond();
            String userEmail = getLastLoggedInUserForAppType(pendingAppType);
            return OAuthResponseFactory.getIdentityAlreadyLoadedForAnotherUserResponse(dataWipeConfirmationCode, userEmail, localeHelper.getLocale(request.getLocale()));
        }
        // Forward app_type in the body of the proxied request.
        if (StringUtils.isNotBlank(pendingAppType)) {
            body.put("app_type", pendingAppType);
        }
        // The forwarded URI keeps this request's path and query parameters: for example, a request
        // to /proxyoauth/token?confirmationCode=1234 is posted to that same path and query, with
        // the incoming headers and the possibly amended body.
        String uri = UriComponentsBuilder.fromUriString(request.getRequestURI()).queryParams(params).build().toUriString();
        RequestEntity<Map<String, Object>> requestEntity = RequestEntity.post(uri).headers(headers).body(body);
        ResponseEntity<OAuthAccessTokenRemoteResponse> response;
        try {
            // Uses the short-timeout template inherited from the base controller. Failures go to
            // the catch below, which maps connectivity loss and the missing-role error to
            // responses and rethrows everything else.
            response = shortTimeoutRestTemplate.exchange(requestEntity, OAuthAccessTokenRemoteResponse.class);
        } catch (Exception e) {
            // Only invalidate identity when the current request was actually a refresh request.
            if (isRequestForRefreshingAccessToken(body)) {
                identityService.invalidateCurrentIdentity();
            }
            if (e instanceof HttpConnectivityException) {
                return OAuthResponseFactory.getRefreshingAccessTokenFailedBecauseOfNoInternetConnection(localeHelper.getLocale(request.getLocale()));
            } else if (e instanceof HttpClientErrorException httpError) {
                // The remote error body is searched for the user_missing_role_for_app_type marker;
                // other client errors fall through and are rethrown.
                if (httpError.getResponseBodyAsString().contains("user_missing_role_for_app_type")) {
                    return OAuthResponseFactory.getUserMissingRoleForAppTypeResponse(localeHelper.getLocale(request.getLocale()));
                }
            }
            throw e;
        }
        // The pending decision is applied only now, after the remote side has accepted the
        // credentials. An IllegalArgumentException from decide maps to 400 and any other failure
        // to 500; in both cases the identity is not initialized.
        if (applyImplicitDecision) {
            try {
                migrationDecisionService.decide(pendingAppType);
            } catch (IllegalArgumentException e) {
                return new ResponseEntity<>(Map.of("message", "invalid_app_type", "description", String.valueOf(e.getMessage())), HttpStatus.BAD_REQUEST);
            } catch (Exception e) {
                log.error("Implicit migration decision '{}' failed during login: {}", pendingAppType, e.getMessage(), e);
                return new ResponseEntity<>(Map.of("message", "migration_decision_failed", "description", String.valueOf(e.getMessage())), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        // Client-credentials tokens are returned as they are, without the wipe, switch or identity
        // steps below.
        if (isRequestForClientCredentialsToken(body)) {
            return response;
        }
        // Evaluated again after the exchange; data is wiped only when a wipe was needed and the
        // echoed code matched, which is the second call of the handshake.
        boolean wipeConfirmationNeeded = dataWipeConfirmationNeeded(body, pendingAppType);
        boolean wipeConfirmed = dataWipeConfirmed(params);
        boolean shouldWipeData = wipeConfirmationNeeded && wipeConfirmed;
        // Prepare the AppType switch before initIdentity(). Refresh requests are not forced;
        // all other requests force the switch. On timeout, abort before mutating any state.
        boolean forceSwitch = !isRequestForRefreshingAccessToken(body);
        AppSwitchReadinessService.Result readiness = appSwitchReadinessService.prepareForSwitch(forceSwitch);
        // On TIMEOUT a 409 is returned even though the remote exchange succeeded; the stored
        // confirmation code is not cleared yet, so a retry with the same code can still confirm
        // the wipe.
        if (readiness == AppSwitchReadinessService.Result.TIMEOUT) {
            return new ResponseEntity<>(
                Map.of("message", "app_switch_not_ready", "description", "System busy: ongoing operations did not finish in time. Please retry."),
                HttpStatus.CONFLICT
            );
        }
        // Cleared before initIdentity so that a code can confirm at most one login, even if
        // initialization then fails.
        dataWipeConfirmationCode = null;
        try {
            // hasUserChanged differs from the wipe check: when no last logged-in user is stored
            // for the app type, it reports a change, which marks a first login on that app type.
            identityService.initIdentity(response.getBody(), shouldWipeData, hasUserChanged(body, pendingAppType), pendingAppType);
            return response;
        } catch (UserMissingRoleForAppTypeException e) {
            return OAuthResponseFactory.getUserMissingRoleForAppTypeResponse(localeHelper.getLocale(request.getLocale()));
        } catch (HttpConnectivityException e) {
            // The token exchange succeeded, but initializing the identity failed due to connectivity.
            log.warn("initIdentity failed due to connectivity issue after successful token exchange: {}", e.getMessage());
            return OAuthResponseFactory.getRefreshingAccessTokenFailedBecauseOfNoInternetConnection(localeHelper.getLocale(request.getLocale()));
        }
    }

    /**
     * The comparison ignores case and surrounding whitespace, so " Client_Credentials " matches.
     */
    protected boolean isRequestForClientCredentialsToken(final Map<String, Object> body) {
        String grantType = Strings.trimToNull((String) body.get("grant_type"));
        return grantType.equalsIgnoreCase("client_credentials");
    }

    protected boolean isRequestForRefreshingAccessToken(final Map<String, Object> body) {
        String grantType = Strings.trimToNull((String) body.get("grant_type"));
        return grantType.equalsIgnoreCase("refresh_token");
    }

    /**
     * Only a refresh with an identity already loaded is checked, and its refresh_token must equal
     * the loaded identity's token exactly; password grants, and refreshes with no identity loaded,
     * always pass.
     */
    protected boolean isRefreshingAccessTokenAllowed(final Map<String, Object> body) {
        log.info("isRefreshingAccessTokenAllowed");
        Identity currentIdentity = identityService.getIdentity();
        String refreshToken = Strings.trimToNull((String) body.get("refresh_token"));
        if (
            isRequestForRefreshingAccessToken(body)
                &&
                Objects.nonNull(currentIdentity)
        ) {
            // before refreshing the token we check if the refresh_token matches the one of the current identity
            return currentIdentity.getOAuthAccessToken().getRefreshToken().equals(refreshToken);
        }

        return true;
    }

    /**
     * Looks up the last logged-in user in three steps: the given app type's own database
     * preference, else the email of the loaded identity, else the general preference, with null as
     * the default.
     */
    protected String getLastLoggedInUserForAppType(final String appType) {
        if (StringUtils.isNotBlank(appType)) {
            return appTypeDataSourceService.readPreferenceFromAppTypeDb(appType, PreferencesHelper.PreferenceKey.LAST_LOGGED_IN_USER.getValue());
        }

        Identity currentIdentity = identityService.getIdentity();
        if (currentIdentity != null) {
            return currentIdentity.getUser().getEmail();
        }

        return preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.LAST_LOGGED_IN_USER, String.class, null);
    }

    /**
     * Compares the username from the token request body with the last logged-in user. If they differ,
     * the user is trying to log in with another account and a data wipe confirmation is needed to proceed.
     *
     * @param body the token request body
     * @param pendingAppType the app type sent with the request, may be null
     * @return true for a complete password grant whose username differs from the last logged-in user
     */
    protected boolean dataWipeConfirmationNeeded(final Map<String, Object> body, final String pendingAppType) {
        String username = Strings.trimToNull((String) body.get("username"));
        String grantType = Strings.trimToNull((String) body.get("grant_type"));
        String password = Strings.trimToNull((String) body.get("password"));

        // Only a password grant with username, grant_type and password all non-blank, and a known
        // last user, can need a wipe. For example, with last user user1, the username USER1 gives
        // false and user2 gives true.
        boolean isRequestForIssuingAccessToken = grantType != null && grantType.equalsIgnoreCase("password");

        if (!isRequestForIssuingAccessToken) {
            return false;
        }

        if (StringUtils.isAnyBlank(username, grantType, password)) {
            return false;
        }

        String lastLoggedInUser = getLastLoggedInUserForAppType(pendingAppType);
        if (StringUtils.isBlank(lastLoggedInUser)) {
            return false;
        }

        return !lastLoggedInUser.equalsIgnoreCase(username);
    }

    /**
     * Unlike dataWipeConfirmationNeeded, this does not require the password grant type; it only
     * requires username, grant_type and password to be non-blank.
     */
    protected boolean hasUserChanged(final Map<String, Object> body, final String pendingAppType) {
        String username = Strings.trimToNull((String) body.get("username"));
        String grantType = Strings.trimToNull((String) body.get("grant_type"));
        String password = Strings.trimToNull((String) body.get("password"));

        if (StringUtils.isAnyBlank(username, grantType, password)) {
            return false;
        }

        String lastLoggedInUser = getLastLoggedInUserForAppType(pendingAppType);
        if (StringUtils.isBlank(lastLoggedInUser)) {
            return Strings.isNotBlank(username); // first login on this app type
        }

        return !lastLoggedInUser.equalsIgnoreCase(username);
    }

    /**
     * The stored code must be set and equal the confirmationCode parameter. NumberUtils.toLong
     * yields 0 for a missing or non-numeric value, so a stored 1234 with ?confirmationCode=1234
     * confirms, while ?confirmationCode=abc does not.
     */
    protected boolean dataWipeConfirmed(final MultiValueMap<String, String> params) {
        return Objects.nonNull(dataWipeConfirmationCode) && dataWipeConfirmationCode == NumberUtils.toLong(params.getFirst("confirmationCode"));
    }

    public OAuthController(
        final IdentityService identityService,
        final PreferencesHelper preferencesHelper,
        final LocaleHelper localeHelper,
        final AppTypeDataSourceService appTypeDataSourceService,
        final AppSwitchReadinessService appSwitchReadinessService,
        final MigrationDecisionService migrationDecisionService
    ) {
        this.identityService = identityService;
        this.preferencesHelper = preferencesHelper;
        this.localeHelper = localeHelper;
        this.appTypeDataSourceService = appTypeDataSourceService;
        this.appSwitchReadinessService = appSwitchReadinessService;
        this.migrationDecisionService = migrationDecisionService;
    }
}
