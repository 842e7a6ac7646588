// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Map;
import java.util.UUID;

/** A document being written; {@link Collection#save} stores it as the next revision. */
public final class MutableDocument extends Document {
  public MutableDocument(String id, Map<String, Object> data) {
    super(id != null ? id : "-" + UUID.randomUUID().toString().replace("-", ""), null, 0, Values.plainMap(data));
  }

  public MutableDocument setValue(String key, Object value) {
    body.put(key, Values.plain(value));
    return this;
  }

  public MutableDocument setDictionary(String key, Dictionary value) { return setValue(key, value); }
}
