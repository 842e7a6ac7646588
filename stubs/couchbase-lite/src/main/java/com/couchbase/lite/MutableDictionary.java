// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object that can be changed and then set into a document. */
public final class MutableDictionary extends Dictionary {
  public MutableDictionary() { super(new LinkedHashMap<>()); }

  public MutableDictionary(Map<String, Object> data) { super(Values.plainMap(data)); }

  /**
   * Only setValue and setString are offered here; Couchbase Lite's MutableDictionary also has
   * typed setters and remove.
   */
  public MutableDictionary setValue(String key, Object value) {
    map.put(key, Values.plain(value));
    return this;
  }

  public MutableDictionary setString(String key, String value) { return setValue(key, value); }
}
