// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Where a replicator stands: activity level, progress and the error that stopped it, if any. */
public final class ReplicatorStatus {
  private final ReplicatorActivityLevel activityLevel;
  private final ReplicatorProgress progress;
  private final CouchbaseLiteException error;

  ReplicatorStatus(ReplicatorActivityLevel activityLevel, ReplicatorProgress progress, CouchbaseLiteException error) {
    this.activityLevel = activityLevel;
    this.progress = progress;
    this.error = error;
  }

  public ReplicatorActivityLevel getActivityLevel() { return activityLevel; }

  public ReplicatorProgress getProgress() { return progress; }

  public CouchbaseLiteException getError() { return error; }

  @Override
  public String toString() { return "Status{" + activityLevel + ", " + progress + (error != null ? ", " + error : "") + "}"; }
}
