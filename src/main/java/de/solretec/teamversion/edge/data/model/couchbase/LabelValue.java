/*
 * Holds one label/value pair with metadata on who may edit each side, which parent kind it belongs
 * to and whether it is a template. Lombok generates the accessors, and equals, hashCode and
 * toString include superclass state. Each setter repeats its field's snake_case JSON key, so
 * reading and writing use the same names. The two nested enums are written as their lowercase
 * strings, while reading them goes through the converters attached to the fields. Unknown JSON
 * keys are ignored on input.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.LabelValueEditableByEnumConverter;
import de.solretec.teamversion.edge.common.converter.LabelValueParentEnumConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class LabelValue extends AbstractCouchbaseEmbeddableModel implements Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    /**
     * A bare JsonInclude means ALWAYS, so the label key is written even when it is null.
     */
    @JsonInclude
    protected String label;

    /**
     * Like label, this key is always written, null or not.
     */
    @JsonInclude
    protected String value;

    /**
     * Defaults to "text" whenever the key is missing from the input or the object is built in code
     * without a value.
     */
    @Setter(onMethod = @__(@JsonProperty("value_type")))
    @JsonProperty("value_type")
    protected String valueType = "text";

    @Setter(onMethod = @__(@JsonProperty("label_res")))
    @JsonProperty("label_res")
    protected String labelRes;

    @Setter(onMethod = @__({@JsonProperty("value_editable_by"), @JsonDeserialize(
            converter = LabelValueEditableByEnumConverter.class)}))
    @JsonProperty("value_editable_by")
    @JsonDeserialize(converter = LabelValueEditableByEnumConverter.class)
    protected EditableBy valueEditableBy;

    @Setter(onMethod = @__({@JsonProperty("label_editable_by"), @JsonDeserialize(
            converter = LabelValueEditableByEnumConverter.class)}))
    @JsonProperty("label_editable_by")
    @JsonDeserialize(converter = LabelValueEditableByEnumConverter.class)
    protected EditableBy labelEditableBy;

    @Setter(onMethod = @__({@JsonProperty("parent_is"), @JsonDeserialize(
            converter = LabelValueParentEnumConverter.class)}))
    @JsonProperty("parent_is")
    @JsonDeserialize(converter = LabelValueParentEnumConverter.class)
    protected Parent parentIs;

    /**
     * Lombok drops the "is" prefix for boolean accessors (isTemplate() and setTemplate()), so the
     * explicit key on the field and on the setter keeps the JSON name is_template.
     */
    @Setter(onMethod = @__(@JsonProperty("is_template")))
    @JsonProperty("is_template")
    protected boolean isTemplate;

    /**
     * The generated constructor takes the wire string for each constant; for example,
     * INSPECTION_ITEMS is written as "inspection_items".
     */
    @AllArgsConstructor
    public enum EditableBy {

        COMPANIES("companies"), INSPECTION_ITEMS("inspection_items"), INSPECTION_LIST_TEMPLATES(
                "inspection_list_templates"),
        INSPECTION_LISTS("inspection_lists"), INSPECTIONS("inspections"), INSPECTION_POINT_TEMPLATES(
                "inspection_point_templates"),
        INSPECTION_POINTS("inspection_points"), INVENTORY_ITEMS("inventory_items"), PRODUCTS("products");

        public final String value;

        /**
         * JsonValue makes Jackson write the constant as this string rather than its enum name.
         */
        @JsonValue
        public String getValue() {
            return value;
        }


    }

    /**
     * Written the same way as EditableBy; for example, PROXY becomes "proxy".
     */
    @AllArgsConstructor
    public enum Parent {

        OWNER("owner"), PROXY("proxy"), USER("user"), VIEWER("viewer");

        public final String value;

        @JsonValue
        public String getValue() {
            return value;
        }


    }

}
