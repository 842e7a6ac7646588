/*
 * Extends the template store payload with import options: an external identifier, a
 * conflict-handling choice and a sample flag.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.solretec.teamversion.edge.common.converter.ImportConflictStrategyEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.type.ImportConflictStrategy;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and toString also cover the inherited template fields, not just the three declared
 * here.
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class InspectionListTemplateImportRequest extends InspectionListTemplateStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Required and non-blank; read from JSON key cqs_id but from XML element id.
     */
    @NotBlank
    @JsonProperty("cqs_id")
    @JacksonXmlProperty(localName = "id")
    protected String cqsId;

    /**
     * The strategy is built from the raw JSON value by the named converter rather than by
     * Jackson's default enum mapping.
     */
    @JsonDeserialize(converter = ImportConflictStrategyEnumConverter.class)
    protected ImportConflictStrategy handleConflict;

    @JsonProperty("is_sample_document")
    protected Boolean isSampleDocument;

}
