// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** Query functions on arrays. */
public final class ArrayFunction {
  private ArrayFunction() { }

  /** Whether the array holds the value; null when the first operand is no array. */
  public static Expression contains(Expression expression, Expression value) {
    return new Expression.Fn(v -> {
      if (!(v[0] instanceof List<?> list)) return null;
      for (Object o : list) if (o != null && Values.same(o, v[1])) return true;
      return false;
    }, expression, value);
  }
}
