/*
 * Unchecked repository exception, so callers need not declare it; built from a message, a message
 * and cause, or a cause alone.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.exception;

public class CouchbaseLiteRepositoryException extends RuntimeException {

    public CouchbaseLiteRepositoryException(String message) {
        super(message);
    }

    public CouchbaseLiteRepositoryException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable takes the message from the cause's toString().
     */
    public CouchbaseLiteRepositoryException(Throwable cause) {
        super(cause);
    }

}
