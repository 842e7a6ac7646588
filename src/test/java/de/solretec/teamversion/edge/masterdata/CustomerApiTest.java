/*
 * Tests the customer endpoints over HTTP: paging and sorting, form-data updates, single and bulk
 * deletes, and refused stores. It also covers the parent/child hierarchy with its delete guards,
 * logo storage and copying, CSV import, and the static sample CSV downloads. Each test creates its
 * own customers, and the first one tags names with a random prefix so that filtering ignores
 * records left by other tests. Status checks rely on specific codes: 412 for a deleted customer,
 * 422 for a missing name, 400 for a bad logo and 428 for a delete that needs force.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Customers, their CSV import and the sample CSV downloads, with the request
 * rules they rest on: required fields, logo constraints, parents and dependencies.
 */
class CustomerApiTest extends MasterDataApiTest {

    /**
     * Only create() receives this constant; the other calls spell the path out.
     */
    private static final String CUSTOMERS = "/api/v2/customers";

    @Test
    void createsListsWithPagingAndSortingUpdatesAndDeletes() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        List<String> ids = new ArrayList<>();
        // The names are created in the order c, a, b, so ids holds 0 = c, 1 = a and 2 = b.
        for (String name : List.of("c", "a", "b")) {
            ids.add(create(CUSTOMERS, "name", tag + " " + name, "city", "Berlin"));
        }
        // Pages are 1-based. With size 1 and names sorted ascending ("tag a", "tag b", "tag c"),
        // page 2 holds "tag b", which is ids.get(2).
        JsonNode page = ok(HttpMethod.GET, "/api/v2/customers/browse/fts?page=2&size=1&sort=name&direction=ASC"
                + "&filter=" + tag + "&filterableFields=name", null);
        assertThat(page.get("total").asInt()).isEqualTo(3);
        assertThat(page.get("current_page").asInt()).isEqualTo(2);
        assertThat(page.get("data")).hasSize(1);
        assertThat(page.get("data").get(0).get("id").asText()).isEqualTo(ids.get(2));

        // The update is a POST of form data; it renames customer "c" to "z" and adds a street.
        JsonNode updated = ok(HttpMethod.POST, "/api/v2/customers/" + ids.get(0), form("name", tag + " z", "street", "Main"));
        assertThat(updated.get("street").asText()).isEqualTo("Main");
        assertThat(ok(HttpMethod.GET, "/api/v2/customers/" + ids.get(0), null).get("name").asText()).isEqualTo(tag + " z");

        ok(HttpMethod.DELETE, "/api/v2/customers/" + ids.get(0), null);
        // Reading a deleted customer answers 412, not 404.
        assertThat(status(HttpMethod.GET, "/api/v2/customers/" + ids.get(0), null)).isEqualTo(HttpStatus.PRECONDITION_FAILED);

