/*
 * Names three size variants, each written to JSON as its lowercase value through the @JsonValue
 * getter.
 */
package de.solretec.teamversion.edge.controller.rest.request.type;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SizeVariant {

    FULL("full"),
    THUMBNAIL("thumbnail"),
    COMPRESSED("compressed");

    public final String value;

    @JsonValue
    public String getValue() {
        return value;
    }

    SizeVariant(String value) {
        this.value = value;
    }

}
