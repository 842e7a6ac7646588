/*
 * Describes a two-axis matrix: a required size for each axis, plus optional per-axis labels and
 * titles. Lombok's Data generates the accessors, equals, hashCode and toString. The snake_case
 * keys on fields and setters keep the JSON names such as y_size. The NotNull checks apply only
 * when bean validation is run on the object.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.Setter;

@Data
public class MatrixData implements Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    @NotNull
    @Setter(onMethod = @__(@JsonProperty("y_size")))
    @JsonProperty("y_size")
    protected Integer ySize;

    @Setter(onMethod = @__(@JsonProperty("y_labels")))
    @JsonProperty("y_labels")
    protected List<String> yLabels;

    @Setter(onMethod = @__(@JsonProperty("y_title")))
    @JsonProperty("y_title")
    protected String yTitle;

    @NotNull
    @Setter(onMethod = @__(@JsonProperty("x_size")))
    @JsonProperty("x_size")
    protected Integer xSize;

    @Setter(onMethod = @__(@JsonProperty("x_labels")))
    @JsonProperty("x_labels")
    protected List<String> xLabels;

    @Setter(onMethod = @__(@JsonProperty("x_title")))
    @JsonProperty("x_title")
    protected String xTitle;

}
