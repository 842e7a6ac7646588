/*
 * Binds an inspection form body as loosely typed data. Contacts and label values stay as nested
 * maps and dates stay as raw strings, for later code to interpret.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CMUInspectionStoreFormRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected String id;

    protected String code;

    protected String name;

    /**
     * The snake_case field names become the JSON keys through the Lombok accessors, since no
     * JsonProperty renames them.
     */
    protected Map<String, Object> customer_contact;

    protected Map<String, Object> contractor_contact;

    /**
     * Logo flags arrive as text, not as booleans.
     */
    protected String customerNoLogo;

    protected String contractorNoLogo;

    protected String inspection_date_start;

    protected String last_inspection_date;

    protected String next_inspection_date;

    protected Boolean completed;

    protected Boolean reinspection_necessary;

    protected String comment;

    protected String inspection_type;

    /**
     * Each map is one label value object as received, with no validation applied.
     */
    protected List<Map<String, Object>> labelvalues;

    protected List<Map<String, Object>> contractor_contact_labelvalues;

    protected List<Map<String, Object>> customer_contact_labelvalues;
}
