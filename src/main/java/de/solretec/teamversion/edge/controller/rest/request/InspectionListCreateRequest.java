/*
 * Request body for creating an inspection list from an inspection item and a list template. Bean
 * validation requires both ids to be non-blank, and each binds from its snake_case JSON key.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionListCreateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotBlank
    @JsonProperty("inspection_item_id")
    protected String inspectionItemId;

    @NotBlank
    @JsonProperty("inspection_list_template_id")
    protected String inspectionListTemplateId;

    /**
     * Carries no constraint, so it stays null when the key is absent.
     */
    @JsonProperty("missing_attachment_policy")
    protected MissingAttachmentPolicy missingAttachmentPolicy;
}
