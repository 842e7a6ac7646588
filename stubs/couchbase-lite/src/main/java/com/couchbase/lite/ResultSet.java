// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** The rows of an executed query; {@link #allResults} returns those not read yet. */
public final class ResultSet implements AutoCloseable {
  private final List<Result> results;
  private int next;

  ResultSet(List<Result> results) { this.results = results; }

  public List<Result> allResults() {
    List<Result> rest = new ArrayList<>(results.subList(next, results.size()));
    next = results.size();
    return rest;
  }

  /**
   * Does nothing here, and there is no next() or iteration; in Couchbase Lite, close releases the
   * result set.
   */
  @Override
  public void close() { }
}
