/*
 * Contract for nested Couchbase values: each exposes its _id string.
 */
package de.solretec.teamversion.edge.data.model.couchbase.base;

public interface CouchbaseEmbeddableModel {

	String get_id();
}
