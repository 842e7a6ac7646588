// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... ORDER BY orderings. */
public final class OrderBy extends AbstractQuery {
  OrderBy() { }

  /**
   * Only the two-argument limit is here; Couchbase Lite also has limit(Expression) without an
   * offset.
   */
  public Limit limit(Expression limit, Expression offset) {
    return copy(new Limit(), q -> {
      q.limit = limit;
      q.offset = offset;
    });
  }
}
