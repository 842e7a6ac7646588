/*
 * Common base for top-level Couchbase documents: holds the ids, team, type strings, channel list
 * and audit timestamps under their JSON key names and date format. It tells ConflictResolvable
 * which JSON keys the remote copy wins and which are dropped when null, and that none win locally
 * or are ignored. Channels are derived from teamId by refreshChannels, and getChannels falls back
 * to the creator when the list is empty.
 */
package de.solretec.teamversion.edge.data.model.couchbase.base;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.conflict.base.ConflictResolvable;
import de.solretec.teamversion.edge.data.model.couchbase.UpdatedBy;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * Das ist die absract base class f√ºr alle CoucbaseModel's.
 */

@Data
@NoArgsConstructor
public abstract class AbstractCouchbaseModel
	implements Serializable, CouchbaseModel, ConflictResolvable {

	protected static final long serialVersionUID = 1L;

	/**
	 * Both setters below write both fields, so id and _id stay equal when set through them.
	 */
	protected String id;
	protected String _id;

	@JsonProperty("is_sample_document")
	protected Boolean isSampleDocument;

	@JsonProperty("team_id")
	protected Long teamId;

	@JsonProperty("document_type")
	protected String documentType;

	@JsonProperty("eloquent_type")
	protected String eloquentType;

	/**
	 * Every new instance starts at version 21 unless a value is read or set.
	 */
	protected int db_version = 21;

	protected String creator = null;

	protected List<String> channels = new ArrayList<>();

	/**
	 * On write the Instant is formatted as yyyy-MM-dd HH:mm:ss in Europe/Berlin local time;
	 * reading goes through the converter.
	 */
	@JsonProperty("created_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant createdAt;

	@JsonProperty("updated_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant updatedAt;

	/**
	 * Left out of the JSON when null, as are deleted_at and deleted_by.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("updated_by")
	protected UpdatedBy updatedBy;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("deleted_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant deletedAt;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("deleted_by")
	protected Long deletedBy;


	public AbstractCouchbaseModel(CouchbaseDocumentType type) {

		this.documentType = type.documentTypeValue;
		this.eloquentType = type.eloquentTypeValue;
	}


	/**
	 * Rebuilds the list from teamId alone, discarding earlier entries: teamId 42 gives [team_42],
	 * and a null teamId gives an empty list.
	 */
	public void refreshChannels() {

		var channels = new ArrayList<String>();
		if (null != this.teamId) {
			channels.add(String.format("team_%d", this.teamId));
		}
		this.channels = channels;
	}


	/**
	 * An empty or null channel list falls back to a one-element immutable list holding the
	 * creator, which is not stored; with no creator the field itself is returned, possibly null.
	 */
	public List<String> getChannels() {

		if (!CollectionUtils.isEmpty(this.channels)) {
			return this.channels;
		}

		// no channels set: fall back to the creator's channel
		if (CollectionUtils.isEmpty(this.channels) && this.creator != null) {
			return List.of(this.creator);
		}

		return this.channels;
	}


	// need setter to set _id, id at once
	public void setId(String id) {
		this.id = id;
		this._id = id;
	}


	// need setter to set _id, id at once
	public void set_id(String id) {
		this.id = id;
		this._id = id;
	}


	@Override
	@JsonIgnore
	public Set<String> getLocalFieldsToWinOnConflict() {
		return Sets.newHashSet();
	}


	@Override
	@JsonIgnore
	public Set<String> getRemoteFieldsToWinOnConflict() {
		// updated_at and updated_by are in this set but not in the remove-when-null set below.
		return Sets.newHashSet(
			"_id",
			"db_version",
			"creator",
			"team_id",
			"document_type",
			"eloquent_type",
			"channels",
			"created_at",
			"updated_at",
			"deleted_at",
			"deleted_by",
			"updated_by"
		);
	}


	@Override
	@JsonIgnore
	public Set<String> getFieldsToRemoveWhenNullOnConflict() {
		return Sets.newHashSet(
			"_id",
			"db_version",
			"creator",
			"team_id",
			"document_type",
			"eloquent_type",
			"channels",
			"created_at",
			"deleted_at",
			"deleted_by"
		);
	}


	@Override
	@JsonIgnore
	public Set<String> getFieldsToIgnoreOnConflict() {
		return Sets.newHashSet();
	}

}
