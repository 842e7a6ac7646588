// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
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

  public int count() { return body.size(); }

  public List<String> getKeys() { return new ArrayList<>(body.keySet()); }

  public boolean contains(String key) { return body.containsKey(key); }

  public Object getValue(String key) { return Values.wrap(body.get(key)); }

  public String getString(String key) { return body.get(key) instanceof String s ? s : null; }

  public Dictionary getDictionary(String key) { return body.get(key) instanceof Map ? (Dictionary) getValue(key) : null; }

  /** A mutable deep copy of the body. */
  public Map<String, Object> toMap() { return Values.plainMap(body); }

  /** A mutable copy to change and save as the next revision. */
  public MutableDocument toMutable() {
    MutableDocument doc = new MutableDocument(id, body);
    doc.revId = revId;
    doc.sequence = sequence;
    return doc;
  }

  @Override
  public String toString() { return "Document{" + id + "@" + revId + ", seq " + sequence + "}"; }
}
