/*
 * Binds an action name and a free-form value sent by the client. The action string passes through
 * a converter into the Action enum, whose lowercase strings are the wire form. The value is kept
 * as whatever Jackson produced and is reshaped on demand by getValueAs with the shared
 * ObjectMapper.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.InvokeActionEnumConverter;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * An action the desktop app asks the backend to run, with its optional value.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvokeActionRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Read through the converter, so an unknown action becomes null and fails validation.
     */
    @NotNull
    @JsonDeserialize(converter = InvokeActionEnumConverter.class)
    protected Action action;

    /**
     * Untyped, so a JSON boolean arrives as Boolean and an object as a Map. Callers should use
     * getValueAs instead of casting.
     */
    protected Object value;

    /**
     * @return the value converted to the given type, null when no value was sent
     */
    public <T> T getValueAs(Class<T> type) {
        // convertValue passes the value through the mapper: a value of true with Boolean.class
        // gives Boolean.TRUE. A value that cannot become the type makes Jackson throw
        // IllegalArgumentException.
        return Utils.getObjectMapper().convertValue(value, type);
    }

    /**
     * Each constant pairs with the lowercase string that clients send and receive.
     */
    public enum Action {

        SET_APP_TYPE("set_app_type"),
        INVOKE_SIGN_OUT("invoke_sign_out"),
        SET_PERIODIC_REPLICATE_ENABLED("set_periodic_replicate_enabled"),
        INVOKE_WIPE_CURRENT_DATA("invoke_wipe_current_data"),
        INVOKE_APP_CLOSED_BY_USER("invoke_app_closed_by_user"),
        INVOKE_RECALCULATE_ALL_METADATA("invoke_recalculate_all_metadata");

        /**
         * The same string that getValue hands to Jackson.
         */
        public final String value;

        /**
         * JSON uses the lowercase wire string, not the constant name.
         */
        @JsonValue
        public String getValue() {
            return value;
        }

        Action(String value) {
            this.value = value;
        }
    }
}
