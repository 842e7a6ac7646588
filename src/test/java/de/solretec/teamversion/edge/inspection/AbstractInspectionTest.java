/*
 * Gives inspection tests a shared admin token and helpers that create customers, inventory items
 * and inspections through the API. Every inspection made through inspection() is recorded and
 * deleted after each test. The first test run also deletes any inspections already present, so the
 * per-inspector quota starts from zero.
 */
package de.solretec.teamversion.edge.inspection;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Signs the admin in once per class and builds inspections through the program's own endpoints.
 */
abstract class AbstractInspectionTest extends AbstractApiTest {

    /**
     * Static, because JUnit makes a new instance for each test method, and the token must outlive
     * them to sign in only once.
     */
    static String token;

    /** Inspections made by the running test, deleted after it: the plan allows 5 per inspector. */
    final List<String> inspections = new java.util.ArrayList<>();

    @BeforeEach
    void signInOnce() throws Exception {
        // Only on the first run: sign in, record every existing inspection and delete them, so
        // leftovers do not count against the quota.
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
        // Each delete's answer is ignored, so an id that is already gone does not fail the
        // cleanup.
        inspections.forEach(id -> call(HttpMethod.DELETE, "/api/v2/inspections/" + id, token, null));
        inspections.clear();
    }

    /** Like the base's ok, as the admin. */
    JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        return ok(method, path, token, body);
    }

    ResponseEntity<byte[]> download(String path) {
        return download(path, token);
    }

    String customer(String name) throws Exception {
        return ok(HttpMethod.POST, "/api/v2/customers", form("name", name)).path("id").asText();
    }

    String inventoryItem(String customerId, String number) throws Exception {
        return ok(HttpMethod.POST, "/api/v2/inventory-items",
                form("customer_id", customerId, "inventory_number", number)).path("id").asText();
    }

    String inspection(String customerId) throws Exception {
        // Always assigns inspector 1 and records the id for deletion after the test.
        String id = ok(HttpMethod.POST, "/api/v2/inspections", Map.of("customer_id", customerId, "inspector_id", 1)).path("id").asText();
        inspections.add(id);
        return id;
    }

    /** Adds the inventory items to the inspection and returns its inspection items. */
    JsonNode addItems(String inspectionId, String... inventoryItemIds) throws Exception {
        // Each id becomes an object of the form {"id": "..."}, as add_inspection_items expects.
        List<Map<String, String>> add = java.util.Arrays.stream(inventoryItemIds).map(id -> Map.of("id", id)).toList();
        ok(HttpMethod.POST, "/api/v2/inspections/" + inspectionId + "/inspection-items", Map.of("add_inspection_items", add));
        // Reads the items again rather than using the add call's answer.
        return ok(HttpMethod.GET, "/api/v2/inspections/" + inspectionId + "/inspection-items", null);
    }
}
