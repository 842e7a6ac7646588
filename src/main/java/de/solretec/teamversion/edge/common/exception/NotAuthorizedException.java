/*
 * Carries no message and no cause, so the reply holds only the status. Spring applies the
 * @ResponseStatus when the exception leaves a handler uncaught.
 */
package de.solretec.teamversion.edge.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Unchecked. Thrown by the request interceptors when the caller lacks a permission or uses a
 * client that is not allowed; answers 403.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class NotAuthorizedException extends RuntimeException {
    public NotAuthorizedException() {
    }
}
