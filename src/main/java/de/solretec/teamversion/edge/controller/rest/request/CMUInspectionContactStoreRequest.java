/*
 * Jackson binding for one contact, with unknown keys ignored. Fields without @JsonProperty bind by
 * their own names, and the others bind by snake_case keys.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * Customer or contractor contact of a CMU inspection. Java and JSON names equal the
 * CMUInspectionContact model's, since it is mapped into it both ways. Label values and logo come
 * separately.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CMUInspectionContactStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Taken as sent; unlike CompanyStoreRequest, this class has no setter that turns a blank id
     * into null.
     */
    protected String id;

    protected String addition;

    protected String city;

    protected String company;

    @JsonProperty("company_id")
    protected String companyId;

    @JsonProperty("cost_center")
    protected String costCenter;

    protected String country;

    protected String department;

    /**
     * branchoffice and department are separate keys here, while the company requests combine them
     * in one department_branchoffice value.
     */
    protected String branchoffice;

    /**
     * The Java names spell ContactPerson in camel case, while the JSON keys write contactperson as
     * one word.
     */
    @JsonProperty("email_contactperson")
    protected String emailContactPerson;

    protected String fax;

    @JsonProperty("fax_contactperson")
    protected String faxContactPerson;

    @JsonProperty("name_contactperson")
    protected String nameContactPerson;

    @JsonProperty("position_contactperson")
    protected String positionContactPerson;

    protected String state;

    protected String street;

    protected String telephone;

    @JsonProperty("telephone_contactperson")
    protected String telephoneContactPerson;

    @JsonProperty("title_contactperson")
    protected String titleContactPerson;

    protected String web;

    @JsonProperty("zip_code")
    protected String zipCode;
}
