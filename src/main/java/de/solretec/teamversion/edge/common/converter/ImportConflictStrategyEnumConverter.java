/*
 * Jackson Converter that turns a string into the ImportConflictStrategy constant with an equal
 * value field; getInputType and getOutputType announce String and ImportConflictStrategy as the
 * two sides.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.controller.rest.request.type.ImportConflictStrategy;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportConflictStrategyEnumConverter implements Converter<String, ImportConflictStrategy> {

    private static final Logger log = LoggerFactory.getLogger(ImportConflictStrategyEnumConverter.class);

    @Override
    public ImportConflictStrategy convert(String source) {
        // Values are compared with case-sensitive equals in declaration order. A string matching
        // no constant is logged as a warning and yields null, so a missing strategy must be
        // handled wherever the result is used.
        return Arrays.stream(ImportConflictStrategy.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown ImportConflictStrategy value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(ImportConflictStrategy.class);
    }
}
