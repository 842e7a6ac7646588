/*
 * Resolves InspectionPointTemplate conflicts through the inherited base merge, keyed by the
 * template point's own id instead of the caller's parent id.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class InspectionPointTemplateConflictResolver extends CouchbaseModelConflictResolver<InspectionPointTemplate> {
	public InspectionPointTemplateConflictResolver() {
		super(new InspectionPointTemplate());
	}

	@Override
	public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        // The id is taken from the local side only, and the incoming parentDocumentId is
        // discarded.
        String inspectionPointId = idOf(localDocMap);
        return super.resolve(inspectionPointId, localDocMap, remoteDocMap);
    }
}
