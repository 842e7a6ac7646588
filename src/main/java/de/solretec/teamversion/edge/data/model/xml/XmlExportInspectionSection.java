/*
 * Serializes one inspection section, with its title and description. Its points are written as an
 * inspectionpoints element holding one inspectionpoint per XmlExportInspectionPoint. It is the
 * middle level between XmlExportInspectionList and the points. Every field is written even when
 * null, and db_version is written as 0 when unset.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInspectionSection {
  @JsonProperty("id")
  protected String id;
  @JsonProperty("db_version")
  protected int dbVersion;
  @JsonProperty("title")
  protected String title;
  @JsonProperty("description")
  protected String description;

  @JacksonXmlElementWrapper(localName = "inspectionpoints")
  @JacksonXmlProperty(localName = "inspectionpoint")
  @JsonProperty("inspectionpoints")
  protected List<XmlExportInspectionPoint> inspectionPoints;
}
