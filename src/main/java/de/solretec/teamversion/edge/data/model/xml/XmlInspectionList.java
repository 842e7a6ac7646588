/*
 * Receives an inspection list from imported XML: code, title, description, group, language,
 * template id, label values and sections. Label values pass through XmlLabelValuesConverter on the
 * way in, so the field holds LabelValue objects. Sections nest XmlInspectionSection, which in turn
 * nests XmlInspectionPoint. NON_ABSENT leaves null fields out when the object is written as JSON.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.XmlLabelValuesConverter;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.List;

import lombok.Data;

/**
 * An inspection list of the imported XML. Converted into InspectionList / CMUInspectionList, so
 * the JSON names are theirs.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlInspectionList {
  protected String code;

  protected String title;

  protected String description;

  protected String group;

  protected String language;

  @JsonProperty("id_template")
  protected String idTemplate;

  /**
   * The converter runs only on deserialization, so the list is written back out as plain
   * LabelValue objects.
   */
  @JsonProperty("labelvalues")
  @JsonDeserialize(converter = XmlLabelValuesConverter.class)
  protected List<LabelValue> labelValues;

  @JsonProperty("inspectionsections")
  protected List<XmlInspectionSection> inspectionSections;
}
