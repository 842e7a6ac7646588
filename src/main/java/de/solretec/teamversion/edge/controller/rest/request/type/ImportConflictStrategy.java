/*
 * Lists three ways to settle an import conflict, each written to JSON as its short lowercase
 * value, such as "keepboth".
 */
package de.solretec.teamversion.edge.controller.rest.request.type;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ImportConflictStrategy {

    OVERWRITE("overwrite"),
    KEEP_BOTH("keepboth"),
    KEEP_OLD("keepold");

    public final String value;

    @JsonValue
    public String getValue() {
        return value;
    }

    ImportConflictStrategy(String value) {
        this.value = value;
    }

}
