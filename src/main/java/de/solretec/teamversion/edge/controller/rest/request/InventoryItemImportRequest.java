/*
 * Binds one inventory item of an import from JSON with snake_case keys, ignoring unknown keys.
 * Only the inventory number is required, and each text field is limited in length. Interval, dates
 * and label pairs stay raw values here, so no format is checked for them.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.common.validator.constraints.NullEmptyOrCouchbaseDocumentExists;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class InventoryItemImportRequest {
    @NotBlank
    @Size(max = 255)
    @JsonProperty("inventory_number")
    protected String inventoryNumber;

    @Size(max = 255)
    @JsonProperty("serial_number")
    protected String serialNumber;

    @Size(max = 255)
    protected String location;

    @Size(max = 255)
    protected String status;

    @JsonProperty("inspection_interval_unit")
    protected String inspectionIntervalUnit;

    @JsonProperty("inspection_interval_value")
    protected Integer inspectionIntervalValue;

    /**
     * Both inspection dates are unparsed strings, so any text passes validation at this point.
     */
    @JsonProperty("last_inspection_date")
    protected String lastInspectionDate;

    @JsonProperty("next_inspection_date")
    protected String nextInspectionDate;

    /**
     * Must be null, empty or the name of an existing product document. Otherwise validation
     * reports the message key NoProduct.
     */
    @Size(max = 250)
    @NullEmptyOrCouchbaseDocumentExists(repository = ProductRepository.class, property = "name", message = "NoProduct")
    @JsonProperty("product_title")
    protected String productTitle;

    /**
     * All label and value pairs arrive as one string rather than a list.
     */
    @JsonProperty("label_value_pairs")
    protected String labelValuePairs;
}
