/*
 * Resolves conflicts between local and remote InspectionSectionTemplate document maps. The base
 * merge comes first, and the "inspectionpoints" list is then re-merged by an injected
 * point-template orderable resolver, whose result overwrites the base value for that key.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.InspectionPointTemplateOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InspectionSectionTemplateConflictResolver extends CouchbaseModelConflictResolver<InspectionSectionTemplate> {
	protected static final String PROPERTY_INSPECTIONPOINTS = "inspectionpoints";

	@Autowired
	protected InspectionPointTemplateOrderableConflictResolver inspectionPointTemplateOrderableConflictResolver;

	@Autowired
	public InspectionSectionTemplateConflictResolver() {
		super(new InspectionSectionTemplate());
	}

	@Override
	public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);

        List<Object> localInspectionPoints = null;
        List<Object> remoteInspectionPoints = null;

        // Either side becomes null when its entry is absent or not a List; otherwise its items are
        // copied into a fresh ArrayList.
        if (localDocMap.get(PROPERTY_INSPECTIONPOINTS) instanceof List<?> localInspectionPointItems) {
            localInspectionPoints = new ArrayList<>(localInspectionPointItems);
        }
        if (remoteDocMap.get(PROPERTY_INSPECTIONPOINTS) instanceof List<?> remoteInspectionPointItems) {
            remoteInspectionPoints = new ArrayList<>(remoteInspectionPointItems);
        }

        // Read from the merged result, so it reflects the base merge's outcome. This template
        // section id, not the incoming parentDocumentId, is what the point-template resolver
        // receives as its parent.
        String inspectionSectionId = idOf(resolvedDocMap);

        List<Object> resolvedInspectionPoints = inspectionPointTemplateOrderableConflictResolver.resolveList(inspectionSectionId, localInspectionPoints, remoteInspectionPoints);
        resolvedDocMap.put(PROPERTY_INSPECTIONPOINTS, resolvedInspectionPoints);

        return resolvedDocMap;
    }
}
