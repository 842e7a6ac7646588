/*
 * Jackson Converter from a string to the InspectionInterval.Unit constant whose value field equals
 * it, reporting String and InspectionInterval.Unit to Jackson as input and output types.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionIntervalUnitEnumConverter implements Converter<String, InspectionInterval.Unit> {

    private static final Logger log = LoggerFactory.getLogger(InspectionIntervalUnitEnumConverter.class);

    @Override
    public InspectionInterval.Unit convert(String source) {
        // Each constant is checked in declaration order with exact, case-sensitive equality and
        // the first hit wins. When there is none, the method warns with the raw input and returns
        // null instead of throwing.
        return Arrays.stream(InspectionInterval.Unit.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown InspectionInterval.Unit value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(InspectionInterval.Unit.class);
    }
}
