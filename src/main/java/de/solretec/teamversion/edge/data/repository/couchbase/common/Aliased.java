/*
 * Thin wrappers over Couchbase Lite query builders that bind the data source, the document id,
 * property expressions and select-all to one shared alias, so that every query part built here
 * refers to the same aliased source.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.couchbase.lite.Database;

public abstract class Aliased {
  /**
   * resultToMap looks for results nested under this key and lifts them to the top level, so it
   * must match the alias used when building queries.
   */
  public static final String DEFAULT_ALIAS = "t1";

  public static class DataSource {
    public static com.couchbase.lite.DataSource database(Database database) {
      return com.couchbase.lite.DataSource.database(database).as(DEFAULT_ALIAS);
    }
  }

  public static class Meta {
    public static final com.couchbase.lite.Expression id = com.couchbase.lite.Meta.id.from(Aliased.DEFAULT_ALIAS);
  }

  public static class Expression {
    public static com.couchbase.lite.Expression property(String property) {
      return com.couchbase.lite.Expression.property(property).from(DEFAULT_ALIAS);
    }
  }

  public static class SelectResult {
    public static com.couchbase.lite.SelectResult all() {
      return com.couchbase.lite.SelectResult.all().from(DEFAULT_ALIAS);
    }
  }
}
