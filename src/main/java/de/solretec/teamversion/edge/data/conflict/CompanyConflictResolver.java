/*
 * Registers a Spring component that resolves Company conflicts solely through the inherited base
 * resolver, seeded with a new Company.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.Company;

import org.springframework.stereotype.Component;

@Component
public class CompanyConflictResolver extends CouchbaseModelConflictResolver<Company> {
	public CompanyConflictResolver() {
		super(new Company());
	}
}
