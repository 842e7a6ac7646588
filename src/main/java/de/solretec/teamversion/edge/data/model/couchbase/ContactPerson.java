/*
 * Holds a company's contact person: gender, name, title, email, position, telephone and fax.
 * Gender is read through a custom converter, unknown keys are ignored, and null fields are left
 * out on write, so a contact with every field null serializes as an empty object.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.GenderEnumConverter;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * The contact person of a company (stored under its "contact" key).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class ContactPerson implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonDeserialize(converter = GenderEnumConverter.class)
    protected Gender gender;
    protected String name;
    protected String title;
    protected String email;
    protected String position;
    protected String telephone;
    protected String fax;
}
