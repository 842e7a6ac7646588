/*
 * Stand-in server for the remote API, the Sync Gateway and Pusher, written for this project: the real
 * servers can't be had here. It holds its users, teams and app packages in a settings file and its state
 * in the data folder it is given.
 */
package de.solretec.teamversion.stubs.cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the three servers on 127.0.0.1 and keeps the shared state.
 * <p>
 * From the shell: {@code mvn -q -f stubs/cloud-server exec:java -Dexec.args="<data-folder> [settings.json]"}
 * (ports from the settings file). From a test: {@link #start(Path, int, int, int)} (0 = a free port).
 */
public final class CloudServer {

    private static final Logger log = LoggerFactory.getLogger(CloudServer.class);

    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();

    final Path dataDir;
    final ObjectNode settings;
    /** Tokens, sessions, presence, files, documents and echoed bodies; written to state.json after each change. */
    final ObjectNode state;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-server-timer");
        t.setDaemon(true);
        return t;
    });
    private HttpServer api;
    private HttpServer gateway;
    private final List<ExecutorService> pools = new ArrayList<>();
    PusherServer pusher;

    private CloudServer(Path dataDir, ObjectNode settings) throws IOException {
        this.dataDir = dataDir;
        this.settings = settings;
        Files.createDirectories(dataDir);
        Path file = dataDir.resolve("state.json");
        this.state = Files.exists(file) ? (ObjectNode) JSON.readTree(file.toFile()) : JSON.createObjectNode();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CloudServer <data-folder> [settings.json]");
            System.exit(2);
        }
        ObjectNode settings = loadSettings(args.length > 1 ? Path.of(args[1]) : null);
        CloudServer server = start(Path.of(args[0]), settings, settings.path("api_port").asInt(18080),
                settings.path("gateway_port").asInt(4984), settings.path("pusher_port").asInt(6001));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /** Starts the stand-in with the bundled settings; a port of 0 takes a free one. */
    public static CloudServer start(Path dataDir, int apiPort, int gatewayPort, int pusherPort) throws IOException {
        return start(dataDir, loadSettings(null), apiPort, gatewayPort, pusherPort);
    }

    static CloudServer start(Path dataDir, ObjectNode settings, int apiPort, int gatewayPort, int pusherPort) throws IOException {
        CloudServer s = new CloudServer(dataDir, settings);
        s.pusher = new PusherServer(s, pusherPort);
        s.pusher.startAndWait();
        s.api = s.listen(apiPort, new ApiRoutes(s)::route);
        s.gateway = s.listen(gatewayPort, new GatewayRoutes(s)::route);
        log.info("Cloud stand-in: API http://127.0.0.1:{}, gateway http://127.0.0.1:{}, pusher ws://127.0.0.1:{}, data {}",
                s.apiPort(), s.gatewayPort(), s.pusherPort(), dataDir.toAbsolutePath());
        return s;
    }

    public void stop() {
        api.stop(0);
        gateway.stop(0);
        pusher.shutdown();
        timer.shutdownNow();
        pools.forEach(ExecutorService::shutdownNow);
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int gatewayPort() {
        return gateway.getAddress().getPort();
    }

    public int pusherPort() {
        return pusher.getPort();
    }

    static ObjectNode loadSettings(Path file) throws IOException {
        if (file != null) {
            return (ObjectNode) JSON.readTree(file.toFile());
        }
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-server-settings.json")) {
            return (ObjectNode) JSON.readTree(in);
        }
    }

    /** A user of the settings by id, else null. */
    ObjectNode user(long id) {
        for (JsonNode u : settings.path("users")) {
            if (u.path("id").asLong() == id) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    /** The object under {@code key} in the state, created when missing. */
    ObjectNode section(String key) {
        return state.has(key) ? (ObjectNode) state.get(key) : state.putObject(key);
    }

    void save() {
        try {
            Path tmp = dataDir.resolve("state.json.tmp");
            JSON.writeValue(tmp.toFile(), state);
            Files.move(tmp, dataDir.resolve("state.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Could not save state: {}", e.getMessage());
        }
    }

    /** Random bytes in hex: tokens, session ids, revision digests. */
    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    private HttpServer listen(int port, Router router) throws IOException {
        // Binds to the loopback address only, so unlike the hosted services it can be reached from
        // this machine alone.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, router));
        ExecutorService pool = Executors.newCachedThreadPool();
        pools.add(pool);
        server.setExecutor(pool);
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange, Router router) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange);
            synchronized (this) {
                res = router.route(req);
            }
            log.info("{} {} -> {}", req.method, exchange.getRequestURI(), res.status);
        } catch (Exception e) {
            log.error("Failed: {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            res = Res.error(e instanceof IllegalArgumentException ? 400 : 500,
                    e instanceof IllegalArgumentException ? "invalid_request" : "server_error", String.valueOf(e.getMessage()));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", res.contentType);
            boolean noBody = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(res.status, noBody ? -1 : res.body.length == 0 ? -1 : res.body.length);
            if (!noBody) {
                exchange.getResponseBody().write(res.body);
            }
        } finally {
            exchange.close();
        }
    }

    /** One server's routes; runs under the server's lock. */
    interface Router {
        Res route(Req req) throws Exception;
    }

    /** An answer: status, content type, body (always sent with Content-Length). */
    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(int status, JsonNode node) {
            try {
                return new Res(status, "application/json", JSON.writeValueAsBytes(node));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The success envelope {@code {"data":…,"message":…,"code":200,"description":…}}. */
        static Res data(JsonNode data, String message) {
            return data(data, message, 200, message);
        }

        static Res data(JsonNode data, String message, int code, String description) {
            ObjectNode o = JSON.createObjectNode();
            o.set("data", data);
            o.put("message", message).put("code", code).put("description", description);
            return json(200, o);
        }

        /** The error envelope {@code {"errors":{"message":…,"code":…,"description":…},"status":…}}. */
        static Res error(int status, String key, String description) {
            ObjectNode o = JSON.createObjectNode();
            o.putObject("errors").put("message", key).put("code", status).put("description", description);
            o.put("status", status);
            return json(status, o);
        }
    }
}
