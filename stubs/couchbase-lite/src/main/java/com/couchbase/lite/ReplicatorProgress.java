// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Documents handled so far in a run, of those known to need handling. */
public final class ReplicatorProgress {
  private final long completed;
  private final long total;

  ReplicatorProgress(long completed, long total) {
    this.completed = completed;
    this.total = total;
  }

  public long getCompleted() { return completed; }

  public long getTotal() { return total; }

  @Override
  public String toString() { return "Progress{" + completed + "/" + total + "}"; }
}
