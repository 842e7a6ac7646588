// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Map;
import java.util.Set;

/** A document property by dotted path, read from the FROM source or from the source named by {@link #from}. */
public final class PropertyExpression extends Expression {
  private final String path;
  private final String[] parts;
  private final String alias;

  PropertyExpression(String path, String alias) {
    this.path = path;
    this.parts = path.split("\\.");
    this.alias = alias;
  }

  public Expression from(String alias) { return new PropertyExpression(path, alias); }

  @Override
  Object eval(Row row) {
    Database.Rec r = row.rec(alias);
    if (r == null) return Values.MISSING;
    Object cur = r.body();
    for (String p : parts) {
      if (!(cur instanceof Map<?, ?> m) || !m.containsKey(p)) return Values.MISSING;
      cur = m.get(p);
    }
    return cur;
  }

  @Override
  String columnName() { return parts[parts.length - 1]; }

  @Override
  void refs(Set<String> out) { out.add(alias); }
}
