// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.EnumSet;

/** Decides whether a document is pushed. */
@FunctionalInterface
public interface ReplicationFilter {
  boolean filtered(Document document, EnumSet<DocumentFlag> flags);
}
