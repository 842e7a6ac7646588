/*
 * Request body for refreshing an inspection item that carries only the missing-attachment policy,
 * and unknown JSON keys are ignored.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionItemRefreshRequest
  implements Serializable
{
  /**
   * Stays null when the JSON omits this key.
   */
  @JsonProperty("missing_attachment_policy")
  protected MissingAttachmentPolicy missingAttachmentPolicy;
}
