// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** A batch of documents a replicator pushed or pulled. */
public final class DocumentReplication {
  private final boolean push;
  private final List<ReplicatedDocument> documents;

  DocumentReplication(boolean push, List<ReplicatedDocument> documents) {
    this.push = push;
    this.documents = List.copyOf(documents);
  }

  public boolean isPush() { return push; }

  public List<ReplicatedDocument> getDocuments() { return documents; }
}
