/*
 * Unchecked exception with the usual message and cause constructors, so any method can throw it
 * without a throws clause.
 */
package de.solretec.teamversion.edge.common.exception;

public class UserMissingRoleForAppTypeException extends RuntimeException {
    public UserMissingRoleForAppTypeException() {
    }

    public UserMissingRoleForAppTypeException(String message) {
        super(message);
    }

    public UserMissingRoleForAppTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserMissingRoleForAppTypeException(Throwable cause) {
        super(cause);
    }
}
