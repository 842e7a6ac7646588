/*
 * Holds inventory item fields under snake_case names, keeping dates as strings and the inspection
 * interval and label values as untyped maps. Lombok's @Data and @EqualsAndHashCode generate
 * accessors, equality and hashing over every field.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@Data
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PROTECTED)
public class InventoryItemStoreFormRequest implements Serializable {

    protected static final long serialVersionUID = 1L;
    String id;
    String customer_id;
    String product_id;
    List<String> inspection_list_templates_ids;
    String inventory_number;
    String serial_number;
    String status;
    String location;
    String last_inspection_date;
    String next_inspection_date;
    Map<String, Object> inspection_interval;
    List<Map<String, Object>> labelvalues;
    String noLogo;
    Boolean keepLabelValues;

}
