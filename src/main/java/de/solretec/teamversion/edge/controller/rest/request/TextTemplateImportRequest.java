/*
 * Carries the fields of a text template import request bound from JSON, with Lombok generating
 * accessors, equality and a builder; text and the snake_case cqs_id key are marked not blank.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.ImportConflictStrategyEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.type.ImportConflictStrategy;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TextTemplateImportRequest implements Serializable {
    protected static final long serialVersionUID = 1L;


    @NotBlank
    protected String text;


    protected String group;


    protected String language;


    @NotBlank
    @JsonProperty("cqs_id")
    protected String cqsId;


    /**
     * Turning the incoming value into the enum is delegated to the named converter, not to default
     * enum handling.
     */
    @JsonDeserialize(converter = ImportConflictStrategyEnumConverter.class)
    protected ImportConflictStrategy handleConflict;


    @JsonProperty("is_sample_document")
    protected Boolean isSampleDocument;
}
