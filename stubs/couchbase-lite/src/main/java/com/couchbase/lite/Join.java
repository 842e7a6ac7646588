// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A join; its source is read from the FROM database, whatever database it was built with. */
public class Join {
  final DataSource source;
  final Expression on;
  final boolean left;

  Join(DataSource source, Expression on, boolean left) {
    this.source = source;
    this.on = on;
    this.left = left;
  }

  public static On leftJoin(DataSource source) { return new On(source, true); }

  /** A join still waiting for its condition. */
  public static final class On extends Join {
    On(DataSource source, boolean left) { super(source, null, left); }

    public Join on(Expression expression) { return new Join(source, expression, left); }
  }
}
