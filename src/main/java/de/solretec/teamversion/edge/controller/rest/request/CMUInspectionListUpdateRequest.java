/*
 * Jackson binding for a CMU inspection list edit, with unknown keys ignored. Label values and
 * sections are validated element by element. The id is normalized in its setter, and the logo flag
 * is read through shouldRemoveLogo.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.logging.log4j.util.Strings;

/**
 * Edits a CMU inspection list. Scalars are copied onto the stored list by Java name, nulls included;
 * sections and points are merged by their _id.
 */
@Data
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class CMUInspectionListUpdateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected String id;

    protected String title;

    protected String description;

    @JsonProperty("labelvalues")
    protected List<@Valid LabelValueStoreRequest> labelValues;

    @JsonProperty("inspectionsections")
    protected List<@Valid InspectionSectionUpdateRequest> inspectionSections;

    /**
     * Kept as text and read only through shouldRemoveLogo.
     */
    protected String noLogo;

    /**
     * Blank ids become null after trimming.
     */
    public void setId(String id) {
        // For example, "" and "  " both become null, and " abc " becomes "abc".
        this.id = Strings.trimToNull(id);
    }

    /**
     * Only the text "true", in any letter case, removes the logo; null or any other value keeps
     * it.
     */
    public boolean shouldRemoveLogo() {
        return Boolean.parseBoolean(this.noLogo);
    }
}
