// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Set;

/** The document id of the FROM source (result key "id") or of a named source (result key "_id"). */
public final class MetaExpression extends Expression {
  private final String alias;
  private final boolean qualified;

  MetaExpression(String alias, boolean qualified) {
    this.alias = alias;
    this.qualified = qualified;
  }

  public Expression from(String alias) { return new MetaExpression(alias, true); }

  @Override
  Object eval(Row row) {
    Database.Rec r = row.rec(alias);
    return r == null ? Values.MISSING : r.id();
  }

  @Override
  String columnName() { return qualified ? "_id" : "id"; }

  @Override
  void refs(Set<String> out) { out.add(alias); }
}
