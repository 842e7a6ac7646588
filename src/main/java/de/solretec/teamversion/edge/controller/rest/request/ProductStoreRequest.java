/*
 * Binds the JSON body of a product store or update. Snake_case keys map onto camelCase fields.
 * Bean validation requires a name and checks the nested inspection interval and every label value.
 * The two id setters trim, so blank ids count as absent. shouldRemoveLogo turns the raw noLogo
 * text into a flag.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.logging.log4j.util.Strings;

/**
 * Unknown JSON keys are ignored instead of failing binding. JSON names equal the Product model's.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PROTECTED)
public class ProductStoreRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    String id;

    /**
     * Null, empty and whitespace-only names all fail validation.
     */
    @NotBlank
    String name;

    String category;

    String manufacturer;

    String model;

    String icon;

    @Valid
    @JsonProperty("inspection_interval")
    InspectionInterval inspectionInterval;

    /**
     * Ids are taken as given, so the list may be null or hold duplicates.
     */
    @JsonProperty("inspection_list_templates_ids")
    List<String> inspectionListTemplatesIds;

    /**
     * Each element is validated, not only the list.
     */
    @JsonProperty("labelvalues")
    List<@Valid LabelValueStoreRequest> labelValues;

    /**
     * When set, the inventory item with this id is pointed at the stored product.
     */
    @JsonProperty("update_inventory_item_id")
    String updateInventoryItemId;

    /**
     * Text, not boolean, so any sent value binds; read it through shouldRemoveLogo.
     */
    String noLogo;

    /**
     * Blank ids become null after trimming.
     */
    public void setId(String id) {
        this.id = Strings.trimToNull(id);
    }

    public void setUpdateInventoryItemId(String updateInventoryItemId) {
        // Same trimming as setId: " 42 " becomes "42" and "  " becomes null, so a blank id never
        // names an item.
        this.updateInventoryItemId = Strings.trimToNull(updateInventoryItemId);
    }

    /**
     * Only the text "true", in any letter case, removes the logo; null or any other value keeps
     * it.
     */
    public boolean shouldRemoveLogo() {
        // Example: "TRUE" gives true, while "1" or "yes" give false.
        return Boolean.parseBoolean(this.noLogo);
    }
}
