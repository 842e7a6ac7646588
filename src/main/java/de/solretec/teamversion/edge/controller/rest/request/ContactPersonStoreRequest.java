/*
 * Carries a company contact person from request JSON into Lombok setters. Any JSON key not
 * declared here is dropped rather than rejected.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.GenderEnumConverter;
import de.solretec.teamversion.edge.data.model.couchbase.Gender;

import java.io.Serializable;

import lombok.Data;

/**
 * Contact person of a company; the names equal the ContactPerson model's, which it is copied into.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactPersonStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * There are no constraints here, so every field, name included, may be missing and then stays
     * null.
     */
    protected String name;

    protected String title;

    protected String email;

    protected String position;

    protected String telephone;

    protected String fax;

    /**
     * Read through the converter, so an unknown value becomes null instead of failing.
     */
    @JsonDeserialize(converter = GenderEnumConverter.class)
    protected Gender gender;
}
