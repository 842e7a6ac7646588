// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** The source of a query: the database's documents under an alias (default: the database name). */
public class DataSource {
  final Database db;
  final String alias;

  DataSource(Database db, String alias) {
    this.db = db;
    this.alias = alias;
  }

  public static As database(Database database) { return new As(database, database.getName()); }

  public static As collection(Collection collection) { return new As(collection.db, Collection.DEFAULT_NAME); }

  /** A data source that can still be given an alias. */
  public static final class As extends DataSource {
    As(Database db, String alias) { super(db, alias); }

    public DataSource as(String alias) { return new DataSource(db, alias); }
  }
}
