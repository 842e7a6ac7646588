/*
 * Registers a Spring component that resolves InventoryItem conflicts solely through the inherited
 * base resolver, seeded with a new InventoryItem.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;

import org.springframework.stereotype.Component;

@Component
public class InventoryItemConflictResolver extends CouchbaseModelConflictResolver<InventoryItem> {
	public InventoryItemConflictResolver() {
		super(new InventoryItem());
	}
}
