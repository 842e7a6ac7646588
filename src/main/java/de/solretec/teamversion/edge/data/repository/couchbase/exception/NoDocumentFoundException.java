/*
 * Unchecked exception for a document that could not be found, with the same three constructor
 * forms as the repository exception.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.exception;

public class NoDocumentFoundException extends RuntimeException {

    public NoDocumentFoundException(String message) {
        super(message);
    }

    /**
     * The cause is typed as Exception, so an Error cannot be wrapped through this constructor.
     */
    public NoDocumentFoundException(String message, Exception cause) {
        super(message, cause);
    }

    public NoDocumentFoundException(Throwable cause) {
        super(cause);
    }

}
