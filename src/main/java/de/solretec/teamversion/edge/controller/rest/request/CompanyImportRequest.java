/*
 * Jackson binding for one imported company row, checked with Bean Validation. Every text field is
 * capped at 255 characters, and the class is not Serializable, unlike the store requests.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * One CSV row; the column headers are the JSON keys. The contact_* columns are put together into
 * the company's contact person, all others map onto the company by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CompanyImportRequest {
    /**
     * Required, at most 255 characters; the other text fields allow null.
     */
    @NotBlank
    @Size(max = 255)
    protected String name;

    @Size(max = 255)
    protected String number;

    @Size(max = 255)
    protected String street;

    @Size(max = 255)
    protected String addition;

    @Size(max = 255)
    @JsonProperty("zip_code")
    protected String zipCode;

    @Size(max = 255)
    protected String city;

    @Size(max = 255)
    protected String state;

    @Size(max = 255)
    protected String country;

    @Size(max = 255)
    protected String telephone;

    @Size(max = 255)
    protected String fax;

    @Size(max = 255)
    protected String web;

    @Size(max = 255)
    @JsonProperty("cost_center")
    protected String costCenter;

    /**
     * One column holds both department and branch office.
     */
    @Size(max = 255)
    @JsonProperty("department_branchoffice")
    protected String departmentBranchOffice;

    /**
     * The contact_ columns are checked only for length, so, for example, contact_email is not
     * checked for an address format here.
     */
    @Size(max = 255)
    @JsonProperty("contact_name")
    protected String contactName;

    @Size(max = 255)
    @JsonProperty("contact_title")
    protected String contactTitle;

    @Size(max = 255)
    @JsonProperty("contact_email")
    protected String contactEmail;

    @Size(max = 255)
    @JsonProperty("contact_position")
    protected String contactPosition;

    @Size(max = 255)
    @JsonProperty("contact_telephone")
    protected String contactTelephone;

    @Size(max = 255)
    @JsonProperty("contact_fax")
    protected String contactFax;

    /**
     * Turned into the gender by its wire value; an unknown value leaves the gender empty.
     */
    @JsonProperty("contact_gender")
    protected String contactGender;
}
