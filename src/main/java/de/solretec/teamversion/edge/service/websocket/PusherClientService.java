/*
 * Keeps one realtime client and one private team channel subscription for the current identity,
 * built lazily by the scheduled connect tick. The client is torn down when the identity is
 * missing, the device is not online, an identity is initialised or the bean is destroyed, and the
 * next tick rebuilds it. The nested listener bean receives connection and channel callbacks. It
 * turns connectivity errors into a failure flag that connect reads to space out attempts. It also
 * forwards the two team events to STOMP topics and marks the affected inspection as blocked until
 * sync.
 */
package de.solretec.teamversion.edge.service.websocket;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.event.IdentityInitializedEvent;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.websocket.event.InspectionRefreshStatusUpdatedEvent;
import de.solretec.teamversion.edge.service.websocket.event.InspectorChangedStatusUpdatedEvent;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
public class PusherClientService {

  private static final Logger log = LoggerFactory.getLogger(PusherClientService.class);
  /**
   * Followed by the team ID; Pusher treats channels named with "private-" as private, so
   * subscribing goes through the HttpAuthorizer set up in initPusher.
   */
  protected static final String PRIVATE_CHANNEL_NAME_PREFIX = "private-team-events-";

  protected final IdentityService identityService;
  protected final ConnectivityMonitor connectivityMonitor;

  @Value("${pusher.enabled}")
  protected boolean pusherEnabled;

  @Value("${pusher.authorize_url}")
  protected String pusherAuthorizeUrl;

  @Value("${pusher.app_id}")
  protected String pusherAppId;

  @Value("${pusher.app_key}")
  protected String pusherAppKey;

  @Value("${pusher.ws_host}")
  protected String pusherWsHost;

  @Value("${pusher.ws_port}")
  protected Integer pusherWsPort;

  @Value("${pusher.wss_port}")
  protected Integer pusherWssPort;

  /**
   * Picks whether the client uses the wss port or the plain ws port.
   */
  @Value("${pusher.use_tls}")
  protected boolean pusherUseTls;

  // Cap on the exponential backoff applied while the realtime channel is
  // unreachable, expressed in scheduler ticks.
  @Value("${pusher.max_connect_backoff_ticks:12}")
  protected int maxConnectBackoffTicks;

  @Autowired
  protected PusherClientListener pusherClientListener;

  /**
   * Null means no client exists; set only through getPusher and cleared only by deinit, always
   * together with privateChannel.
   */
  protected Pusher pusher;
  protected PrivateChannel privateChannel;

  // Counter-style backoff: while the connectivity failure flag is set, the
  // number of ticks skipped between attempts doubles after each attempt
  // (1, 2, 4, ...), capped by maxConnectBackoffTicks.
  // @Scheduled serialises successive PusherClientService.connect() calls so
  // no AtomicInteger is needed; the listener thread only flips the
  // connectivityFailureActive flag in PusherClientListener.
  protected int failureBackoffTicks = 0;
  /**
   * Ticks skipped so far since the last attempt in the current streak.
   */
  protected int ticksWaited = 0;

  @PreDestroy
  public void deinit() {
    if (pusher == null) {
      return;
    }

    // Safe to dereference because initPusher assigns privateChannel whenever a client is created;
    // unsubscribing happens before the disconnect.
    if (privateChannel.isSubscribed()) {
      log.info("Unsubscribing from private channel: {}", privateChannel.getName());
      pusher.unsubscribe(privateChannel.getName());
    }

    privateChannel = null;

    pusher.disconnect();
    pusher = null;
  }

  @MDCAware
  @EventListener
  public void onIdentityInitialized(IdentityInitializedEvent event) {
    // Drops any client built for a previous identity so the next tick builds one with the new
    // access token and team channel.
    deinit();
  }

  @MDCAware
  @Scheduled(fixedDelayString = "${pusher.check_connected_interval_ms}")
  public void connect() {
    if (!pusherEnabled) {
      return;
    }

    // Gated before getPusher, so on a skipped tick a lost identity or an offline device is not
    // noticed until the next attempt.
    if (!shouldAttemptConnectThisTick()) {
      return;
    }

    Pusher pusher = getPusher();
    if (pusher == null) { // Not initialized because of missing identity or connectivity
      return;
    }

    pusher.connect(pusherClientListener); // Does nothing if already connected
  }

