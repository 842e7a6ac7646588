// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... GROUP BY expressions. */
public final class GroupBy extends AbstractQuery {
  GroupBy() { }

  public OrderBy orderBy(Ordering... orderings) { return copy(new OrderBy(), q -> q.orderBy = orderings.clone()); }
}
