// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A batch of changes run by {@link Database#inBatch}. */
@FunctionalInterface
public interface UnitOfWork<T extends Exception> {
  void run() throws T;
}
