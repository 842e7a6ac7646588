// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Decides a conflict between a local change and the gateway's revision; null means deleted. */
@FunctionalInterface
public interface ConflictResolver {
  Document resolve(Conflict conflict);
}
