/*
 * Enumerates every column the CSV export can write and maps each one to a header title per export
 * format. Every constant has an Extended title. Nine constants also have a Standard title, and
 * those nine are the columns the standard exporter uses. getTitle returns null when a constant has
 * no title for the requested format, and the exporter writes that as an empty header cell.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper.csv;

import java.util.HashMap;
import java.util.Map;

/**
 * Declaration order is significant, because the extended exporter takes its columns from values()
 * and so writes them in exactly this order.
 */
public enum CsvColumn {

    /**
     * Customer constants have only an Extended title, so getTitle(Standard) returns null for them.
     */
    CustomerCity(CsvFormattedColumn.getExtended("customer_city")),
    CustomerContactEmail(CsvFormattedColumn.getExtended("customer_contact_email")),
    CustomerContactGender(CsvFormattedColumn.getExtended("customer_contact_gender")),
    CustomerContactName(CsvFormattedColumn.getExtended("customer_contact_name")),
    CustomerContactPosition(CsvFormattedColumn.getExtended("customer_contact_position")),
    CustomerContactTelephone(CsvFormattedColumn.getExtended("customer_contact_telephone")),
    CustomerCostCenter(CsvFormattedColumn.getExtended("customer_cost_center")),
    CustomerDepartmentBranchOffice(CsvFormattedColumn.getExtended("customer_department_branchoffice")),
    CustomerName(CsvFormattedColumn.getExtended("customer_name")),
    CustomerNumber(CsvFormattedColumn.getExtended("customer_number")),
    CustomerState(CsvFormattedColumn.getExtended("customer_state")),
    CustomerStreet(CsvFormattedColumn.getExtended("customer_street")),

    InventoryItemCreatedAt(CsvFormattedColumn.getExtended("inventory_item_created_at")),
    InventoryItemCustomerId(CsvFormattedColumn.getExtended("inventory_item_customer_id")),
    InventoryItemId(CsvFormattedColumn.getExtended("inventory_item_id")),
    /**
     * Constants given two titles use a short name in the standard layout and a prefixed name in
     * the extended one. For example, getTitle(Standard) yields "inspection_interval_unit" and
     * getTitle(Extended) yields "inventory_item_inspection_interval_unit".
     */
    InventoryItemInspectionIntervalUnit(CsvFormattedColumn.getStandard("inspection_interval_unit"),
            CsvFormattedColumn.getExtended("inventory_item_inspection_interval_unit")),
    InventoryItemInspectionIntervalValue(CsvFormattedColumn.getStandard("inspection_interval_value"),
            CsvFormattedColumn.getExtended("inventory_item_inspection_interval_value")),
    InventoryItemInventoryNumber(CsvFormattedColumn.getStandard("inventory_number"),
            CsvFormattedColumn.getExtended("inventory_item_inventory_number")),
    InventoryItemLastInspectionDate(CsvFormattedColumn.getStandard("last_inspection_date"),
            CsvFormattedColumn.getExtended("inventory_item_last_inspection_date")),
    InventoryItemLocation(CsvFormattedColumn.getStandard("location"),
            CsvFormattedColumn.getExtended("inventory_item_location")),
    InventoryItemNextInspectionDate(CsvFormattedColumn.getStandard("next_inspection_date"),
            CsvFormattedColumn.getExtended("inventory_item_next_inspection_date")),
    InventoryItemProductId(CsvFormattedColumn.getExtended("inventory_item_product_id")),
    InventoryItemSerialNumber(CsvFormattedColumn.getStandard("serial_number"),
            CsvFormattedColumn.getExtended("inventory_item_serial_number")),
    InventoryItemStatus(CsvFormattedColumn.getStandard("status"),
            CsvFormattedColumn.getExtended("inventory_item_status")),
    InventoryItemUpdatedAt(CsvFormattedColumn.getExtended("inventory_item_updated_at")),

    ProductCategory(CsvFormattedColumn.getExtended("product_category")),
    ProductInspectionIntervalUnit(CsvFormattedColumn.getExtended("product_inspection_interval_unit")),
    ProductInspectionIntervalValue(CsvFormattedColumn.getExtended("product_inspection_interval_value")),
    ProductManufacturer(CsvFormattedColumn.getExtended("product_manufacturer")),
    ProductModel(CsvFormattedColumn.getExtended("product_model")),
    /**
     * The standard title "product_title" differs from the extended "product_name", so the two
     * layouts label this column differently.
     */
    ProductName(CsvFormattedColumn.getStandard("product_title"),
            CsvFormattedColumn.getExtended("product_name"));

    /**
     * Each constant has its own map, filled once in the constructor and only read after that, with
     * at most one entry per format.
     */
    private final Map<CsvExportFormat, String> titlesMap = new HashMap<>();

    /**
     * If two titles were passed for the same format, the later one would overwrite the earlier one
     * in the map.
     */
    CsvColumn(CsvFormattedColumn... columns) {
        for (var column : columns) {
            titlesMap.put(column.getFormat(), column.getTitle());
        }
    }

    public String getTitle(CsvExportFormat format) {
        // Returns null for Undefined, and for any format the constant was not given a title for.
        return titlesMap.getOrDefault(format, null);
    }
}
