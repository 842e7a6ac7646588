/*
 * Models one inspection point of a template as a Jackson-mapped embeddable Couchbase model, whose
 * constructor tags it with the inspection-point-template document type. Its three conflict methods
 * each build a fresh set of serialized JSON key names (for example assessmentlist_id, not
 * assessmentListId) and merge in the superclass set where they extend it. The labelvalues and
 * fileattachments keys appear in none of the sets built here.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.AssessmentListIdDeserializer;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(
        callSuper = true
)
@EqualsAndHashCode(
        callSuper = true
)
@JsonIgnoreProperties(
        ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionPointTemplate extends AbstractCouchbaseEmbeddableModel implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String title;

    protected String description;

    protected String comment;

    /**
     * The string representing the deadline of an inspection point.
     */
    protected String deadline;

    protected String measure;

    protected String responsible;

    /**
     * A primitive int, so it defaults to 0 and is never null; NON_ABSENT only drops null or absent
     * values, so it is always written.
     */
    protected int type;

    /**
     * Read through a custom deserializer rather than plain string binding; conflict sets refer to
     * it by this JSON key.
     */
    @JsonProperty("assessmentlist_id")
    @JsonDeserialize(using = AssessmentListIdDeserializer.class)
    protected String assessmentListId;

    @JsonProperty("assessment_id")
    protected String assessmentId;

    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;

    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;



    /**
     * Passing the document type to the superclass is the only way this class sets it.
     */
    public InspectionPointTemplate() {
        super(CouchbaseDocumentType.INSPECTION_POINT_TEMPLATE);
    }



    /**
     * The nine keys are combined with the superclass keys; Sets.newHashSet returns a mutable set,
     * so addAll works and duplicates collapse.
     */
    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        Set<String> fields = Sets.newHashSet(
                "title",
                "description",
                "assessmentlist_id",
                "assessment_id",
                "comment",
                "measure",
                "deadline",
                "responsible",
                "type"
        );

        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }



    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }



    /**
     * Uses the same nine keys as the local-win set, again merged with the superclass set.
     */
    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        Set<String> fields = Sets.newHashSet(
                "title",
                "description",
                "assessmentlist_id",
                "assessment_id",
                "comment",
                "measure",
                "deadline",
                "responsible",
                "type"
        );

        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;
    }



    /**
     * Returns a new empty set without consulting the superclass, so any superclass ignore entries
     * are not carried over.
     */
    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        return new HashSet<>();
    }
}
