/*
 * Jackson- and Lombok-based data holders describing a preview response that is serialized to JSON
 * under snake_case property names. A Preview bundles item rows, inventory items, products and
 * automatic-assignment entries. Item and AutomaticAssignments each carry an item_index value.
 * AutomaticAssignments adds a derived total of its three score fields.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.Product;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * The outer class declares no fields of its own, so Lombok's generated members here only group the
 * nested types under one serializable name.
 */
@Data
public class XmlImportMappingInventoryItemsTemplatesResponse implements Serializable {

    @Data
    public static class Preview implements Serializable {

        @JsonProperty("items")
        protected List<XmlImportMappingInventoryItemsTemplatesResponse.Item> items;

        @JsonProperty("inventory_items")
        protected List<InventoryItem> inventoryItems;

        @JsonProperty("products")
        protected List<Product> products;

        @JsonProperty("automatic_assignments")
        protected List<XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments> automaticAssignments;

    }

    @Data
    public static class Item implements Serializable {

        @JsonProperty("item_index")
        protected Integer itemIndex;

        @JsonProperty("inventory_number")
        protected String inventoryNumber;

        @JsonProperty("serial_number")
        protected String serialNumber;

        @JsonProperty("location")
        protected String location;

        @JsonProperty("status")
        protected String status;

        @JsonProperty("inventory_item_id")
        protected String inventoryItemId;

        @JsonProperty("matching_inventory_item_ids")
        protected List<String> matchingInventoryItemIds;

        /**
         * Excluded from JSON in both directions; because the field is a primitive boolean, Lombok
         * names its getter isWithoutInventoryTemplate.
         */
        @JsonIgnore
        protected boolean withoutInventoryTemplate;

    }

    @Data
    public static class AutomaticAssignments implements Serializable {

        @JsonProperty("item_index")
        protected Integer itemIndex;

        @JsonProperty("product_id")
        protected String productId;

        /**
         * Scores start at 0 so a freshly built instance totals 0; getTotalScore unboxes every
         * score, so a null set through a setter or a JSON null throws NullPointerException.
         */
        @JsonProperty("matching_product_specific_values_score")
        protected Integer matchingProductSpecificValuesScore = 0;

        @JsonProperty("inspection_list_template_score")
        protected Integer inspectionListTemplateScore = 0;

        @JsonProperty("matching_label_values_score")
        protected Integer matchingLabelValuesScore = 0;

        /**
         * Adds the three scores as ints, for example product-specific 2, inspection list 1 and
         * label 3 give 6.
         */
        public int getTotalScore() {
            return this.getMatchingProductSpecificValuesScore() +
                    this.getInspectionListTemplateScore() +
                    this.getMatchingLabelValuesScore();
        }

    }

}
