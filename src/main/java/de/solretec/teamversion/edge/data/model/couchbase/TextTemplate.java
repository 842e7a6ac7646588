/*
 * Text template document of type TEXT_TEMPLATE holding text, group, language and a cqs_id, with
 * the local copy winning conflicts on all four.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ToString(callSuper = true)
@lombok.EqualsAndHashCode(callSuper = true)
@Setter
@Getter
public class TextTemplate extends AbstractCouchbaseModel implements Serializable {

	protected static final long serialVersionUID = 1L;

	protected String text;
	protected String group;

	@JsonInclude
	@JsonProperty("language")
	protected String language;
	
	@JsonProperty("cqs_id")
	protected String cqsId;

	public TextTemplate() {
		super(CouchbaseDocumentType.TEXT_TEMPLATE);
	}
	
	@Override
	public Set<String> getLocalFieldsToWinOnConflict() {
		// Keys are JSON names, hence cqs_id for cqsId; a new mutable set per call merges these
		// with the inherited local-winning fields.
		Set<String> fieldsToWin = Sets.newHashSet("text", "group", "language", "cqs_id");
		fieldsToWin.addAll(super.getLocalFieldsToWinOnConflict());
		return fieldsToWin;
	}
	
	/**
	 * The other three conflict sets add nothing to the inherited ones.
	 */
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
	
}
