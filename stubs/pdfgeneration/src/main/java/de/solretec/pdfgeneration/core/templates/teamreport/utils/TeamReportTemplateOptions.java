// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.templates.teamreport.utils;

/**
 * What the team report shows and how; the arguments are positional, in the caller's order.
 */
public record TeamReportTemplateOptions(
        boolean showInspectionAttachments,
        boolean showAssessmentOverview,
        boolean inspectionFindingsInOneDocument,
        AppType appType,
        boolean showMediaInCheckpoints,
        boolean showAttachmentNames,
        boolean showInspectionItemAttachments,
        boolean showInspectionItemLogo,
        boolean showProductAttachments,
        boolean showProductLogo,
        boolean showInspectionListLogo,
        CheckpointsDisplay checkpointsDisplay,
        boolean shouldExportAllCartsWithIndividualReports,
        boolean showDatesWithoutTime,
        boolean showSignaturesAfterEachInspectionItem,
        boolean createNewPagePerInspectionItem,
        boolean isSpecialRacksReportLayout,
        GroupBy groupBy,
        boolean separateDocumentPerInspectionItem,
        boolean shouldExportFileAttachments,
        String reportTitleInternal,
        String file,
        String exportFileAttachmentsNamesPrefix,
        String base64EncodedReportTitle,
        String inspectionType,
        boolean isDemo
) {
    public boolean getSeparateDocumentPerInspectionItem() {
        return separateDocumentPerInspectionItem;
    }

    public enum AppType {
        STANDARD, RACKS
    }

    public enum CheckpointsDisplay {
        ALL, ONLY_WITH_SET_ASSESSMENT, ONLY_WITH_HAZARD
    }

    public enum GroupBy {
        BY_INVENTORY_TEMPLATE, BY_LOCATION, BY_LOCATION_AND_INVENTORY_TEMPLATE, NONE
    }
}
