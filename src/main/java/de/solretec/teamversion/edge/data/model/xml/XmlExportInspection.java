/*
 * Maps one inspection to and from XML through Jackson, with Lombok generating the accessors. Each
 * field is bound to a snake_case element name. The three lists are each written inside a plural
 * wrapper element that holds one singular element per entry. Inspector and customer signatures
 * each appear twice: once as a string and once as a nested attachment object.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import lombok.Data;

/**
 * Unknown elements are skipped when reading, and with ALWAYS inclusion every field is written even
 * when null.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonRootName(value = "inspection")
public class XmlExportInspection {
  @JsonProperty("id")
  protected String id;
  /**
   * Package-private and primitive, so it reads as 0 when the element is absent, unlike the
   * nullable wrapper fields.
   */
  @JsonProperty("db_version")
  int dbVersion;
  /**
   * Starts as false, so a document without this element yields false rather than null.
   */
  @JsonProperty("sample_inspection")
  protected Boolean sampleInspection = false;
  @JsonProperty("name")
  protected String name;
  @JsonProperty("code")
  protected String code;

  @JsonProperty("inspection_date_start")
  protected Long inspectionDateStart;
  @JsonProperty("next_inspection_date")
  protected Long nextInspectionDate;
  @JsonProperty("last_inspection_date")
  protected Long lastInspectionDate;

  @JsonProperty("inspector")
  protected String inspector;

  @JsonProperty("report_customer")
  protected String reportCustomer;

  /**
   * Repeats the class-wide ALWAYS rule, so a null value is still written.
   */
  @JsonInclude
  @JsonProperty("completed")
  protected Boolean completed;
  @JsonProperty("reinspection_necessary")
  protected Boolean reinspectionNecessary;
  @JsonProperty("report_date")
  protected Long reportDate;

  @JsonProperty("report_salutation")
  protected String reportSalutation;

  @JsonProperty("report_content")
  protected String reportContent;

  @JsonProperty("comment")
  protected String comment;

  // Inspector sign
  protected String sign;

  @JsonProperty("fileattachment_sign")
  protected XmlSignatureAttachment xmlSignatureInspector;

  // Customer sign
  @JsonProperty("customer_sign")
  protected String customerSign;

  @JsonProperty("fileattachment_customer_sign")
  protected XmlSignatureAttachment xmlSignatureCustomer;

  @JacksonXmlElementWrapper(localName = "contacts")
  @JacksonXmlProperty(localName = "contact")
  @JsonProperty("contacts")
  protected List<XmlInspectionContact> contacts;

  /**
   * For example, two items serialize as one inspectionitems element containing two inspectionitem
   * elements.
   */
  @JacksonXmlElementWrapper(localName = "inspectionitems")
  @JacksonXmlProperty(localName = "inspectionitem")
  @JsonProperty("inspectionitems")
  protected List<XmlExportInspectionItem> xmlInspectionItems;

  @JacksonXmlElementWrapper(localName = "labelvalues")
  @JacksonXmlProperty(localName = "labelvalue")
  @JsonProperty("labelvalues")
  protected List<XmlExportLabelValue> labelValues;
}
