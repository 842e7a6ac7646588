/*
 * Holds one label/value pair of an imported CSV row, with no JSON or validation rules of its own.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import lombok.Data;

import org.apache.logging.log4j.util.Strings;

/**
 * One label/value column pair of a CSV row. The row keeps the list's toString, which is parsed
 * back as "LabelValuePairImportRequest(label=X, value=Y)": keep exactly these two fields in this
 * order and the generated toString.
 */
@Data
public class LabelValuePairImportRequest {

    protected String label;

    protected String value;

    /**
     * True when both label and value are blank.
     */
    public boolean isEmpty() {
        // Blank means null or whitespace only. A null label with value "  " counts as empty, but
        // label "Color" with a null value does not.
        return Strings.isBlank(label) && Strings.isBlank(value);
    }
}
