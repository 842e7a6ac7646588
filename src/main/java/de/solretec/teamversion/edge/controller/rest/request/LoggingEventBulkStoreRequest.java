/*
 * Binds a batch of client log events. The outer list must be present, and each event is validated
 * on its own. Inside an event, level and message bind to fields. Every other key is caught by the
 * any-setter into an insertion-ordered map and written back at top level by the any-getter, so the
 * event round-trips with its extra keys.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.LogLevelEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.type.LogLevel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Several client log events at once.
 */
@Data
public class LoggingEventBulkStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotNull
    protected List<@Valid LoggingEventStoreRequest> messages;

    /**
     * One client log event. It is stored whole as the JSON payload of a logging event, so keys
     * other than level and message are kept as they came.
     */
    @Data
    public static class LoggingEventStoreRequest implements Serializable {

        protected static final long serialVersionUID = 1L;

        /**
         * Read through the converter, so an unknown level becomes null instead of failing.
         */
        @JsonDeserialize(converter = LogLevelEnumConverter.class)
        protected LogLevel level;

        protected String message;

        /**
         * LinkedHashMap keeps keys in arrival order, so the written payload lists them as the
         * client sent them.
         */
        protected Map<String, Object> properties = new LinkedHashMap<>();

        @JsonAnySetter
        public void setProperty(String key, Object value) {
            // A repeated key replaces the earlier value.
            properties.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getProperties() {
            return properties;
        }
    }
}
