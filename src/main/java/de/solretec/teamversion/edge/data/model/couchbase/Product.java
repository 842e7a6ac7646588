/*
 * Product document of type PRODUCT, mapped to JSON by Jackson through Lombok accessors and a
 * hand-written setter that stores empty inspection intervals as null. Its local-winning conflict
 * set names fields by JSON key, such as inspection_interval, and adds them to the inherited set;
 * the other conflict sets are inherited unchanged.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({"childEloquentTypes", "inspectionListTemplates"})
@lombok.EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Setter
@Getter
public class Product extends AbstractCouchbaseModel implements HasFileAttachment, HasLogoAttachment, Serializable {
	
	protected static final long serialVersionUID = 1L;

	protected String name;
	protected String category;
	protected String manufacturer;
	protected String model;
	protected String icon;
	
	@JsonProperty("child_eloquent_types")
	protected List<String> childEloquentTypes = List.of("inventory_items", "inspection_items");
	
	@JsonInclude
	@JsonProperty("inspection_interval")
	protected InspectionInterval inspectionInterval;
	
	@JsonInclude
	@JsonProperty("labelvalues")
	protected List<LabelValue> labelValues;

	@JsonProperty("inspection_list_templates")
	protected List<InspectionListTemplate> inspectionListTemplates;
	
	@JsonInclude
	@JsonProperty("inspection_list_templates_ids")
	protected List<String> inspectionListTemplatesIds;
	
	@JsonInclude
	protected LogoAttachment logo;

	@JsonProperty("fileattachments")
	protected List<FileAttachment> fileAttachments;
	
	public Product() {
		super(CouchbaseDocumentType.PRODUCT);
	}

	@Override
	public Set<String> getLocalFieldsToWinOnConflict() {
		// A fresh mutable set is built per call, so callers may alter it without touching shared
		// state.
		Set<String> fieldsToWin = Sets.newHashSet("name", "category", "manufacturer", "model", "icon", "inspection_interval", "inspection_list_templates_ids");
		fieldsToWin.addAll(super.getLocalFieldsToWinOnConflict());
		return fieldsToWin;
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
		return super.getFieldsToIgnoreOnConflict();
	}

	// An empty interval is stored as null
	public void setInspectionInterval(InspectionInterval inspectionInterval) {
		if (inspectionInterval == null || inspectionInterval.isEmpty()) {
			this.inspectionInterval = null;
		} else {
			this.inspectionInterval = inspectionInterval;
		}
	}
	
}
