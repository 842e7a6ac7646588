/*
 * Registers a Spring component that resolves TextTemplate conflicts solely through the inherited
 * base resolver, seeded with a new TextTemplate.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.TextTemplate;

import org.springframework.stereotype.Component;

@Component
public class TextTemplateConflictResolver extends CouchbaseModelConflictResolver<TextTemplate> {
	public TextTemplateConflictResolver() {
		super(new TextTemplate());
	}
}
