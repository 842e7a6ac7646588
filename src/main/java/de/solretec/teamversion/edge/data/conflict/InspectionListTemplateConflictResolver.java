/*
 * Resolves conflicts between local and remote InspectionListTemplate document maps. It runs the
 * inherited base merge and then re-merges the "inspectionsections" list with an injected
 * section-template orderable resolver, whose result replaces the base value for that key.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.InspectionSectionTemplateOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InspectionListTemplateConflictResolver extends CouchbaseModelConflictResolver<InspectionListTemplate> {
	private static final Logger log = LoggerFactory.getLogger(InspectionListTemplateConflictResolver.class);

	protected static final String PROPERTY_INSPECTIONSECTIONS = "inspectionsections";

	@Autowired
	protected InspectionSectionTemplateOrderableConflictResolver inspectionSectionTemplateOrderableResolver;

	public InspectionListTemplateConflictResolver() {
		super(new InspectionListTemplate());
	}

    @Override
    public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);

        resolveInspectionSections(parentDocumentId, localDocMap, remoteDocMap, resolvedDocMap);

        return resolvedDocMap;
    }

    /**
     * A side whose entry is absent or not a List is passed as null, and a present list is copied
     * into a new ArrayList first. The parent id given to resolve is forwarded unchanged, whereas
     * the section resolvers in this package pass their own id down to their point lists.
     */
    protected void resolveInspectionSections(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {
        List<Object> localInspectionSections = null;
        List<Object> remoteInspectionSections = null;

        if (localDocMap.get(PROPERTY_INSPECTIONSECTIONS) instanceof List<?> localInspectionSectionItems) {
            localInspectionSections = new ArrayList<>(localInspectionSectionItems);
        }
        if (remoteDocMap.get(PROPERTY_INSPECTIONSECTIONS) instanceof List<?> remoteInspectionSectionItems) {
            remoteInspectionSections = new ArrayList<>(remoteInspectionSectionItems);
        }

        // The returned list overwrites the base merge's entry for inspectionsections.
        List<Object> resolvedInspectionSections = inspectionSectionTemplateOrderableResolver.resolveList(parentDocumentId, localInspectionSections, remoteInspectionSections);
        resolvedDocMap.put(PROPERTY_INSPECTIONSECTIONS, resolvedInspectionSections);
    }
}
