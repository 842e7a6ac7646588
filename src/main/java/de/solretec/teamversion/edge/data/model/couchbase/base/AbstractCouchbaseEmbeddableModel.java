/*
 * Base for Couchbase values nested inside other documents. It holds the _id and the document_type
 * string taken from a CouchbaseDocumentType. It answers the ConflictResolvable queries with _id
 * and document_type for the local-win and remove-when-null sets, and leaves the remote-win and
 * ignore sets empty.
 */
package de.solretec.teamversion.edge.data.model.couchbase.base;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.conflict.base.ConflictResolvable;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractCouchbaseEmbeddableModel
	implements Serializable, CouchbaseEmbeddableModel, ConflictResolvable {

	protected static final long serialVersionUID = 1L;

	protected String _id;

	@JsonProperty("document_type")
	protected String documentType;


	/**
	 * Copies only documentTypeValue from the type; the no-argument constructor leaves documentType
	 * null.
	 */
	public AbstractCouchbaseEmbeddableModel(CouchbaseDocumentType type) {
		this.documentType = type.documentTypeValue;
	}

	@Override
	@JsonIgnore
	public Set<String> getLocalFieldsToWinOnConflict() {
		// Each call builds a new mutable set, so a subclass can add its own JSON keys to the
		// result.
		return Sets.newHashSet(
			"_id",
			"document_type"
		);
	}

	@Override
	@JsonIgnore
	public Set<String> getRemoteFieldsToWinOnConflict() {
		return Sets.newHashSet();
	}

	@Override
	@JsonIgnore
	public Set<String> getFieldsToRemoveWhenNullOnConflict() {
		return Sets.newHashSet(
			"_id",
			"document_type"
		);
	}

	@Override
	@JsonIgnore
	public Set<String> getFieldsToIgnoreOnConflict() {
		return Sets.newHashSet();
	}
}
