/*
 * Binds one section of an inspection list edit and drops undeclared keys. Each point is validated
 * through @Valid, so one failing point fails the whole list update.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

import lombok.Data;

/**
 * A section inside a list update; matched with the stored section by _id.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionSectionUpdateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * The underscore is part of the name, so the JSON key is "_id".
     */
    protected String _id;

    protected String title;

    protected String description;

    @JsonProperty("inspectionpoints")
    protected List<@Valid InspectionPointUpdateRequest> inspectionPoints;
}
