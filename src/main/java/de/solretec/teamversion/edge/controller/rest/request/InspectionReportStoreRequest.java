/*
 * Binds an inspection's report fields from snake_case JSON and drops unknown keys. The values are
 * copied onto the model by Java name with nulls, so a key left out of the JSON clears the stored
 * value. Three free-text fields carry a 255-character cap.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;

import java.io.Serializable;
import java.time.Instant;

import javax.validation.constraints.Size;

import lombok.Data;

/**
 * Report details of an inspection. The Java names equal the Inspection model's, since they are
 * copied onto it by name, nulls included.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionReportStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * No trimming is done here, so an empty or whitespace id stays as sent.
     */
    protected String id;

    /**
     * There is no size check, so the report body may be any length.
     */
    @JsonProperty("report_content")
    protected String reportContent;

    /**
     * The 255 limit applies only when the request is validated; null passes.
     */
    @Size(max = 255)
    @JsonProperty("report_salutation")
    protected String reportSalutation;

    /**
     * The custom converter parses the incoming string. The pattern has no offset, so the Berlin
     * zone fixes which instant a written time means.
     */
    @JsonProperty("report_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant reportDate;

    /**
     * Same 255 limit and null rule as the salutation.
     */
    @Size(max = 255)
    @JsonProperty("report_inspector_name")
    protected String reportInspectorName;

    /**
     * Same 255 limit and null rule as the inspector name.
     */
    @Size(max = 255)
    @JsonProperty("report_customer_name")
    protected String reportCustomerName;
}
