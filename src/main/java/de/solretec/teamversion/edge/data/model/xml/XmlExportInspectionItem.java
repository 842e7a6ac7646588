/*
 * Serializes one inspection item with its scalar fields, label values, inspection lists and file
 * attachments. Each list is written as a wrapper element that holds one singular child per entry,
 * for example labelvalues containing labelvalue elements, as set up by the XML annotations.
 * Include.ALWAYS keeps null fields in the output.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import lombok.Data;

/**
 * An inspection item in the exported inspection.xml; element names as XmlInspectionItem reads them.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInspectionItem {
  @JsonProperty("id")
  protected String id;
  @JsonProperty("db_version")
  protected int dbVersion;
  @JsonProperty("title")
  protected String title;
  @JsonProperty("code")
  protected String code;
  @JsonProperty("comment")
  protected String comment;
  /**
   * Unlike dbVersion, the Boolean objects here and below can be null, and are then written as
   * null.
   */
  @JsonProperty("reinspection_necessary")
  protected Boolean reinspectionNecessary;
  @JsonProperty("mark_as_complete")
  protected Boolean markAsComplete;

  /**
   * On XML the label values are wrapped as labelvalues/labelvalue, while the JSON key stays
   * labelvalues.
   */
  @JacksonXmlElementWrapper(localName = "labelvalues")
  @JacksonXmlProperty(localName = "labelvalue")
  @JsonProperty("labelvalues")
  protected List<XmlExportLabelValue> labelValues;

  /**
   * Each list is written as an inspectionlist element inside an inspectionlists wrapper. Its
   * sections and points nest further down.
   */
  @JacksonXmlElementWrapper(localName = "inspectionlists")
  @JacksonXmlProperty(localName = "inspectionlist")
  @JsonProperty("inspectionlists")
  protected List<XmlExportInspectionList> inspectionLists;

  @JacksonXmlElementWrapper(localName = "fileattachments")
  @JacksonXmlProperty(localName = "fileattachment")
  @JsonProperty("fileattachments")
  protected List<XmlFileAttachment> fileAttachments;
}
