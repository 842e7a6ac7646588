// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings of a replicator. */
public final class ReplicatorConfiguration {
  private final Endpoint target;
  private final Map<Collection, CollectionConfiguration> collections = new LinkedHashMap<>();
  private Authenticator authenticator;
  private ReplicatorType type = ReplicatorType.PUSH_AND_PULL;

  public ReplicatorConfiguration(Endpoint target) { this.target = target; }

  /**
   * These getters are package-private here, while Couchbase Lite makes getTarget, getAuthenticator
   * and getType public.
   */
  Endpoint getTarget() { return target; }

  public ReplicatorConfiguration addCollection(Collection collection, CollectionConfiguration config) {
    collections.put(collection, config != null ? config : new CollectionConfiguration());
    return this;
  }

  Map<Collection, CollectionConfiguration> collections() { return collections; }

  public ReplicatorConfiguration setAuthenticator(Authenticator authenticator) {
    this.authenticator = authenticator;
    return this;
  }

  Authenticator getAuthenticator() { return authenticator; }

  public ReplicatorConfiguration setType(ReplicatorType type) {
    this.type = type;
    return this;
  }

  ReplicatorType getType() { return type; }

  /** Taken for the caller; the stand-in always runs one-shot, without heartbeat or auto-purge. */
  public ReplicatorConfiguration setContinuous(boolean continuous) { return this; }

  public ReplicatorConfiguration setAutoPurgeEnabled(boolean autoPurgeEnabled) { return this; }

  public ReplicatorConfiguration setHeartbeat(int heartbeat) { return this; }
}
