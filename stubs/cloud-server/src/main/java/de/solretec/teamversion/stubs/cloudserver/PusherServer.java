/*
 * Stand-in server for the remote API, the Sync Gateway and Pusher, written for this project: the Pusher
 * WebSocket (ws://HOST:PORT/app/<key>): connection_established, subscribe with the channel signature check,
 * ping/pong, and the team events that the API routes raise.
 */
package de.solretec.teamversion.stubs.cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PusherServer extends WebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(PusherServer.class);

    private final JsonNode config;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /** What the server knows of one connection. */
    private record Client(String socketId, Set<String> channels) {
    }

    PusherServer(CloudServer s, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.config = s.settings.path("pusher");
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Pusher stand-in did not start");
            }
            if (failure != null) {
                throw new IllegalStateException("Pusher stand-in could not start: " + failure.getMessage(), failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String key() {
        return config.path("key").asText();
    }

    /** The hex HMAC-SHA256 of the text under the app secret. */
    String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(config.path("secret").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Delivers an event to every connection subscribed to the channel. */
    void trigger(String channel, String event, String data) {
        String message = CloudServer.JSON.createObjectNode().put("event", event).put("channel", channel).put("data", data).toString();
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client != null && client.channels().contains(channel) && conn.isOpen()) {
                conn.send(message);
            }
        }
        log.info("Pusher event {} on {}: {}", event, channel, data);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        String path = resource.contains("?") ? resource.substring(0, resource.indexOf('?')) : resource;
        if (!path.equals("/app/" + key())) {
            conn.send(error(4001, "App key " + path + " not in this cluster."));
            conn.close(4001, "Application does not exist");
            return;
        }
        Client client = new Client(CloudServer.RANDOM.nextInt(1_000_000) + "." + CloudServer.RANDOM.nextInt(1_000_000), ConcurrentHashMap.newKeySet());
        conn.setAttachment(client);
        String data = CloudServer.JSON.createObjectNode().put("socket_id", client.socketId())
                .put("activity_timeout", config.path("activity_timeout").asInt(120)).toString();
        conn.send(CloudServer.JSON.createObjectNode().put("event", "pusher:connection_established").put("data", data).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = conn.getAttachment();
        try {
            JsonNode msg = CloudServer.JSON.readTree(message);
            JsonNode data = msg.path("data").isTextual() ? CloudServer.JSON.readTree(msg.path("data").asText()) : msg.path("data");
            switch (msg.path("event").asText()) {
                case "pusher:ping" -> conn.send("{\"event\":\"pusher:pong\",\"data\":\"{}\"}");
                case "pusher:subscribe" -> {
                    String channel = data.path("channel").asText();
                    // Only channels named private- need a signature in this stub, so presence-
                    // channels subscribe without one, while Pusher also requires a signature that
                    // covers the channel data for presence channels.
                    if (channel.startsWith("private-")
                            && !data.path("auth").asText().equals(key() + ":" + sign(client.socketId() + ":" + channel))) {
                        conn.send(error(4009, "Invalid signature for channel " + channel));
                        return;
                    }
                    client.channels().add(channel);
                    conn.send(CloudServer.JSON.createObjectNode().put("event", "pusher_internal:subscription_succeeded")
                            .put("channel", channel).put("data", "{}").toString());
                }
                case "pusher:unsubscribe" -> client.channels().remove(data.path("channel").asText());
                // Client events, whose names start with client-, are only logged in this stub,
                // while Pusher relays them to the other subscribers of a private or presence
                // channel when the app enables them.
                default -> log.info("Pusher message ignored: {}", message);
            }
        } catch (Exception e) {
            conn.send(error(4200, "Could not read message: " + e.getMessage()));
        }
    }

    private static String error(int code, String text) {
        ObjectNode o = CloudServer.JSON.createObjectNode().put("event", "pusher:error");
        o.putObject("data").put("code", code).put("message", text);
        return o.toString();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.warn("Pusher socket error: {}", ex.getMessage());
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
