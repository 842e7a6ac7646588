/*
 * Jackson Converter that turns an Instant into its epoch-millisecond count as a Long, passing null
 * through as null.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantToTimestampConverter implements Converter<Instant, Long> {

    private static final Logger log = LoggerFactory.getLogger(InstantToTimestampConverter.class);

    @Override
    public Long convert(Instant value) {
        if (value == null) return null;

        // Sub-millisecond detail is dropped, so an Instant 1 second and 1.5 ms after the epoch
        // gives 1001.
        return value.toEpochMilli();
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Instant.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Long.class);
    }
}
