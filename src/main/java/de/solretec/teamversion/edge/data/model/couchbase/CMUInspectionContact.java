/*
 * Embeddable contact record mapped by Jackson, holding address, company and contact-person fields,
 * with several mapped to snake_case JSON keys. Lombok generates accessors, plus equals, hashCode
 * and toString that include superclass state. Unknown JSON keys are ignored on read, and null
 * fields are left out on write.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Embeddable contact model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CMUInspectionContact extends AbstractCouchbaseEmbeddableModel implements HasLogoAttachment, Serializable {

    /**
     * Changing this value breaks Java deserialization of instances serialized before the change.
     */
    protected static final long serialVersionUID = 1L;

    protected String id;

    protected String addition;

    protected String city;

    protected String company;

    @JsonProperty(value = "company_id")
    protected String companyId;

    @JsonProperty(value = "cost_center")
    protected String costCenter;

    protected String country;

    protected String department;

    protected String branchoffice;

    @JsonProperty(value = "email_contactperson")
    protected String emailContactPerson;

    protected String fax;

    @JsonProperty(value = "fax_contactperson")
    protected String faxContactPerson;

    @JsonProperty(value = "name_contactperson")
    protected String nameContactPerson;

    @JsonProperty(value = "position_contactperson")
    protected String positionContactPerson;

    protected String state;

    protected String street;

    protected String telephone;

    @JsonProperty(value = "telephone_contactperson")
    protected String telephoneContactPerson;

    @JsonProperty(value = "title_contactperson")
    protected String titleContactPerson;

    protected String web;

    @JsonProperty(value = "zip_code")
    protected String zipCode;

    /**
     * A null list is omitted, but an empty list is still written as [], since NON_ABSENT only
     * drops null and absent values.
     */
    @JsonProperty(value = "labelvalues")
    protected List<LabelValue> labelValues;

    @JsonInclude
    protected LogoAttachment logo;

    /**
     * Boxed, so a missing key stays null rather than false.
     */
    @JsonProperty(value = "original_is_deleted")
    protected Boolean originalIsDeleted;

    protected Boolean isCustomer;
}
