// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A sort key of a query. */
public class Ordering {
  final Expression expression;
  final boolean ascending;

  Ordering(Expression expression, boolean ascending) {
    this.expression = expression;
    this.ascending = ascending;
  }

  /**
   * Couchbase Lite also has Ordering.property(String); here a sort key can only be built from an
   * expression.
   */
  public static SortOrder expression(Expression expression) { return new SortOrder(expression); }

  /** An ascending sort key that can be turned around. */
  public static final class SortOrder extends Ordering {
    SortOrder(Expression expression) { super(expression, true); }

    public Ordering ascending() { return new Ordering(expression, true); }

    public Ordering descending() { return new Ordering(expression, false); }
  }
}
