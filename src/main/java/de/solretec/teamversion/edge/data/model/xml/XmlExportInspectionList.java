/*
 * Serializes an inspection list: its identification, language, group and template flags as
 * scalars, and its label values and sections as wrapped child elements. Sections hold
 * XmlExportInspectionPoint entries through XmlExportInspectionSection. This gives the list,
 * section and point nesting of the export. Null fields are always written.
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
 * An inspection list in the exported inspection.xml. Dates are epoch milliseconds.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInspectionList {
  @JsonProperty("id")
  protected String id;
  @JsonProperty("db_version")
  protected int dbVersion;
  @JsonProperty("title")
  protected String title;
  @JsonProperty("code")
  protected String code;
  @JsonProperty("description")
  protected String description;
  /**
   * The field is named packageName because package is a Java keyword; the key stays "package".
   */
  @JsonProperty("package")
  protected String packageName;
  @JsonProperty("language")
  protected String language;
  @JsonProperty("group")
  protected String group;
  /**
   * A single string rather than a list, unlike labelValues below.
   */
  @JsonProperty("title_labelvalues")
  protected String titleLabelValues;
  /**
   * A Long object, so a list without a deadline writes null rather than 0.
   */
  @JsonProperty("earliest_deadline")
  protected Long earliestDeadline;
  @JsonProperty("most_dangerous_assessment")
  protected String mostDangerousAssessment;
  @JsonProperty("instances_not_editable")
  protected Boolean instancesNotEditable;
  /**
   * Written under is_template. Because the field is a Boolean object, Lombok names its getter
   * getIsTemplate.
   */
  @JsonProperty("is_template")
  protected Boolean isTemplate;
  @JsonProperty("id_template")
  protected String idTemplate;
  @JsonProperty("is_user_template")
  protected Boolean isUserTemplate;

  @JacksonXmlElementWrapper(localName = "labelvalues")
  @JacksonXmlProperty(localName = "labelvalue")
  @JsonProperty("labelvalues")
  protected List<XmlExportLabelValue> labelValues;

  /**
   * Sections are wrapped as inspectionsections/inspectionsection, and each section wraps its own
   * points.
   */
  @JacksonXmlElementWrapper(localName = "inspectionsections")
  @JacksonXmlProperty(localName = "inspectionsection")
  @JsonProperty("inspectionsections")
  protected List<XmlExportInspectionSection> inspectionSections;
}
