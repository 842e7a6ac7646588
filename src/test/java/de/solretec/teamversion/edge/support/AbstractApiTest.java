package de.solretec.teamversion.edge.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.solretec.teamversion.stubs.cloudserver.CloudServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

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

    protected static final CloudServer CLOUD = startCloud();
    protected static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    private static CloudServer startCloud() {
        try {
            return CloudServer.start(Files.createTempDirectory("cloud-server"), 0, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void cloudProperties(DynamicPropertyRegistry registry) {
        registry.add("app.backend.base_url", () -> "http://127.0.0.1:" + CLOUD.apiPort());
        registry.add("app.couchbaselite.sync_gateway.url", () -> "ws://127.0.0.1:" + CLOUD.gatewayPort() + "/edge");
        registry.add("pusher.authorize_url", () -> "http://127.0.0.1:" + CLOUD.apiPort() + "/broadcasting/auth");
        registry.add("pusher.ws_port", CLOUD::pusherPort);
        registry.add("pusher.wss_port", CLOUD::pusherPort);
    }

    /**
     * Asks the program for a token; when it asks for the data-wipe confirmation first (another user was
     * signed in), sends the confirmation code along.
     */
    protected ResponseEntity<String> requestToken(String email, String password, String appType) throws Exception {
        Map<String, Object> body = Map.of("grant_type", "password", "username", email, "password", password, "app_type", appType);
        ResponseEntity<String> first = call(HttpMethod.POST, "/proxyoauth/token", null, body);
        JsonNode errors = json(first).path("errors");
        if (!errors.path("message").asText().equals("identity_already_loaded_for_another_user")) {
            return first;
        }
        String code = errors.get("data").get("confirmation_code").asText();
        return call(HttpMethod.POST, "/proxyoauth/token?confirmationCode=" + code, null, body);
    }

    /** Signs in through the program as the given user of the stand-in server and returns the access token. */
    protected String signIn(String email, String password, String appType) throws Exception {
        ResponseEntity<String> answer = requestToken(email, password, appType);
        JsonNode body = json(answer);
        if (!body.has("access_token")) {
            throw new IllegalStateException("sign-in refused: " + answer.getBody());
        }
        return body.get("access_token").asText();
    }

    protected String signIn(String email, String password) throws Exception {
        return signIn(email, password, "team");
    }

    protected String signInAdmin() throws Exception {
        return signIn(ADMIN, ADMIN_PASSWORD);
    }

    /** Calls the program with the Electron user agent, the bearer token (when given) and a JSON or multipart body. */
    protected ResponseEntity<String> call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, USER_AGENT);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        if (body != null && !(body instanceof org.springframework.util.MultiValueMap)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return rest.exchange("http://127.0.0.1:" + port + path, method, new HttpEntity<>(body, headers), String.class);
    }

    protected JsonNode json(ResponseEntity<String> answer) throws Exception {
        return JSON.readTree(answer.getBody());
    }

    protected static Path tempDir(String prefix) throws Exception {
        return Files.createTempDirectory(prefix);
    }
}
