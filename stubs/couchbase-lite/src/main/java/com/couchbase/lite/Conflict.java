// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A document changed both locally and on the gateway; a deleted side is null. */
public final class Conflict {
  private final String documentId;
  private final Document localDocument;
  private final Document remoteDocument;

  Conflict(String documentId, Document localDocument, Document remoteDocument) {
    this.documentId = documentId;
    this.localDocument = localDocument;
    this.remoteDocument = remoteDocument;
  }

  public String getDocumentId() { return documentId; }

  public Document getLocalDocument() { return localDocument; }

  public Document getRemoteDocument() { return remoteDocument; }
}
