/*
 * Tests the inventory item endpoints over HTTP, with a customer created for each test through the
 * local customer() helper. It covers sorted browsing and page position, filtering by product,
 * updates with a date field, copying and deleting, and storing and removing attachments. A
 * semicolon CSV is imported for one customer and then exported in the standard format for that
 * customer, and the export must keep the quoted location field intact.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Inventory items with their attachments and links, their CSV import per customer and CSV export.
 */
class InventoryItemApiTest extends MasterDataApiTest {

    private String customer(String name) throws Exception {
        return create("/api/v2/customers", "name", name);
    }

    @Test
    void createsListsUpdatesCopiesAndDeletesInventoryItems() throws Exception {
        String customer = customer("Inventory owner");
        String product = create("/api/v2/own-products", "name", "Inventory product");
        // The first item, B-2, carries a product; the second, A-1, does not. This makes the sort
        // and the product filter distinguishable.
        String id = ok(HttpMethod.POST, "/api/v2/inventory-items",
                form("customer_id", customer, "product_id", product, "inventory_number", "B-2", "status", "ok")).get("id").asText();
        ok(HttpMethod.POST, "/api/v2/inventory-items", form("customer_id", customer, "inventory_number", "A-1"));

        JsonNode page = ok(HttpMethod.GET, "/api/v2/inventory-items/browse/fts?customer_id=" + customer + "&sort=inventory_number&direction=ASC", null);
        assertThat(page.get("data").findValuesAsText("inventory_number")).containsExactly("A-1", "B-2");
        // With size 1 and inventory numbers sorted ascending (A-1, B-2), item B-2 sits on page 2.
        assertThat(ok(HttpMethod.GET, "/api/v2/inventory-items/browse/fts/page-position?inventory_item_id=" + id + "&customer_id=" + customer
                + "&size=1&sort=inventory_number&direction=ASC", null).asInt()).isEqualTo(2);
        // Only the first item has the product, so the product filter must return exactly its id.
        assertThat(ok(HttpMethod.GET, "/api/v2/inventory-items?product_id=" + product, null)).extracting(item -> item.get("id").asText())
                .containsExactly(id);

        // The date is sent as "yyyy-MM-dd HH:mm". The response may carry more precision, hence the
        // prefix check.
        JsonNode updated = ok(HttpMethod.POST, "/api/v2/inventory-items/" + id,
                form("customer_id", customer, "inventory_number", "B-3", "last_inspection_date", "2024-01-15 10:00"));
        assertThat(updated.get("inventory_number").asText()).isEqualTo("B-3");
        assertThat(updated.get("last_inspection_date").asText()).startsWith("2024-01-15 10:00");

        // Map is not imported here, so it is written out with its full name.
        String copy = ok(HttpMethod.POST, "/api/v2/inventory-items/" + id + "/copy", java.util.Map.of()).get("id").asText();
        assertThat(copy).isNotEqualTo(id);
        ok(HttpMethod.DELETE, "/api/v2/inventory-items/" + id, null);
        assertThat(status(HttpMethod.GET, "/api/v2/inventory-items/" + id, null)).isNotEqualTo(HttpStatus.OK);
    }

    @Test
    void keepsAttachments() throws Exception {
        String id = ok(HttpMethod.POST, "/api/v2/inventory-items", form("customer_id", customer("Attachment owner"), "inventory_number", "F-1"))
                .get("id").asText();
        byte[] content = "certificate".getBytes();
        String attachment = ok(HttpMethod.POST, "/api/v2/inventory-items/" + id + "/attachment", form("file", file("cert.txt", content)))
                .get("fileattachments").get(0).get("_id").asText();
        assertThat(bytes("/api/v2/inventory-items/" + id + "/attachment/" + attachment)).isEqualTo(content);
        // Deleting the only attachment returns the item with an empty fileattachments array.
        assertThat(ok(HttpMethod.DELETE, "/api/v2/inventory-items/" + id + "/attachment/" + attachment, null).get("fileattachments")).isEmpty();
    }

    @Test
    void importsForACustomerAndExports() throws Exception {
        String customer = customer("Import owner");
        // The label and value columns become labelvalues. The quoted "Hall; Bay 2" must stay one
        // field even though it contains the separator.
        String csv = "inventory_number;serial_number;location;label;value\nIMP-1;SN-1;Hall;Color;Red\nIMP-2;SN-2;\"Hall; Bay 2\";Color;Blue\n";
        JsonNode imported = ok(HttpMethod.POST, "/api/v2/inventory-items/" + customer + "/import",
                form("file", file("i.csv", csv.getBytes(StandardCharsets.UTF_8))));
        assertThat(imported.get(0).get("customer_id").asText()).isEqualTo(customer);
        assertThat(imported.get(0).get("labelvalues").toString()).contains("Color", "Red");
        // Importing for a customer id that does not exist must be refused.
        assertThat(status(HttpMethod.POST, "/api/v2/inventory-items/customer::none/import",
                form("file", file("i.csv", csv.getBytes(StandardCharsets.UTF_8))))).isNotEqualTo(HttpStatus.OK);

        // The export's first line is a header beginning with inventory_number, and the location
        // containing the separator must come back quoted.
        String export = new String(bytes("/api/v2/inventory-items/export?exportFormat=standard&customerId=" + customer), StandardCharsets.UTF_8);
        assertThat(export.lines().findFirst().orElse("")).startsWith("inventory_number");
        assertThat(export).contains("IMP-1;SN-1;Hall", "IMP-2;SN-2;\"Hall; Bay 2\"");
    }
}
