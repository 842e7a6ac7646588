// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** SELECT ...; needs a FROM. */
public final class Select extends AbstractQuery {
  Select(SelectResult[] results) { this.select = results.clone(); }

  public From from(DataSource source) { return copy(new From(), q -> q.from = source); }
}
