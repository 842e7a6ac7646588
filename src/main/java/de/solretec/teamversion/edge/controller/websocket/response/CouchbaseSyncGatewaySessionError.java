/*
 * Describes a sync gateway session failure for the client, with HTTP status, exception class, and
 * error key, code and description.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CouchbaseSyncGatewaySessionError {

    @JsonProperty("error_message")
    String errorMessage;

    @JsonProperty("error_type")
    String errorType;

    /**
     * Boxed so it can stay null, where an int would default to 0.
     */
    @JsonProperty("http_status_code")
    Integer httpStatusCode;

    @JsonProperty("exception_class")
    String exceptionClass;

    @JsonProperty("error_key")
    String errorKey;

    @JsonProperty("error_code")
    Integer errorCode;

    @JsonProperty("error_description")
    String errorDescription;

    /**
     * Keeps only the constant's name, e.g. VALIDATION_ERROR becomes "VALIDATION_ERROR"; null
     * throws NullPointerException.
     */
    public void setErrorType(SyncGatewaySessionErrorType errorType) {
        this.errorType = errorType.name();
    }

    public enum SyncGatewaySessionErrorType {
        UNKNOWN,
        HTTP_CLIENT_ERROR,
        HTTP_SERVER_ERROR,
        HTTP_CONNECTIVITY_ERROR,
        VALIDATION_ERROR
    }

}
