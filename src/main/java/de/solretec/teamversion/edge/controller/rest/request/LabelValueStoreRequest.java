/*
 * Holds the JSON body for storing a label/value entry. It maps snake_case JSON keys onto fields
 * and turns the editability and parent fields into LabelValue enums through custom converters.
 * Unknown JSON fields are ignored, and the id is normalised by set_id as it comes in.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.LabelValueEditableByEnumConverter;
import de.solretec.teamversion.edge.common.converter.LabelValueParentEnumConverter;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelValueStoreRequest implements Serializable {

  protected static final long serialVersionUID = 1L;

  @NotBlank
  @Getter
  protected String _id;

  @Getter
  @Setter
  protected String label;

  @Getter
  @Setter
  protected String value;

  @Getter
  @JsonProperty("is_template")
  @Setter
  protected boolean isTemplate;

  @Getter
  @JsonProperty("label_editable_by")
  @JsonDeserialize(converter = LabelValueEditableByEnumConverter.class)
  @Setter
  protected LabelValue.EditableBy labelEditableBy;

  @Getter
  @JsonProperty("value_editable_by")
  @JsonDeserialize(converter = LabelValueEditableByEnumConverter.class)
  @Setter
  protected LabelValue.EditableBy valueEditableBy;

  @Getter
  @JsonProperty("parent_is")
  @JsonDeserialize(converter = LabelValueParentEnumConverter.class)
  @Setter
  protected LabelValue.Parent parentIs;

  /**
   * Stays "text" when the JSON leaves out value_type.
   */
  @Getter
  @JsonProperty("value_type")
  @Setter
  protected String valueType = "text";

  public LabelValueStoreRequest() {
  }

  // Ids that are not 13 characters long are replaced by a freshly generated one; null is kept
  public void set_id(final String _id) {
    // An empty string has length 0, so it is also swapped for a generated id. Only null, or a
    // 13-character string of blanks, can still fail the @NotBlank check.
    this._id = _id != null && _id.length() != 13 ? Utils.getUniqueId() : _id;
  }

}
