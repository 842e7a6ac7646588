/*
 * Jackson-mapped Couchbase metadata document for one inspection item. It links to the item by id
 * and stores its most dangerous assessment and the latest update time across the item and its
 * children. The constructor fixes the document type, so every instance is typed as inspection item
 * metadata.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serial;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)

@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionItemMetaData
		extends AbstractCouchbaseModel {
	@Serial
	protected static final long serialVersionUID = 1L;

	@JsonProperty("inspection_item_id")
	protected String inspectionItemId;

	/**
	 * Requests inclusion even when null, so the stored document always carries this key.
	 */
	@JsonInclude
	@JsonProperty("most_dangerous_assessment")
	protected Assessment mostDangerousAssessment;

	/**
	 * Reading and writing are not symmetric: reading uses the converter, while writing formats the
	 * Instant as Berlin local time with seconds and no offset, dropping fractions of a second.
	 */
	@JsonProperty("last_updated_at_including_children")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant lastUpdatedAtIncludingChildren;

	/**
	 * The no-arg constructor is what Jackson uses on read, so deserialised documents also get this
	 * type.
	 */
	public InspectionItemMetaData() { super(CouchbaseDocumentType.INSPECTION_ITEM_METADATA); }
}
