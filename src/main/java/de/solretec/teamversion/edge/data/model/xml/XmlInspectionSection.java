/*
 * Receives a section of imported XML with its title, description and points under
 * inspectionpoints. Unknown elements are ignored, and null fields are omitted when the object is
 * serialized.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * An inspection section of the imported XML, converted into InspectionSection.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlInspectionSection {
  protected String title;

  protected String description;

  @JsonProperty("inspectionpoints")
  protected List<XmlInspectionPoint> inspectionPoints;
}
