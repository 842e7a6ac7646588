/*
 * Names the export layouts. parseValue accepts only the exact lowercase words "standard" and
 * "extended" and maps anything else to Undefined.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

public enum CsvExportFormat {

    Undefined,
    Standard,
    Extended;

    public static CsvExportFormat parseValue(String value) {
        return switch (value) {
            case "standard" -> Standard;
            case "extended" -> Extended;
            default -> Undefined;
        };
    }
}
