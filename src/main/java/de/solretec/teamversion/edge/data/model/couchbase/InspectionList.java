/*
 * Couchbase document model for an inspection list, read and written with Jackson under snake_case
 * JSON names. Linked objects (most dangerous assessment, inspection item, inspection) are held
 * next to their id fields, and the custom setters keep each id in step with its object.
 * refreshChannels builds sync channels from the inspection item, its inspection and that
 * inspection's inspector and team, so those linked objects must be attached before it is called.
 * The four conflict methods return JSON field names that decide how a local and a remote copy are
 * merged.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({
        "mostDangerousAssessment",
        "inspectionItem",
        "inspection",
})
public class InspectionList extends AbstractCouchbaseModel implements HasLogoAttachment, Serializable {
    private static final Logger log = LoggerFactory.getLogger(InspectionList.class);
    @Serial
    protected static final long serialVersionUID = 1L;


    @JsonProperty("inspection_item_id")
    protected String inspectionItemId;
    @JsonProperty("customer_id")
    protected String customerId;
    @JsonProperty("inspector_id")
    protected Long inspectorId;
    // A bare @JsonInclude means ALWAYS, so this field is written even when null, overriding the
    // class-level NON_ABSENT.
    @JsonInclude
    @JsonProperty("id_template")
    protected String idTemplate;
    protected String title;
    protected String description;
    @JsonInclude
    @JsonProperty("language")
    protected String language;
    protected String group;
    @JsonProperty("package")
    protected String packageName;
    @JsonProperty("instances_not_editable")
    protected Boolean instancesNotEditable;
    // Read through the converter, but written as "yyyy-MM-dd HH:mm:ss" in Europe/Berlin local time
    // with no offset in the string.
    @JsonInclude
    @JsonProperty("inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDate;
    @JsonInclude
    @JsonProperty("earliest_deadline")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant earliestDeadline;
    // Only the id is serialized here; setMostDangerousAssessment keeps it matched to the linked
    // object.
    @JsonInclude
    @JsonProperty("most_dangerous_assessment")
    protected String mostDangerousAssessmentId;
    @JsonInclude
    @JsonProperty("count_dangerous_assessments")
    protected Integer dangerousAssessmentsCount;

    @JsonInclude
    protected LogoAttachment logo;

    @JsonProperty("assessmentlists")
    protected List<InspectionListAssessmentList> assessmentLists;
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    @JsonProperty("inspectionsections")
    protected List<InspectionSection> inspectionSections;
    // This object is paired with mostDangerousAssessmentId, which its setter fills from it.
    @JsonProperty("object_most_dangerous_assessment")
    protected Assessment mostDangerousAssessment;
    @JsonProperty("inspection_item")
    protected InspectionItem inspectionItem;
    @JsonProperty("inspection")
    protected Inspection inspection;

    public InspectionList() {
        super(CouchbaseDocumentType.INSPECTION_LIST);
    }

    // Passing null clears both the object and its id.
    public void setMostDangerousAssessment(final Assessment assessment) {
        this.mostDangerousAssessment = assessment;
        this.mostDangerousAssessmentId = assessment != null ? assessment.get_id() : null;
    }

    // An existing list is appended to in place, so it must be mutable; a new ArrayList is created
    // and stored only when the list is null.
    public void addAssessmentList(final InspectionListAssessmentList assessmentList) {
        List<InspectionListAssessmentList> assessmentLists = Optional.ofNullable(getAssessmentLists()).orElse(new ArrayList<>());
        assessmentLists.add(assessmentList);
        setAssessmentLists(assessmentLists);
    }

    public void addInspectionSection(final InspectionSection inspectionSection) {
        List<InspectionSection> inspectionSections = Optional.ofNullable(getInspectionSections()).orElse(new ArrayList<>());
        inspectionSections.add(inspectionSection);
        setInspectionSections(inspectionSections);
    }

    // Passing null clears both the linked item and inspectionItemId.
    public void setInspectionItem(final InspectionItem inspectionItem) {
        this.inspectionItem = inspectionItem;
        this.inspectionItemId = inspectionItem != null ? inspectionItem.getId() : null;
    }

    // Each branch falls back to some form of the old or parent channels, so a missing link never
    // leaves the list silently empty. The exception is when the item has an inspection with
    // neither an inspector id nor a team id and no old team_leaders_ channels exist.
    @Override
    public void refreshChannels() {
        // Snapshot taken before replacement; this.channels must be non-null here or the ArrayList
        // constructor throws.
        final ArrayList<String> previousChannels = new ArrayList<>(this.channels);

        final ArrayList<String> channels = new ArrayList<>();

        if (inspectionItemId != null) {
            // Throws when the id is set but the linked InspectionItem was not attached first.
            ObjectUtils.requireNonEmpty(inspectionItem, "Missing associated InspectionItem for refreshing InspectionList channels");
            if (inspectionItem.getInspectionId() != null) {
                ObjectUtils.requireNonEmpty(inspectionItem.getInspection(), "Missing associated InspectionItem / Inspection for refreshing InspectionList channels");
                if (inspectionItem.getInspection().getInspectorId() != null) {
                    ObjectUtils.requireNonEmpty(inspectionItem.getInspection().getInspector(), "Missing associated InspectionItem / Inspection / Inspector for refreshing InspectionList channels");
                    // The inspector's email address is used directly as a channel name.
                    channels.add(inspectionItem.getInspection().getInspector().getEmail());
                }
                if (inspectionItem.getInspection().getTeamId() != null) {
                    // For example, a team id of 7 gives the channel "team_leaders_7".
                    channels.add(String.format("team_leaders_%d", inspectionItem.getInspection().getTeamId()));
                } else {
                    log.warn("InspectionList refresh channels teamId of parentInspection null, using old channels, id: {}", getId());
                    // Only previous team-leader channels are carried over; the inspector email is
                    // rebuilt by the check above, not copied from the old list.
                    channels.addAll(previousChannels.stream().filter(channel -> channel.startsWith("team_leaders_")).toList());
                }
            } else {
                log.warn("InspectionList refresh channels inspectionId of parentInspectionItem null, using same channels as parent inspectionItem, id: {}", getId());
                // A null channel list on the item is treated as empty.
                channels.addAll(Optional.ofNullable(inspectionItem.getChannels()).orElse(List.of()));
            }
        } else {
            log.error("InspectionList refresh channels inspectionItemId null, using old channels, id: {}", getId());
            // The whole previous list is kept unchanged.
            channels.addAll(previousChannels);
        }

        // The field is replaced by a new list rather than edited in place.
        this.channels = channels;
    }


    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // updated_at is listed here, and getRemoteFieldsToWinOnConflict removes it from the remote
        // set.
        Set<String> fields = Sets.newHashSet(
                "most_dangerous_assessment",
                "earliest_deadline",
                "count_dangerous_assessments",
                "inspectionsections",

                "inspection_date",
                "updated_at"
        );
        // The superclass names are added to this class's own set, so an override only adds fields
        // and never removes inherited ones.
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        Set<String> fields = Sets.newHashSet(
                "title",
                "description",
                "group",
                "id_template",
                "inspection_item_id",
                "language",
                "package",
                "instances_not_editable",
                "is_user_template",
                "title_labelvalues",

                "is_matrix",
                "matrix_data",

                "inspector_id"
        );
        fields.addAll(super.getRemoteFieldsToWinOnConflict());
        // Removed after merging the superclass set, so updated_at can never end up on the
        // remote-winning side.
        fields.remove("updated_at");
        return fields;
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        // Fields listed here are dropped from the merged document when their value is null; title
        // is not among them.
        Set<String> fields = Sets.newHashSet(
                "most_dangerous_assessment",
                "earliest_deadline",
                "count_dangerous_assessments",
                "inspectionsections",
                "description",
                "group",
                "id_template",
                "logo",
                "inspection_item_id",
                "language",
                "package",
                "instances_not_editable",
                "is_user_template",
                "title_labelvalues",
                "inspection_date",
                "inspector_id"
        );
        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;
    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Unlike the other three conflict methods, nothing is added from the superclass here, so
        // only these two list fields are returned.
        return Sets.newHashSet("inspectionsections", "assessmentlists");
    }
}
