/*
 * Exercises the own-product and contractor endpoints end to end as the admin. It covers creating
 * records through multipart forms, paged full-text browsing, updates, copies, attachments, forced
 * deletes and CSV imports. Each test creates the records it needs. The paging test prefixes its
 * names with a random tag, so the filtered browse only sees products made in that run. Updates are
 * posts of a form to the record's own path, and every reply read through ok is the stored record
 * as JSON.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Own products with their attachments and CSV import; contractors and their CSV import.
 */
class ProductApiTest extends MasterDataApiTest {

    @Test
    void createsListsWithPagingAndSortingUpdatesAndDeletesProducts() throws Exception {
        // Eight characters of a random UUID mark this run's three products, so the filtered browse
        // ignores products other tests have left behind.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String second = null;
        // Created in the order b, c, a, so only sorting by name, not creation order, can put b in
        // second place.
        for (String name : new String[]{"b", "c", "a"}) {
            String id = create("/api/v2/own-products", "name", tag + " " + name, "manufacturer", "Acme");
            // Keeps the id of the product named b, the second of a, b, c in ascending order; the
            // other iterations leave second unchanged.
            second = "b".equals(name) ? id : second;
        }
        // With size=1 and page=2 the data holds exactly one product, the second match by ascending
        // name. For tag a, tag b and tag c, total is 3 and data is [tag b], so pages count from 1.
        JsonNode page = ok(HttpMethod.GET, "/api/v2/own-products/browse/fts?page=2&size=1&sort=name&direction=ASC"
                + "&filter=" + tag + "&filterableFields=name", null);
        assertThat(page.get("total").asInt()).isEqualTo(3);
        assertThat(page.get("data").findValuesAsText("id")).containsExactly(second);

        // The update answers with the stored product, so the new model is read straight from the
        // reply; the name change is then confirmed by a separate GET.
        assertThat(ok(HttpMethod.POST, "/api/v2/own-products/" + second, form("name", tag + " x", "model", "M1")).get("model").asText())
                .isEqualTo("M1");
        assertThat(ok(HttpMethod.GET, "/api/v2/own-products/" + second, null).get("name").asText()).isEqualTo(tag + " x");

        ok(HttpMethod.DELETE, "/api/v2/own-products/" + second, null);
        // A deleted product answers 412 Precondition Failed rather than 404, and it also drops out
        // of the plain list.
        assertThat(status(HttpMethod.GET, "/api/v2/own-products/" + second, null)).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        assertThat(ok(HttpMethod.GET, "/api/v2/own-products", null).findValuesAsText("id")).doesNotContain(second);
    }

    @Test
    void keepsAndCopiesAttachmentsAndRefusesBlacklistedFiles() throws Exception {
        String id = create("/api/v2/own-products", "name", "Manual holder");
        // A small fixed byte body that must come back byte for byte, both from the original and
        // from the copy.
        byte[] pdf = "%PDF-1.4 manual".getBytes();
        JsonNode attachment = ok(HttpMethod.POST, "/api/v2/own-products/" + id + "/attachment", form("file", file("m.pdf", pdf)))
                .get("fileattachments").get(0);
        // The download path is built from the product id and the attachment's _id field; the check
        // sub-path must also answer 200.
        String path = "/api/v2/own-products/" + id + "/attachment/" + attachment.get("_id").asText();
        assertThat(attachment.get("original_filename").asText()).isEqualTo("m.pdf");
        assertThat(bytes(path)).isEqualTo(pdf);
        assertThat(status(HttpMethod.GET, path + "/check", null)).isEqualTo(HttpStatus.OK);

        // Copying the product gives its attachments new ids, yet the copy's file still downloads
        // with the original bytes.
        JsonNode copy = ok(HttpMethod.POST, "/api/v2/own-products/" + id + "/copy", java.util.Map.of());
        String copied = copy.get("fileattachments").get(0).get("_id").asText();
        assertThat(copied).isNotEqualTo(attachment.get("_id").asText());
        assertThat(bytes("/api/v2/own-products/" + copy.get("id").asText() + "/attachment/" + copied)).isEqualTo(pdf);

        // An upload named run.exe is refused with 400 Bad Request.
        assertThat(status(HttpMethod.POST, "/api/v2/own-products/" + id + "/attachment", form("file", file("run.exe", new byte[]{1}))))
                .isEqualTo(HttpStatus.BAD_REQUEST);

        // Deleting the attachment answers with the product, whose fileattachments list is then
        // empty.
        assertThat(ok(HttpMethod.DELETE, path, null).get("fileattachments")).isEmpty();
    }

    @Test
    void deletesAProductWithItsInventoryItemsOnlyWhenForced() throws Exception {
        String product = create("/api/v2/own-products", "name", "Used product");
        String customer = create("/api/v2/customers", "name", "Owner");
        String item = ok(HttpMethod.POST, "/api/v2/inventory-items",
                form("customer_id", customer, "product_id", product, "inventory_number", "P-1")).get("id").asText();

        // While an inventory item refers to the product, a plain delete answers 428 Precondition
        // Required. With the force query parameter the product goes, and its item no longer reads
        // as 200 OK.
        assertThat(status(HttpMethod.DELETE, "/api/v2/own-products/" + product, null)).isEqualTo(HttpStatus.PRECONDITION_REQUIRED);
        ok(HttpMethod.DELETE, "/api/v2/own-products/" + product + "?force", null);
        assertThat(status(HttpMethod.GET, "/api/v2/inventory-items/" + item, null)).isNotEqualTo(HttpStatus.OK);
    }

    @Test
    void importsProductsFromCsv() throws Exception {
        // A comma-separated header with interval unit and value columns. The reply is an array of
        // the imported products, and inspection_interval combines both values, here 12 and month.
        String csv = "name,manufacturer,inspection_interval_unit,inspection_interval_value\nImported ladder,Acme,month,12\n";
        JsonNode data = ok(HttpMethod.POST, "/api/v2/own-products/import", form("file", file("p.csv", csv.getBytes(StandardCharsets.UTF_8))));
        assertThat(data.get(0).get("name").asText()).isEqualTo("Imported ladder");
        assertThat(data.get(0).get("inspection_interval").toString()).contains("12", "month");
    }

    @Test
    void createsUpdatesImportsAndDeletesContractors() throws Exception {
        String id = create("/api/v2/contractors", "name", "Service Co", "city", "Hamburg");
        assertThat(ok(HttpMethod.POST, "/api/v2/contractors/" + id, form("name", "Service Co 2")).get("name").asText()).isEqualTo("Service Co 2");
        // Contractors are created under their own path and must not show up in the customer list.
        assertThat(ok(HttpMethod.GET, "/api/v2/customers", null).findValuesAsText("id")).doesNotContain(id);

        // Semicolon-separated, unlike the product CSV; every imported row is typed as contractor.
        String csv = "name;city\nImported contractor;Bremen\n";
        JsonNode imported = ok(HttpMethod.POST, "/api/v2/contractors/import", form("file", file("c.csv", csv.getBytes(StandardCharsets.UTF_8))));
        assertThat(imported.get(0).get("type").asText()).isEqualTo("contractor");

        ok(HttpMethod.DELETE, "/api/v2/contractors/" + id, null);
        assertThat(ok(HttpMethod.GET, "/api/v2/contractors", null).findValuesAsText("id")).doesNotContain(id);
    }
}
