// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/** The rows of an executed query; {@link #allResults} returns those not read yet. */
public final class ResultSet implements Iterable<Result>, AutoCloseable {
  private final List<Result> results;
  private int next;

  ResultSet(List<Result> results) { this.results = results; }

  public Result next() { return next < results.size() ? results.get(next++) : null; }

  public List<Result> allResults() {
    List<Result> rest = List.copyOf(results.subList(next, results.size()));
    next = results.size();
    return new java.util.ArrayList<>(rest);
  }

  @Override
  public Iterator<Result> iterator() { return allResults().iterator(); }

  @Override
  public void close() { }
}
