/*
 * Unchecked exception for failed connections. The caching handler catches it around invoker calls
 * and answers from cache, or rethrows it on a cache miss.
 */
package de.solretec.teamversion.edge.common.exception;

public class HttpConnectivityException extends RuntimeException {
    public HttpConnectivityException() {}

    public HttpConnectivityException(String message) {
        super(message);
    }

    public HttpConnectivityException(String message, Exception cause) {
        super(message, cause);
    }

    public HttpConnectivityException(Throwable cause) {
        super(cause);
    }
}
