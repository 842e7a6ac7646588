/*
 * Represents a company document of type customer or contractor, with its address, contact person,
 * label values and logo, built on the shared document base. Jackson reads type and contact through
 * custom converters and leaves null fields out on write, except the logo key, which is always
 * written. getLocalFieldsToWinOnConflict lists the JSON keys whose local values beat remote ones
 * in a sync conflict, on top of the base class's keys. checkIfValidContactPerson tells whether the
 * contact holds any data at all.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CompanyTypeEnumConverter;
import de.solretec.teamversion.edge.common.converter.ContactPersonDeserializer;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.util.Strings;

/**
 * A customer or contractor of the team; type tells them apart. Field names match
 * InspectionContact, which snapshots a company into an inspection.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class Company extends AbstractCouchbaseModel implements HasLogoAttachment, Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonDeserialize(converter = CompanyTypeEnumConverter.class)
    protected Type type;
    @JsonProperty("parent_customer_id")
    protected String parentCustomerId;
    @JsonProperty("team_customer_id")
    protected String teamCustomerId;
    protected String name;
    protected String number;
    protected String street;
    protected String addition;
    @JsonProperty("zip_code")
    protected String zipCode;
    protected String city;
    protected String state;
    protected String country;
    protected String telephone;
    protected String fax;
    protected String web;
    @JsonProperty("department_branchoffice")
    protected String departmentBranchOffice;
    @JsonProperty("cost_center")
    protected String costCenter;
    @JsonDeserialize(using = ContactPersonDeserializer.class)
    protected ContactPerson contact;
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    @JsonInclude
    protected LogoAttachment logo;

    public Company() {
        // The constructor fixes the document type, so every Company built here, including through
        // Jackson's no-argument use, carries the company type.
        super(CouchbaseDocumentType.COMPANY);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // Entries are JSON property names. Label values and the logo get their own merge.
        Set<String> fields = Sets.newHashSet("type", "parent_customer_id", "team_customer_id", "name", "number", "street",
                "addition", "zip_code", "city", "state", "country", "telephone", "fax", "web", "department_branchoffice",
                "cost_center", "contact");
        // The base class's keys are added to this mutable set; entries must be JSON names such as
        // "zip_code" and not field names such as zipCode.
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    /**
     * The contact person counts when at least one of its fields is filled.
     */
    @JsonIgnore
    public boolean checkIfValidContactPerson() {
        // Example: a contact with a blank name and the email "x" counts, while a null contact or
        // one whose six text fields are all null or blank does not. Gender alone never counts,
        // since it is not checked.
        return contact != null && Stream.of(
                contact.getName(),
                contact.getTitle(),
                contact.getEmail(),
                contact.getPosition(),
                contact.getTelephone(),
                contact.getFax()
        ).anyMatch(Strings::isNotBlank);
    }

    public enum Type {
        CUSTOMER("customer"),
        CONTRACTOR("contractor");

        public final String value;

        @JsonValue
        public String getValue() {
            return value;
        }

        Type(final String value) {
            this.value = value;
        }
    }
}
