/*
 * Runs the team inspection endpoints end to end as the admin, through the helpers of the abstract
 * base. Each test creates its customer and inspection, and any extra inspections it makes, such as
 * copies, are added to the cleanup list. The tests check results by reading back, downloading
 * bytes, opening ZIPs or extracting PDF text.
 */
package de.solretec.teamversion.edge.inspection;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Inspections, their items, files, reports, cloud refresh, XML-ZIP import and export.
 */
class InspectionApiTest extends AbstractInspectionTest {

    @Test
    void inspectionCrudCopyAndQuotaCheck() throws Exception {
        String customerId = customer("Crud GmbH");
        Map<String, Object> store = Map.of("customer_id", customerId, "inspector_id", 1);
        // The limit check answers an empty text when the inspector is still under quota.
        assertThat(ok(HttpMethod.POST, "/api/v2/inspections/store-limit-check", store).asText()).isEmpty();
        String id = inspection(customerId);
        // The first contact's company is taken from the customer's name.
        assertThat(ok(HttpMethod.GET, "/api/v2/inspections/" + id, null).path("contacts").get(0).path("company").asText()).isEqualTo("Crud GmbH");

        ok(HttpMethod.POST, "/api/v2/inspections/" + id, Map.of("customer_id", customerId, "inspector_note", "Bring a ladder"));
        assertThat(ok(HttpMethod.GET, "/api/v2/inspections/" + id, null).path("inspector_note").asText()).isEqualTo("Bring a ladder");
        // Only success is checked: the call must accept another inspector for an existing
        // inspection.
        ok(HttpMethod.GET, "/api/v2/inspections/update-store-limit-check/" + id + "?inspectorId=2", null);

        String copyId = ok(HttpMethod.POST, "/api/v2/inspections/" + id + "/copy", Map.of()).path("id").asText();
        // The copy is added to the cleanup list here because it is not made through inspection().
        inspections.add(copyId);
        assertThat(copyId).isNotEqualTo(id);
        assertThat(ok(HttpMethod.GET, "/api/v2/inspections/" + copyId, null).path("inspector_note").asText()).isEqualTo("Bring a ladder");

        ok(HttpMethod.DELETE, "/api/v2/inspections/" + id, null);
        // After deletion the read must not be 2xx; the exact code is not pinned.
        assertThat(call(HttpMethod.GET, "/api/v2/inspections/" + id, token, null).getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void storeWithoutCustomerIsRefused() {
        // A store without customer_id is refused with 400.
        assertThat(call(HttpMethod.POST, "/api/v2/inspections", token, Map.of("inspector_id", 1)).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void itemsAreAddedFoundByInventoryItemAndRemoved() throws Exception {
        String customerId = customer("Items AG");
        String inventoryA = inventoryItem(customerId, "A-1");
        String inventoryB = inventoryItem(customerId, "B-1");
        String id = inspection(customerId);
        assertThat(addItems(id, inventoryA, inventoryB)).hasSize(2);

        // Looks up the item by the inventory item it was made from, which gives the id the removal
        // needs.
        String itemA = ok(HttpMethod.GET, "/api/v2/inspections/" + id + "/inspection-item-by-inventory-item-id/" + inventoryA, null).path("id").asText();
        // The same endpoint that adds items also removes them, when given
        // remove_inspection_items_ids.
        ok(HttpMethod.POST, "/api/v2/inspections/" + id + "/inspection-items", Map.of("remove_inspection_items_ids", List.of(itemA)));
        JsonNode items = ok(HttpMethod.GET, "/api/v2/inspections/" + id + "/inspection-items", null);
        assertThat(items).hasSize(1);
        assertThat(items.get(0).path("inventory_number").asText()).isEqualTo("B-1");
    }

    @Test
    void inspectorIsChangedOnlineAndForeignInspectorRefused() throws Exception {
        String id = inspection(customer("Inspector KG"));
        // The answer carries the new inspector_id, which is compared as text.
        assertThat(ok(HttpMethod.POST, "/api/v2/inspections/" + id + "/inspector-background", Map.of("inspector_id", 2))
                .path("inspector_id").asText()).isEqualTo("2");
        // user 3 belongs to another team: the cloud's error is passed through
        assertThat(call(HttpMethod.POST, "/api/v2/inspections/" + id + "/inspector-background", token, Map.of("inspector_id", 3))
                .getStatusCodeValue()).isEqualTo(422);
    }

    @Test
    void attachmentsAndSignaturesAreStoredServedAndDeleted() throws Exception {
        String base = "/api/v2/inspections/" + inspection(customer("Files GmbH"));
        JsonNode stored = ok(HttpMethod.POST, base + "/attachment", form("file", file("photo.png", PNG)));
        String attachmentId = stored.path("fileattachments").get(0).path("_id").asText();
        assertThat(download(base + "/attachment/" + attachmentId).getBody()).isEqualTo(PNG);
        // The thumbnail of a PNG is still served as image/png.
        assertThat(download(base + "/attachment/" + attachmentId + "/thumbnail").getHeaders().getContentType().toString()).isEqualTo("image/png");
        assertThat(ok(HttpMethod.GET, base + "/attachment/" + attachmentId + "/check", null).isNull()).isFalse();
        // Deleting answers with the inspection, whose attachment list is now empty.
        assertThat(ok(HttpMethod.DELETE, base + "/attachment/" + attachmentId, null).path("fileattachments")).isEmpty();

        ok(HttpMethod.POST, base + "/signature/customer", form("file", file("sig.png", PNG)));
        assertThat(download(base + "/signature/customer").getBody()).isEqualTo(PNG);
        ok(HttpMethod.DELETE, base + "/signature/customer", null);
        assertThat(download(base + "/signature/customer").getStatusCode().is2xxSuccessful()).isFalse();
        // No customer logo was ever uploaded, so the logo answers 412.
        assertThat(call(HttpMethod.GET, base + "/customer-contact-logo", token, null).getStatusCodeValue()).isEqualTo(412);
    }

    @Test
    void reportsAreUploadedArchivedCheckedAndDeleted() throws Exception {
        String base = "/api/v2/inspections/" + inspection(customer("Reports GmbH"));
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
        // user_defined_filename is sent beside the file and kept on the report entry.
        JsonNode stored = ok(HttpMethod.POST, base + "/report", form("file", file("r.pdf", pdf), "user_defined_filename", "Mine.pdf"));
        JsonNode report = stored.path("reports").get(0);
        assertThat(report.path("user_defined_filename").asText()).isEqualTo("Mine.pdf");
        assertThat(download(base + "/report/" + report.path("_id").asText()).getBody()).isEqualTo(pdf);

        assertThat(ok(HttpMethod.PUT, base + "/report", Map.of("report_content", "See attached")).path("report_content").asText()).isEqualTo("See attached");

        JsonNode archived = ok(HttpMethod.POST, base + "/multiple-reports-to-archive",
                form("files", file("a.pdf", pdf), "files", file("b.png", PNG))).path("reports");
        // The archive is the last report entry, after the single PDF uploaded above.
        String zipId = archived.get(archived.size() - 1).path("_id").asText();
        assertThat(archived.get(archived.size() - 1).path("extension").asText()).isEqualTo("zip");
        // The entries keep the uploaded file names, a.pdf and b.png.
        assertThat(entries(download(base + "/report/" + zipId).getBody())).containsExactlyInAnyOrder("a.pdf", "b.png");

        ok(HttpMethod.DELETE, base + "/report/" + report.path("_id").asText(), null);
        // After deletion the report's check answers 412.
        assertThat(call(HttpMethod.GET, base + "/report/" + report.path("_id").asText() + "/check", token, null).getStatusCodeValue()).isEqualTo(412);
    }

    @Test
    void generatedReportHoldsTitleAndItems() throws Exception {
        String customerId = customer("Report Customer");
        String id = inspection(customerId);
        addItems(id, inventoryItem(customerId, "Ladder L-7"), inventoryItem(customerId, "Rack R-9"));

        // The generated report is wrapped in data, unlike most answers here.
        JsonNode generated = ok(HttpMethod.POST, "/api/v2/reports/generate/" + id,
                Map.of("report_title_internal", "Yearly check", "show_assessment_overview", true)).path("data");
        JsonNode report = generated.path("reports").get(0);
        // The file name is the internal title plus .pdf, e.g. "Yearly check" becomes "Yearly
        // check.pdf".
        assertThat(report.path("user_defined_filename").asText()).isEqualTo("Yearly check.pdf");

        ResponseEntity<byte[]> pdf = download("/api/v2/inspections/" + id + "/report/" + report.path("_id").asText());
        try (PDDocument document = Loader.loadPDF(pdf.getBody())) {
            // PDFBox extracts the text, which must hold the title and both inventory numbers.
            assertThat(new PDFTextStripper().getText(document)).contains("Yearly check", "Ladder L-7", "Rack R-9");
        }
    }

    @Test
    void refreshableAndRefreshAskTheCloudForTheInspectionTheSyncPushed() throws Exception {
        String id = inspection(customer("Refresh GmbH"));
        // asBoolean(true) defaults a missing field to true, so the check passes only if the answer
        // says false explicitly.
        assertThat(json(call(HttpMethod.GET, "/api/v2/inspections/" + id + "/refreshable", token, null))
                .path("data").path("inspectionFound").asBoolean(true)).isFalse();
        // the cloud's 404 is not passed through: the first commit has no handler for a proxied error
        assertThat(call(HttpMethod.POST, "/api/v2/inspections/" + id + "/refresh", token, Map.of()).getStatusCode().is2xxSuccessful()).isFalse();

        // a sync tick that starts at the same moment ends this sync unfinished (428), so it is asked again
        assertThat(poll(60, () -> call(HttpMethod.GET, "/api/v2/synchronousSyncing/", token, null).getStatusCode(), HttpStatus.OK::equals))
                .isEqualTo(HttpStatus.OK);
        // After a completed sync the cloud knows the inspection, so refreshable turns true.
        assertThat(ok(HttpMethod.GET, "/api/v2/inspections/" + id + "/refreshable", null).path("inspectionFound").asBoolean()).isTrue();
        JsonNode started = ok(HttpMethod.POST, "/api/v2/inspections/" + id + "/refresh", Map.of());
        assertThat(started.path("inspection_id").asText()).isEqualTo(id);
        // A refresh answers at once with status started and the inspection's id.
        assertThat(started.path("status").asText()).isEqualTo("started");
    }

    @Test
    void zipImportListsInspectionsAndRemovesFolder() throws Exception {
        // The XML and info.cqs sit in an export/ folder inside the archive.
        byte[] zip = zip(Map.of("export/info.cqs", "{\"package\":\"standard\"}", "export/a.xml", "<inspection/>"));
        JsonNode data = ok(HttpMethod.POST, "/api/v2/inspections/zip-import", form("file", file("x.zip", zip)));
        // Files are listed by bare name, and the package type is read from the package key of
        // info.cqs.
        assertThat(data.path("xml_inspection_files").get(0).asText()).isEqualTo("a.xml");
        assertThat(data.path("xml_package_type").asText()).isEqualTo("standard");
        String folder = data.path("xml_zip_location").asText();
        // The reported location is a real folder that holds the unpacked XML.
        assertThat(Path.of(folder, "a.xml")).exists();

        ok(HttpMethod.POST, "/api/v2/inspections/remove-unzipped-zip-folder", Map.of("zip_file_location", folder));
        assertThat(Path.of(folder)).doesNotExist();
    }

    @Test
    void zipImportRefusesEntryEscapingItsFolder() throws Exception {
        // Relative to tmp/, z/.. cancels out and the second .. leaves tmp, so the entry would land
        // as escaped.xml in the working folder. TreeMap writes info.cqs first.
        byte[] zip = zip(Map.of("info.cqs", "{}", "z/../../escaped.xml", "<inspection/>"));
        ResponseEntity<String> answer = call(HttpMethod.POST, "/api/v2/inspections/zip-import", token, form("file", file("x.zip", zip)));
        assertThat(answer.getStatusCode().is2xxSuccessful()).isFalse();
        // the program unpacks into tmp/ under its working folder
        assertThat(Path.of("escaped.xml")).doesNotExist();
        // info.cqs comes before the bad entry, so its absence shows that nothing of the refused
        // archive is left behind.
        assertThat(Path.of("tmp", "info.cqs")).doesNotExist();
    }

    @Test
    void exportZipHoldsInspectionJson() throws Exception {
        String id = inspection(customer("Export GmbH"));
        // attachments=all still yields one ZIP, served as application/zip.
        ResponseEntity<byte[]> answer = download("/api/v2/inspections/" + id + "/export?attachments=all");
        assertThat(answer.getHeaders().getContentType().toString()).isEqualTo("application/zip");
        assertThat(entries(answer.getBody())).contains("inspection.json");
    }

    @Test
    void harmlessMistakesGetTheCodesOwnAnswer() throws Exception {
        String customerId = customer("Mistakes GmbH");
        String id = inspection(customerId);
        // A form without a file part is refused with 400.
        assertThat(call(HttpMethod.POST, "/api/v2/inspections/" + id + "/attachment", token, form("note", "no file")).getStatusCodeValue()).isEqualTo(400);
        for (String absent : List.of("/signature/inspector", "/report/nope")) {
            // Deleting an absent signature or report answers with the not-found key in its body,
            // whatever the status.
            assertThat(call(HttpMethod.DELETE, "/api/v2/inspections/" + id + absent, token, null).getBody()).contains("team_inspection_attachment_not_found");
        }
        String product = ok(HttpMethod.POST, "/api/v2/own-products", form("name", "With file")).path("id").asText();
        for (String base : List.of("/api/v2/own-products/" + product, "/api/v2/inventory-items/" + inventoryItem(customerId, "M-1"))) {
            String attachment = ok(HttpMethod.POST, base + "/attachment", form("file", file("m.pdf", "%PDF-1.4".getBytes())))
                    .path("fileattachments").get(0).path("_id").asText();
            // Own products and inventory items answer 412 for an unknown attachment.
            assertThat(call(HttpMethod.DELETE, base + "/attachment/nope", token, null).getStatusCodeValue()).isEqualTo(412);
            // a file left here that the cloud lacks would stall the preload of later syncs
            ok(HttpMethod.DELETE, base + "/attachment/" + attachment, null);
        }
        String cmuId = ok(HttpMethod.POST, "/api/v2/cmu-inspections", form("name", "Target", "inspection_type", "two-level")).path("id").asText();
        // an unknown item is skipped, not reported
        assertThat(ok(HttpMethod.POST, "/api/v2/cmu-inspection-items/copy/[\"inspection_item::nope\"]?inspection_id=" + cmuId, null)).isEmpty();
        // Export still works after the refused calls.
        assertThat(entries(download("/api/v2/inspections/" + id + "/export").getBody())).contains("inspection.json");
    }

    @Test
    void offlinePreparationAndLocalFileRemoval() throws Exception {
        String base = "/api/v2/inspections/" + inspection(customer("Offline GmbH"));
        // answers "being downloaded" while preload jobs of other documents still run
        assertThat(call(HttpMethod.GET, base + "/preload-full-inspection-attachments", token, null).getBody())
                .containsAnyOf("get_success", "document_attachments_preloading");
        // Only success is checked for this call.
        ok(HttpMethod.GET, base + "/set-metadata-preload-date-to-now", null);
        ok(HttpMethod.POST, base + "/attachment", form("file", file("photo.png", PNG)));
        assertThat(ok(HttpMethod.GET, base + "/fullInspection", null).path("fileattachments")).hasSize(1);
        ok(HttpMethod.GET, base + "/getInspectionForReportCreation", null);
        // The uploaded photo is stored locally, so at least one file is removed.
        assertThat(ok(HttpMethod.POST, base + "/remove-locally-stored-files", null).path("count_removed_files").asInt()).isPositive();
        // Only success is checked; the repair is expected to run after local files were removed.
        ok(HttpMethod.POST, base + "/repair-attachments", null);
    }

    /**
     * Builds a ZIP in memory from entry names and UTF-8 texts.
     */
    private static byte[] zip(Map<String, String> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // TreeMap sorts entries by name, so their order in the archive is fixed, whatever
            // order Map.of gives.
            for (Map.Entry<String, String> file : new java.util.TreeMap<>(files).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block, because closing the stream writes the end of the ZIP;
        // reading earlier would give a truncated archive.
        return out.toByteArray();
    }
}
