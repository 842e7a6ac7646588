/*
 * Serializes one inspection point. It carries its text fields, the assessment list and assessment
 * ids, the measure, deadline and responsible person, and file attachments wrapped as
 * fileattachments/fileattachment. Every field is always written, so an unset string appears as
 * null.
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
 * An inspection point in the exported inspection.xml; keys as XmlInspectionPoint reads them. The
 * deadline is epoch milliseconds, the assessment is referenced by its cqs id.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInspectionPoint {
  @JsonProperty("id")
  protected String id;
  /**
   * A primitive int, like type below, so an unset value is written as 0.
   */
  @JsonProperty("db_version")
  protected int dbVersion;
  @JsonProperty("title")
  protected String title;
  @JsonProperty("description")
  protected String description;
  /**
   * Written as a plain string next to assessment_id; neither is a nested object.
   */
  @JsonProperty("assessmentlist_id")
  protected String assessmentListId;
  @JsonProperty("type")
  protected int type;
  @JsonProperty("measure")
  protected String measure;
  @JsonProperty("comment")
  protected String comment;
  /**
   * A Long object, so a point without a deadline writes null rather than 0.
   */
  @JsonProperty("deadline")
  protected Long deadline;
  @JsonProperty("responsible")
  protected String responsible;
  @JsonProperty("assessment_id")
  protected String assessmentId;

  /**
   * Attachments use the same XmlFileAttachment type and wrapper names as on an inspection item.
   */
  @JacksonXmlElementWrapper(localName = "fileattachments")
  @JacksonXmlProperty(localName = "fileattachment")
  @JsonProperty("fileattachments")
  protected List<XmlFileAttachment> fileAttachments;
}
