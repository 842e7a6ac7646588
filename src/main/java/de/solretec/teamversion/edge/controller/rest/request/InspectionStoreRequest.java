/*
 * Holds the JSON body for storing an inspection. Snake_case keys map onto protected fields, and
 * Lombok's @Data generates the accessors. Unknown keys are ignored rather than rejected. The three
 * date fields are read through a converter into Instant values. Bean validation requires only the
 * customer id and cascades into each label value entry.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.BooleanUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@FieldDefaults(level = AccessLevel.PROTECTED)
public class InspectionStoreRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    String id;

    /**
     * Customer id is the only field checked for being non-blank, so a request without it fails
     * validation while all other fields may be absent.
     */
    @NotBlank
    @JsonProperty("customer_id")
    String customerId;

    @JsonProperty("contractor_id")
    String contractorId;

    @JsonProperty("inspector_id")
    Long inspectorId;

    String name;
    String code;
    String comment;

    @JsonProperty("order_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    Instant orderDate;

    @JsonProperty("inspection_type")
    String inspectionType;

    @JsonProperty("inspection_date_start")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    Instant inspectionDateStart;

    @JsonProperty("inspection_date_performed")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    Instant inspectionDatePerformed;

    /**
     * Kept as a boxed Boolean so a missing key stays null instead of false. The helper method
     * below treats null as false.
     */
    @JsonProperty("apply_date_to_inventory_items")
    Boolean applyInspectionPerformedDateToInventoryItems;

    @JsonProperty("reinspection_necessary")
    Boolean reinspectionNecessary;

    @JsonProperty("inspector_note")
    String inspectorNote;

    String status;

    @JsonProperty("labelvalues")
    List<@Valid LabelValueStoreRequest> labelValues;

    @JsonProperty("missing_attachment_policy")
    MissingAttachmentPolicy missingAttachmentPolicy;

    /**
     * @return whether the performed date is applied to the inventory items; false if unset
     */
    @JsonIgnore
    public boolean shouldApplyInspectionPerformedDateToInventoryItems() {
        // BooleanUtils.toBoolean maps both null and false to false. @JsonIgnore keeps this method
        // from appearing as a JSON property.
        return BooleanUtils.toBoolean(this.applyInspectionPerformedDateToInventoryItems);
    }
}