        // Bulk delete takes a JSON array of ids as the path segment.
        ok(HttpMethod.DELETE, "/api/v2/customers/[\"" + ids.get(1) + "\",\"" + ids.get(2) + "\"]", null);
        assertThat(ok(HttpMethod.GET, "/api/v2/customers", null).findValuesAsText("id")).doesNotContain(ids.get(1), ids.get(2));
    }

    @Test
    void refusesAStoreWithoutNameAndABadLogo() throws Exception {
        // A missing name gives 422. A text file or an oversized image as logo gives 400; the test
        // only shows that 1025 × 1024 bytes is too big.
        assertThat(status(HttpMethod.POST, "/api/v2/customers", form("city", "Nowhere")))
                .isEqualTo(HttpStatus.UNPROCESSABLE_ENTITY);
        assertThat(status(HttpMethod.POST, "/api/v2/customers", form("name", "Text logo", "logo", file("l.txt", "hi".getBytes()))))
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(status(HttpMethod.POST, "/api/v2/customers", form("name", "Big logo", "logo", file("l.png", new byte[1025 * 1024]))))
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void keepsTheHierarchyAndCountsAndGuardsDeletes() throws Exception {
        String parent = create(CUSTOMERS, "name", "Parent");
        String child = create(CUSTOMERS, "name", "Child", "parent_customer_id", parent);
        // Making the parent a child of its own child must be refused, so the hierarchy cannot form
        // a cycle.
        assertThat(status(HttpMethod.POST, "/api/v2/customers/" + parent, form("name", "Parent", "parent_customer_id", child)))
                .isNotEqualTo(HttpStatus.OK);

        JsonNode tree = ok(HttpMethod.GET, "/api/v2/customers/" + child + "/hierarchy", null);
        assertThat(tree.toString()).contains(parent, child);

        // direct_children of the parent must yield exactly the child.
        assertThat(ok(HttpMethod.GET, "/api/v2/customers/browse/fts?extendedFilter[customer_id]=" + parent
                + "&extendedFilter[hierarchy_mode]=direct_children", null).get("data")).extracting(c -> c.get("id").asText()).containsExactly(child);

        ok(HttpMethod.POST, "/api/v2/inventory-items", form("customer_id", child, "inventory_number", "H-1"));
        // The item belongs to the child, yet all_children_and_customer counts it from the parent,
        // giving 1.
        assertThat(ok(HttpMethod.GET, "/api/v2/customers/" + parent + "/inventory-items-count?hierarchy_mode=all_children_and_customer", null)
                .get("inventory_items_count").asInt()).isEqualTo(1);

        // The order matters. The parent cannot go while it has a child, and the child answers 428
        // because it owns an inventory item until ?force is added. Only then can the parent be
        // deleted.
        assertThat(status(HttpMethod.DELETE, "/api/v2/customers/" + parent, null)).isNotEqualTo(HttpStatus.OK);
        assertThat(status(HttpMethod.DELETE, "/api/v2/customers/" + child, null)).isEqualTo(HttpStatus.PRECONDITION_REQUIRED);
        ok(HttpMethod.DELETE, "/api/v2/customers/" + child + "?force", null);
        ok(HttpMethod.DELETE, "/api/v2/customers/" + parent, null);
    }

    @Test
    void storesTheLogoCopiesAndRepairs() throws Exception {
        String id = create(CUSTOMERS, "name", "Original", "logo", file("l.png", PNG));
        assertThat(bytes("/api/v2/customers/" + id + "/logo")).isEqualTo(PNG);
        // The copy gets a new id, a name containing the original, and its own readable copy of the
        // logo.
        JsonNode copy = ok(HttpMethod.POST, "/api/v2/customers/" + id + "/copy", Map.of());
        assertThat(copy.get("id").asText()).isNotEqualTo(id);
        assertThat(copy.get("name").asText()).contains("Original");
        assertThat(bytes("/api/v2/customers/" + copy.get("id").asText() + "/logo")).isEqualTo(PNG);
        assertThat(status(HttpMethod.POST, "/api/v2/customers/" + id + "/repair-attachments", null)).isEqualTo(HttpStatus.OK);
    }

    @Test
    void importsCustomersFromCsv() throws Exception {
        // The CSV is semicolon-separated with a header row and is encoded as UTF-8 so that "Köln"
        // survives the import.
        String csv = "name;number;city\nImported One;I-1;Köln\nImported Two;I-2;Bonn\n";
        JsonNode data = ok(HttpMethod.POST, "/api/v2/customers/import", form("file", file("c.csv", csv.getBytes(StandardCharsets.UTF_8))));
        assertThat(data.findValuesAsText("name")).containsExactly("Imported One", "Imported Two");
        assertThat(data.get(0).get("city").asText()).isEqualTo("Köln");
        // A row with an empty name makes the whole import answer 422.
        assertThat(call(HttpMethod.POST, "/api/v2/customers/import", form("file", file("c.csv", "name;city\n;Bonn\n".getBytes()))).getStatusCode())
                .isEqualTo(HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @Test
    void servesTheSampleCsvFiles() throws Exception {
        // Each sample must be served with status 200, a text/csv content type and
        // semicolon-separated content.
        for (String sample : List.of("customers", "contractors", "inventory_items", "products")) {
            ResponseEntity<String> answer = call(HttpMethod.GET, "/storage/samples/" + sample + "_sample.csv", null);
            assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(answer.getHeaders().getContentType().toString()).startsWith("text/csv");
            assertThat(answer.getBody()).contains(";");
        }
    }
}
