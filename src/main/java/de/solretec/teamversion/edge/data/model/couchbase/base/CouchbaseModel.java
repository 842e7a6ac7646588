package de.solretec.teamversion.edge.data.model.couchbase.base;

/**
 * In AbstractCouchbaseModel, getId always equals get_id because of its setters.
 */
public interface CouchbaseModel {

	/**
	 * document id
	 */
	String getId();

	/**
	 * document_type of the document
	 */
	String getDocumentType();

	/**
	 * eloquent_type of document_type
	 */
	String getEloquentType();
}
