// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A column of a query result: an expression, or all properties of a source. */
public class SelectResult {
  final Expression expression;
  final String alias;

  SelectResult(Expression expression, String alias) {
    this.expression = expression;
    this.alias = alias;
  }

  /**
   * Gives a plain SelectResult here, while Couchbase Lite returns SelectResult.As, which adds as()
   * for aliasing.
   */
  public static SelectResult expression(Expression expression) { return new SelectResult(expression, null); }

  /** All properties of the FROM source, keyed by its alias. */
  public static From all() { return new From(); }

  /** An all-properties column that can still name its source. */
  public static final class From extends SelectResult {
    From() { super(null, null); }

    public SelectResult from(String alias) { return new SelectResult(null, alias); }
  }
}
