// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One row of a query result, read by key; a MISSING value has a key but no value. */
public final class Result {
  /**
   * Columns can only be read by key here; Couchbase Lite's Result also reads by index and has
   * getters such as getLong and getBoolean.
   */
  private final List<String> keys;
  private final Object[] values;

  Result(List<String> keys, Object[] values) {
    this.keys = keys;
    this.values = values;
  }

  private Object raw(String key) {
    int i = keys.indexOf(key);
    return i < 0 || values[i] == Values.MISSING ? null : values[i];
  }

  public boolean contains(String key) {
    int i = keys.indexOf(key);
    return i >= 0 && values[i] != Values.MISSING;
  }

  public Object getValue(String key) { return Values.wrap(raw(key)); }

  public String getString(String key) { return raw(key) instanceof String s ? s : null; }

  public int getInt(String key) {
    Object v = raw(key);
    return v instanceof Number n ? n.intValue() : Boolean.TRUE.equals(v) ? 1 : 0;
  }

  public Dictionary getDictionary(String key) { return raw(key) instanceof Map ? (Dictionary) getValue(key) : null; }

  /** A mutable deep copy of the valued columns. */
  public Map<String, Object> toMap() {
    Map<String, Object> out = new LinkedHashMap<>();
    for (int i = 0; i < values.length; i++) if (values[i] != Values.MISSING) out.put(keys.get(i), Values.plain(values[i]));
    return out;
  }

  @Override
  public String toString() { return "Result" + toMap(); }
}
