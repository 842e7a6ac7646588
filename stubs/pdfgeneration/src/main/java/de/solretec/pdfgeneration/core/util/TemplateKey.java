// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.util;

public enum TemplateKey {
    TEAM_REPORT
}
