/*
 * Resolves conflicts between local and remote InspectionSection document maps. The inherited base
 * merge runs first. The "inspectionpoints" list is then merged by an injected point orderable
 * resolver and written over the base result for that key.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.InspectionPointOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InspectionSectionConflictResolver extends CouchbaseModelConflictResolver<InspectionSection> {
	private static final Logger log = LoggerFactory.getLogger(InspectionSectionConflictResolver.class);

	protected static final String PROPERTY_INSPECTIONPOINTS = "inspectionpoints";

	@Autowired
	protected InspectionPointOrderableConflictResolver inspectionPointOrderableConflictResolver;

	@Autowired
	public InspectionSectionConflictResolver() {
		super(new InspectionSection());
	}

	@Override
	public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);

        List<Object> localInspectionPoints = null;
        List<Object> remoteInspectionPoints = null;

        // An absent or non-list value leaves that side null, and a present list is copied into a
        // new ArrayList before merging.
        if (localDocMap.get(PROPERTY_INSPECTIONPOINTS) instanceof List<?> localInspectionPointItems) {
            localInspectionPoints = new ArrayList<>(localInspectionPointItems);
        }
        if (remoteDocMap.get(PROPERTY_INSPECTIONPOINTS) instanceof List<?> remoteInspectionPointItems) {
            remoteInspectionPoints = new ArrayList<>(remoteInspectionPointItems);
        }

        // The section's own id, read from the already merged map, becomes the parent id for its
        // points, so super.resolve has to run before this. The caller's parentDocumentId is used
        // only for the base merge.
        String inspectionSectionId = idOf(resolvedDocMap);

        List<Object> resolvedInspectionPoints = inspectionPointOrderableConflictResolver.resolveList(inspectionSectionId, localInspectionPoints, remoteInspectionPoints);
        resolvedDocMap.put(PROPERTY_INSPECTIONPOINTS, resolvedInspectionPoints);

        return resolvedDocMap;
    }
}
