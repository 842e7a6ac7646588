// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Starts a query. */
public final class QueryBuilder {
  private QueryBuilder() { }

  /**
   * Couchbase Lite also has selectDistinct, which is not offered here.
   */
  public static Select select(SelectResult... results) { return new Select(results); }
}
