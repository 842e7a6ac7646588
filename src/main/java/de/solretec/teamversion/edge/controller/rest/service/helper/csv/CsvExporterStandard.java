/*
 * Sets up the standard layout: nine item and product columns in the listed order under their
 * standard titles, followed by label/value pair columns. Each listed column has a Standard title
 * in CsvColumn, so no header cell is left empty.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

import java.util.List;

public class CsvExporterStandard extends CsvExporter {

    protected CsvExporterStandard() {

        super(CsvExportFormat.Standard,
                // List of columns
                List.of(CsvColumn.InventoryItemInventoryNumber,
                        CsvColumn.InventoryItemSerialNumber,
                        CsvColumn.InventoryItemLocation,
                        CsvColumn.InventoryItemStatus,
                        CsvColumn.InventoryItemInspectionIntervalUnit,
                        CsvColumn.InventoryItemInspectionIntervalValue,
                        CsvColumn.InventoryItemLastInspectionDate,
                        CsvColumn.InventoryItemNextInspectionDate,
                        CsvColumn.ProductName),
                true);
    }
}
