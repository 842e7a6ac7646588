// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** One row while a query runs: a record (or none) per source alias, and the rows of its group. */
final class Row {
  final String[] aliases;
  final Database.Rec[] recs;
  List<Row> group;

  Row(String[] aliases, Database.Rec[] recs) {
    this.aliases = aliases;
    this.recs = recs;
  }

  /** The record of a source; null alias means the FROM source, an unknown alias gives null (MISSING). */
  Database.Rec rec(String alias) {
    if (alias == null) return recs.length == 0 ? null : recs[0];
    for (int i = 0; i < aliases.length; i++) if (alias.equals(aliases[i])) return recs[i];
    return null;
  }

  Row with(int index, Database.Rec rec) {
    Database.Rec[] r = recs.clone();
    r[index] = rec;
    return new Row(aliases, r);
  }
}
