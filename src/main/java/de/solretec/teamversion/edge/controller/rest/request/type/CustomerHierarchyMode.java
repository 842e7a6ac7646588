/*
 * Maps the five hierarchy modes to lowercase wire strings: Jackson writes each constant through
 * getValue, and fromValue turns a request string back into a constant.
 */
package de.solretec.teamversion.edge.controller.rest.request.type;

import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.logging.log4j.util.Strings;

public enum CustomerHierarchyMode {

    CUSTOMER_ONLY("customer_only"),
    DIRECT_CHILDREN("direct_children"),
    DIRECT_CHILDREN_AND_CUSTOMER("direct_children_and_customer"),
    ALL_CHILDREN("all_children"),
    ALL_CHILDREN_AND_CUSTOMER("all_children_and_customer");

    private final String value;

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, and blank, null or unknown input falls back to
     * CUSTOMER_ONLY, so "ALL_CHILDREN" or "" both yield CUSTOMER_ONLY.
     */
    public static CustomerHierarchyMode fromValue(String value) {
        if (Strings.isBlank(value))
            return CUSTOMER_ONLY;
        for (CustomerHierarchyMode mode : CustomerHierarchyMode.values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return CUSTOMER_ONLY;
    }

    CustomerHierarchyMode(String value) {
        this.value = value;
    }

}
