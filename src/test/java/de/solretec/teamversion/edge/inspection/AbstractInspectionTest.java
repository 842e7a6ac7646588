package de.solretec.teamversion.edge.inspection;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Signs the admin in once per class and builds inspections through the program's own endpoints.
 */
abstract class AbstractInspectionTest extends AbstractApiTest {

    /** A 2x2 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    static String token;

    /** Inspections made by the running test, deleted after it: the plan allows 5 per inspector. */
    final List<String> inspections = new java.util.ArrayList<>();

    @BeforeEach
    void signInOnce() throws Exception {
        if (token == null) {
            token = signInAdmin();
            for (JsonNode inspection : ok(HttpMethod.GET, "/api/v2/inspections", null)) {
                inspections.add(inspection.path("id").asText());
            }
            deleteInspections();
        }
    }

    @AfterEach
    void deleteInspections() {
        inspections.forEach(id -> call(HttpMethod.DELETE, "/api/v2/inspections/" + id, token, null));
        inspections.clear();
    }

    /** Calls the program and asserts the status; returns the answer's "data". */
    JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> answer = send(method, path, body);
        assertThat(answer.getStatusCodeValue()).as(method + " " + path + ": " + answer.getBody()).isEqualTo(200);
        return json(answer).path("data");
    }

    /** Like call, but a form goes as multipart even when it holds no file. */
    ResponseEntity<String> send(HttpMethod method, String path, Object body) {
        if (!(body instanceof MultiValueMap)) {
            return call(method, path, token, body);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, USER_AGENT);
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange("http://127.0.0.1:" + port + path, method, new HttpEntity<>(body, headers), String.class);
    }

    ResponseEntity<byte[]> download(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, USER_AGENT);
        headers.setBearerAuth(token);
        return rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
    }

    static MultiValueMap<String, Object> form(Object... keysAndValues) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    static ByteArrayResource file(String name, byte[] bytes) {
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    String customer(String name) throws Exception {
        return ok(HttpMethod.POST, "/api/v2/customers", form("name", name)).path("id").asText();
    }

    String inventoryItem(String customerId, String number) throws Exception {
        return ok(HttpMethod.POST, "/api/v2/inventory-items",
                form("customer_id", customerId, "inventory_number", number)).path("id").asText();
    }

    String inspection(String customerId) throws Exception {
        String id = ok(HttpMethod.POST, "/api/v2/inspections", Map.of("customer_id", customerId, "inspector_id", 1)).path("id").asText();
        inspections.add(id);
        return id;
    }

    /** Adds the inventory items to the inspection and returns its inspection items. */
    JsonNode addItems(String inspectionId, String... inventoryItemIds) throws Exception {
        List<Map<String, String>> add = java.util.Arrays.stream(inventoryItemIds).map(id -> Map.of("id", id)).toList();
        ok(HttpMethod.POST, "/api/v2/inspections/" + inspectionId + "/inspection-items", Map.of("add_inspection_items", add));
        return ok(HttpMethod.GET, "/api/v2/inspections/" + inspectionId + "/inspection-items", null);
    }
}
