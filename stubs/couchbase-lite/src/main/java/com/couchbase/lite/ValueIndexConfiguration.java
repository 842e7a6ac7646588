// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A value index; the stand-in keeps indexes by name only and always scans. */
public final class ValueIndexConfiguration {
  /**
   * The expressions are ignored here, while Couchbase Lite indexes them.
   */
  public ValueIndexConfiguration(String... expressions) { }

  public ValueIndexConfiguration setWhere(String where) { return this; }
}
