// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** What a replicator does with one collection: the channels it pulls, its push filter and conflict resolver. */
public final class CollectionConfiguration {
  private List<String> channels;
  private ConflictResolver conflictResolver;
  private ReplicationFilter pushFilter;

  public CollectionConfiguration setChannels(List<String> channels) {
    this.channels = channels == null ? null : List.copyOf(channels);
    return this;
  }

  List<String> getChannels() { return channels; }

  public CollectionConfiguration setConflictResolver(ConflictResolver conflictResolver) {
    this.conflictResolver = conflictResolver;
    return this;
  }

  ConflictResolver getConflictResolver() { return conflictResolver; }

  public CollectionConfiguration setPushFilter(ReplicationFilter pushFilter) {
    this.pushFilter = pushFilter;
    return this;
  }

  ReplicationFilter getPushFilter() { return pushFilter; }
}
