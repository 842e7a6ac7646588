/*
 * Binds one inspection point of a section edit and drops undeclared keys. Plain fields use their
 * Java names as JSON keys. Assessment ids, label values and attachments use snake_case or
 * run-together keys. Label values are validated per element through @Valid, while attachments bind
 * straight into the stored model type with no validation.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import javax.validation.Valid;

import lombok.Data;

/**
 * A point inside a section update; matched with the stored point by _id. The names equal the
 * InspectionPoint model's. File attachments are only read for the ones marked to be copied.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionPointUpdateRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * The underscore is part of the name, so the JSON key is "_id" as well.
     */
    protected String _id;

    @JsonProperty("assessmentlist_id")
    protected String assessmentListId;

    @JsonProperty("assessment_id")
    protected String assessmentId;

    protected String title;

    protected String description;

    protected String comment;

    /**
     * The converter parses incoming text; the pattern and Berlin zone shape the written form.
     */
    @JsonProperty("deadline")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant deadline;

    protected String measure;

    protected String responsible;

    /**
     * This is a primitive, so a missing type binds as 0, not null.
     */
    protected int type;

    @JsonProperty("labelvalues")
    protected List<@Valid LabelValueStoreRequest> labelValues;

    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;
}
