/*
 * Resolves conflicts between local and remote InspectionList document maps. After the inherited
 * base merge, the "inspectionsections" list goes through an injected section orderable resolver.
 * The "assessmentlists" list is merged here as a union keyed by document id. Both results replace
 * the base merge's values for those keys in the same result map, so both steps depend on
 * super.resolve having produced it first.
 */
package de.solretec.teamversion.edge.data.conflict;

import com.couchbase.lite.Dictionary;
import com.couchbase.lite.MutableDictionary;
import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.InspectionSectionOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InspectionListConflictResolver extends CouchbaseModelConflictResolver<InspectionList> {
	private static final Logger log = LoggerFactory.getLogger(InspectionListConflictResolver.class);

	protected static final String PROPERTY_INSPECTIONSECTIONS = "inspectionsections";
	protected static final String PROPERTY_ASSESSMENTLISTS = "assessmentlists";

	@Autowired
	protected InspectionSectionOrderableConflictResolver inspectionSectionOrderableResolver;

	public InspectionListConflictResolver() {
		super(new InspectionList());
	}

	@Override
	public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);
        resolveInspectionSections(parentDocumentId, localDocMap, remoteDocMap, resolvedDocMap);
        resolveInspectionListAssessmentLists(localDocMap, remoteDocMap, resolvedDocMap);
        return resolvedDocMap;
    }

    /**
     * An absent or non-list value becomes null rather than empty, and a present list is copied
     * before the orderable resolver sees it. parentDocumentId is forwarded unchanged.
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

        List<Object> resolvedInspectionSections = inspectionSectionOrderableResolver.resolveList(parentDocumentId, localInspectionSections, remoteInspectionSections);
        resolvedDocMap.put(PROPERTY_INSPECTIONSECTIONS, resolvedInspectionSections);
    }

    /**
     * Unlike the sections, missing or non-list values start as empty lists, so a side without
     * assessment lists simply adds nothing to the union and the result is never null.
     */
    protected void resolveInspectionListAssessmentLists(Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {
        List<Object> localList = new ArrayList<>();
        List<Object> remoteList = new ArrayList<>();
        List<Object> resolvedList = new ArrayList<>();

        if (localDocMap.get(PROPERTY_ASSESSMENTLISTS) instanceof List<?> localAssessmentListItems) {
            localList = new ArrayList<>(localAssessmentListItems);
        }

        if (remoteDocMap.get(PROPERTY_ASSESSMENTLISTS) instanceof List<?> remoteAssessmentListItems) {
            remoteList = new ArrayList<>(remoteAssessmentListItems);
        }

        Map<String, Dictionary> localDocumentsById = new LinkedHashMap<>();
        Map<String, Dictionary> remoteDocumentsById = new LinkedHashMap<>();

        localList.forEach((item) -> {
            // Each item is converted by Jackson into a String-keyed map and wrapped in a Couchbase
            // Lite MutableDictionary, the form in which it is handed to the inherited idOf.
            Map<String, Object> map = Utils.getObjectMapper().convertValue(item, new TypeReference<>() {});
            Dictionary document = new MutableDictionary(map);

            // Within one side, only the first item with a given id is kept and later duplicates
            // are dropped. The LinkedHashMap preserves the order in which ids were first seen.
            if (!localDocumentsById.containsKey(idOf(document))) {
                localDocumentsById.put(idOf(document), document);
            }
        });

        remoteList.forEach((item) -> {
            Map<String, Object> map = Utils.getObjectMapper().convertValue(item, new TypeReference<>() {});
            Dictionary document = new MutableDictionary(map);

            if (!remoteDocumentsById.containsKey(idOf(document))) {
                remoteDocumentsById.put(idOf(document), document);
            }
        });

        // Union with local precedence. Example: local [A, B] and remote [B, C] give [A, B, C],
        // where B is taken from the local side and the remote B is discarded.
        Map<String, Dictionary> allDocumentsById = new LinkedHashMap<>();

        // First add all values from local list
        for (String id : localDocumentsById.keySet()) {
            if (!allDocumentsById.containsKey(id)) {
                allDocumentsById.put(id, localDocumentsById.get(id));
            }
        }

        // After local, add all values from remote that are not existing yet
        for (String id : remoteDocumentsById.keySet()) {
            if (!allDocumentsById.containsKey(id)) {
                allDocumentsById.put(id, remoteDocumentsById.get(id));
            }
        }

        for (String id : allDocumentsById.keySet()) {
            // Each kept dictionary is turned back into a plain map via toMap, so the stored list
            // holds maps rather than Couchbase Lite dictionaries.
            resolvedList.add(allDocumentsById.get(id).toMap());
        }
        // Replaces the base merge's value for assessmentlists.
        resolvedDocMap.put(PROPERTY_ASSESSMENTLISTS, resolvedList);
    }
}
