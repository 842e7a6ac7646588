/*
 * Carries an inspection list template as received from a client, including its label values and
 * nested sections, with Bean Validation constraints on the title and the package.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.common.validator.constraints.NotBlankForUserRole;
import de.solretec.teamversion.edge.data.model.Role;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NON_ABSENT leaves null fields out when this object is written as JSON.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionListTemplateStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected String id;

    @NotBlank
    protected String title;

    protected String description;

    protected String language;

    protected String group;

    /**
     * Its blankness check is tied to the current mobile user role; the JSON key is package, which
     * Java cannot use as a field name.
     */
    @NotBlankForUserRole(Role.CURRENT_MOBILE_USER)
    @JsonProperty("package")
    protected String packageName;

    @JsonProperty("creationdate")
    protected String creationDate;

    protected Boolean isTemplate;

    @JsonProperty("is_user_template")
    protected Boolean isUserTemplate;

    @JsonProperty("instances_not_editable")
    protected Boolean instancesNotEditable;

    @JsonProperty("title_labelvalues")
    protected String titleLabelValues;

    protected String noLogo;

    @JsonProperty("labelvalues")
    protected List<LabelValueStoreRequest> labelValues;

    @JsonProperty("inspectionsections")
    protected List<InspectionSectionTemplateStoreRequest> inspectionSections;

    /**
     * True only when noLogo equals true ignoring case, so TRUE gives true while null, yes or 1
     * give false.
     */
    public boolean shouldRemoveLogo() {
        return Boolean.parseBoolean(this.noLogo);
    }

}
