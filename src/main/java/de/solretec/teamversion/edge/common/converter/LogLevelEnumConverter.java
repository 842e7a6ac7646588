/*
 * Jackson Converter from a string to the LogLevel constant whose value field equals it, with
 * String and LogLevel reported as the input and output types.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.controller.rest.request.type.LogLevel;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogLevelEnumConverter implements Converter<String, LogLevel> {

    private static final Logger log = LoggerFactory.getLogger(LogLevelEnumConverter.class);

    @Override
    public LogLevel convert(String source) {
        // Comparison is exact and case-sensitive over the constants in declaration order; an
        // unrecognized level is logged as a warning and mapped to null rather than rejected.
        return Arrays.stream(LogLevel.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown LogLevel value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(LogLevel.class);
    }
}
