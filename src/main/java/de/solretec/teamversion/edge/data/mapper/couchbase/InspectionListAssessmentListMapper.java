/*
 * Creates the copy of an AssessmentList that an inspection list embeds. The copy gets its own _id
 * from Utils.getUniqueId, while assessmentListId keeps the source's id. InspectionListMapper
 * matches inspection points against assessmentListId and then points them at the embedded copy's
 * _id.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;

/**
 * Mapper for InspectionListAssessmentList.
 */
public final class InspectionListAssessmentListMapper {

    /**
     * Maps to InspectionListAssessmentList from AssessmentList.
     *
     * @param assessmentList subject assessment list
     *
     * @return InspectionListAssessmentList instance
     */
    public static InspectionListAssessmentList makeFrom(AssessmentList assessmentList) {
        // Null input returns null; InspectionListMapper only calls this with a list it has already
        // loaded from the repository.
        if (assessmentList == null) {
            return null;
        }
        InspectionListAssessmentList inspectionListAssessmentList = new InspectionListAssessmentList();
        inspectionListAssessmentList.set_id(Utils.getUniqueId());
        inspectionListAssessmentList.setAssessmentListId(assessmentList.getId());
        inspectionListAssessmentList.setAssessmentListType(assessmentList.getAssessmentListType());
        inspectionListAssessmentList.setCqsId(assessmentList.getCqsId());
        inspectionListAssessmentList.setTemplateId(assessmentList.getTemplateId());
        inspectionListAssessmentList.setIsUserTemplate(assessmentList.getIsUserTemplate());
        inspectionListAssessmentList.setTitle(assessmentList.getTitle());
        inspectionListAssessmentList.setLanguage(assessmentList.getLanguage());
        // Assessments and matrix data are passed straight from the source getters; this method
        // does not clone them.
        inspectionListAssessmentList.setAssessments(assessmentList.getAssessments());
        inspectionListAssessmentList.setIsMatrix(assessmentList.getIsMatrix());
        inspectionListAssessmentList.setMatrixData(assessmentList.getMatrixData());
        return inspectionListAssessmentList;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private InspectionListAssessmentListMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
