/*
 * Jackson Converter mapping a string to the LabelValue.EditableBy constant whose value field
 * matches it; getInputType and getOutputType declare the String and LabelValue.EditableBy types.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelValueEditableByEnumConverter implements Converter<String, LabelValue.EditableBy> {

    private static final Logger log = LoggerFactory.getLogger(LabelValueEditableByEnumConverter.class);

    @Override
    public LabelValue.EditableBy convert(String source) {
        // Matching is exact and case-sensitive, stopping at the first constant in declaration
        // order. With no match, the input is logged at warn level and null comes back in place of
        // a constant.
        return Arrays.stream(LabelValue.EditableBy.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown LabelValue.EditableBy value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(LabelValue.EditableBy.class);
    }
}
