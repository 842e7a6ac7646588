/*
 * Holds the missing_attachment_policy choice for a copy request. Jackson ignores any other JSON
 * keys instead of failing, and Lombok @Data adds the accessors.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CopyContractorRequest implements Serializable {

    /**
     * Stays null when the body omits the key, since no default is set.
     */
    @JsonProperty("missing_attachment_policy")
    protected MissingAttachmentPolicy missingAttachmentPolicy;

}
