/*
 * Defines a nested JSON-bound type that ties an item index to an inventory item and product; the
 * outer class has no fields.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

public class XmlImportMappingInspectionInventoryItemsTemplatesResultRequest implements Serializable {


    @Data
    public static class MappingResult implements Serializable {

        @JsonProperty("item_index")
        protected Integer itemIndex;

        @JsonProperty("inventory_item_id")
        protected String inventoryItemId;

        @JsonProperty("product_id")
        protected String productId;

        /**
         * A primitive defaulting to false, so a request without this key leaves the flag false
         * instead of null.
         */
        @JsonProperty("create_new_inventory_item")
        protected boolean createNewInventoryItem = false;
    }
}
