/*
 * Logstash Logback provider that writes the level field under the parent provider's field name,
 * but with lowercase names from a custom scheme instead of Logback's own level strings.
 */
package de.solretec.teamversion.edge.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import net.logstash.logback.composite.JsonWritingUtils;
import net.logstash.logback.composite.loggingevent.LogLevelJsonProvider;

public class CustomLogLevelJsonProvider extends LogLevelJsonProvider {

    protected static final String DEBUG = "debug";
    protected static final String ERROR = "error";
    protected static final String INFO = "info";
    protected static final String WARNING = "warning";

    @Override
    public void writeTo(final JsonGenerator generator, final ILoggingEvent event) throws IOException {
        JsonWritingUtils.writeStringField(generator, getFieldName(), getCustomLogLevel(event));
    }

    // map default logback scheme onto our custom scheme
    protected String getCustomLogLevel(final ILoggingEvent event) {
        // ALL keeps Logback's own text, TRACE is folded into debug, WARN becomes warning, and any
        // other level, such as OFF, is written as an empty string.
        if (event.getLevel() == Level.ALL) {
            return Level.ALL.toString();
        } else if (event.getLevel() == Level.DEBUG) {
            return DEBUG;
        } else if (event.getLevel() == Level.ERROR) {
            return ERROR;
        } else if (event.getLevel() == Level.INFO) {
            return INFO;
        } else if (event.getLevel() == Level.WARN) {
            return WARNING;
        } else if (event.getLevel() == Level.TRACE) {
            return DEBUG;
        }

        return ""; // unknown level
    }

}
