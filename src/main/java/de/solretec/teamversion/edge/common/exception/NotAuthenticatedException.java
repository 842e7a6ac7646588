/*
 * Has no message and no cause. The reply status comes only from @ResponseStatus, which Spring
 * applies when the exception leaves a handler uncaught.
 */
package de.solretec.teamversion.edge.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Unchecked. Thrown by the request interceptors when no valid access token is given; answers 401.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class NotAuthenticatedException extends RuntimeException {
    public NotAuthenticatedException() {
    }
}
