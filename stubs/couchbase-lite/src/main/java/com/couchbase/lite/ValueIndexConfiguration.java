// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** A value index; the stand-in keeps indexes by name only and always scans. */
public final class ValueIndexConfiguration {
  private final List<String> expressions;
  private String where;

  public ValueIndexConfiguration(String... expressions) { this.expressions = List.of(expressions); }

  public ValueIndexConfiguration setWhere(String where) {
    this.where = where;
    return this;
  }
}
