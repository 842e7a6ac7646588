/*
 * Runs the CMU endpoints end to end as the mobile user, sharing one bearer token across all tests
 * through a per-class lifecycle. Each test builds its own inspection with the helpers, works on it
 * through the HTTP API and checks the result through follow-up reads or downloads. An unknown or
 * deleted document answers 412 throughout, and the tests rely on that to prove deletion and
 * refusal. The sample data import runs asynchronously, so every read that depends on it polls.
 */
package de.solretec.teamversion.edge.cmu;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * CMU inspections, signatures and reports, XML export with SSE progress, items, lists and the CMU part of the
 * sample data import. Signs the mobile user in with app type cmu, and the admin back in with team after.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CmuApiTest extends AbstractApiTest {

    /**
     * Base path for CMU inspections. Items and lists use their own paths, declared in the tests.
     */
    private static final String CMU = "/api/v2/cmu-inspections";
    private String token;

    @BeforeAll
    void signInCmu() throws Exception {
        token = signIn(MOBILE, MOBILE_PASSWORD, "cmu");
        // The app type is read without a token, so it is state of the running program and not of a
        // session; the check proves the sign-in switched it to cmu.
        assertThat(call(HttpMethod.GET, "/manage/apptype", null, null).getBody()).isEqualTo("cmu");
    }

    @AfterAll
    void backToTeam() throws Exception {
        // The app type is program-wide, so leaving it on cmu would affect test classes that run
        // later.
        signInAdmin();
    }

    /**
     * Shortcut for the base's ok with this class's token, so tests pass only method, path and
     * body.
     */
    private JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        return ok(method, path, token, body);
    }

    private ResponseEntity<byte[]> download(String path) {
        return download(path, token);
    }

    /**
     * Posts a multipart form with a two-level type and both contact companies, and returns the new
     * document's id.
     */
    private String newInspection(String name) throws Exception {
        return ok(HttpMethod.POST, CMU, form("name", name, "inspection_type", "two-level",
                "customer_contact[company]", "ACME", "contractor_contact[company]", "Builder")).get("id").asText();
    }

    /** The id of a sample inspection list template, waiting for the asynchronous sample import; a sync may have pulled team templates too. */
    private String sampleTemplateId() throws Exception {
        // Repeats the lookup until it yields a non-null id. If the limit runs out, the assertion
        // below reports the null.
        String id = poll(30, () -> {
            // size=1000 fetches all templates in one page. The sample is picked by its flag rather
            // than by position, because team templates may be listed too.
            for (JsonNode template : ok(HttpMethod.GET, "/api/v2/inspection-list-templates/browse/fts?size=1000", null).get("data")) {
                if (template.path("is_sample_document").asBoolean()) {
                    return template.get("id").asText();
                }
            }
            // Null tells poll that the sample is not there yet.
            return null;
        }, Objects::nonNull);
        assertThat(id).as("sample inspection list template imported").isNotNull();
        return id;
    }

    @Test
    void importsSampleDataForCmuUser() throws Exception {
        String templateId = sampleTemplateId();
        assertThat(ok(HttpMethod.GET, "/api/v2/inspection-list-templates/" + templateId, null).get("is_sample_document").asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, "/api/v2/assessment-lists", null)).isNotEmpty();
        // text templates are imported after the inspection list templates
        assertThat(poll(30, () -> ok(HttpMethod.GET, "/api/v2/text-templates", null), templates -> !templates.isEmpty())).isNotEmpty();
    }

    @Test
    void inspectionCrudCopyAndDelete() throws Exception {
        // Nested contact fields use bracket form keys, and the logo is sent as a file part in the
        // same request.
        JsonNode created = ok(HttpMethod.POST, CMU, form("name", "Hall A", "inspection_type", "two-level",
                "customer_contact[company]", "ACME", "customer_contact_logo", file("c.png", PNG)));
        String id = created.get("id").asText();
        // A new document gets the signed-in user's team channel, here team_1.
        assertThat(created.get("channels").get(0).asText()).isEqualTo("team_1");
        assertThat(created.at("/customer_contact/company").asText()).isEqualTo("ACME");
        // The downloaded logo must match the uploaded bytes exactly.
        assertThat(download(CMU + "/" + id + "/customer-contact-logo").getBody()).isEqualTo(PNG);

        JsonNode updated = ok(HttpMethod.POST, CMU + "/" + id, form("name", "Hall B", "customer_contact[city]", "Berlin",
                "contractor_contact[company]", "Builder"));
        assertThat(updated.get("name").asText()).isEqualTo("Hall B");
        assertThat(updated.at("/contractor_contact/company").asText()).isEqualTo("Builder");
        // The update sends no logo, and the logo keeps its _id, so omitting a file part leaves the
        // stored file in place.
        assertThat(updated.at("/customer_contact/logo/_id").asText()).isEqualTo(created.at("/customer_contact/logo/_id").asText());
        // Checks only that the id appears somewhere in the full-text result; size=1000 keeps it on
        // the first page.
        assertThat(ok(HttpMethod.GET, CMU + "/browse/fts?size=1000", null).toString()).contains(id);

        // A copy gets a fresh id but keeps the name given in the last update.
        String copyId = ok(HttpMethod.POST, CMU + "/" + id + "/copy", null).get("id").asText();
        assertThat(copyId).isNotEqualTo(id);
        assertThat(ok(HttpMethod.GET, CMU + "/" + copyId, null).get("name").asText()).isEqualTo("Hall B");

        // Bulk delete takes a JSON array inside the path, e.g. ["a","b"], and removes both
        // documents in one call.
        String ids = "[\"" + id + "\",\"" + copyId + "\"]";
        ok(HttpMethod.DELETE, CMU + "/" + ids, null);
        // The copy answers 412 once deleted, which shows both ids in the array were handled.
        assertThat(call(HttpMethod.GET, CMU + "/" + copyId, token, null).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }

    @Test
    void signaturesAndReports() throws Exception {
        String id = newInspection("Signed");
        ok(HttpMethod.POST, CMU + "/" + id + "/signature/inspector", form("file", file("s.png", PNG)));
        assertThat(download(CMU + "/" + id + "/signature/inspector").getBody()).isEqualTo(PNG);
        ok(HttpMethod.POST, CMU + "/" + id + "/signature/customer", form("file", file("s.png", PNG)));
        // Deleting a signature answers with the inspection, whose signature_customer is now null.
        assertThat(ok(HttpMethod.DELETE, CMU + "/" + id + "/signature/customer", null).get("signature_customer").isNull()).isTrue();
        assertThat(download(CMU + "/" + id + "/signature/customer").getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        // A second delete of the same signature answers 412, so deleting an absent signature is
        // refused rather than ignored.
        assertThat(call(HttpMethod.DELETE, CMU + "/" + id + "/signature/customer", token, null).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);

        // The report text fields go as JSON through PUT; the files go as multipart through POST.
        JsonNode report = ok(HttpMethod.PUT, CMU + "/" + id + "/report", Map.of("report_content", "All fine", "report_salutation", "Hello"));
        assertThat(report.get("report_content").asText()).isEqualTo("All fine");
        JsonNode uploaded = ok(HttpMethod.POST, CMU + "/" + id + "/report", form("file", file("r.pdf", "%PDF-1.4".getBytes())));
        // One uploaded PDF yields one entry in reports.
        assertThat(uploaded.get("reports")).hasSize(1);
        JsonNode archived = ok(HttpMethod.POST, CMU + "/" + id + "/multiple-reports-to-archive",
                form("files", file("a.pdf", "%PDF-1.4 a".getBytes()), "files", file("b.pdf", "%PDF-1.4 b".getBytes())));
        // Two files make one zip entry. With the earlier PDF the list holds two, and the zip is
        // second.
        assertThat(archived.get("reports")).hasSize(2);
        assertThat(archived.get("reports").get(1).get("extension").asText()).isEqualTo("zip");
    }

    @Test
    void xmlExportReportsProgressAndServesFile() throws Exception {
        String id = newInspection("Exported");
        ok(HttpMethod.POST, CMU + "/" + id + "/signature/inspector", form("file", file("s.png", PNG)));
        // The progress stream is read with the JDK client because the events must be consumed line
        // by line while the export request runs. The same bearer token and User-Agent as the other
        // calls are sent.
        HttpRequest sse = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + CMU + "/export-progress"))
                .header("User-Agent", USER_AGENT).header("Authorization", "Bearer " + token).build();
        String fileName;
        // try-with-resources closes the line stream and, with it, the open event connection.
        try (Stream<String> lines = HttpClient.newHttpClient().send(sse, HttpResponse.BodyHandlers.ofLines()).body()) {
            Iterator<String> events = lines.iterator();
            // The first line of the stream must be the GUI_ID event.
            assertThat(events.next()).isEqualTo("event:GUI_ID");
            // The following line looks like data:"abc"; stripping the prefix and the quotes gives
            // abc.
            String guid = events.next().substring("data:".length()).replace("\"", "");
            // Passing the guid ties this export's progress events to the stream opened above.
            fileName = ok(HttpMethod.POST, CMU + "/" + id + "/export?guid=" + guid, null).get("file_name").asText();
            String line;
            // Reads events until one reports 100 percent. If the stream ends first, next() throws
            // and fails the test.
            do {
                line = events.next();
            } while (!line.contains("\"percentage\":100"));
        }
        String names = entries(download(CMU + "/download-exported-inspection/" + fileName).getBody()).toString();
        // The archive must hold the XML and the signature PNG uploaded above.
        assertThat(names).contains(".xml", ".png");

        // One real id and one unknown id give exported_count 1, so an unknown id is skipped and
        // the call does not fail.
        JsonNode multi = ok(HttpMethod.POST, CMU + "/export-multiple", Map.of("inspection_ids", new String[] {id, "inspections::missing"}));
        assertThat(multi.get("exported_count").asInt()).isEqualTo(1);
        ok(HttpMethod.POST, CMU + "/remove-exported-file", null);
        // After remove-exported-file the earlier file answers 412, so the export is gone.
        assertThat(download(CMU + "/download-exported-inspection/" + fileName).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }

    @Test
    void inspectionItemsCrudLogoAttachmentCopy() throws Exception {
        String inspectionId = newInspection("With items");
        String items = "/api/v2/cmu-inspection-items";
        // An item is tied to its inspection by the inspection_id form field, with a logo file in
        // the same form.
        JsonNode item = ok(HttpMethod.POST, items, form("inspection_id", inspectionId, "title", "Ladder 1", "logo", file("l.png", PNG)));
        String id = item.get("id").asText();
        assertThat(item.get("channels").get(0).asText()).isEqualTo("team_1");
        // The parent inspection counts its items, so adding one raises the count to 1.
        assertThat(ok(HttpMethod.GET, CMU + "/" + inspectionId, null).get("inspection_items_count").asInt()).isEqualTo(1);
        assertThat(download(items + "/" + id + "/logo").getBody()).isEqualTo(PNG);

        assertThat(ok(HttpMethod.POST, items + "/" + id, form("inspection_id", inspectionId, "title", "Ladder 2")).get("title").asText()).isEqualTo("Ladder 2");
        JsonNode withFile = ok(HttpMethod.POST, items + "/" + id + "/attachment", form("file", file("m.pdf", "%PDF-1.4".getBytes())));
        // The attachment id is read from the first element of fileattachments.
        String attachmentId = withFile.get("fileattachments").get(0).get("_id").asText();
        assertThat(download(items + "/" + id + "/attachment/" + attachmentId).getBody()).isEqualTo("%PDF-1.4".getBytes());

        String ids = "[\"" + id + "\"]";
        // Copy takes the item ids as a JSON array in the path and the target inspection as a query
        // parameter. It answers with an array of the copies.
        JsonNode copies = ok(HttpMethod.POST, items + "/copy/" + ids + "?inspection_id=" + inspectionId, null);
        assertThat(copies.get(0).get("title").asText()).isEqualTo("Ladder 2");
        // The original and its copy give a total of 2.
        assertThat(ok(HttpMethod.GET, items + "/browse/fts?inspection_id=" + inspectionId, null).get("total").asInt()).isEqualTo(2);

        ok(HttpMethod.DELETE, items + "/" + id, null);
        assertThat(call(HttpMethod.GET, items + "/" + id, token, null).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }

    @Test
    void inspectionListsFromTemplateTwoLevelUpdateCopyDelete() throws Exception {
        String templateId = sampleTemplateId();
        String inspectionId = newInspection("With lists");
        String lists = "/api/v2/cmu-inspection-lists";
        String itemId = ok(HttpMethod.POST, "/api/v2/cmu-inspection-items", form("inspection_id", inspectionId, "title", "Ladder")).get("id").asText();
        // Creating a list from the sample template fills its sections from that template.
        JsonNode list = ok(HttpMethod.POST, lists, Map.of("inspection_item_id", itemId, "inspection_list_template_id", templateId));
        assertThat(list.get("inspectionsections")).isNotEmpty();

        // The two-level variant takes the inspection instead of an item and makes its own item, so
        // its item id differs from the one made above.
        JsonNode twoLevel = ok(HttpMethod.POST, lists + "/two-level", Map.of("inspection_id", inspectionId, "inspection_list_template_id", templateId));
        assertThat(twoLevel.get("inspection_item_id").asText()).isNotEqualTo(itemId);
        // Two items now: the one posted above and the one the two-level call created.
        assertThat(ok(HttpMethod.GET, CMU + "/" + inspectionId + "/inspection-items", null)).hasSize(2);
        assertThat(ok(HttpMethod.GET, lists + "/all?inspection_type=two-level", null).toString()).contains(list.get("id").asText(), twoLevel.get("id").asText());

        String id = list.get("id").asText();
        ((com.fasterxml.jackson.databind.node.ObjectNode) list.get("labelvalues").get(0)).put("value", "ACME Ladders");
        JsonNode updated = ok(HttpMethod.POST, lists + "/" + id, Map.of("title", "Ladder X", "labelvalues", list.get("labelvalues"),
                "inspectionsections", list.get("inspectionsections")));
        assertThat(updated.get("title").asText()).isEqualTo("Ladder X");
        assertThat(updated.get("labelvalues").get(0).get("value").asText()).isEqualTo("ACME Ladders");
        ok(HttpMethod.POST, lists + "/" + id + "/logo", form("logo", file("l.png", PNG)));
        assertThat(download(lists + "/" + id + "/logo").getBody()).isEqualTo(PNG);

        // A list copy gets a fresh id.
        assertThat(ok(HttpMethod.POST, lists + "/" + id + "/copy", null).get("id").asText()).isNotEqualTo(id);
        ok(HttpMethod.DELETE, lists + "/" + id, null);
        assertThat(call(HttpMethod.GET, lists + "/" + id, token, null).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }

    @Test
    void unknownInspectionOrTemplateIsRefusedAndCreatesNothing() throws Exception {
        String inspectionId = newInspection("Refusals");
        // Exporting an unknown inspection is refused before the guid is used.
        assertThat(call(HttpMethod.POST, CMU + "/inspections::missing/export?guid=none", token, null).getStatusCode())
                .isEqualTo(HttpStatus.PRECONDITION_FAILED);
        assertThat(call(HttpMethod.POST, "/api/v2/cmu-inspection-items", token, form("inspection_id", "inspections::missing", "title", "X"))
                .getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        assertThat(call(HttpMethod.POST, "/api/v2/cmu-inspection-lists/two-level", token,
                Map.of("inspection_id", inspectionId, "inspection_list_template_id", "inspection_list_templates::missing"))
                .getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        // The refused two-level call created no item, so the check for the template happens before
        // anything is written.
        assertThat(ok(HttpMethod.GET, CMU + "/" + inspectionId + "/inspection-items", null)).isEmpty();
        assertThat(call(HttpMethod.GET, "/api/v2/cmu-inspection-items/cmu_inspection_items::missing/get-all-lists", token, null)
                .getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }
}
