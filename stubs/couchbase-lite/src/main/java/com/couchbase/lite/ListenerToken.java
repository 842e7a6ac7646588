// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Removes the listener it was returned for. */
public interface ListenerToken extends AutoCloseable {
  void remove();

  @Override
  default void close() { remove(); }
}
