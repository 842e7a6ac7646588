/*
 * Request body pairing an inspection id with an inspection list template id, both required and
 * non-blank.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionListTwoLevelCreateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotBlank
    @JsonProperty("inspection_id")
    protected String inspectionId;

    @NotBlank
    @JsonProperty("inspection_list_template_id")
    protected String inspectionListTemplateId;

}
