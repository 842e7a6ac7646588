/*
 * Spring converter that maps a string to the SizeVariant constant whose value field equals it.
 */
package de.solretec.teamversion.edge.common.converter;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

public class SizeVariantEnumConverter implements Converter<String, SizeVariant> {

    private static final Logger log = LoggerFactory.getLogger(SizeVariantEnumConverter.class);

    @Override
    public SizeVariant convert(String source) {
        // The first exact, case-sensitive match in declaration order wins; an unknown value is
        // logged as a warning and converted to null.
        return Arrays.stream(SizeVariant.values())
            .filter(v -> v.value.equals(source)
            )
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown SizeVariant value: {}", source);
                return null;
            });
    }
}
