// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Locale;

/** Query functions. */
public final class Function {
  private Function() { }

  /** The number of rows (of the group) where the expression is valued. */
  public static Expression count(Expression expression) { return new Expression.Count(expression); }

  public static Expression lower(Expression expression) {
    return new Expression.Fn(v -> v[0] instanceof String s ? s.toLowerCase(Locale.ROOT) : null, expression);
  }
}
