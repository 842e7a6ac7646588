/*
 * Repository for product documents of the PRODUCT type, sorted by updated_at by default. It offers
 * a lookup of a team's product by exact name and a scoped view that is always this same instance.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.Optional;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProductRepository extends CouchbaseModelRepositoryImpl<Product> {

    protected static final String PROPERTY_NAME = "name";

    /**
     * Returned by getDefaultSortBy, which overrides the base class default.
     */
    protected static final String DEFAULT_SORT_BY = "updated_at";

    @Autowired
    public ProductRepository(CouchbaseDbService dbService) {
        super(dbService, Product.class, CouchbaseDocumentType.PRODUCT);
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    /**
     * Returns the first of the team's products whose name equals the given value exactly. A null
     * or blank name returns empty without querying. When names are duplicated, which product comes
     * first depends on the order getAll returns.
     */
    public Optional<Product> getByName(final String name, final Long teamId) {
        if (Strings.isNotBlank(name)) {
            return getAll(teamId, Aliased.Expression.property(PROPERTY_NAME).equalTo(Expression.string(name)))
                    .stream()
                    .findFirst();
        }
        return Optional.empty();
    }

    public ProductRepository getScopedRepo(Identity identity) {
        // products are not restricted by scope
        return this;
    }
}
