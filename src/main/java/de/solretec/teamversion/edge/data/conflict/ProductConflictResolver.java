/*
 * Registers a Spring component that resolves Product conflicts solely through the inherited base
 * resolver, seeded with a new Product.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.Product;

import org.springframework.stereotype.Component;

@Component
public class ProductConflictResolver extends CouchbaseModelConflictResolver<Product> {
	public ProductConflictResolver() {
		super(new Product());
	}
}
