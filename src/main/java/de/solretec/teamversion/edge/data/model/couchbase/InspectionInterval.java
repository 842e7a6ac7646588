/*
 * Holds an inspection interval as a unit plus a count, and reports it as empty when either part is
 * missing. The unit is read from JSON through a converter. It is written back through the enum's
 * @JsonValue getter, so a unit is serialized as its lowercase string, such as "month", rather than
 * as the constant name MONTH.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.InspectionIntervalUnitEnumConverter;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An inspection interval such as 6 months. An interval missing unit or value is empty.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionInterval implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonDeserialize(converter = InspectionIntervalUnitEnumConverter.class)
    protected Unit unit;
    protected Integer value;

    /**
     * Jackson ignores this method, so it is not written out as an "empty" property. For unit MONTH
     * with a null value it returns true.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return unit == null || value == null;
    }

    public enum Unit {
        DAY("day"),
        WEEK("week"),
        MONTH("month"),
        YEAR("year");

        /**
         * The string each constant is written as, through getValue.
         */
        public final String value;

        @JsonValue
        public String getValue() {
            return value;
        }

        Unit(final String value) {
            this.value = value;
        }
    }
}
