/*
 * Stores a preference as a key and a text value; setValue turns any object into its String.valueOf
 * form, and getValueAs turns that text back into a requested class.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solretec.teamversion.edge.common.Utils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One preference. The value is kept as plain text (the raw SQL writes such values too): booleans,
 * numbers, instants (ISO-8601) and locales as their string form, read back by conversion.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreferenceData {

    protected String key;

    @Setter(lombok.AccessLevel.NONE)
    protected String value;

    public void setValue(final Object value) {
        // For example, Boolean.TRUE is stored as "true" and 42 as "42".
        this.value = value == null ? null : String.valueOf(value);
    }

    public <T> T getValueAs(final Class<T> valueClass) {
        if (value == null) {
            return null;
        }
        // The value is always a String, so this shortcut applies only when String or a supertype
        // is requested; other classes go through the mapper, e.g. "true" to Boolean or "42" to
        // Integer.
        if (valueClass.isInstance(value)) {
            return valueClass.cast(value);
        }
        return Utils.getObjectMapper().convertValue(value, valueClass);
    }
}
