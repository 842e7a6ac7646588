/*
 * Lists the four client log levels, each paired with the lowercase string that appears in JSON.
 */
package de.solretec.teamversion.edge.controller.rest.request.type;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogLevel {

    DEBUG("debug"),
    INFO("info"),
    WARNING("warning"),
    ERROR("error");

    /**
     * Public and final; getValue exposes the same string to Jackson.
     */
    public final String value;

    /**
     * JSON uses the lowercase wire string, the same one the server's own log events carry.
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    LogLevel(String value) {
        this.value = value;
    }

}
