/*
 * Describes an inspection point that is embedded in a Couchbase document and carries label values
 * and file attachments. Jackson maps its JSON keys, skips unknown ones and leaves out null fields
 * on output. The conflict-set overrides extend the base class sets by JSON key name, so that
 * during conflict handling local edits to the text and assessment fields win, and those keys are
 * removed when they are null.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionPoint extends AbstractCouchbaseEmbeddableModel implements HasFileAttachment, Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("assessmentlist_id")
    protected String assessmentListId;

    @JsonProperty("assessment_id")
    protected String assessmentId;

    protected String title;
    protected String description;
    protected String comment;

    /**
     * This overrides the class-level NON_ABSENT rule, so a null deadline is still written as an
     * explicit null instead of being left out.
     */
    @JsonInclude
    @JsonProperty("deadline")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant deadline;

    protected String measure;
    protected String responsible;
    /**
     * The field is primitive, so it is always written and defaults to 0 when the key is missing.
     */
    protected int type;

    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;

    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;

    public InspectionPoint() {
        super(CouchbaseDocumentType.INSPECTION_POINT);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // The entries are JSON keys, not Java field names (assessmentlist_id, not
        // assessmentListId). A new mutable set is built on every call, so callers may change it
        // without affecting later calls.
        Set<String> fields = Sets.newHashSet("title", "description", "assessmentlist_id", "assessment_id", "comment", "measure", "deadline", "responsible", "type");
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        // This holds the same nine keys as the local-wins set, while labelvalues and
        // fileattachments appear in neither set.
        Set<String> fields = Sets.newHashSet("title", "description", "assessmentlist_id", "assessment_id", "comment", "measure", "deadline", "responsible", "type");
        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;

    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Unlike the other overrides, this one ignores the superclass set entirely and always
        // returns an empty set.
        return new HashSet<>();
    }
}
