/*
 * Describes an error or notice for the client, with a message, an i18n key and a severity.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BackendErrorResponse {
    @JsonProperty("error_message")
    String errorMessage;

    @JsonProperty("i18n_key")
    String i18nKey;

    @JsonProperty("error_type")
    BackendErrorType errorType;

    public enum BackendErrorType {
        INFO("info"),
        SUCCESS("success"),
        WARNING("warning"),
        ERROR("error");

        private final String value;

        BackendErrorType(String value) {
            this.value = value;
        }

        /**
         * Serializes each constant as its lowercase value, so WARNING is written as "warning".
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
