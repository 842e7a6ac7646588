/*
 * Resolves conflicts between a local and a remote AssessmentList document map. The inherited base
 * merge runs first. The "assessments" list is then merged separately by an injected orderable
 * resolver, and that result is written over whatever the base merge produced for the key.
 */
package de.solretec.teamversion.edge.data.conflict;

import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.AssessmentOrderableConflictResolver;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssessmentListConflictResolver extends CouchbaseModelConflictResolver<AssessmentList> {
	protected static final String PROPERTY_ASSESSMENTS = "assessments";

	@Autowired
	protected AssessmentOrderableConflictResolver assessmentOrderableConflictResolver;

	public AssessmentListConflictResolver() {
		super(new AssessmentList());
	}

	@Override
	public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {
        Map<String, Object> resolvedDocMap = super.resolve(parentDocumentId, localDocMap, remoteDocMap);

        List<Object> localAssessments = null;
        List<Object> remoteAssessments = null;

        // A missing or non-list value leaves that side null, so the orderable resolver receives
        // null rather than an empty list. A present list is copied into a new ArrayList, so the
        // list handed on is separate from the one held in the document map.
        if (localDocMap.get(PROPERTY_ASSESSMENTS) instanceof List<?> localAssessmentItems) {
            localAssessments = new ArrayList<>(localAssessmentItems);
        }
        if (remoteDocMap.get(PROPERTY_ASSESSMENTS) instanceof List<?> remoteAssessmentItems) {
            remoteAssessments = new ArrayList<>(remoteAssessmentItems);
        }
        List<Object> resolvedAssessments = assessmentOrderableConflictResolver.resolveList(parentDocumentId, localAssessments, remoteAssessments);
        resolvedDocMap.put(PROPERTY_ASSESSMENTS, resolvedAssessments);

        return resolvedDocMap;
    }
}
