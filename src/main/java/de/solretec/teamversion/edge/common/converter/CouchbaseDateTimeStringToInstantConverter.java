package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts date-time strings stored in Couchbase to an Instant, reading them as Europe/Berlin local time
 */
public final class CouchbaseDateTimeStringToInstantConverter implements Converter<String, Instant> {

    private static final Logger log = LoggerFactory.getLogger(CouchbaseDateTimeStringToInstantConverter.class);

    private final DateTimeFormatter formatter;

    public CouchbaseDateTimeStringToInstantConverter() {
        // Bracketed sections are optional. The optional ":ss" suffix lets "yyyy-MM-dd HH:mm:ss"
        // and "dd.MM.yyyy HH:mm:ss" parse too; seconds default to zero otherwise.
        formatter = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ofPattern("[yyyy-MM-dd HH:mm][dd.MM.yyyy HH:mm][yyyy-MM-dd'T'HH:mm:ss.SSSX][yyyy-MM-dd'T'HH:mm:ssX]"))
            .optionalStart().appendPattern(":ss").optionalEnd()
            .toFormatter();
    }

    @Override
    public Instant convert(String value) {
        if (Strings.isBlank(value)) return null;

        // Any parse failure is logged and yields null, just as blank input does above.
        try {
            LocalDateTime ldt = LocalDateTime.parse(value, formatter);
            // The parsed time is read as Berlin wall time. 10:00 becomes 09:00Z in winter (UTC+1)
            // and 08:00Z in summer (UTC+2).
            ZonedDateTime zdt = ldt.atZone(ZoneId.of("Europe/Berlin"));

            return zdt.toInstant();
        } catch (Exception e) {
            log.warn("Error converting string '{}' to Instant date. Error {}", value, e.toString());
            return null;
        }
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Instant.class);
    }
}
