/*
 * Feeds assessment-list updates into change tracking and counts a team's assessment lists.
 * trackChanges passes both versions of a list to AssessmentServiceHelper, and the count comes from
 * AssessmentListRepository. The id of the current list, not the previous one, is recorded as the
 * parent.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AssessmentListServiceHelper {

    protected final AssessmentServiceHelper assessmentServiceHelper;

    protected final AssessmentListRepository assessmentListRepository;


    public void trackChanges(AssessmentList currentAssessmentList,
                             AssessmentList previousAssessmentList) {
        trackAssessmentsChanges(currentAssessmentList, previousAssessmentList);
    }

    /**
     * Null assessment collections become empty lists, so the downstream diff treats them as having
     * no entries. previousAssessmentList itself must not be null, or the getAssessments call
     * throws a NullPointerException.
     */
    protected void trackAssessmentsChanges(AssessmentList currentAssessmentList,
                                           AssessmentList previousAssessmentList) {
        var parentDocumentId = currentAssessmentList.getId();
        List<Assessment> currentAssessments = Optional.ofNullable(currentAssessmentList.getAssessments()).orElse(new ArrayList<Assessment>());
        List<Assessment> previousAssessments = Optional.ofNullable(previousAssessmentList.getAssessments()).orElse(new ArrayList<Assessment>());

        assessmentServiceHelper.trackChanges(parentDocumentId, currentAssessments, previousAssessments);
    }

    public Integer getCountAssessmentLists(Long teamId) {
        // A null team id returns 0 without querying the repository.
        if (teamId == null) return 0;
        return assessmentListRepository.findTotalCount(teamId);
    }
}
