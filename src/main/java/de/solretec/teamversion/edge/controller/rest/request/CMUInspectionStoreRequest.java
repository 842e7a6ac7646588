/*
 * Holds the JSON body for storing an inspection. Jackson fills the fields, using the snake_case
 * keys named by @JsonProperty and plain field names elsewhere, and Lombok @Data adds accessors,
 * equals, hashCode and toString. Two helper methods turn the string logo flags into booleans.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;

import java.time.Instant;
import java.util.List;

import javax.validation.Valid;

import lombok.Data;

@Data
public class CMUInspectionStoreRequest {

    protected String id;
    protected String code;
    protected String name;
    @JsonProperty("customer_contact")
    protected CMUInspectionContactStoreRequest customerContact;
    @JsonProperty("contractor_contact")
    protected CMUInspectionContactStoreRequest contractorContact;
    /**
     * These flags are kept as strings rather than Boolean and are read through
     * shouldRemoveCustomerLogo and shouldRemoveContractorLogo below.
     */
    protected String customerNoLogo;
    protected String contractorNoLogo;
    /**
     * Incoming values pass through CouchbaseDateTimeStringToInstantConverter, while the pattern
     * and Berlin zone shape the text when the Instant is written back out as JSON. The other date
     * fields repeat this setup.
     */
    @JsonProperty("inspection_date_start")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDateStart;
    @JsonProperty("last_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastInspectionDate;
    @JsonProperty("next_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant nextInspectionDate;
    protected Boolean completed;
    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary;
    protected String comment;
    @JsonProperty("inspection_type")
    protected String inspectionType;
    @JsonProperty("labelvalues")
    protected List<@Valid LabelValueStoreRequest> labelValues;
    @JsonProperty("contractor_contact_labelvalues")
    protected List<@Valid LabelValueStoreRequest> contractorContactLabelValues;
    @JsonProperty("customer_contact_labelvalues")
    protected List<@Valid LabelValueStoreRequest> customerContactLabelValues;
    protected String inspector;
    @JsonProperty("report_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant reportDate;

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" gives true,
     * while "yes", "1" or a null field give false.
     */
    public boolean shouldRemoveCustomerLogo() {
        return Boolean.parseBoolean(customerNoLogo);
    }

    public boolean shouldRemoveContractorLogo() {
        return Boolean.parseBoolean(contractorNoLogo);
    }

}
