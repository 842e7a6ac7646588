/*
 * Binds a JSON request body holding only the missing-attachment policy. Lombok @Data supplies
 * accessors, equals, hashCode and toString, and unknown JSON keys are skipped rather than
 * rejected.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CopyInspectionListTemplateRequest implements Serializable {

	@JsonProperty("missing_attachment_policy")
	protected MissingAttachmentPolicy missingAttachmentPolicy;
}
