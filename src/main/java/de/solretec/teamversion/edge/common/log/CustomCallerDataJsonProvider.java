/*
 * Logstash Logback JSON provider that adds a log_point field locating the code that issued each
 * log event, built from the first frame of the event's caller data.
 */
package de.solretec.teamversion.edge.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import net.logstash.logback.composite.AbstractFieldJsonProvider;
import net.logstash.logback.composite.JsonWritingUtils;

public class CustomCallerDataJsonProvider extends AbstractFieldJsonProvider<ILoggingEvent> {

    public static final String FIELD_NAME = "log_point";

    @Override
    public void writeTo(final JsonGenerator generator, final ILoggingEvent event) throws IOException {
        final var callerData = extractCallerData(event);
        // Events without caller data get no log_point field at all, rather than an empty one.
        if (callerData == null) {
            return;
        }

        final var className = callerData.getClassName();
        final var methodName = callerData.getMethodName();
        final var fileName = callerData.getFileName();
        final var line = callerData.getLineNumber();

        // Produces text such as 'Foo.java(42): com.example.Foo.bar(...)', with the file name first
        // and the fully qualified class name after the line number.
        final var logPoint = String.format("%s(%d): %s.%s(...)", fileName, line, className, methodName);

        JsonWritingUtils.writeStringField(generator, FIELD_NAME, logPoint);
    }

    protected StackTraceElement extractCallerData(final ILoggingEvent event) {
        final var ste = event.getCallerData();
        if (ste == null || ste.length == 0) {
            return null;
        }

        return ste[0];
    }

}
