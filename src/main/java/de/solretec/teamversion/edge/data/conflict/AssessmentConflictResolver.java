/*
 * Registers a Spring component that resolves Assessment conflicts entirely through the inherited
 * base resolver, which is seeded with a new Assessment.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;

import org.springframework.stereotype.Component;

@Component
public class AssessmentConflictResolver extends CouchbaseModelConflictResolver<Assessment> {
	public AssessmentConflictResolver() {
		super(new Assessment());
	}
}
