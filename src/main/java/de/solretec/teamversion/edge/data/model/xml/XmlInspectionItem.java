/*
 * Holds one inspection item read from imported JSON: snake_case property names map to the fields,
 * unknown properties are ignored, and absent or null values are left out when written back. Lombok
 * generates the accessors, equals and hashCode.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.XmlFileattachmentsToFileAttachmentsConverter;
import de.solretec.teamversion.edge.common.converter.XmlLabelValuesConverter;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlInspectionItem {
  @JsonProperty("customer_id")
  protected String customerId;

  protected InspectionItemProduct product;

  @JsonProperty("inventory_item_id")
  protected String inventoryItemId;

  /**
   * The serial number and inspection date are never read from or written to the JSON and are only
   * set through their accessors.
   */
  @JsonIgnore
  protected String serialNumber;

  @JsonIgnore
  protected Instant inspectionDate;

  /**
   * Title and code are bound from "title" and "code" into fields with an xml prefix.
   */
  @JsonProperty("title")
  protected String xmlTitle;

  @JsonProperty("inventory_number")
  protected String inventoryNumber;

  @JsonProperty("code")
  protected String xmlCode;

  @JsonProperty("comment")
  protected String comment;

  @JsonProperty("reinspection_necessary")
  protected Boolean reinspectionNecessary;

  @JsonProperty("mark_as_complete")
  protected Boolean markAsComplete;

  /**
   * Label values and file attachments are each passed through a converter during reading, so the
   * raw imported structure becomes lists of the stored model types.
   */
  @JsonProperty("labelvalues")
  @JsonDeserialize(converter = XmlLabelValuesConverter.class)
  protected List<LabelValue> labelValues;

  @JsonProperty("fileattachments")
  @JsonDeserialize(converter = XmlFileattachmentsToFileAttachmentsConverter.class)
  protected List<FileAttachment> fileAttachments;

  @JsonProperty("inspectionlists")
  protected List<XmlInspectionList> inspectionLists;

  protected String status;

  protected String location;
}
