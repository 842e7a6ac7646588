/*
 * Holds one label/value pair, with its type and field identifier, for the inspection export;
 * unknown elements are skipped on read and all fields are written, nulls included.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportLabelValue {
  /**
   * Fields without an annotation bind under their own names.
   */
  protected String id;
  protected String label;

  @JsonProperty("label_res")
  protected String labelRes;

  protected String value;

  @JsonProperty("value_type")
  protected String valueType;

  @JsonProperty("field_identifier")
  protected String fieldIdentifier;

  /**
   * Both editability flags start as true, so input lacking them yields true.
   */
  @JsonProperty("is_deletable")
  protected Boolean isDeletable = true;

  @JsonProperty("is_label_editable")
  protected Boolean isLabelEditable = true;

  @JsonProperty("db_version")
  int dbVersion;
}
