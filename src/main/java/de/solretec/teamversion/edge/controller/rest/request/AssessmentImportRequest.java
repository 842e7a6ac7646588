/*
 * Jackson binding for one assessment, read either from JSON with snake_case keys or from XML
 * elements of the same names. Unknown keys are ignored in both formats.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * One assessment of an imported list. The Java names equal the Assessment model's, since they are
 * copied onto it by name.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssessmentImportRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * JSON reads it from "cqs_id", but XML binds the element "id" to this field.
     */
    @JsonProperty("cqs_id")
    @JacksonXmlProperty(localName = "id")
    protected String cqsId;

    protected String title;

    protected String description;

    protected String color;

    /**
     * Integer, so a missing grade stays null rather than becoming 0.
     */
    @JsonProperty("dangerment_grade")
    @JacksonXmlProperty(localName = "dangerment_grade")
    protected Integer dangermentGrade;

    /**
     * Primitive, so a missing is_defect reads as false.
     */
    @JsonProperty("is_defect")
    @JacksonXmlProperty(localName = "is_defect")
    protected boolean isDefect;

    /**
     * The wire names are set explicitly so they do not depend on the accessor names that Lombok
     * derives from xAxe and yAxe.
     */
    @JsonProperty("x_axe")
    @JacksonXmlProperty(localName = "x_axe")
    protected Integer xAxe;

    @JsonProperty("y_axe")
    @JacksonXmlProperty(localName = "y_axe")
    protected Integer yAxe;
}
