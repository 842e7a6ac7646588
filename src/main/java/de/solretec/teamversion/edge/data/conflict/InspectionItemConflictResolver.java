/*
 * Registers a Spring component that resolves InspectionItem conflicts solely through the inherited
 * base resolver, seeded with a new InspectionItem instance.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;

import org.springframework.stereotype.Component;

@Component
public class InspectionItemConflictResolver extends CouchbaseModelConflictResolver<InspectionItem> {
	public InspectionItemConflictResolver() {
		super(new InspectionItem());
	}
}
