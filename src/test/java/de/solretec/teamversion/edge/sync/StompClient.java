/*
 * Test client that connects to the application's STOMP endpoint over SockJS, subscribes to the
 * given topics and queues every pushed frame as JSON for the test thread. Frames arrive on the
 * client's own threads through handleFrame and go into the thread-safe received queue. await
 * drains that queue on the test thread. send writes to /app destinations. Callers construct it,
 * send, await, then close it through try-with-resources.
 */
package de.solretec.teamversion.edge.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.messaging.converter.SimpleMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/** A STOMP client over SockJS, as the front end connects: collects what the subscribed topics push. */
class StompClient implements AutoCloseable {

    /**
     * Parses frame bodies and builds the {"topic","body"} wrappers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Each received message as {"topic": ..., "body": <JSON or text>}. */
    final LinkedBlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
    private final WebSocketStompClient client;
    private final StompSession session;

    StompClient(int port, String... topics) throws Exception {
        // SockJS is limited to the WebSocket transport, so no HTTP fallback is tried.
        client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        // SimpleMessageConverter passes byte arrays through unchanged, which both getPayloadType
        // and send rely on.
        client.setMessageConverter(new SimpleMessageConverter());
        // Waits at most 10 seconds for the STOMP CONNECTED frame; beyond that get throws
        // TimeoutException.
        session = client.connect("ws://127.0.0.1:" + port + "/ws-test-message-route", new StompSessionHandlerAdapter() { })
                .get(10, TimeUnit.SECONDS);
        // Each topic gets its own handler that captures the topic name, so the wrapper records
        // which subscription delivered the frame.
        for (String topic : topics) {
            session.subscribe(topic, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return byte[].class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    String text = new String((byte[]) payload, StandardCharsets.UTF_8);
                    JsonNode body;
                    try {
                        // Bodies that are valid JSON are stored as a tree; anything else falls
                        // back to a text node so that it is still queued.
                        body = JSON.readTree(text);
                    } catch (Exception e) {
                        body = JSON.getNodeFactory().textNode(text);
                    }
                    // The queue is unbounded, so add never blocks the client's receiving thread.
                    received.add(JSON.createObjectNode().put("topic", topic).set("body", body));
                }
            });
        }
        // subscribe returns without waiting for the broker, so without this pause a message sent
        // right after construction could be missed.
        Thread.sleep(300); // the subscriptions reach the broker
    }

    /** Sends a body to an application destination (prefix /app): a String as plain text, else as JSON. */
    void send(String destination, Object body) throws Exception {
        StompHeaders headers = new StompHeaders();
        headers.setDestination("/app/" + destination);
        // The content type follows the body's Java type: TEXT_PLAIN for a String, APPLICATION_JSON
        // for everything else.
        headers.setContentType(body instanceof String ? MimeTypeUtils.TEXT_PLAIN : MimeTypeUtils.APPLICATION_JSON);
        session.send(headers, body instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(body));
    }

    /** Waits for the first message on the topic whose body matches; fails after the timeout. */
    JsonNode await(String topic, Predicate<JsonNode> match, int seconds) throws Exception {
        // The deadline is absolute, so time spent on non-matching messages counts against the
        // timeout.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (JsonNode m; System.currentTimeMillis() < end; ) {
            // The 200 ms poll lets the loop recheck the deadline. Every message taken here, even
            // one for another topic or one that does not match, is consumed and lost to later
            // awaits.
            m = received.poll(200, TimeUnit.MILLISECONDS);
            // match sees only the body, never the wrapper.
            if (m != null && m.path("topic").asText().equals(topic) && match.test(m.path("body"))) {
                return m.path("body");
            }
        }
        // An AssertionError rather than an exception, so a caller can catch it and retry, as the
        // inspector test does.
        throw new AssertionError("no matching message on " + topic + " within " + seconds + " s");
    }

    @Override
    public void close() {
        // The STOMP session is disconnected before the client is stopped.
        session.disconnect();
        client.stop();
    }
}
