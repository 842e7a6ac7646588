/*
 * Spring converter that resolves a sort direction by constant name rather than by a value field,
 * so input is matched against the enum names themselves.
 */
package de.solretec.teamversion.edge.common.converter;

import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

/**
 * Converter converting String to PaginatorParams.Direction, falling back to DESC for unknown values
 */
public final class PaginatorDirectionEnumConverter implements Converter<String, PaginatorParams.Direction> {

    private static final Logger log = LoggerFactory.getLogger(PaginatorDirectionEnumConverter.class);

    @Override
    public PaginatorParams.Direction convert(String source) {
        try {
            // Upper-casing first makes matching case-insensitive, so "desc" resolves to DESC.
            return PaginatorParams.Direction.valueOf(source.toUpperCase());
        } catch (IllegalArgumentException e) {
            // valueOf throws for any name outside the enum, and that case is logged before the
            // fallback is returned.
            log.warn("Unknown PaginatorParams.Direction value: {}", source);
            return PaginatorParams.Direction.DESC;
        }
    }
}
