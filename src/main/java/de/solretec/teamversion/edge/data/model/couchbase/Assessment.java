/*
 * Models one assessment embedded in a Couchbase document, with JSON field names set through
 * Jackson annotations. Fields that are null are left out of the JSON, a "document_type" property
 * is dropped, and unknown properties are tolerated on read. When a conflict is resolved, the local
 * values of five named fields win, added to whatever the superclass declares. The other conflict
 * sets are taken unchanged from the superclass.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(value = {
        "document_type"
}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT )
public class Assessment extends AbstractCouchbaseEmbeddableModel implements Serializable {
    // isDefect is a primitive and so is never absent; it is always written, as false by default.
    protected static final long serialVersionUID = 1L;

    @JsonProperty("y_axe")
    protected Integer yAxe;

    @JsonProperty("x_axe")
    protected Integer xAxe;

    @JsonProperty("cqs_id")
    protected String cqsId;

    protected String title;

    protected String description;

    protected String color;

    @JsonProperty("dangerment_grade")
    protected Integer dangermentGrade = 0;

    @JsonProperty("is_defect")
    protected boolean isDefect;

    // The names are JSON property names, not Java field names, such as "dangerment_grade" for
    // dangermentGrade. description, x_axe and y_axe are not in this set. A fresh set is built on
    // each call, so adding to the result does not affect other callers.
    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {

        // Resolve conflict by using the local version of the assessment
        // by winning on conflict for following fields

        Set<String> fields = Sets.newHashSet(
                "cqs_id",
                "title",
                "color",
                "dangerment_grade",
                "is_defect"
        );

        fields.addAll(super.getLocalFieldsToWinOnConflict());

        return fields;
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

        return super.getFieldsToIgnoreOnConflict();
    }

    // Replaces Lombok's generated getter; a null grade, for example from JSON that sets it to
    // null, reads as 0.
    public Integer getDangermentGrade() {

        if (dangermentGrade == null) {
            return  0;
        }

        return dangermentGrade;
    }

    // Compares content fields only; yAxe and xAxe are left out, so two assessments at different
    // positions but with equal content count as the same. A null argument gives false.
    public boolean isSameAssessment(Assessment assessment) {

        if (assessment == null) {
            return false;
        }

        return Objects.equals(cqsId, assessment.getCqsId()) &&
                Objects.equals(title, assessment.getTitle()) &&
                Objects.equals(description, assessment.getDescription()) &&
                Objects.equals(color, assessment.getColor()) &&
                Objects.equals(dangermentGrade, assessment.getDangermentGrade()) &&
                Objects.equals(isDefect, assessment.isDefect());
    }

}
