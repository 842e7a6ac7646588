// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... WHERE condition. */
public final class Where extends AbstractQuery {
  Where() { }

  public GroupBy groupBy(Expression... expressions) { return copy(new GroupBy(), q -> q.groupBy = expressions.clone()); }

  /**
   * This Where has no limit(), unlike Couchbase Lite's Where.
   */
  public OrderBy orderBy(Ordering... orderings) { return copy(new OrderBy(), q -> q.orderBy = orderings.clone()); }
}
