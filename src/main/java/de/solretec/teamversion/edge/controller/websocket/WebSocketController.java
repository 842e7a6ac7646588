/*
 * Handles STOMP messages from clients and pushes server events to topics. Inbound mappings either
 * hand sync control (start, stop, modal closed, blocked inspection id) to WebSocketResourceService
 * or answer directly. Replies leave in two ways: by returning a value to a @SendTo topic, or by
 * sending through the injected SimpMessagingTemplate. The public sendBackgroundJobStatus lets
 * other beans push a status without any client message.
 */
package de.solretec.teamversion.edge.controller.websocket;

import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.websocket.request.SampleMessage;
import de.solretec.teamversion.edge.controller.websocket.request.SyncSettings;
import de.solretec.teamversion.edge.controller.websocket.response.ConnectivityStatus;
import de.solretec.teamversion.edge.controller.websocket.response.MissingAttachment;
import de.solretec.teamversion.edge.controller.websocket.response.ResponseMessage;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.controller.websocket.service.WebSocketResourceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Controller
@MDCAware
public class WebSocketController {

    private static final Logger log = LoggerFactory.getLogger(WebSocketController.class);

    protected final WebSocketResourceService webSocketResourceService;
    protected final ConnectivityMonitor connectivityMonitor;

    /**
     * Field-injected after construction, unlike the two constructor-injected services, so the push
     * methods below depend on Spring having filled it in.
     */
    @Autowired
    private SimpMessagingTemplate wsMessaging;

    @MessageMapping("/ws-test-message-route")
    @SendTo("/topic/messages")
    public ResponseMessage handle(SampleMessage message) {
        log.info("WebSocketController handle...: {} - {} ", message.getFrom(), message.getText());
        final ResponseMessage response = new ResponseMessage();

        response.setName("test WebSocketController handle");

        return response;
    }

    @SendTo("/topic/sync-status")
    public SyncStatus sendSyncStatus(SyncStatus syncStatus) {
        log.info("WebSocketController sendSyncStatus");
        return syncStatus;
    }

    @SendTo("/topic/sync-status-partial")
    public SyncStatus sendSyncStatusPartial(SyncStatus syncStatus) {
        log.info("WebSocketController sendSyncStatusPartial");
        return syncStatus;
    }

    @MessageMapping("start-sync")
    public void startSync(SyncSettings syncSettings) {
        webSocketResourceService.startSync(syncSettings);
    }

    @MessageMapping("closed-sync-modal")
    public void closedSyncModal(SyncSettings syncSettings) {
        webSocketResourceService.closedSyncModal(syncSettings);
    }

    @MessageMapping("stop-sync")
    public void stopSync() {
        webSocketResourceService.stopSync();
    }

    public void sendBackgroundJobStatus(String status) {
        // Sends a plain string, not a wrapper object, to every subscriber of the background-job
        // topic.
        wsMessaging.convertAndSend("/topic/background-job-status", status);
    }

    @MessageMapping("get-connectivity-status")
    public void getConnectivityStatus() {
        final ConnectivityStatus connectivityStatus = new ConnectivityStatus();

        // The monitor's status goes out as its enum constant name, so clients must match on those
        // exact names.
        connectivityStatus.setStatus(connectivityMonitor.getStatus().name());

        // Sent rather than returned, so every subscriber of /topic/connectivity gets the answer,
        // not only the client that asked.
        wsMessaging.convertAndSend("/topic/connectivity", connectivityStatus);
    }

    @MessageMapping("/sync-missing-attachment")
    @SendTo("/topic/sync-missing-attachment")
    public MissingAttachment sendMissingAttachment(MissingAttachment missingAttachment) {
        log.info("WebSocketController sendMissingAttachment: {}", missingAttachment);
        return missingAttachment;
    }

    @MessageMapping("blocked-inspection-id")
    public void setBlockedInspectionIdToPreferenceHelper(final String blockedInspectionId) {
        log.info("setBlockedInspectionIdToPreferenceHelper: {}", blockedInspectionId);

        webSocketResourceService.setBlockedInspectionIdToPreferenceHelper(blockedInspectionId);
    }

    /**
     * Spring fills both final services through this constructor, so they are set before any
     * message is handled.
     */
    public WebSocketController(final WebSocketResourceService webSocketResourceService,
                               final ConnectivityMonitor connectivityMonitor) {
        this.webSocketResourceService = webSocketResourceService;
        this.connectivityMonitor = connectivityMonitor;
    }

}
