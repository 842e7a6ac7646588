/*
 * Maps an inspection-list document from Couchbase to Java through Jackson, with snake_case
 * property names and date strings read into Instant values. It also holds associations that are
 * already loaded: the most dangerous assessment, the inspection item and the inspection. Their
 * names are listed in @IgnoreOnSerializeToDb. The association setters keep the matching id fields
 * in step, and the add methods create their lists on first use. refreshChannels builds the access
 * channels from the linked inspection item, so the item and its inspection must be set before
 * calling it.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * inspectionItem is left out of equals, hashCode and toString, so two lists that differ only in
 * the loaded item object compare equal.
 */
@Data
@EqualsAndHashCode(callSuper = true, exclude = {"inspectionItem"})
@ToString(callSuper = true, exclude = {"inspectionItem"})
@JsonIgnoreProperties(value = {"team_id"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({"mostDangerousAssessment", "inspectionItem", "inspection"})
public class CMUInspectionList extends AbstractCouchbaseModel implements HasLogoAttachment, Serializable {
    private static final Logger log = LoggerFactory.getLogger(CMUInspectionList.class);
    
    protected static final long serialVersionUID = 1L;
    // top level fields
    @JsonProperty("inspection_item_id") protected String inspectionItemId;
    @JsonProperty("id_template") @JsonInclude protected String idTemplate;
    protected String code;
    protected String title;
    protected String description;
    @JsonProperty("language") @JsonInclude protected String language;
    protected String group;
    @JsonProperty("package") protected String packageName; // use this name for property to avoid conflict with Java reserved word
    @JsonProperty("creationdate") protected String creationDate;
    @JsonProperty("instances_not_editable") protected Boolean instancesNotEditable;
    // Read from the Couchbase string form by the converter, and written as Berlin local time in
    // the given pattern.
    @JsonProperty("inspection_date") @JsonInclude
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="Europe/Berlin")
    protected Instant inspectionDate;
    @JsonProperty("earliest_deadline") @JsonInclude
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="Europe/Berlin")
    protected Instant earliestDeadline;
    @JsonProperty("most_dangerous_assessment") @JsonInclude protected String mostDangerousAssessmentId;
    @JsonProperty("count_dangerous_assessments") @JsonInclude protected Integer dangerousAssessmentsCount; 
    @JsonInclude protected LogoAttachment logo;
    @JsonProperty("assessmentlists") protected List<InspectionListAssessmentList> assessmentLists;
    @JsonProperty("labelvalues") protected List<LabelValue> labelValues;
    @JsonProperty("inspectionsections") protected List<InspectionSection> inspectionSections;
    
    // Jackson only overwrites this when the property is present, so documents without
    // inspection_type keep "two-level".
    @JsonProperty("inspection_type") protected String inspectionType = "two-level";
    
    // already processed associations, not persisted couchbase
    @JsonProperty("object_most_dangerous_assessment") protected Assessment mostDangerousAssessment;
    @JsonProperty("inspection_item") protected CMUInspectionItem inspectionItem;
    @JsonProperty("inspection") protected Inspection inspection;

    public CMUInspectionList() {
        super(CouchbaseDocumentType.INSPECTION_LIST);
    }

    // Setting null clears the id as well, so the id never points at a different assessment than
    // the object.
    public void setMostDangerousAssessment(Assessment mostDangerousAssessment) {
        this.mostDangerousAssessment = mostDangerousAssessment;
        this.mostDangerousAssessmentId = mostDangerousAssessment != null ? mostDangerousAssessment.get_id() : null; 
    }

    // A null list is replaced by a new one; an existing list is appended to in place.
    public void addAssessmentList(InspectionListAssessmentList assessmentList) {
        List<InspectionListAssessmentList> assessmentLists = Optional.ofNullable(getAssessmentLists()).orElse(new ArrayList<>());
        assessmentLists.add(assessmentList);
        setAssessmentLists(assessmentLists);
    }

    public void addInspectionSection(InspectionSection inspectionSection) {
        List<InspectionSection> inspectionSections = Optional.ofNullable(getInspectionSections()).orElse(new ArrayList<>());
        inspectionSections.add(inspectionSection);
        setInspectionSections(inspectionSections);
    }
    
    // Keeps inspectionItemId equal to the item's id. This is the id that refreshChannels checks
    // before it reads the item.
    public void setInspectionItem(CMUInspectionItem inspectionItem) {
        this.inspectionItem = inspectionItem;
        this.inspectionItemId = inspectionItem != null ? inspectionItem.getId() : null;
    }
    
    // Rebuilds the channels from the linked item. When inspectionItemId is set but the item or its
    // inspection is not loaded, requireNonEmpty throws instead of writing incomplete channels.
    @Override
    public void refreshChannels() {
        // Copied before rebuilding so the fallback branches can reuse the old channels.
        // This.channels must be non-null here, or the copy throws.
        List<String> previousChannels = new ArrayList<>(this.channels);
        List<String> channels = new ArrayList<>();
        if (inspectionItemId != null) {
            // Use the channels of the assigned inspectionItem
            ObjectUtils.requireNonEmpty(inspectionItem, "Missing associated CMUInspectionItem for refreshing InspectionList channels");
            if (inspectionItem.getInspectionId() != null) {
                // derive the team channel from the inspection of the inspectionItem
                ObjectUtils.requireNonEmpty(inspectionItem.getInspection(), "Missing associated CMUInspectionItem / Inspection for refreshing InspectionList channels");
                // add atm only the team channel
                if (inspectionItem.getInspection().getTeamId() != null) {
                    // For example, team id 42 gives the single channel "team_42".
                    channels.add(String.format("team_%d", inspectionItem.getInspection().getTeamId()));
                } else {
                    log.error("CMUInspectionList parent inspection missing team id, using previous team channel, id: {}", getId());
                    // Only previous entries starting with "team_" survive; any other earlier
                    // channels are dropped.
                    channels.addAll(previousChannels.stream().filter(channel -> channel.startsWith("team_")).toList());
                }
            } else {
                // Standalone InspectionItem / CMUInspectionList, copy channels 1:1
                channels.addAll(Optional.ofNullable(inspectionItem.getChannels()).orElse(List.of()));
            }
        } else {
            log.error("CMUInspectionList no inspectionItemId found, use previous channels, id: {}", getId());
            // Without an item id there is nothing to derive from, so all previous channels are
            // kept unchanged.
            channels.addAll(previousChannels);
        }
        // Replaces the list instead of mutating it, so the previousChannels copy and any outside
        // holder of the old list are untouched.
        this.channels = channels;
    }
}
