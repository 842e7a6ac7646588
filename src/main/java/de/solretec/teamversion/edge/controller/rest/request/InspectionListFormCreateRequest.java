/*
 * Carries the same two ids, with field names that equal the JSON keys. It has no validation
 * constraints, so either id may be null or blank.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionListFormCreateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected String inspection_item_id;
    protected String inspection_list_template_id;
}
