// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A read-only JSON object (a nested value of a document or a query result). */
public class Dictionary {
  final Map<String, Object> map;

  Dictionary(Map<String, Object> map) { this.map = map; }

  public List<String> getKeys() { return new ArrayList<>(map.keySet()); }

  public String getString(String key) { return map.get(key) instanceof String s ? s : null; }

  /** A mutable deep copy. */
  public Map<String, Object> toMap() { return Values.plainMap(map); }

  @Override
  public String toString() { return "Dictionary" + map; }
}
