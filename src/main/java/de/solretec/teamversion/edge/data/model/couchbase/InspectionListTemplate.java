/*
 * Inspection list template document holding a title, language, grouping, logo, label values and
 * nested section templates, read from and written to snake_case JSON, with its document type set
 * by the constructor. Its conflict overrides name fields by JSON key: the local copy wins for most
 * descriptive keys, many of the same keys are removed when null, and inspectionsections is the one
 * key skipped. Remote-win keys come only from the superclass.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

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
@IgnoreOnSerializeToDb(value = "childEloquentTypes")
public class InspectionListTemplate extends AbstractCouchbaseModel implements HasLogoAttachment, Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("cqs_id")
    protected String cqsId;
    @JsonProperty("id_template")
    protected String idTemplate;
    @JsonProperty("child_eloquent_types")
    protected List<String> childEloquentTypes = List.of("inspection_lists");
    protected String title;
    protected String description;
    @JsonInclude
    @JsonProperty("language")
    protected String language;
    protected String group;
    @JsonProperty("package")
    protected String packageName;
    @JsonProperty("is_user_template")
    protected Boolean isUserTemplate;
    @JsonProperty("instances_not_editable")
    protected Boolean instancesNotEditable;
    @JsonProperty("title_labelvalues")
    protected String titleLabelValues;
    @JsonInclude
    protected LogoAttachment logo;

    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    @JsonProperty("inspectionsections")
    protected List<InspectionSectionTemplate> inspectionSections;
    @JsonProperty("assessment_list_type")
    protected String assessmentListType;

    @JsonIgnore
    public boolean isUserTemplate() {
        return isUserTemplate != null && isUserTemplate;
    }

    public InspectionListTemplate() {
        super(CouchbaseDocumentType.INSPECTION_LIST_TEMPLATE);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // cqs_id, title and logo win locally here but are not in the remove-when-null set below,
        // so only the other listed keys may be dropped when null. The superclass's keys are added
        // after these.
        Set<String> fields = Sets.newHashSet("cqs_id", "title", "description", "group", "logo", "id_template",
                "inspection_item_id", "language", "package", "instances_not_editable", "is_user_template",
                "title_labelvalues", "most_dangerous_assessment", "earliest_deadline", "count_dangerous_assessments");
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        // A key present both here and in the local-win set, such as language, is covered by both
        // rules.
        Set<String> fields = Sets.newHashSet("description", "group", "id_template",
                "inspection_item_id", "language", "package", "instances_not_editable", "is_user_template",
                "title_labelvalues", "inspectionsections", "most_dangerous_assessment", "earliest_deadline",
                "count_dangerous_assessments");
        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;
    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Replaces rather than extends the superclass's ignored keys, so the parent's ignore rules
        // do not apply here. inspectionsections is also listed in the remove-when-null set above.
        return Sets.newHashSet("inspectionsections");
    }

}