  protected boolean shouldAttemptConnectThisTick() {
    // Trace with the default cap of 12: once the flag is set, the attempts are separated by 0, 1,
    // 2, 4, 8, 12, 12 skipped ticks. When the flag clears, both counters reset and every tick
    // attempts again.
    if (!pusherClientListener.isConnectivityFailureActive()) {
      failureBackoffTicks = 0;
      ticksWaited = 0;
      return true;
    }
    if (ticksWaited < failureBackoffTicks) {
      ticksWaited++;
      return false;
    }
    ticksWaited = 0;
    // A first attempt in a streak sets the gap to 1; later attempts double it, capped by
    // maxConnectBackoffTicks, so 8 becomes min(16, 12) = 12.
    failureBackoffTicks = Math.min(failureBackoffTicks == 0 ? 1 : failureBackoffTicks * 2, maxConnectBackoffTicks);
    return true;
  }

  /**
   * Walks at most 20 links of the cause chain; a null throwable gives false. Socket errors,
   * including the ConnectException subclass, timeouts and unknown hosts count as connectivity
   * problems.
   */
  protected static boolean isConnectivityError(Throwable throwable) {
    Throwable cause = throwable;
    int guard = 0;
    while (cause != null && guard++ < 20) {
      if (cause instanceof SocketException || cause instanceof SocketTimeoutException || cause instanceof UnknownHostException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Get pusher, re-initialize if needed.
   *
   * @return Pusher instance or null if identity doesn't exist yet (user not logged in yet) or the device is not online
   */
  protected Pusher getPusher() {
    Identity identity = identityService.getIdentity();
    if (identity == null) {
      if (pusher != null) {
        // The identity was probably de-initialized. For instance: user logged out
        deinit();
      }
      return null;
    }

    // Any status other than ONLINE tears the client down, so a reconnect after going offline
    // always starts with a fresh client and subscription.
    if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
      if (pusher != null) {
        deinit();
      }
      return null;
    }

    // The access token is read only here, so a changed token takes effect only after deinit has
    // cleared the client.
    if (pusher == null) { // First attempt, after Identity was initialized
      pusher = initPusher(identity);
    } // Else pusher exists - either already connected or is currently trying to reconnect in the background

    return pusher;
  }

  protected Pusher initPusher(Identity identity) {
    HttpAuthorizer authorizer = new HttpAuthorizer(pusherAuthorizeUrl);

    // The authorizer sends these headers to the authorize URL when the private channel
    // subscription is authorised.
    authorizer.setHeaders(Map.of(
        "Authorization", String.format("Bearer %s", identity.getOAuthAccessToken().getAccessToken()),
        "x-app-id", pusherAppId
    ));

    PusherOptions options = new PusherOptions()
        .setAuthorizer(authorizer)
        .setHost(pusherWsHost)
        .setWsPort(pusherWsPort)
        .setWssPort(pusherWssPort)
        .setUseTLS(pusherUseTls);

    log.info("Connecting websocket to: {}", options.buildUrl(pusherAppKey));
    Pusher pusher = new Pusher(pusherAppKey, options);

    // The subscription is registered before connect is ever called on this client; the listener is
    // bound only to these two event names.
    privateChannel = pusher.subscribePrivate(PRIVATE_CHANNEL_NAME_PREFIX + identity.getTeam().getId(), pusherClientListener,
        "App\\Events\\InspectionRefreshStatusUpdated",
        "App\\Events\\InspectorChangedStatusUpdated");

    return pusher;
  }

  @MDCAware
  @Component
  public static class PusherClientListener implements ConnectionEventListener, PrivateChannelEventListener {

    protected final ValidatorHelper validatorHelper;
    protected final PreferencesHelper preferencesHelper;
    protected final InspectionServiceHelper inspectionServiceHelper;
    @Autowired
    private SimpMessagingTemplate wsMessaging;

    // Tracks whether we are currently in a (presumed) connectivity failure
    // streak. The first error in a streak logs at WARN with a "will keep
    // retrying" notice; follow-up errors are suppressed to DEBUG until a
    // CONNECTED state-change clears the flag.
    private final AtomicBoolean connectivityFailureActive = new AtomicBoolean(false);

    /**
     * Public so PusherClientService.connect() can read whether we are in a
     * connectivity failure streak and gate reconnect attempts with backoff.
     */
    public boolean isConnectivityFailureActive() {
      return connectivityFailureActive.get();
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
      log.debug("Pusher state changed from {} to {}", change.getPreviousState(), change.getCurrentState());
      // compareAndSet makes the reconnect message appear once per streak, and clearing the flag
      // lets the next tick reset the backoff.
      if (change.getCurrentState() == ConnectionState.CONNECTED
          && connectivityFailureActive.compareAndSet(true, false)) {
        log.info("Pusher realtime channel reconnected after previous connectivity failures");
      }
    }

    @Override
    public void onError(String message, String code, Exception e) {
      // Only connectivity errors set the failure flag; any other error is logged in full and
      // leaves the backoff untouched.
      if (isConnectivityError(e)) {
        if (connectivityFailureActive.compareAndSet(false, true)) {
          log.warn("Pusher realtime channel unreachable (code: {}): {}. Will keep retrying with backoff; suppressing repeat logs until reconnected.",
              code, message);
        } else {
          log.debug("Pusher realtime channel still unreachable (code: {}): {}", code, message, e);
        }
        return;
      }
      log.error("Error connecting with Pusher client: {} (code: {})", message, code, e);
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
      log.error("Authentication failure for Pusher private channel due to: {} - {}", message, e);
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
      log.info("Subscription success to Pusher private channel: {} - cleaning any running update events to prevent stucking", channelName);

      // Publishes a new event with no data set to each topic onEvent uses, right after each
      // successful subscription.
      wsMessaging.convertAndSend("/topic/inspection-refresh", new InspectionRefreshStatusUpdatedEvent());
      wsMessaging.convertAndSend("/topic/inspector-changed", new InspectorChangedStatusUpdatedEvent());
    }

    @Override
    public void onEvent(PusherEvent pusherEvent) {
      log.info("Received Pusher private channel event: {}", pusherEvent);

      try {
        if ("App\\Events\\InspectionRefreshStatusUpdated".equals(pusherEvent.getEventName())) {
          // Parsed with the shared mapper, then validated and stamped with the receipt time before
          // it is forwarded.
          InspectionRefreshStatusUpdatedEvent event = Utils.getObjectMapper().readValue(pusherEvent.getData(), InspectionRefreshStatusUpdatedEvent.class);
          validatorHelper.validate(event);
          event.setReceivedAt(new Date().toInstant());

          wsMessaging.convertAndSend("/topic/inspection-refresh", event);
          // Runs after the STOMP send, so if parsing, validation or sending throws, the inspection
          // is not marked.
          updatePreferencesHelperAndSetInspectionMetadata(event.getInspectionId());
        } else if ("App\\Events\\InspectorChangedStatusUpdated".equals(pusherEvent.getEventName())) {
          InspectorChangedStatusUpdatedEvent event = Utils.getObjectMapper().readValue(pusherEvent.getData(), InspectorChangedStatusUpdatedEvent.class);
          validatorHelper.validate(event);
          event.setReceivedAt(new Date().toInstant());

          wsMessaging.convertAndSend("/topic/inspector-changed", event);
          updatePreferencesHelperAndSetInspectionMetadata(event.getInspectionId());
        }

      } catch (Exception e) {
        // Every failure in this handler ends here with only the message logged, so nothing is
        // thrown back into the Pusher client; unknown event names are ignored without a log beyond
        // the one above.
        log.error("Error parsing PusherEvent: {}", e.getMessage());
      }
    }

    @Override
    public void onError(String message, Exception e) {
      log.error("Error subscribing to Pusher private channel due to: {}", message, e);
    }

    private void updatePreferencesHelperAndSetInspectionMetadata(String inspectionId) {
      // The stored IDs form one string joined with " - ", empty when unset; the inspection is
      // appended and blocked only when its ID is not already found in that string, so repeated
      // events do not block it again.
      String inspectionUpdatedDuringBackgroundJobIds = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS, String.class, "");
      if (!inspectionUpdatedDuringBackgroundJobIds.contains(inspectionId)) {
        log.info("preferencesHelper INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS setting inspectionId: {}", inspectionId);
        preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS, inspectionId, " - ");
        inspectionServiceHelper.setInspectionBlockedUntilSync(inspectionId, true);
      }
    }

    public PusherClientListener(final ValidatorHelper validatorHelper, final PreferencesHelper preferencesHelper, final InspectionServiceHelper inspectionServiceHelper) {
      this.validatorHelper = validatorHelper;
      this.preferencesHelper = preferencesHelper;
      this.inspectionServiceHelper = inspectionServiceHelper;
    }
  }

  public PusherClientService(final IdentityService identityService, final ConnectivityMonitor connectivityMonitor) {
    this.identityService = identityService;
    this.connectivityMonitor = connectivityMonitor;
  }
}
