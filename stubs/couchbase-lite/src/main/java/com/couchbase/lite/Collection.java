// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Set;

/** The default collection, where all documents of a database live. */
public final class Collection {
  public static final String DEFAULT_NAME = "_default";
  final Database db;

  Collection(Database db) { this.db = db; }

  /** The live document with this id, or null when it is absent or deleted. */
  public Document getDocument(String id) throws CouchbaseLiteException { return db.getDocument(id); }

  /** Saves the document as its next revision (last write wins) and marks it to be pushed. */
  public void save(MutableDocument document) throws CouchbaseLiteException {
    synchronized (db) {
      Database.Rec old = db.rec(document.getId());
      Database.Rec r = db.write(document.getId(), -1, Values.plainMap(document.body), false, true, old == null ? null : old.remoteRev(), null);
      document.revId = r.rev();
      document.sequence = r.seq();
    }
  }

  /** Removes every trace of the document locally; nothing is pushed. */
  public void purge(String id) throws CouchbaseLiteException {
    if (!db.purgeRec(id)) throw new CouchbaseLiteException("Document not found: " + id, 7);
  }

  public Set<String> getIndexes() throws CouchbaseLiteException { return db.indexes(); }

  /**
   * The configuration argument is not used in this stub; only the name is recorded. Couchbase Lite
   * builds a value index on the configuration's expressions.
   */
  public void createIndex(String name, ValueIndexConfiguration config) throws CouchbaseLiteException { db.index(name, true); }

  public void deleteIndex(String name) throws CouchbaseLiteException { db.index(name, false); }

  @Override
  public String toString() { return "Collection{" + DEFAULT_NAME + " of " + db.getName() + "}"; }
}
