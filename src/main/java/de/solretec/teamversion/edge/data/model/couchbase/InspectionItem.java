/*
 * Models one inspected item as a Couchbase document, read from and written to JSON with snake_case
 * names and date strings in Berlin local time. Stored fields such as ids, dates, interval,
 * template ids and attachments sit next to relation objects that are filled in elsewhere and kept
 * out of the database write by IgnoreOnSerializeToDb. setInspection and setInspectionLists keep
 * the derived inspectionId and inspectionListsCount in step with those relation objects.
 * refreshChannels needs the parent Inspection, and its inspector when an inspectorId is set, to be
 * loaded beforehand. The conflict methods extend the base class sets to decide, per JSON field,
 * which side wins on a merge.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ignoreUnknown lets documents with extra keys still load, and NON_ABSENT drops null fields on
 * write unless a field overrides it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({
  "customer",
  "inspection",
  "inspectionLists",
  "inspectionListsCount",
  "inspectionListTemplates",
  "availableInspectionListTemplates",
  "earliestDeadline",
  "inspectionItemMetaData"
})
public class InspectionItem extends AbstractCouchbaseModel
  implements HasFileAttachment, HasLogoAttachment, Serializable
{
  private final static Logger log = LoggerFactory.getLogger(InspectionItem.class);
  
  @Serial
  protected static final long serialVersionUID = 1L;
  
  //fields
  @JsonProperty("customer_id")
  protected String customerId;
  
  @JsonProperty("inspector_id")
  protected Long inspectorId;
  
  // A bare @JsonInclude means ALWAYS, so a null product is written as an explicit null instead of
  // being left out by the class-level NON_ABSENT rule.
  @JsonInclude //default override
  protected InspectionItemProduct product;
  
  @JsonProperty("inventory_item_id")
  protected String inventoryItemId;
  
  @JsonProperty("inspection_id")
  protected String inspectionId; //parentInspection
  
  @JsonProperty("inventory_number")
  protected String inventoryNumber;
  
  @JsonProperty("serial_number")
  protected String serialNumber;
  
  protected String status;
  
  protected String location;
  
  // Written as "yyyy-MM-dd HH:mm:ss" Berlin wall time with no offset in the string, and read back
  // through the converter rather than Jackson's default Instant parsing.
  @JsonInclude //default override
  @JsonProperty("last_inspection_date")
  @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
  protected Instant lastInspectionDate;
  
  @JsonInclude //default override
  @JsonProperty("next_inspection_date")
  @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
  protected Instant nextInspectionDate;
  
  @JsonInclude //default override
  @JsonProperty("inspection_date")
  @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
  protected Instant inspectionDate;
  
  @JsonInclude //default override
  @JsonProperty("inspection_interval")
  protected InspectionInterval inspectionInterval;
  
  @JsonProperty("labelvalues")
  protected List<LabelValue> labelValues;
  
  @JsonInclude //default override
  @JsonProperty("inspection_list_templates_ids")
  protected List<String> inspectionListTemplatesIds;
  
  @JsonInclude //default override
  @JsonProperty("available_inspection_list_templates_ids")
  protected List<String> availableInspectionListTemplatesIds;
  
  // Putting the JSON name on the generated setter as well makes deserialization bind "metadata"
  // through the setter.
  @Setter(onMethod = @__(@JsonProperty("metadata")))
  @JsonProperty("metadata")
  protected InspectionItemMetaData inspectionItemMetaData;
  
  @JsonInclude //default override
  protected LogoAttachment logo;
  
  @JsonProperty("fileattachments")
  protected List<FileAttachment> fileAttachments;
  
  //relations
  protected Company customer;
  
  protected Inspection inspection;  //not stored in DB - look up later
  
  @JsonProperty("inspection_lists")
  protected List<InspectionList> inspectionLists; //not stored in DB - look up later
  
  @JsonProperty("inspection_lists_count")
  protected Integer inspectionListsCount; //not stored in DB
  
  @JsonProperty("inspection_list_templates")
  protected List<InspectionListTemplate> inspectionListTemplates; //not stored in DB - look up later
  
  @JsonProperty("available_inspection_list_templates")
  protected List<InspectionListTemplate> availableInspectionListTemplates; //not stored in DB - look up later
  
  @JsonInclude //default override
  @JsonProperty("earliest_deadline")
  @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
  protected Instant earliestDeadline;
   
  // Each instance is tagged with the INSPECTION_ITEM document type by the base constructor.
  public InspectionItem()
  {
    super(CouchbaseDocumentType.INSPECTION_ITEM);
  }

  public void setInspection(Inspection inspection)
  {
    this.inspection = inspection;
    // Passing null also clears inspectionId, which makes a later refreshChannels keep the previous
    // channels.
    this.inspectionId = inspection != null ? inspection.getId() : null;
  }

  public void setInspectionLists(List<InspectionList> inspectionLists)
  {
    this.inspectionLists = inspectionLists;
    // The count follows the list, and a null list gives 0; for example, three lists give 3.
    this.inspectionListsCount = Optional.ofNullable(this.inspectionLists).orElse(List.of()).size();
  }

  @Override
  public void refreshChannels()
  {
    // Copied before this.channels is replaced, because both fallback branches read the old values.
    ArrayList<String> previousChannels = new ArrayList<>(this.channels);
    ArrayList<String> channels = new ArrayList<>();
    if (this.inspectionId != null)
    {
      // Throws when inspectionId is set but the Inspection was not loaded, so callers must attach
      // it through setInspection first.
      ObjectUtils.requireNonEmpty(this.inspection, "Missing associated Inspection for refreshing InspectionItem channels");
      if (this.inspection.getInspectorId() != null)
      {
        ObjectUtils.requireNonEmpty(this.inspection.getInspector(), "Missing associated Inspection / Inspector for refreshing InspectionItem channels");
        // The inspector's email address is used directly as a channel name.
        channels.add(this.inspection.getInspector().getEmail());
      }
      if (this.inspection.getTeamId() != null)
      {
        // A teamId of 7 gives the channel "team_leaders_7".
        channels.add(String.format("team_leaders_%d", this.inspection.getTeamId()));
      }
      else
      {
        log.warn("InspectionItem refresh channels teamId of parentInspection null, using old channels, id: {}", this.getId());
        // Only old team-leader channels are carried over, and the inspector channel comes from the
        // current inspection.
        channels.addAll(previousChannels.stream().filter(channel -> channel.startsWith("team_leaders_")).toList());
      }
    }
    else
    {
      log.error("InspectionItem refresh channels inspectionId null, using old channels, id: {}", this.getId());
      // Without a parent id nothing can be recomputed, so every previous channel is kept
      // unchanged.
      channels.addAll(previousChannels);
    }
    
    this.channels = channels;
  }

  @Override
  public Set<String> getLocalFieldsToWinOnConflict()
  {
    //"local wins" these fields (overwriting if necessary):
    Set<String> fields = Sets.newHashSet(
      "status",
      "location",
      "last_inspection_date",
      "next_inspection_date",
      "updated_at"
    );
    // The result is the union of these fields and the base class fields.
    fields.addAll(super.getLocalFieldsToWinOnConflict());
    return fields;
  }

  @Override
  public Set<String> getRemoteFieldsToWinOnConflict()
  {
    //"remote wins" these fields (overwriting if necessary):
    Set<String> fields = Sets.newHashSet(
      "serial_number",
      "inventory_number",
      "inventory_item_id",
      "product_id",
      "product",
      "logo",
      "inspection_interval",
      "inspection_id",
      "inspection_list_templates_ids",
      "available_inspection_list_templates_ids",
      "inspector_id"
    );
    fields.addAll(super.getRemoteFieldsToWinOnConflict());
    // These removals run after the union, so team_id and updated_at never count as remote-winning
    // here even if the base set has them; updated_at is listed on the local side instead.
    fields.remove("team_id");
    fields.remove("updated_at");
    return fields;
  }

  @Override
  public Set<String> getFieldsToRemoveWhenNullOnConflict()
  {
    //"remove value when remote value is empty/null" these fields:
    Set<String> fields = Sets.newHashSet(
      "status",
      "location",
      "last_inspection_date",
      "next_inspection_date",
      "updated_at",
      "serial_number",
      "inventory_number",
      "inventory_item_id",
      "product_id",
      "product",
      "logo",
      "inspection_interval",
      "inspection_id",
      "inspection_list_templates_ids",
      "available_inspection_list_templates_ids",
      "inspector_id"
    );
    // The result is the union of these fields and the base class fields.
    fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
    return fields;
  }

  @Override
  public Set<String> getFieldsToIgnoreOnConflict()
  {
    // Adds no fields of its own, so the base class set applies unchanged.
    return super.getFieldsToIgnoreOnConflict();
  }

  public void setInspectionInterval(InspectionInterval newInspectionInterval)
  {
    // A null or empty interval is stored as null, so with the override above it is written as an
    // explicit null rather than as an empty object.
    if (newInspectionInterval != null && !newInspectionInterval.isEmpty())
    {
      this.inspectionInterval = newInspectionInterval;
    }
    else
    {
      this.inspectionInterval = null;
    }
  }
}
