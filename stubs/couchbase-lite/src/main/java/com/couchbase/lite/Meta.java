// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Document metadata usable in queries. */
public final class Meta {
  /**
   * Only id is offered here; Couchbase Lite's Meta also has sequence, deleted and expiration.
   */
  public static final MetaExpression id = new MetaExpression(null, false);

  private Meta() { }
}
