/*
 * Sets up the extended layout: every CsvColumn in declaration order under its extended title, with
 * label/value pairs turned off.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

import java.util.Arrays;

public class CsvExporterExtended extends CsvExporter {

    protected CsvExporterExtended() {

        super(CsvExportFormat.Extended,
                // List of all columns
                Arrays.stream(CsvColumn.values()).toList(),
                false);
    }
}
