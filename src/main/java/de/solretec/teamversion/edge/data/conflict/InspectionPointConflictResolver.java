/*
 * Resolves InspectionPoint conflicts with the inherited base merge, but replaces the incoming
 * parent document id with the point's own id.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InspectionPointConflictResolver extends CouchbaseModelConflictResolver<InspectionPoint> {
	private static final Logger log = LoggerFactory.getLogger(InspectionPointConflictResolver.class);

	public InspectionPointConflictResolver() {
		super(new InspectionPoint());
	}

    @Override
    public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        // The id is read from the local map only, so the remote map's id plays no part here and
        // the caller's parentDocumentId is ignored entirely.
        String inspectionPointId = idOf(localDocMap);
        return super.resolve(inspectionPointId, localDocMap, remoteDocMap);
    }
}
