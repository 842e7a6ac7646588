/*
 * Pairs a summary message with a map from field name to error messages. Both constructors end in
 * the two-argument one, which replaces a null map with an empty HashMap.
 */
package de.solretec.teamversion.edge.common.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Unchecked. Carries the failed fields with their messages; getErrors is never null, so callers can
 * merge it straight into their own error map. Uncaught, it answers 422.
 */
@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
public class ValidationException extends RuntimeException {

    /**
     * The caller's map is stored as given, not copied, so later changes to it show up through
     * getErrors.
     */
    protected final Map<String, List<String>> errors;

    public ValidationException(String message) {
        this(message, null);
    }

    public ValidationException(String message, Map<String, List<String>> errors) {
        super(message);
        this.errors = errors != null ? errors : new HashMap<>();
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
