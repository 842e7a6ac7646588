/*
 * Embedded assessment list of an inspection list, mapped to and from snake_case JSON, with its
 * document type fixed by the constructor. Four overrides name, by JSON key, which fields a
 * conflict merge takes from the remote copy, drops when null, skips, or keeps locally.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionListAssessmentList extends AbstractCouchbaseEmbeddableModel implements Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("assessment_list_type")
    protected String assessmentListType;
    @JsonProperty("assessmentlist_id")
    protected String assessmentListId;
    @JsonProperty("cqs_id")
    protected String cqsId;
    @JsonProperty("is_user_template")
    protected Boolean isUserTemplate;
    @JsonProperty("is_matrix")
    protected Boolean isMatrix;
    @JsonProperty("matrix_data")
    protected MatrixData matrixData;
    @JsonProperty("template_id")
    protected String templateId;
    protected String title;
    protected String language;

    protected List<Assessment> assessments;

    public InspectionListAssessmentList() {
        super(CouchbaseDocumentType.INSPECTION_LIST_ASSESSMENT_LIST);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        return super.getLocalFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        // Both matrix keys win remotely, and the parent's remote-win keys are added to this new
        // set.
        Set<String> fields = Sets.newHashSet("is_matrix", "matrix_data");
        fields.addAll(super.getRemoteFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        return super.getFieldsToRemoveWhenNullOnConflict();
    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Returns only "assessments" and does not merge in the superclass's ignored keys, unlike
        // the remote-win override above.
        return Sets.newHashSet("assessments");
    }
}
