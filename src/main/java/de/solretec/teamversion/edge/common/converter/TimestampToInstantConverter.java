/*
 * Jackson Converter that turns an epoch-millisecond Long into an Instant.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import java.time.Instant;

public final class TimestampToInstantConverter implements Converter<Long, Instant> {

    @Override
    public Instant convert(Long value) {
        // Zero stands for no timestamp and maps to null, so the epoch instant itself is never
        // produced. For example, 1500 gives 1.5 seconds after the epoch.
        if (value == 0) return null;

        return Instant.ofEpochMilli(value);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Long.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Instant.class);
    }
}
