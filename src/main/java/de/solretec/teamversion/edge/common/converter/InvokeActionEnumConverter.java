/*
 * Jackson Converter resolving a string to the InvokeActionRequest.Action constant with a matching
 * value field, with String and InvokeActionRequest.Action declared as the input and output types.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.controller.rest.request.InvokeActionRequest;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeActionEnumConverter implements Converter<String, InvokeActionRequest.Action> {

    private static final Logger log = LoggerFactory.getLogger(InvokeActionEnumConverter.class);

    @Override
    public InvokeActionRequest.Action convert(String source) {
        // A linear scan over the constants keeps the first case-sensitive exact match. An unknown
        // action string is logged as a warning and null is returned, so the request ends up with
        // no action instead of a parse error.
        return Arrays.stream(InvokeActionRequest.Action.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown InvokeActionRequest.Action value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(InvokeActionRequest.Action.class);
    }
}
