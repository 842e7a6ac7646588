/*
 * Writes inventory items to a semicolon-separated file in two passes. processItems first flattens
 * each item's customer, product and own fields into a column-to-text map keyed by item id, and
 * records the largest combined count of label values. export then writes one header row and one
 * row per item from those maps. Subclasses fix the title format, the column list and whether
 * label/value pairs are appended; those pairs are padded so every row has the same width. The map
 * and the maximum count stay on the instance across export calls.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public abstract class CsvExporter {

    private static final String DELIMITER = ";";
    private static final String LABEL_COLUMN_TITLE = "label";
    private static final String VALUE_COLUMN_TITLE = "value";

    private final CsvExportFormat format;
    /**
     * Date fields are rendered as day.month.year hour:minute in UTC, whatever the server's zone
     * is.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("UTC"));
    private final List<CsvColumn> columns;
    private final boolean exportLabelValues;
    /**
     * Maps item id to that item's cells. If two items share an id, the later one overwrites the
     * earlier, and both rows then print the later item's data.
     */
    private final Map<String, Map<CsvColumn, String>> itemsDataMap = new HashMap<>();
    /**
     * Holds the largest label-value count across all processed items. It sets how many label/value
     * pairs the header lists and how far each row is padded.
     */
    private int maxLabelValuesCount = 0;

    protected CsvExporter(CsvExportFormat format, List<CsvColumn> columns, boolean exportLabelValues) {
        this.format = format;
        this.columns = columns;
        this.exportLabelValues = exportLabelValues;
    }

    public static CsvExporter getStandardExporter() {
        return new CsvExporterStandard();
    }

    public static CsvExporter getExtendedExporter() {
        return new CsvExporterExtended();
    }

    /**
     * Fills itemsDataMap and maxLabelValuesCount. Missing customer, contact, product or interval
     * objects just leave their columns absent, and those cells are written empty.
     */
    void processItems(List<InventoryItem> inventoryItems) {

        for (var inventoryItem : inventoryItems) {
            var itemLabelValues = inventoryItem.getLabelValues();
            var itemLabelValuesCount = itemLabelValues != null ? itemLabelValues.size() : 0;

            var product = inventoryItem.getProduct();
            List<LabelValue> productLabelValues = product != null ? product.getLabelValues() : null;
            var productLabelValuesCount = productLabelValues != null ? productLabelValues.size() : 0;

            // Item and product label values are counted together, matching the merged list in
            // buildInventoryItemRow. For example, 2 item values plus 3 product values give 5,
            // which raises a maximum of 4 to 5.
            int labelValuesCount = itemLabelValuesCount + productLabelValuesCount;
            maxLabelValuesCount = Math.max(maxLabelValuesCount, labelValuesCount);

            // A getter that returns null still puts a key with a null value. get() then returns
            // null, so the cell is written empty.
            HashMap<CsvColumn, String> itemValues = new HashMap<>();
            var customer = inventoryItem.getCustomer();
            if (customer != null) {
                itemValues.put(CsvColumn.CustomerCity, customer.getCity());
                itemValues.put(CsvColumn.CustomerCostCenter, customer.getCostCenter());
                itemValues.put(CsvColumn.CustomerDepartmentBranchOffice, customer.getDepartmentBranchOffice());
                itemValues.put(CsvColumn.CustomerName, customer.getName());
                itemValues.put(CsvColumn.CustomerNumber, customer.getNumber());
                itemValues.put(CsvColumn.CustomerState, customer.getState());
                itemValues.put(CsvColumn.CustomerStreet, customer.getStreet());

                var customerContact = customer.getContact();
                if (customerContact != null) {
                    itemValues.put(CsvColumn.CustomerContactEmail, customerContact.getEmail());
                    itemValues.put(CsvColumn.CustomerContactName, customerContact.getName());
                    itemValues.put(CsvColumn.CustomerContactPosition, customerContact.getPosition());
                    itemValues.put(CsvColumn.CustomerContactTelephone, customerContact.getTelephone());

                    var gender = customerContact.getGender();
                    if (gender != null) {
                        itemValues.put(CsvColumn.CustomerContactGender, gender.value);
                    }
                }
            }

            if (product != null) {
                itemValues.put(CsvColumn.ProductCategory, product.getCategory());
                itemValues.put(CsvColumn.ProductManufacturer, product.getManufacturer());
                itemValues.put(CsvColumn.ProductModel, product.getModel());
                itemValues.put(CsvColumn.ProductName, product.getName());

                var productInspectionInterval = product.getInspectionInterval();
                if (productInspectionInterval != null) {
                    var productInspectionIntervalUnit = productInspectionInterval.getUnit();
                    if (productInspectionIntervalUnit != null) {
                        itemValues.put(CsvColumn.ProductInspectionIntervalUnit, productInspectionIntervalUnit.value);
                    }

                    var productInspectionIntervalValue = productInspectionInterval.getValue();
                    if (productInspectionIntervalValue != null) {
                        itemValues.put(CsvColumn.ProductInspectionIntervalValue, productInspectionIntervalValue.toString());
                    }
                }
            }

            // Item fields are stored without null checks, while the date and interval fields below
            // are only formatted or converted when present.
            itemValues.put(CsvColumn.InventoryItemCustomerId, inventoryItem.getCustomerId());
            itemValues.put(CsvColumn.InventoryItemId, inventoryItem.getId());
            itemValues.put(CsvColumn.InventoryItemInventoryNumber, inventoryItem.getInventoryNumber());
            itemValues.put(CsvColumn.InventoryItemLocation, inventoryItem.getLocation());
            itemValues.put(CsvColumn.InventoryItemProductId, inventoryItem.getProductId());
            itemValues.put(CsvColumn.InventoryItemSerialNumber, inventoryItem.getSerialNumber());
            itemValues.put(CsvColumn.InventoryItemStatus, inventoryItem.getStatus());

            var itemCreatedAt = inventoryItem.getCreatedAt();
            if (itemCreatedAt != null) {
                itemValues.put(CsvColumn.InventoryItemCreatedAt, dateTimeFormatter.format(itemCreatedAt));
            }

            var itemUpdatedAt = inventoryItem.getUpdatedAt();
            if (itemUpdatedAt != null) {
                itemValues.put(CsvColumn.InventoryItemUpdatedAt, dateTimeFormatter.format(itemUpdatedAt));
            }

            var itemInspectionInterval = inventoryItem.getInspectionInterval();
            if (itemInspectionInterval != null) {
                var itemInspectionIntervalUnit = itemInspectionInterval.getUnit();
                if (itemInspectionIntervalUnit != null) {
                    itemValues.put(CsvColumn.InventoryItemInspectionIntervalUnit, itemInspectionIntervalUnit.value);
                }

                var itemInspectionIntervalValue = itemInspectionInterval.getValue();
                if (itemInspectionIntervalValue != null) {
                    itemValues.put(CsvColumn.InventoryItemInspectionIntervalValue, itemInspectionIntervalValue.toString());
                }
            }

            var itemLastInspectionDate = inventoryItem.getLastInspectionDate();
            if (itemLastInspectionDate != null) {
                itemValues.put(CsvColumn.InventoryItemLastInspectionDate, dateTimeFormatter.format(itemLastInspectionDate));
            }

            var itemNextInspectionDate = inventoryItem.getNextInspectionDate();
            if (itemNextInspectionDate != null) {
                itemValues.put(CsvColumn.InventoryItemNextInspectionDate, dateTimeFormatter.format(itemNextInspectionDate));
            }

            var id = inventoryItem.getId();
            // The row builder looks items up by this same id, so it must match getId() at row
            // time.
            itemsDataMap.put(id, itemValues);
        }

    }

    /**
     * processItems has to run before any row is built, because the header width depends on
     * maxLabelValuesCount. filePath needs a parent, since getParent() returns null for a bare file
     * name. The mkdirs result is not checked, so a directory that cannot be created surfaces as an
     * IOException from newBufferedWriter.
     */
    public void export(List<InventoryItem> inventoryItems, Path filePath) throws Exception {

        processItems(inventoryItems);

        var dir = filePath.getParent().toFile();
        dir.mkdirs();

        // CREATE together with TRUNCATE_EXISTING replaces any earlier file content.
        // Files.newBufferedWriter encodes the text as UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Compose a header row
            String headerRow = buildHeaderRow();

            // Write header row
            writeRow(writer, headerRow);

            // Write a row for every inventory item
            for (var inventoryItem : inventoryItems) {
                // Rows follow the order of the input list. The lookup throws if an item's id was
                // not processed.
                String itemRow = buildInventoryItemRow(inventoryItem);
                writeRow(writer, itemRow);
            }

            // Flush stream
            writer.flush();
        }
    }

    /**
     * Builds the header from the column titles for this exporter's format. For the standard
     * columns with a maximum of 2 label values, it yields
     * "inventory_number;...;product_title;label;value;label;value".
     */
    String buildHeaderRow() {
        StringBuilder sb = new StringBuilder();

        // Header row
        for (int i = 0; i < columns.size(); i++) {
            var column = columns.get(i);

            if (i != 0) {
                sb.append(DELIMITER);
            }

            String title = column.getTitle(format);
            // A missing title is written as an empty cell so the column count stays the same.
            sb.append(title != null ? title : "");
        }

        // Label values
        if (exportLabelValues) {
            IntStream.range(0, maxLabelValuesCount)
                    .forEach(i -> {
                        sb.append(DELIMITER).append(LABEL_COLUMN_TITLE).append(DELIMITER).append(VALUE_COLUMN_TITLE);
                    });
        }

        return sb.toString();
    }

    /**
     * Builds a row with one cell per configured column, followed by optional label/value pairs
     * padded to maxLabelValuesCount.
     */
    String buildInventoryItemRow(InventoryItem inventoryItem) throws Exception {
        StringBuilder sb = new StringBuilder();

        // Inventory item columns
        var itemData = itemsDataMap.get(inventoryItem.getId());
        // Only reached when the item was not passed through processItems on this exporter.
        if (itemData == null) {
            throw new Exception("No data found for " + inventoryItem.getId());
        }

        for (int i = 0; i < columns.size(); i++) {
            var column = columns.get(i);

            if (i != 0) {
                sb.append(DELIMITER);
            }

            var columnValue = itemData.get(column);
            if (columnValue != null) {
                // The delimiter is written even when a value is absent, which keeps later cells
                // aligned under their headers.
                sb.append(quoteIfNeeded(columnValue));
            }
        }

        // Label values
        if (exportLabelValues) {
            // Get item label values
            var itemLabelValues = inventoryItem.getLabelValues();
            // Get product label values
            var product = inventoryItem.getProduct();
            // Label values are read again from the item rather than from itemsDataMap, merged with
            // item values first and then product values, which is the same combination that
            // processItems counted.
            List<LabelValue> productLabelValues = product != null ? product.getLabelValues() : null;
            // Merge item and product label values
            List<LabelValue> allLabelValues = Stream.concat(
                    itemLabelValues != null ? itemLabelValues.stream() : Stream.empty(),
                    productLabelValues != null ? productLabelValues.stream() : Stream.empty()).toList();

            for (var labelValue : allLabelValues) {

                String label = labelValue.getLabel();
                String value = labelValue.getValue();

                sb.append(DELIMITER)
                        .append(label != null ? quoteIfNeeded(label) : "")
                        .append(DELIMITER)
                        .append(value != null ? quoteIfNeeded(value) : "");
            }

            // Make it up for missing values
            int extraLabelValues = maxLabelValuesCount - allLabelValues.size();
            // Pads with empty pairs. For example, with a maximum of 5 and 2 pairs present, ";;" is
            // appended 3 times. A negative difference gives an empty range and adds nothing.
            IntStream.range(0, extraLabelValues)
                    .forEach(i -> {
                        sb.append(DELIMITER).append(DELIMITER);
                    });
        }

        return sb.toString();
    }

    /**
     * Wraps a cell in double quotes when it holds the delimiter, a quote or a line break, doubling
     * inner quotes. Other cells are written as they are.
     */
    private static String quoteIfNeeded(String cell) {
        // For example, the value a;b"c becomes "a;b""c", while a plain value such as abc passes
        // through unchanged.
        if (cell.contains(DELIMITER) || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
            return "\"" + cell.replace("\"", "\"\"") + "\"";
        }
        return cell;
    }

    private void writeRow(BufferedWriter writer, String row) throws IOException {
        writer.write(row);
        // newLine() writes the platform's line separator, so line endings depend on the host
        // system.
        writer.newLine();
    }
}
