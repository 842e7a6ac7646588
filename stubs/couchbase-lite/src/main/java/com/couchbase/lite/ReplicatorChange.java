// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A status change of a replicator, as its change listeners see it. */
public final class ReplicatorChange {
  private final Replicator replicator;
  private final ReplicatorStatus status;

  ReplicatorChange(Replicator replicator, ReplicatorStatus status) {
    this.replicator = replicator;
    this.status = status;
  }

  public Replicator getReplicator() { return replicator; }

  public ReplicatorStatus getStatus() { return status; }
}
