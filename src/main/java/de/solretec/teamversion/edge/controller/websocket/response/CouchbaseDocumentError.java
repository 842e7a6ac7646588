/*
 * Reports a failed document sync to the client, carrying the document's id, type and body plus the
 * incident and error type.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CouchbaseDocumentError {

    @JsonProperty("document_id")
    String documentId;

    @JsonProperty("document_type")
    String documentType;

    /**
     * With no explicit name, the body is written under the key document.
     */
    Object document;

    @JsonProperty("error_message")
    String errorMessage;

    @JsonProperty("error_incident")
    String errorIncident;

    @JsonProperty("error_type")
    String errorType;

    /**
     * Lombok generates no setter of its own for this name, so only an enum can be set; the JSON
     * then holds its name, such as "PULL_FAILED", and a null argument throws NullPointerException.
     */
    public void setErrorIncident(CbDocumentErrorIncident errorIncident) {
        this.errorIncident = errorIncident.name();
    }

    public void setErrorType(CbDocumentErrorType errorType) {
        this.errorType = errorType.name();
    }

    public enum CbDocumentErrorIncident {
        UNKNOWN,
        PULL_FAILED,
        PUSH_FAILED
    }

    public enum CbDocumentErrorType {
        UNKNOWN,
        ACCESS_DENIED,
        DELETED
    }

}
