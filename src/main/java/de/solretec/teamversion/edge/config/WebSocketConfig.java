/*
 * Sets up STOMP messaging over WebSocket with a SockJS fallback. Clients connect at a single
 * endpoint and subscribe to destinations under /topic, which Spring's in-memory simple broker
 * serves. Messages they send to destinations with a configured prefix are routed to application
 * message handlers. In development the endpoint also accepts connections from the local frontend
 * origin.
 */
package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.EnvironmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketConfig.class);

    protected final EnvironmentUtil environmentUtil;

    @Value("${server.frontend.port}")
    protected String serverFrontendPort;

    @Value("${app.ws_server.endpoint}")
    protected String wsEndpoint;

    public WebSocketConfig(
        final EnvironmentUtil environmentUtil
    ) {
        log.info("WebSocketConfig bean created");
        this.environmentUtil = environmentUtil;
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        config.enableSimpleBroker("/topic");
        // The prefix comes from app.ws_server.endpoint; client messages whose destination starts
        // with it go to annotated message-handling methods rather than straight to the broker.
        config.setApplicationDestinationPrefixes(wsEndpoint);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        if (this.environmentUtil.isDevelopment()) {
            String frontendOrigin = String.format("http://localhost:%s", serverFrontendPort);
            registry.addEndpoint("/ws-test-message-route")
                .setAllowedOrigins(frontendOrigin)
                .withSockJS();
        } else {
            registry.addEndpoint("/ws-test-message-route")
                .withSockJS();
        }
    }
}
