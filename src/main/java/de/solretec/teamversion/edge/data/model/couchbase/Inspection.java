/*
 * Models an inspection document with its dates, report texts, contacts, attachments, reports and
 * signatures, plus related data (inspector, items, metadata) that is looked up separately and kept
 * out of the stored document by the exclusion list on the class. Dates are read through a
 * converter and written as "yyyy-MM-dd HH:mm:ss" in the Europe/Berlin zone. In a sync conflict,
 * local values win for the listed descriptive keys and remote values win for the inspector keys.
 * Helpers derive customer and contractor from one contacts list, manage reports by attachment id
 * and build the channels from inspector and team.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The Team app's inspection document (the CMU app reads the same document type as CMUInspection).
 * Customer and contractor are kept in contacts, told apart by is_customer.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb({
        "inspector",
        "inspectionItems",
        "inspectionMetaData"
})
public class Inspection extends AbstractCouchbaseModel implements HasFileAttachment, Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonProperty("cqs_id")
    protected String cqsId;
    protected String name;
    protected String code;
    protected String comment;
    protected String status;
    @JsonProperty("inspection_type")
    protected String inspectionType;
    // The bare @JsonInclude overrides the class-level NON_ABSENT rule, so a null date is written
    // as an explicit null instead of being left out. The pattern carries no offset, so an instant
    // at 10:00 UTC in summer is written with the time 12:00:00.
    @JsonInclude
    @JsonProperty("order_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant orderDate;
    @JsonInclude
    @JsonProperty("inspection_date_start")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDateStart;
    @JsonInclude
    @JsonProperty("inspection_date_performed")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDatePerformed;
    @JsonInclude
    @JsonProperty("next_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant nextInspectionDate;
    @JsonInclude
    @JsonProperty("last_inspection_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastInspectionDate;
    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary;
    @JsonProperty("inspector_note")
    protected String inspectorNote;
    // Always written, so an unassigned inspection shows a null inspector_id; setInspector keeps
    // this field in step with the relation.
    @JsonInclude
    @JsonProperty("inspector_id")
    protected Long inspectorId;
    @JsonProperty("previous_inspector")
    protected PreviousInspector previousInspector;
    @JsonInclude
    @JsonProperty("report_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant reportDate;
    @JsonProperty("report_salutation")
    protected String reportSalutation;
    @JsonProperty("report_content")
    protected String reportContent;
    @JsonProperty("report_customer_name")
    protected String reportCustomerName;
    @JsonProperty("report_inspector_name")
    protected String reportInspectorName;
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;
    protected List<InspectionContact> contacts;
    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;
    protected List<ReportAttachment> reports;
    /**
     * Both signatures are always written, as null when unset.
     */
    @JsonInclude
    @JsonProperty("signature_inspector")
    protected SignatureAttachment signatureInspector;
    @JsonInclude
    @JsonProperty("signature_customer")
    protected SignatureAttachment signatureCustomer;

    //relations - not stored in DB, looked up later
    /**
     * Written to the client only: the XML import carries the inspector's name under the same key.
     */
    @JsonProperty(value = "inspector", access = JsonProperty.Access.READ_ONLY)
    protected User inspector;
    @JsonProperty("inspection_items")
    protected List<InspectionItem> inspectionItems;
    // The field and its generated setter are both bound to the "metadata" key, so Jackson fills
    // the field through the setter under that name.
    @Setter(onMethod = @__(@JsonProperty("metadata")))
    @JsonProperty("metadata")
    protected InspectionMetaData inspectionMetaData;

    public Inspection() {
        // Fixing the document type here means every Inspection, including one built by Jackson, is
        // typed as an inspection.
        super(CouchbaseDocumentType.INSPECTION);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // Entries are JSON property names. Reports and signatures get their own merge.
        Set<String> fields = Sets.newHashSet("cqs_id", "name", "code", "comment", "status", "inspection_type",
                "order_date", "inspection_date_start", "inspection_date_performed", "next_inspection_date",
                "last_inspection_date", "reinspection_necessary", "inspector_note", "report_date", "report_salutation",
                "report_content", "report_customer_name", "report_inspector_name", "contacts");
        // The "contacts" key covers the whole list, so customer and contractor entries win or lose
        // together.
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    // The inspector is changed in the cloud, as for the inspection's items and lists.
    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        // Only the id is listed, because the inspector object itself is never stored.
        Set<String> fields = Sets.newHashSet("inspector_id", "previous_inspector");
        fields.addAll(super.getRemoteFieldsToWinOnConflict());
        return fields;
    }

    // Keeps inspectorId in step with the relation; passing null unassigns the inspector.
    public void setInspector(final User inspector) {
        // Example: a User with id 7 sets inspectorId to 7, and null clears both fields. Setting
        // inspectorId directly does not touch the inspector object.
        this.inspector = inspector;
        this.inspectorId = inspector != null ? inspector.getId() : null;
    }

    @JsonIgnore
    public InspectionContact getCustomerContact() {
        // Returns the first non-null contact whose is_customer is TRUE, or null when none exists.
        return findContact(true);
    }

    @JsonIgnore
    public InspectionContact getContractorContact() {
        return findContact(false);
    }

    /**
     * Replaces the contractor entry of contacts; null removes it.
     */
    @JsonIgnore
    public void setContractorContact(final InspectionContact contractorContact) {
        // Every non-customer entry is dropped, not just the first, and the new contractor goes
        // after the customers. Example: [customer C, contractor A, unflagged B] with D gives [C,
        // D]; a null contacts list with D gives [D].
        final List<InspectionContact> contacts = Optional.ofNullable(getContacts()).orElse(List.of()).stream()
                .filter(Objects::nonNull)
                .filter(contact -> Boolean.TRUE.equals(contact.getIsCustomer()))
                .collect(Collectors.toCollection(ArrayList::new));
        if (contractorContact != null) {
            contacts.add(contractorContact);
        }
        // A new list is always set, so the previous list, which may be immutable, is never changed
        // in place.
        setContacts(contacts);
    }

    /**
     * Set while the inspection's changes wait for the next sync (kept in its metadata).
     */
    @JsonIgnore
    public boolean isBlockedUntilSync() {
        // Without loaded metadata the inspection never counts as blocked.
        return inspectionMetaData != null && inspectionMetaData.isBlockedUntilSync();
    }

    /**
     * No lock flag exists in the documents; the only state that forbids further changes is a
     * deleted inspection.
     */
    @JsonIgnore
    public boolean isLocked() {
        // deletedAt is inherited from the base model, so setting it locks the inspection and
        // clearing it unlocks it.
        return deletedAt != null;
    }

    /**
     * A null report is not stored. Any null entries already in the list are removed too.
     */
    public void addReport(final ReportAttachment report) {
        // An existing list is appended to in place, so it must be mutable; the null-free copy then
        // replaces it. Example: [r1, null] plus r2 gives [r1, r2], and null added to [r1] gives
        // [r1].
        List<ReportAttachment> reports = Optional.ofNullable(getReports()).orElse(new ArrayList<>());
        reports.add(report);
        this.setReports(reports.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }

    public ReportAttachment getReportById(final String attachmentId) {
        // Entries without an id are skipped, and a null attachmentId finds nothing; when ids
        // repeat, the first match in list order is returned.
        return Optional.ofNullable(getReports()).orElse(List.of()).stream()
                .filter(attachment -> Objects.nonNull(attachment.get_id()))
                .filter(attachment -> attachment.get_id().equals(attachmentId))
                .findFirst()
                .orElse(null);
    }

    public void removeReport(final ReportAttachment report) {
        // Every report sharing the given report's id is removed, not just the first; for example,
        // ids [a, b, a] minus a give [b], set as a new list.
        List<ReportAttachment> reports = Optional.ofNullable(getReports()).orElse(new ArrayList<>()).stream()
                .filter(item -> !item.get_id().equals(report.get_id()))
                .collect(Collectors.toList());
        this.setReports(reports);
    }

    /**
     * Channels: the inspector's email and the team leaders of the team, as for its children.
     */
    @Override
    public void refreshChannels() {
        // Example: an inspector with the email "x" and teamId 5 give ["x", "team_leaders_5"]. The
        // inspector is looked up separately, so calling this before that lookup leaves out the
        // inspector's channel.
        final ArrayList<String> channels = new ArrayList<>();
        if (inspector != null && inspector.getEmail() != null) {
            channels.add(inspector.getEmail());
        }
        if (teamId != null) {
            channels.add(String.format("team_leaders_%d", teamId));
        }
        // The inherited channel list is replaced as a whole, so channels set earlier by other code
        // are dropped.
        this.channels = channels;
    }

    protected InspectionContact findContact(final boolean customer) {
        // TRUE.equals maps a null is_customer flag to false, so an unflagged contact is returned
        // as the contractor.
        return Optional.ofNullable(getContacts()).orElse(List.of()).stream()
                .filter(Objects::nonNull)
                .filter(contact -> customer == Boolean.TRUE.equals(contact.getIsCustomer()))
                .findFirst()
                .orElse(null);
    }
}
