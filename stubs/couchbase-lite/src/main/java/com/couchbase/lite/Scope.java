// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** The default scope; it holds only the default collection. */
public final class Scope {
  private final Database db;

  Scope(Database db) { this.db = db; }

  public Collection getCollection(String name) throws CouchbaseLiteException {
    // Any name other than the default gives null here; Couchbase Lite returns a named collection
    // that exists.
    return Collection.DEFAULT_NAME.equals(name) ? db.getDefaultCollection() : null;
  }
}
