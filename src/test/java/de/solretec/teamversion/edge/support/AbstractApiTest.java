/*
 * End-to-end test base that boots the whole Spring Boot application on a random port and points it
 * at one CloudServer, which is started when the class loads and holds its data in a fresh temp
 * folder. Before the context is created, the server's ports are fed into the application's
 * backend, Sync Gateway and Pusher properties. Tests reach the application through call, ok and
 * download. All three go through exchange, which adds the user agent, an optional bearer token and
 * a content type chosen from the body's type. signIn builds on requestToken, which repeats the
 * token request with a confirmation code when the application first asks to wipe another user's
 * data. Static helpers build multipart forms and named file parts, list ZIP entries and poll a
 * probe until a condition holds.
 */
package de.solretec.teamversion.edge.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.solretec.teamversion.stubs.cloudserver.CloudServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the whole program on a free port against the stand-in server (remote API, Sync Gateway, Pusher),
 * started once per test run on free ports. Every test class extending this shares one Spring context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AbstractApiTest {

    public static final String USER_AGENT = "Mozilla/5.0 Electron/28.0.0";
    public static final String ADMIN = "admin@team-one.test";
    public static final String ADMIN_PASSWORD = "admin-secret";
    public static final String MOBILE = "mobile@team-one.test";
    public static final String MOBILE_PASSWORD = "mobile-secret";

    /** A 2x2 PNG. */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /** The stand-in server's data folder (it writes the shipped logs to logs.jsonl there). */
    protected static final Path CLOUD_DIR = Path.of(System.getProperty("java.io.tmpdir"), "cloud-server-" + UUID.randomUUID());
    /**
     * Static initialisers run in textual order, so CLOUD_DIR is already set when startCloud reads
     * it. Because the field is static, one server serves every subclass for the whole JVM.
     */
    protected static final CloudServer CLOUD = startCloud();
    /**
     * Shared parser for response bodies, used by json and by subclasses.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Spring injects the port chosen under RANDOM_PORT; exchange builds every application URL from
     * it.
     */
    @LocalServerPort
    protected int port;

    /**
     * TestRestTemplate returns 4xx and 5xx answers instead of throwing, so tests can assert
     * statuses such as 401 or 412 directly.
     */
    @Autowired
    protected TestRestTemplate rest;

    private static CloudServer startCloud() {
        try {
            // The ports are read back later through apiPort, gatewayPort and pusherPort rather
            // than fixed here.
            return CloudServer.start(CLOUD_DIR, 0, 0, 0);
        } catch (Exception e) {
            // A static field initialiser cannot throw checked exceptions, so the failure is
            // wrapped; the JVM then reports it as ExceptionInInitializerError and no subclass can
            // load.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Spring evaluates these suppliers when it builds the context, after class initialisation, so
     * CLOUD already knows its ports.
     */
    @DynamicPropertySource
    static void cloudProperties(DynamicPropertyRegistry registry) {
        registry.add("app.backend.base_url", () -> "http://127.0.0.1:" + CLOUD.apiPort());
        // The gateway URL uses the ws scheme plus the /edge database path, the same path the sync
        // tests use for direct gateway calls.
        registry.add("app.couchbaselite.sync_gateway.url", () -> "ws://127.0.0.1:" + CLOUD.gatewayPort() + "/edge");
        registry.add("pusher.authorize_url", () -> "http://127.0.0.1:" + CLOUD.apiPort() + "/broadcasting/auth");
        // The plain and TLS Pusher ports both point at the one Pusher port of the server.
        registry.add("pusher.ws_port", CLOUD::pusherPort);
        registry.add("pusher.wss_port", CLOUD::pusherPort);
    }

    /**
     * Asks the program for a token; when it asks for the data-wipe confirmation first (another user was
     * signed in), sends the confirmation code along.
     */
    protected ResponseEntity<String> requestToken(String email, String password, String appType) throws Exception {
        // A plain Map, not a MultiValueMap, so exchange sends it as JSON.
        Map<String, Object> body = Map.of("grant_type", "password", "username", email, "password", password, "app_type", appType);
        ResponseEntity<String> first = call(HttpMethod.POST, "/proxyoauth/token", null, body);
        JsonNode errors = json(first).path("errors");
        // path returns a missing node whose asText is empty, so a success or any other error has
        // no such marker and is returned unchanged.
        if (!errors.path("message").asText().equals("identity_already_loaded_for_another_user")) {
            return first;
        }
        // get rather than path, so an answer with the marker but no data.confirmation_code fails
        // with a NullPointerException instead of sending an empty code.
        String code = errors.get("data").get("confirmation_code").asText();
        // The same body goes out again, now with the code as a query parameter, and that second
        // answer is returned whatever its status.
        return call(HttpMethod.POST, "/proxyoauth/token?confirmationCode=" + code, null, body);
    }

    /** Signs in through the program as the given user of the stand-in server and returns the access token. */
    protected String signIn(String email, String password, String appType) throws Exception {
        ResponseEntity<String> answer = requestToken(email, password, appType);
        JsonNode body = json(answer);
        // Refusal is detected by the missing access_token field rather than by the status code,
        // and the raw body goes into the message.
        if (!body.has("access_token")) {
            throw new IllegalStateException("sign-in refused: " + answer.getBody());
        }
        return body.get("access_token").asText();
    }

    protected String signIn(String email, String password) throws Exception {
        // Defaults the app type to "team"; the CMU tests pass "cmu" explicitly.
        return signIn(email, password, "team");
    }

    protected String signInAdmin() throws Exception {
        return signIn(ADMIN, ADMIN_PASSWORD);
    }

    /** Uses the refresh token up at the stand-in server, as a sign-in elsewhere would; the tokens it replaces are revoked there. */
    protected ResponseEntity<String> refreshAtCloud(String refreshToken) {
        // Goes straight to the server's API port, bypassing the application, so no user agent is
        // set; the answer is returned whatever its status.
        return rest.postForEntity("http://127.0.0.1:" + CLOUD.apiPort() + "/proxyoauth/token",
                Map.of("grant_type", "refresh_token", "refresh_token", refreshToken), String.class);
    }

    /**
     * Calls the program with the Electron user agent, the bearer token (when given) and a JSON body, or a
     * {@link #form} that goes as multipart even when it holds no file.
     */
    protected ResponseEntity<String> call(HttpMethod method, String path, String token, Object body) {
        return exchange(method, path, token, body, String.class);
    }

    /** GETs the bytes of a file the program serves. */
    protected ResponseEntity<byte[]> download(String path, String token) {
        return exchange(HttpMethod.GET, path, token, null, byte[].class);
    }

    private <T> ResponseEntity<T> exchange(HttpMethod method, String path, String token, Object body, Class<T> type) {
        // Fresh headers on each call, so a token from one request never leaks into the next.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, USER_AGENT);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        if (body != null) {
            // A MultiValueMap (as built by form) goes as multipart even without a file part; any
            // other body goes as JSON, and a null body gets no content type.
            headers.setContentType(body instanceof MultiValueMap ? MediaType.MULTIPART_FORM_DATA : MediaType.APPLICATION_JSON);
        }
        // path must start with "/" because it is appended directly after the port.
        return rest.exchange("http://127.0.0.1:" + port + path, method, new HttpEntity<>(body, headers), type);
    }

    /** Calls the program and asserts the status 200; returns the answer's "data". */
    protected JsonNode ok(HttpMethod method, String path, String token, Object body) throws Exception {
        ResponseEntity<String> answer = call(method, path, token, body);
        // The description carries method, path and body, so a failed assertion shows the
        // application's answer.
        assertThat(answer.getStatusCode()).as(method + " " + path + ": " + answer.getBody()).isEqualTo(HttpStatus.OK);
        // path gives a missing node instead of null when "data" is absent, so callers can keep
        // chaining.
        return json(answer).path("data");
    }

    protected JsonNode json(ResponseEntity<String> answer) throws Exception {
        return JSON.readTree(answer.getBody());
    }

    /** A multipart form of name/value pairs; values may be {@link #file} parts. */
    protected static MultiValueMap<String, Object> form(Object... pairs) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String name throws ClassCastException. A repeated name adds a second value;
        // for example form("name","X","logo",file("l.png",PNG)) yields two parts.
        for (int i = 0; i < pairs.length; i += 2) {
            form.add((String) pairs[i], pairs[i + 1]);
        }
        return form;
    }

    protected static ByteArrayResource file(String filename, byte[] content) {
        // ByteArrayResource has no filename of its own. Overriding getFilename puts one in the
        // part's Content-Disposition, so the part arrives as an uploaded file.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /** The entry names of a ZIP file. */
    protected static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null after the last entry; names come in stream order and entry
            // contents are never read.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Asks the probe every 200 ms until its answer is done or the seconds have passed; returns the last answer. */
    protected static <T> T poll(int seconds, Callable<T> probe, Predicate<T> done) throws Exception {
        // Multiplying by 1000L keeps the deadline in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The probe runs at least once, even with zero seconds. The returned answer may still fail
        // done, so callers must assert on it.
        T answer = probe.call();
        while (!done.test(answer) && System.currentTimeMillis() < end) {
            // With 5 seconds this gives roughly 25 further probes, fewer when each probe itself
            // takes time; an interrupt ends the wait with InterruptedException.
            Thread.sleep(200);
            answer = probe.call();
        }
        return answer;
    }
}
