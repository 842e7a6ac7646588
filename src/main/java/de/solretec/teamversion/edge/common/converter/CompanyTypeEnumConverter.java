/*
 * Jackson Converter from a string to the Company.Type constant whose value field matches it, with
 * the String and Company.Type types reported to Jackson through getInputType and getOutputType.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.Company;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyTypeEnumConverter implements Converter<String, Company.Type> {

    private static final Logger log = LoggerFactory.getLogger(CompanyTypeEnumConverter.class);

    @Override
    public Company.Type convert(String source) {
        // Lookup is a linear scan with exact, case-sensitive equals. When nothing matches, a
        // warning records the input and null is returned, so callers see a missing type rather
        // than an exception.
        return Arrays.stream(Company.Type.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown Company.Type value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Company.Type.class);
    }
}
