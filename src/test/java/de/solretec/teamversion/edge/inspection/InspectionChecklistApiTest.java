/*
 * Drives the inspection endpoints over HTTP: each test builds its own customer, inspection and
 * inventory item, then updates, browses, copies and deletes items and lists, and uploads and
 * downloads files. The list() helper chains customer, inventory item, assessment list and template
 * creation, so every list test starts from one section holding one point. template() can leave out
 * the assessment list, which is how the refusal test provokes a 412. Every upload sends the same
 * PNG byte array and every download is compared with it, which proves the stored bytes come back
 * unchanged.
 */
package de.solretec.teamversion.edge.inspection;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Inspection items, inspection lists made from a template, and checkpoint attachments.
 */
class InspectionChecklistApiTest extends AbstractInspectionTest {

    @Test
    void inspectionItemsAreUpdatedBrowsedCopiedAndGetFiles() throws Exception {
        String customerId = customer("Checklist Items GmbH");
        String inspectionId = inspection(customerId);
        // addItems answers with an array, and the first element's id is the inspection item used
        // from here on.
        String itemId = addItems(inspectionId, inventoryItem(customerId, "I-41")).get(0).path("id").asText();
        String base = "/api/v2/inspection-items/" + itemId;

        // A POST to the item's own path updates it, and the response already carries the new
        // location.
        assertThat(ok(HttpMethod.POST, base, Map.of("location", "Hall 2")).path("location").asText()).isEqualTo("Hall 2");
        // The minified view must still show the inventory number given to the linked inventory
        // item, which proves the link survives the update.
        assertThat(ok(HttpMethod.GET, base + "/minified", null).path("inventory_number").asText()).isEqualTo("I-41");
        // This browse runs before the copy on the next line, so exactly one item is expected for
        // the inspection.
        assertThat(ok(HttpMethod.GET, "/api/v2/inspection-items/browse/fts?inspection_id=" + inspectionId, null).path("data")).hasSize(1);
        assertThat(ok(HttpMethod.POST, base + "/copy", Map.of()).path("id").asText()).isNotEqualTo(itemId);

        // The response is the updated item, and its fileattachments entries are keyed by _id
        // rather than id.
        JsonNode stored = ok(HttpMethod.POST, base + "/attachment", form("file", file("item.png", PNG)));
        String attachmentId = stored.path("fileattachments").get(0).path("_id").asText();
        assertThat(download(base + "/attachment/" + attachmentId).getBody()).isEqualTo(PNG);
    }

    @Test
    void listIsMadeFromTemplateUpdatedCopiedAndDeleted() throws Exception {
        String listId = list().path("id").asText();
        String base = "/api/v2/inspection-lists/" + listId;
        // The template had one section with one point, so the list's first section must hold
        // exactly one point.
        assertThat(ok(HttpMethod.GET, base, null).path("inspectionsections").get(0).path("inspectionpoints")).hasSize(1);
        assertThat(ok(HttpMethod.POST, base, Map.of("title", "Ladder, renamed")).path("title").asText()).isEqualTo("Ladder, renamed");

        // The logo is sent under the form field "logo", not "file".
        ok(HttpMethod.POST, base + "/logo", form("logo", file("logo.png", PNG)));
        assertThat(download(base + "/logo").getBody()).isEqualTo(PNG);

        String copyId = ok(HttpMethod.POST, base + "/copy", Map.of()).path("id").asText();
        assertThat(copyId).isNotEqualTo(listId);
        ok(HttpMethod.DELETE, "/api/v2/inspection-lists/" + copyId, null);
        // call is used instead of ok because a failing status is the expected outcome after the
        // copy is deleted. The original list is left in place.
        assertThat(call(HttpMethod.GET, "/api/v2/inspection-lists/" + copyId, token, null).getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void checkpointAttachmentsAreStoredServedAndDeleted() throws Exception {
        JsonNode list = list();
        JsonNode section = list.path("inspectionsections").get(0);
        // The point path nests the list id, the section's _id and the point's _id; sections and
        // points use _id.
        String base = "/api/v2/inspection-lists/" + list.path("id").asText() + "/inspection-sections/" + section.path("_id").asText()
                + "/inspection-points/" + section.path("inspectionpoints").get(0).path("_id").asText();

        // The upload uses the indexed field name files[0][file].
        JsonNode point = ok(HttpMethod.POST, base + "/attachments", form("files[0][file]", file("point.png", PNG)));
        String attachmentId = point.path("fileattachments").get(0).path("_id").asText();
        assertThat(download(base + "/attachment/" + attachmentId).getBody()).isEqualTo(PNG);
        // The check and validate-attachments calls are only required to succeed; their bodies are
        // not inspected.
        ok(HttpMethod.GET, base + "/attachment/" + attachmentId + "/check", null);
        ok(HttpMethod.GET, base + "/validate-attachments", null);

        ok(HttpMethod.DELETE, base + "/attachment/" + attachmentId, null);
        assertThat(download(base + "/attachment/" + attachmentId).getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void listFromTemplateWithUnknownAssessmentListIsRefused() throws Exception {
        String customerId = customer("No Assessment GmbH");
        String itemId = addItems(inspection(customerId), inventoryItem(customerId, "N-1")).get(0).path("id").asText();
        // template(null) builds a point without assessmentlist_id, and creating a list from it
        // must answer 412 Precondition Failed.
        String templateId = template(null);
        assertThat(call(HttpMethod.POST, "/api/v2/inspection-lists", token,
                Map.of("inspection_item_id", itemId, "inspection_list_template_id", templateId)).getStatusCodeValue()).isEqualTo(412);
    }

    /** An inspection list made from a one-point template on a fresh inspection item. */
    private JsonNode list() throws Exception {
        String customerId = customer("Checklist GmbH");
        String itemId = addItems(inspection(customerId), inventoryItem(customerId, "L-1")).get(0).path("id").asText();
        // The single-entry assessment list exists only so that the template's point has an
        // assessment list to reference.
        String assessmentListId = ok(HttpMethod.POST, "/api/v2/assessment-lists",
                Map.of("title", "Traffic light", "assessments", List.of(Map.of("title", "OK", "color", "#00ff00")))).path("id").asText();
        return ok(HttpMethod.POST, "/api/v2/inspection-lists",
                Map.of("inspection_item_id", itemId, "inspection_list_template_id", template(assessmentListId)));
    }

    private String template(String assessmentListId) throws Exception {
        // Map.of rejects null values, so the assessmentlist_id key is left out entirely instead of
        // being mapped to null.
        Map<String, Object> point = assessmentListId == null ? Map.of("title", "Rungs intact")
                : Map.of("title", "Rungs intact", "assessmentlist_id", assessmentListId);
        return ok(HttpMethod.POST, "/api/v2/inspection-list-templates", Map.of("title", "Ladder", "package", "standard",
                "inspectionsections", List.of(Map.of("title", "Rungs", "inspectionpoints", List.of(point))))).path("id").asText();
    }
}
