/*
 * Pairs a header title with the export format it belongs to. CsvColumn constants are built from
 * these, and the two static factories fix the format to Standard or Extended.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

public class CsvFormattedColumn {

    private final String title;
    private final CsvExportFormat format;

    public CsvFormattedColumn(String title, CsvExportFormat format) {
        this.title = title;
        this.format = format;
    }

    public static CsvFormattedColumn getStandard(String title) {
        return new CsvFormattedColumn(title, CsvExportFormat.Standard);
    }

    public static CsvFormattedColumn getExtended(String title) {
        return new CsvFormattedColumn(title, CsvExportFormat.Extended);
    }

    public String getTitle() {
        return title;
    }

    public CsvExportFormat getFormat() {
        return format;
    }
}
