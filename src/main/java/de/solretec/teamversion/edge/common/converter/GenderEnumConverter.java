/*
 * Jackson Converter that resolves a string to the Gender constant carrying the same value field,
 * declaring String as its input type and Gender as its output type.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.Gender;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenderEnumConverter implements Converter<String, Gender> {

    private static final Logger log = LoggerFactory.getLogger(GenderEnumConverter.class);

    @Override
    public Gender convert(String source) {
        // The first constant whose value equals the source exactly, case included, is returned;
        // otherwise the miss is logged at warn level and null is returned.
        return Arrays.stream(Gender.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown Gender value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Gender.class);
    }
}
