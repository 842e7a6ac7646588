/*
 * Jackson-mapped Couchbase document holding a titled list of assessments plus template, matrix and
 * language settings. The constructor tags each instance with the assessment-list document type
 * through the base model. The conflict hooks reuse the base model's field sets, except the ignore
 * set, which keeps the embedded assessment list out of conflict handling.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * When written, null fields are omitted; when read, "db_version" and any unknown JSON properties
 * are skipped.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(value = "db_version", ignoreUnknown = true)
public class AssessmentList extends AbstractCouchbaseModel implements Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("assessment_list_type")
    protected String assessmentListType;
    @JsonProperty("cqs_id")
    protected String cqsId;
    @JsonProperty("is_user_template")
    protected Boolean isUserTemplate;
    @JsonProperty("is_matrix")
    protected Boolean isMatrix;
    @JsonProperty("matrix_data")
    protected MatrixData matrixData;
    @JsonProperty("is_sample_document")
    protected Boolean isSampleDocument;
    protected String title;
    @JsonInclude
    @JsonProperty("language")
    protected String language;
    @JsonProperty("template_id")
    protected String templateId;
    protected List<Assessment> assessments;

    public AssessmentList() {
        super(CouchbaseDocumentType.ASSESSMENT_LIST);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        return super.getLocalFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        return super.getFieldsToRemoveWhenNullOnConflict();
    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // A new mutable set is built on each call, so callers can change it without affecting
        // later calls. It names the Java field "assessments", which has no @JsonProperty rename.
        return Sets.newHashSet("assessments");
    }

    @JsonIgnore
    public boolean isUserTemplate() {
        // The wrapper field may be null, and null counts as false. @JsonIgnore keeps this boolean
        // accessor out of JSON, so the field is serialized only as "is_user_template".
        return isUserTemplate != null && isUserTemplate;
    }
}
