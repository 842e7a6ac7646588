// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... JOIN ...; */
public final class Joins extends AbstractQuery {
  Joins() { }

  public Where where(Expression expression) { return copy(new Where(), q -> q.where = expression); }

  public GroupBy groupBy(Expression... expressions) { return copy(new GroupBy(), q -> q.groupBy = expressions.clone()); }

  public OrderBy orderBy(Ordering... orderings) { return copy(new OrderBy(), q -> q.orderBy = orderings.clone()); }

  public Limit limit(Expression limit) { return limit(limit, null); }

  public Limit limit(Expression limit, Expression offset) { return copy(new Limit(), q -> q.setLimit(limit, offset)); }
}
