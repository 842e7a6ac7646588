/*
 * Binds an inventory item store payload from snake_case JSON, ignoring unknown keys. The two date
 * strings are converted to Instants, and the nested interval and each label value are validated.
 * Custom setters trim three identifiers, and shouldRemoveLogo turns the text flag into a boolean.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.logging.log4j.util.Strings;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PROTECTED)
public class InventoryItemStoreRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    String id;

    /**
     * The trimming setter runs before validation, so a value of only spaces becomes null and fails
     * this check.
     */
    @NotBlank
    @JsonProperty("customer_id")
    String customerId;

    @JsonProperty("product_id")
    String productId;

    @JsonProperty("inspection_list_templates_ids")
    List<String> inspectionListTemplatesIds;

    @NotBlank
    @JsonProperty("inventory_number")
    String inventoryNumber;

    @JsonProperty("serial_number")
    String serialNumber;

    String status;

    String location;

    /**
     * Parsed through the converter from its string form. The format annotation fixes the pattern
     * and the Berlin time zone.
     */
    @JsonProperty("last_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    Instant lastInspectionDate;

    @JsonProperty("next_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    Instant nextInspectionDate;

    @Valid
    @JsonProperty("inspection_interval")
    InspectionInterval inspectionInterval;

    @JsonProperty("labelvalues")
    List<@Valid LabelValueStoreRequest> labelValues;

    @JsonProperty("keepLabelValues")
    Boolean keepLabelValues;

    String noLogo;

    /**
     * Strings.trimToNull maps "  a1 " to "a1" and a blank or empty value to null.
     */
    public void setId(String id) {
        this.id = Strings.trimToNull(id);
    }

    public void setProductId(String productId) {
        this.productId = Strings.trimToNull(productId);
    }

    public void setCustomerId(String customerId) {
        this.customerId = Strings.trimToNull(customerId);
    }

    /**
     * Gives true only for "true" in any letter case. Null, "1" and "yes" all give false.
     */
    public boolean shouldRemoveLogo() {
        return Boolean.parseBoolean(this.noLogo);
    }
}
