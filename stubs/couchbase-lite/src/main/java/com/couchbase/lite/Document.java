// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Map;

/** A saved revision of a document: its id, revision id, sequence and JSON body. */
public class Document {
  final String id;
  String revId;
  long sequence;
  final Map<String, Object> body;

  Document(String id, String revId, long sequence, Map<String, Object> body) {
    this.id = id;
    this.revId = revId;
    this.sequence = sequence;
    this.body = body;
  }

  public String getId() { return id; }

  public String getRevisionID() { return revId; }

  public long getSequence() { return sequence; }

  public String getString(String key) { return body.get(key) instanceof String s ? s : null; }

  /** A mutable deep copy of the body. */
  public Map<String, Object> toMap() { return Values.plainMap(body); }

  @Override
  public String toString() { return "Document{" + id + "@" + revId + ", seq " + sequence + "}"; }
}
