/*
 * Jackson binding for a company create or update, checked with Bean Validation. The name must be
 * present, and the contact and each label value are validated too. The setters normalize blank
 * ids, and shouldRemoveLogo reads the logo flag.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.logging.log4j.util.Strings;

/**
 * Customer or contractor as the client edits it. JSON names equal the Company model's, since the
 * request is mapped into it as JSON; Java names equal its properties, since updates copy them
 * over, nulls included.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PROTECTED)
public class CompanyStoreRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    String id;

    @NotBlank
    String name;

    String number;

    String street;

    String addition;

    @JsonProperty("zip_code")
    String zipCode;

    String city;

    String state;

    String country;

    String telephone;

    String fax;

    String web;

    @JsonProperty("cost_center")
    String costCenter;

    @JsonProperty("department_branchoffice")
    String departmentBranchOffice;

    @JsonProperty("parent_customer_id")
    String parentCustomerId;

    @Valid
    ContactPersonStoreRequest contact;

    /**
     * Each element is validated, not only the list.
     */
    @JsonProperty("labelvalues")
    List<@Valid LabelValueStoreRequest> labelValues;

    /**
     * Text rather than boolean, and read only through shouldRemoveLogo.
     */
    String noLogo;

    /**
     * Blank ids become null after trimming.
     */
    public void setId(String id) {
        // For example, "" and "  " both become null, and " abc " becomes "abc".
        this.id = Strings.trimToNull(id);
    }

    /**
     * A blank parent becomes null, so the company counts as having no parent.
     */
    public void setParentCustomerId(String parentCustomerId) {
        // For example, "  " gives null, and " c1 " gives "c1".
        this.parentCustomerId = Strings.trimToNull(parentCustomerId);
    }

    /**
     * Only the text "true", in any letter case, removes the logo; null or any other value keeps
     * it.
     */
    public boolean shouldRemoveLogo() {
        // For example, "TRUE" gives true, while "yes" or "1" give false.
        return Boolean.parseBoolean(this.noLogo);
    }
}
