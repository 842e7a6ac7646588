/*
 * Periodically reports this device to the backend presence endpoint and caches the validated
 * answer for callers. The scheduled run takes the current identity's access token and PUTs the
 * device fingerprint; a valid response replaces the cached one, while a 4xx or 5xx response whose
 * message mentions Unauthorized or a deactivation invalidates the current identity.
 * getLastKnownResolvePresenceResponse returns the cached response, or a fixed placeholder when
 * offline or nothing is cached. An identity-initialized event clears the cache under the shared
 * lock and starts runOnceService.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.websocket.response.BackendErrorResponse;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.event.IdentityInitializedEvent;
import de.solretec.teamversion.edge.service.response.ResolvePresenceRemoteResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class PresenceService {

    /**
     * Guards the cache reset in the event handler and the read in
     * getLastKnownResolvePresenceResponse.
     */
    protected final Object lock = new Object();
    protected final RestTemplate mediumTimeoutRestTemplate;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final IdentityService identityService;
    protected final ValidatorHelper validator;
    protected final RunOnceService runOnceService;

    @Value("${app.backend.resolve_presence_url}")
    protected String resolvePresenceUrl;

    /**
     * Computed once when the bean is built and sent as agent_identity on every presence call.
     */
    protected String deviceFingerprint = Utils.generateDeviceFingerprint();

    /**
     * Null until the first successful resolve, and again after each identity initialization.
     */
    protected ResolvePresenceRemoteResponse lastKnownResolvePresenceResponse = null;
    protected ResolvePresenceRemoteResponse dummyResolvePresenceResponse = makeDummyResolvePresenceResponse();

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    @EventListener
    @MDCAware
    public void onIdentityInitialized(IdentityInitializedEvent event) {
        synchronized (lock) {
            // Identity has been initialized: reset the cached presence and run runOnceService
            log.info("Received IdentityInitializedEvent, running runOnceService for user: {}", event.getIdentity().getUser().getEmail());
            // Clearing the cache makes the getter return the placeholder until presence resolves
            // for the new identity, so the previous user's response is not served.
            lastKnownResolvePresenceResponse = null;
            runOnceService.runAsync();
        }
    }

    @Scheduled(fixedDelayString = "${app.presence.interval_ms}")
    @MDCAware
    public void run() {
        Identity identity = identityService.getIdentity();

        // Without a logged-in identity there is no token to send, so this tick does nothing.
        if (identity == null) {
            return;
        }

        // Resolve Presence
        resolvePresence(identity.getOAuthAccessToken().getAccessToken());
    }

    public ResolvePresenceRemoteResponse getLastKnownResolvePresenceResponse() {
        synchronized (lock) {
            // While offline, the placeholder is returned even if a real response is cached.
            if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
                return dummyResolvePresenceResponse;
            }

            return lastKnownResolvePresenceResponse != null ? lastKnownResolvePresenceResponse : dummyResolvePresenceResponse;
        }
    }

    protected void resolvePresence(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        try {
            // The body is the JSON object with the single key agent_identity set to this device's
            // fingerprint.
            RequestEntity<?> request = RequestEntity.put(resolvePresenceUrl)
                    .headers(headers)
                    .body(Map.of("agent_identity", deviceFingerprint));

            ResponseEntity<ResolvePresenceRemoteResponse> response = mediumTimeoutRestTemplate.exchange(
                    request,
                    ResolvePresenceRemoteResponse.class
            );

            ResolvePresenceRemoteResponse body = response.getBody();
            // Validation happens before caching, so an invalid body never replaces the last good
            // response.
            validator.validate(body);
            lastKnownResolvePresenceResponse = body;
            log.trace("Presence resolved: {}", body);
        } catch (HttpConnectivityException e) {
            // Every failure branch logs and swallows the error; the cached response stays as it
            // was and the next scheduled run tries again.
            log.error("Connectivity issue when fetching ResolvePresenceResponse: {}", e.getMessage());
        } catch (ValidationException e) {
            log.error("Could not validate ResolvePresenceResponse: {}", e.getMessage());
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            log.error("Could not fetch ResolvePresenceResponse: {}", e.getMessage());

            // Decided by substring checks on the exception message text, not by status code.
            if (e.getMessage() != null &&
                (e.getMessage().contains("Unauthorized") || e.getMessage().contains("user_deactivated") || e.getMessage().contains("team_deactivated"))) {

                // user_deactivated wins over team_deactivated, and either wins over unauthorized;
                // for example, a message containing only "Unauthorized" gives unauthorized.
                String errorReason = e.getMessage().contains("user_deactivated") ? "user_deactivated" : e.getMessage().contains("team_deactivated")
                    ? "team_deactivated" : "unauthorized";

                // Built only for the log line below.
                BackendErrorResponse errorResponse = new BackendErrorResponse("Error resolving presence.", errorReason, BackendErrorResponse.BackendErrorType.ERROR);
                log.error("Unauthorized or deactivated, clearing identity, errorResponse: {}", errorResponse);
                identityService.invalidateCurrentIdentity();
            }
        } catch (ResourceAccessException rae) {
            log.error("Resource access exception");
        } catch (Exception e) {
            log.error("Error fetching ResolvePresenceResponse: {}", e.getMessage());
        }
    }

    protected ResolvePresenceRemoteResponse makeDummyResolvePresenceResponse() {
        ResolvePresenceRemoteResponse.PresenceStatus presenceStatus = new ResolvePresenceRemoteResponse.PresenceStatus();
        // Placeholder describing a valid session with one concurrent session.
        presenceStatus.setAgentIdentity("...");
        presenceStatus.setConcurrentSessions(1);
        presenceStatus.setIsValidSession(true);

        ResolvePresenceRemoteResponse resolvePresenceResponse = new ResolvePresenceRemoteResponse();
        resolvePresenceResponse.setCode(240204);
        resolvePresenceResponse.setMessage("user_presence_resolved");
        resolvePresenceResponse.setDescription("User presence resolved");
        resolvePresenceResponse.setData(presenceStatus);

        return resolvePresenceResponse;
    }

}
