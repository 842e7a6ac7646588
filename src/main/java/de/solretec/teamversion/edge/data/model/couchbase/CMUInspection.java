/*
 * Maps an inspection record stored in Couchbase to and from JSON, using snake_case property names
 * and ignoring unknown properties on read. Date fields are read through a converter and written as
 * Europe/Berlin local time strings. The record holds contacts, signatures, inspection items and
 * report attachments. Helper methods add, look up and remove reports by attachment id, and
 * refreshChannels derives the sync channel from the team id.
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

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@EqualsAndHashCode(callSuper = true)
public class CMUInspection extends AbstractCouchbaseModel implements Serializable {

    /** The Constant serialVersionUID. */
    protected static final long serialVersionUID = 1L;

    @JsonProperty("cqs_id")
    protected String cqsId;
    protected String code;
    protected String name;
    @JsonProperty("customer_contact")
    protected CMUInspectionContact customerContact;
    @JsonProperty("contractor_contact")
    protected CMUInspectionContact contractorContact;
    /**
     * Each such date is parsed from the stored string by the converter and written with the
     * pattern in Berlin time, so an instant at 10:00 UTC during German summer time is written with
     * hour 12.
     */
    @JsonInclude
    @JsonProperty("inspection_date_start")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDateStart;
    @JsonInclude
    @JsonProperty("last_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastInspectionDate;
    @JsonInclude
    @JsonProperty("next_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant nextInspectionDate;
    protected Boolean completed; // True, False
    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary; // True, False
    protected String comment; // Additional text
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    @JsonProperty("inspection_items_count")
    protected Integer inspectionItemsCount;
    @JsonProperty("inspection_type")
    protected String inspectionType;
    protected String inspector;
    @JsonProperty("report_customer")
    protected String reportCustomer;
    @JsonInclude
    @JsonProperty("signature_inspector")
    protected SignatureAttachment signatureInspector;
    @JsonInclude
    @JsonProperty("signature_customer")
    protected SignatureAttachment signatureCustomer;
    @JsonInclude
    @JsonProperty("report_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant reportDate;
    @JsonProperty("report_salutation")
    protected String reportSalutation; // "some salutation"
    @JsonProperty("report_content")
    protected String reportContent; // "some report content" 
    /**
     * Stays null until a report helper replaces it with a new list.
     */
    protected List<ReportAttachment> reports;
    @JsonProperty("inspection_items")
    protected List<CMUInspectionItem> inspectionItems;

    /**
     * Fixes the document type passed to the base model, so every instance is tagged as an
     * inspection.
     */
    public CMUInspection() {
        super(CouchbaseDocumentType.INSPECTION);
    }

    /**
     * A null list is replaced by an empty one before appending, and null entries are filtered out
     * afterwards, so passing null leaves only the existing non-null reports. The field then holds
     * a newly collected list.
     */
    public void addReport(final ReportAttachment report) {
        List<ReportAttachment> reports = Optional.ofNullable(getReports()).orElse(new ArrayList<>());
        reports.add(report);
        this.setReports(reports.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }

    /**
     * Reports without an id are skipped, and a null attachmentId never matches because
     * equals(null) is false. Returns null when the list is null or nothing matches.
     */
    public ReportAttachment getReportById(final String attachmentId) {
        return Optional.ofNullable(getReports()).orElse(List.of()).stream()//
                .filter(attachment -> Objects.nonNull(attachment.get_id()))//
                .filter(attachment -> attachment.get_id().equals(attachmentId))//
                .findFirst()//
                .orElse(null);
    }

    /**
     * Drops every report with the same id as the argument, not only the first one, and keeps the
     * order of the rest. A null list becomes an empty list.
     */
    public void removeReport(final ReportAttachment report) {
        List<ReportAttachment> reports = Optional.ofNullable(getReports()).orElse(new ArrayList<>()).stream()//
                .filter(item -> !item.get_id().equals(report.get_id()))//
                .collect(Collectors.toList());
        this.setReports(reports);
    }

    @Override
    public void refreshChannels() {
        ArrayList<String> channels = new ArrayList<>();
        // Without a team id, the existing channels are kept. Otherwise they are replaced by a
        // single channel; for example, teamId 42 gives "team_42".
        if (teamId != null) {
            channels.add(String.format("team_%d", teamId));
            this.channels = channels;
        }
    }
}
