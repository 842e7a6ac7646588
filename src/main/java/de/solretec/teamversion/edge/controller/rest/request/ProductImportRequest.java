/*
 * Holds one product row of a CSV import once its columns are turned into JSON keys. Bean
 * constraints are checked per row, and extra columns are dropped.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * One CSV row; the column headers are the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ProductImportRequest {
    /**
     * Required, at most 250 characters, the product-name limit of the inventory import.
     */
    @NotBlank
    @Size(max = 250)
    protected String name;

    /**
     * Optional: null passes, and only text longer than 255 characters fails.
     */
    @Size(max = 255)
    protected String category;

    @Size(max = 255)
    protected String manufacturer;

    @Size(max = 255)
    protected String model;

    /**
     * No check ties unit and value together, so either may be missing.
     */
    @JsonProperty("inspection_interval_unit")
    protected String inspectionIntervalUnit;

    /**
     * Boxed Integer, so a missing value stays null rather than 0. No range is enforced.
     */
    @JsonProperty("inspection_interval_value")
    protected Integer inspectionIntervalValue;
}
