// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... FROM source. */
public final class From extends AbstractQuery {
  From() { }

  public Joins join(Join... joins) { return copy(new Joins(), q -> q.joins = joins.clone()); }

  public Where where(Expression expression) { return copy(new Where(), q -> q.where = expression); }
}
