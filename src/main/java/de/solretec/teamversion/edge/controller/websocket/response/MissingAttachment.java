/*
 * Describes one failed attachment upload for websocket clients, using snake_case keys. The same
 * shape is read back when clients return it.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * An attachment whose file could not be uploaded, with the document it belongs to. Clients also
 * send it back, so it reads unknown keys without failing.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MissingAttachment {

    @JsonProperty("attachment_id")
    String attachmentId;

    @JsonProperty("parent_id")
    String parentId;

    @JsonProperty("parent_document_type")
    String parentDocumentType;

    /**
     * Untyped, so when read back the parent document arrives as a Map or another generic Jackson
     * value.
     */
    @JsonProperty("parent_document")
    Object parentDocument;

    @JsonProperty("file_type")
    String fileType;

    @JsonProperty("error_message")
    String errorMessage;
}
