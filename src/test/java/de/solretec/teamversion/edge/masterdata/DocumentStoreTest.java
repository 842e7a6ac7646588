/*
 * Tests the document store directly through the injected ProductRepository instead of over HTTP.
 * Each test saves products with a team id and then reads them back through getSingle, getAll,
 * getPaginated or getSingleAlthoughIsDeleted. It checks the id prefix and createdAt set on save,
 * filtered and sorted paging, soft deletion and separation by team. token() runs before every
 * test, and its result is discarded.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The document store under every repository (CouchbaseRepositoryImpl), through the program's own product
 * repository and database.
 */
class DocumentStoreTest extends MasterDataApiTest {

    /**
     * Team 1 is the team under test; team 2 serves as the foreign team.
     */
    private static final long TEAM = 1L;

    @Autowired
    private ProductRepository products;

    @BeforeEach
    void openTheTeamDatabase() throws Exception {
        token();
    }

    private Product save(String name, long teamId) {
        Product product = new Product();
        product.setName(name);
        product.setTeamId(teamId);
        // The returned product carries the id and createdAt set by the store, which the tests
        // assert on.
        return products.save(product);
    }

    @Test
    void savesAndFindsById() {
        Product saved = save("Stored", TEAM);
        assertThat(saved.getId()).startsWith("products::");
        assertThat(saved.getCreatedAt()).isNotNull();
        assertThat(products.getSingle(saved.getId(), TEAM).getName()).isEqualTo("Stored");
    }

    @Test
    void findsAPageSortedAndFiltered() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // The names are saved in the order c, a, b, d, so ids holds 0 = c, 1 = a, 2 = b and 3 = d.
        List<String> ids = List.of("c", "a", "b", "d").stream().map(name -> save(tag + " " + name, TEAM).getId()).toList();
        // This decoy contains only the first two characters of the tag, so the filter must skip it
        // and the total stays 4.
        save("other " + tag.substring(0, 2), TEAM);

        PaginatorParams params = new PaginatorParams();
        params.setPage(2);
        params.setSize(2);
        params.setSort("name");
        params.setDirection(PaginatorParams.Direction.DESC);
        params.setFilter(tag);
        params.setFilterableFields(Set.of("name"));
        // Sorted descending, the order is d, c, b, a. With size 2, page 2 holds b and a, which are
        // ids.get(2) and ids.get(1).
        PaginatorTyped<Product> page = products.getPaginated(params, TEAM);

        assertThat(page.getTotalCount()).isEqualTo(4);
        assertThat(page.getData()).extracting(Product::getId).containsExactly(ids.get(2), ids.get(1));
    }

    @Test
    void softDeleteHidesTheDocumentButNotFromTheAlthoughIsDeletedFind() {
        Product saved = save("Deleted", TEAM);
        // Deletion is soft. getSingle and getAll no longer return the product, but
        // getSingleAlthoughIsDeleted still finds it with deletedAt set.
        products.destroy(saved, 1L);
        assertThat(products.getSingle(saved.getId(), TEAM)).isNull();
        assertThat(products.getAll(TEAM)).extracting(Product::getId).doesNotContain(saved.getId());
        assertThat(products.getSingleAlthoughIsDeleted(saved.getId(), TEAM).getDeletedAt()).isNotNull();
    }

    @Test
    void keepsTeamsApart() {
        // A product saved for team 2 must be invisible to team 1 yet readable with team 2.
        Product foreign = save("Other team", 2L);
        assertThat(products.getSingle(foreign.getId(), TEAM)).isNull();
        assertThat(products.getAll(TEAM)).extracting(Product::getId).doesNotContain(foreign.getId());
        assertThat(products.getSingle(foreign.getId(), 2L)).isNotNull();
    }
}
