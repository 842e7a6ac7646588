/*
 * Model of an inventory item stored as a Couchbase document and mapped to and from JSON by Jackson
 * under snake_case property names. Dates are read through a converter and written in a fixed
 * Berlin-time pattern. The conflict methods override the base class's field-name sets: they add
 * this type's JSON names to the local-wins and ignore sets and pass the other sets through
 * unchanged.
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

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@Data
@EqualsAndHashCode(callSuper = true)
@IgnoreOnSerializeToDb({"customer", "product", "inspectionListTemplates", "childEloquentTypes",
        "countInspectionItems", "usedInCurrentInspection"})
@ToString(callSuper = true)
public class InventoryItem extends AbstractCouchbaseModel
        implements HasFileAttachment, HasLogoAttachment, Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonInclude
    @JsonProperty("customer_id")
    protected String customerId;

    @JsonInclude
    @JsonProperty("product_id")
    protected String productId;

    // The default is immutable, so calling add on it throws UnsupportedOperationException; replace
    // it through the setter instead. JSON that lacks the property keeps "inspection_items".
    @JsonProperty("child_eloquent_types")
    protected List<String> childEloquentTypes = List.of("inspection_items");

    @JsonProperty("inventory_number")
    protected String inventoryNumber;

    @JsonProperty("serial_number")
    protected String serialNumber;

    @JsonInclude
    protected String status;

    @JsonInclude
    protected String location;

    /**
     * Custom date/time format, read through a converter
     */
    @JsonInclude
    @JsonProperty("last_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastInspectionDate;

    /**
     * Custom date/time format, read through a converter
     */
    @JsonInclude
    @JsonProperty("next_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant nextInspectionDate;

    @JsonInclude
    @JsonProperty("inspection_interval")
    protected InspectionInterval inspectionInterval;

    @JsonInclude
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;

    @JsonInclude
    @JsonProperty("inspection_list_templates_ids")
    protected List<String> inspectionListTemplatesIds;

    @JsonInclude
    protected LogoAttachment logo;

    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;

    // As a primitive it starts false and is never null, so NON_ABSENT does not drop it.
    protected boolean usedInCurrentInspection;

    protected Company customer;

    protected Product product;

    @JsonProperty("count_inspection_items")
    protected Integer countInspectionItems;

    @JsonProperty("inspection_list_templates")
    protected List<InspectionListTemplate> inspectionListTemplates;

    public InventoryItem() {
        // Passes the fixed document type to the base class, so every instance carries it from
        // construction.
        super(CouchbaseDocumentType.INVENTORY_ITEM);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // These are JSON property names, not Java field names, and must match the @JsonProperty
        // values above; for example, inventoryNumber appears as "inventory_number".
        Set<String> fields = Sets.newHashSet(
                "customer_id",
                "product_id",
                "inventory_number",
                "serial_number",
                "status",
                "location",
                "last_inspection_date",
                "next_inspection_date",
                "inspection_interval",
                "inspection_list_templates_ids");
        // Adding the base set into a HashSet drops any names that appear in both.
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        return super.getFieldsToRemoveWhenNullOnConflict();
    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Starts from "disabled" and then adds the base class's ignored names.
        Set<String> fields = Sets.newHashSet(
                "disabled"
        );
        fields.addAll(super.getFieldsToIgnoreOnConflict());
        return fields;
    }

    // Replaces the Lombok setter, and Jackson also calls it when reading JSON. A null or empty
    // interval is stored as null, so getInspectionInterval returns null and the ALWAYS-included
    // field is written as null.
    public void setInspectionInterval(final InspectionInterval newInspectionInterval) {
        if (newInspectionInterval == null || newInspectionInterval.isEmpty()) {
            this.inspectionInterval = null;
        } else {
            this.inspectionInterval = newInspectionInterval;
        }
    }
}
