/*
 * Holds one inspection item as a Couchbase document and maps its fields to snake_case JSON through
 * Jackson. Each of the two custom setters stores a referenced object and also refreshes the plain
 * value derived from it: the inspection id or the list count. refreshChannels rebuilds the item's
 * channel list from the attached inspection's team, falling back to the channels already stored
 * when that team is unknown.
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
 * Lombok generates accessors, equals, hashCode and toString, but keeps the two hand-written
 * setters below. The class-level NON_ABSENT setting leaves null fields out of the JSON, an
 * incoming team_id is ignored, and the five reference fields are named in IgnoreOnSerializeToDb.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true, value = "team_id")
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({ "inspection", "inspectionLists",
		"inspectionListsCount", "inspectionListTemplates",
		"availableInspectionListTemplates" })
public class CMUInspectionItem extends AbstractCouchbaseModel
        implements HasFileAttachment, HasLogoAttachment, Serializable {
    
    private static final Logger log = LoggerFactory
            .getLogger(CMUInspectionItem.class);
    
    protected static final long serialVersionUID = 1L;
    
    @JsonProperty("inspection_id")
    protected String inspectionId;
    protected String code;
    protected String title;
    protected String comment;
    
    @JsonProperty("mark_as_complete")
    protected Boolean markAsComplete;
    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary;
    
    // A bare JsonInclude uses the ALWAYS default, so this field is written even when null, unlike
    // fields that only inherit the class-level NON_ABSENT rule.
    @JsonInclude
    protected LogoAttachment logo;
    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;
    
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    
    @JsonInclude
    @JsonProperty("inspection_list_templates_ids")
    protected List<String> inspectionListTemplatesIds;
    @JsonInclude
    @JsonProperty("available_inspection_list_templates_ids")
    protected List<String> availableInspectionListTemplatesIds;
    
    @JsonInclude
    @JsonProperty("most_dangerous_assessment")
    protected Assessment mostDangerousAssessment;
    
    // Starts as "two-level" unless the JSON supplies another value.
    @JsonProperty("inspection_type")
    protected String inspectionType = "two-level";
    
    // refs
    protected CMUInspection inspection;
    @JsonProperty("inspection_lists")
    protected List<CMUInspectionList> inspectionLists;
    @JsonProperty("inspection_lists_count")
    protected Integer inspectionListsCount;
    @JsonProperty("inspection_list_templates")
    protected List<InspectionListTemplate> inspectionListTemplates;
    @JsonProperty("available_inspection_list_templates")
    protected List<InspectionListTemplate> availableInspectionListTemplates;
    
    // Reading goes through the Couchbase converter, while writing uses the given pattern in Berlin
    // local time rather than as a UTC instant.
    @JsonInclude
    @JsonProperty("earliest_deadline")
    @JsonDeserialize(
            converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant earliestDeadline;
    
    // Marks every new instance with the inspection-item document type.
    public CMUInspectionItem() {
        super(CouchbaseDocumentType.INSPECTION_ITEM);
    }
    
    // Passing null also clears inspectionId, so the id never names a different inspection than the
    // reference.
    public void setInspection(CMUInspection inspection) {
        this.inspection = inspection;
        this.inspectionId = inspection != null ? inspection.getId() : null;
    }
    
    // A null list gives a count of 0 instead of null; for example, three lists give 3.
    public void setInspectionLists(List<CMUInspectionList> inspectionLists) {
        this.inspectionLists = inspectionLists;
        this.inspectionListsCount = Optional.ofNullable(this.inspectionLists)
                .orElse(List.of()).size();
    }
    
    @Override
    public void refreshChannels() {
        // The copy is taken before this.channels is replaced, so this.channels must not be null
        // here.
        ArrayList<String> previousChannels = new ArrayList<>(this.channels);
        ArrayList<String> channels = new ArrayList<>();
        
        if (inspection != null) {
            ObjectUtils.requireNonEmpty(inspection,
                    "Missing associated Inspection for refreshing InspectionItem channels");
            // For example, a team id of 42 yields the single channel "team_42", and every earlier
            // channel is dropped.
            if (inspection.getTeamId() != null) {
                channels.add(String.format("team_%d", inspection.getTeamId()));
            } else {
                // Without a team id, only earlier channels starting with "team_" are kept; all
                // others are discarded.
                channels.addAll(previousChannels.stream()
                        .filter(channel -> channel.startsWith("team_"))
                        .toList());
            }
        } else {
            // With no inspection attached, every previous channel is kept unchanged.
            log.error(
                    "CMUInspetcionItem has no inspection set, using previous channels, id: {}",
                    getId());
            channels.addAll(previousChannels);
        }
        
        this.channels = channels;
    }
}
