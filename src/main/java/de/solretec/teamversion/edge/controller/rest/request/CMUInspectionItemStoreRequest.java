/*
 * Holds one inspection item from a store request body, mapping its snake_case JSON keys to fields
 * and validating the nested label values.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.Valid;

import lombok.Data;

@Data
public class CMUInspectionItemStoreRequest {

    protected String id;

    @JsonProperty("inspection_id")
    protected String inspectionId;

    protected String code;

    protected String title;

    protected String comment;

    @JsonProperty("mark_as_complete")
    protected Boolean markAsComplete;

    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary;

    @JsonProperty("labelvalues")
    protected List<@Valid LabelValueStoreRequest> labelValues;

    protected String noLogo;

    /**
     * Ob das Logo entfernt werden soll von diesem Inspection Item.
     *
     * @return Boolean.
     */
    public boolean shouldRemoveLogo() {
        // Only the text "true", in any letter case, gives true, while null, empty or any other
        // value gives false.
        return Boolean.parseBoolean(this.noLogo);
    }
}
