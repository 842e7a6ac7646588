/*
 * Binds one section of an inspection list template together with its points, and drops unknown
 * keys at both levels. Points are validated element by element, and so are each point's label
 * values. A bad label value anywhere therefore fails the whole template. Unlike in the update
 * requests, the point deadline stays raw text here.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.AssessmentListIdDeserializer;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;

import lombok.Data;

/**
 * A section of an inspection list template. The JSON names equal the InspectionSectionTemplate
 * model's, since the whole template request is mapped into it as JSON.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionSectionTemplateStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * The underscore is part of the name, so the JSON key is "_id".
     */
    protected String _id;

    protected String title;

    protected String description;

    @JsonProperty("inspectionpoints")
    protected List<@Valid InspectionPointTemplateStoreRequest> inspectionPoints;

    /**
     * A point of the section; the JSON names equal the InspectionPointTemplate model's.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InspectionPointTemplateStoreRequest implements Serializable {

        protected static final long serialVersionUID = 1L;

        protected String _id;

        protected String title;

        protected String description;

        protected String comment;

        /**
         * A plain string, not parsed into an Instant, so it is kept in whatever format the client
         * sends.
         */
        protected String deadline;

        protected String measure;

        protected String responsible;

        /**
         * This is a primitive, so a missing type binds as 0.
         */
        protected int type;

        @JsonProperty("assessmentlist_id")
        @JsonDeserialize(using = AssessmentListIdDeserializer.class)
        protected String assessmentListId;

        @JsonProperty("assessment_id")
        protected String assessmentId;

        @JsonProperty("labelvalues")
        protected List<@Valid LabelValueStoreRequest> labelValues;
    }
}
