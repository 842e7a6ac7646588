/*
 * Jackson Converter that turns a string into the LabelValue.Parent constant with an equal value
 * field, declaring String as input type and LabelValue.Parent as output type.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelValueParentEnumConverter implements Converter<String, LabelValue.Parent> {

    private static final Logger log = LoggerFactory.getLogger(LabelValueParentEnumConverter.class);

    @Override
    public LabelValue.Parent convert(String source) {
        // The constants are scanned in order and the first whose value equals the source
        // case-sensitively is returned; an unknown string only triggers a warning and yields null.
        return Arrays.stream(LabelValue.Parent.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown LabelValue.Parent value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(LabelValue.Parent.class);
    }
}
