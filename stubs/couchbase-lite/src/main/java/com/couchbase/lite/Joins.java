// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** ... JOIN ...; */
public final class Joins extends AbstractQuery {
  Joins() { }

  public Where where(Expression expression) { return copy(new Where(), q -> q.where = expression); }
}
