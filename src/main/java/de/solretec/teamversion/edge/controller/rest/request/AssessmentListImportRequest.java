/*
 * Jackson binding for a whole assessment list, read from XML rooted at assessmentlist or from
 * JSON. Each nested assessment binds through AssessmentImportRequest. The conflict strategy is
 * read through its own converter.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import de.solretec.teamversion.edge.common.converter.ImportConflictStrategyEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.type.ImportConflictStrategy;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * An assessment list read from a sample XML file; same XML shape as XmlAssessmentList.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "assessmentlist")
public class AssessmentListImportRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * JSON reads it from "cqs_id", but XML binds the element "id" to this field.
     */
    @JsonProperty("cqs_id")
    @JacksonXmlProperty(localName = "id")
    protected String cqsId;

    /**
     * title and language have no name annotations, so they bind to keys and elements spelled like
     * the field names.
     */
    protected String title;

    /**
     * The type values are kept as plain strings; nothing in this class checks them.
     */
    @JsonProperty("assessment_list_type")
    @JacksonXmlProperty(localName = "assessment_list_type")
    protected String assessmentListType;

    protected String language;

    @JsonProperty("document_type")
    @JacksonXmlProperty(localName = "document_type")
    protected String documentType;

    @JsonProperty("eloquent_type")
    @JacksonXmlProperty(localName = "eloquent_type")
    protected String eloquentType;

    @JsonProperty("template_id")
    @JacksonXmlProperty(localName = "template_id")
    protected String templateId;

    /**
     * Boxed Boolean, so a missing flag stays null, unlike the primitive is_defect of
     * AssessmentImportRequest.
     */
    @JsonProperty("is_sample_document")
    @JacksonXmlProperty(localName = "is_sample_document")
    protected Boolean isSampleDocument;

    @JsonProperty("is_user_template")
    @JacksonXmlProperty(localName = "is_user_template")
    protected Boolean isUserTemplate;

    /**
     * In XML the list is a wrapper element, assessments, holding repeated assessment elements; in
     * JSON it is the array under assessments.
     */
    @JsonProperty("assessments")
    @JacksonXmlElementWrapper(localName = "assessments")
    @JacksonXmlProperty(localName = "assessment")
    protected List<AssessmentImportRequest> assessments;

    /**
     * Parsed through the custom converter rather than Jackson's default enum mapping.
     */
    @JsonDeserialize(converter = ImportConflictStrategyEnumConverter.class)
    protected ImportConflictStrategy handleConflict;
}
