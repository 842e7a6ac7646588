/*
 * Collects the files of an inspection that a client may want preloaded: customer and contractor
 * contact logos, customer and inspector signatures, generated reports and file attachments.
 * getCandidates checks each source in that fixed order. It turns every item present into a
 * PreloadCandidate through a per-kind builder, and each builder expands its own configured path
 * template. getCandidatesNotExactCopy runs the same steps but leaves out signatures and reports.
 * Every candidate names the requesting user and points back to the inspection id and document
 * type.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class InspectionPreloadCandidateFactory implements PreloadCandidateFactory<Inspection> {

    /**
     * Each of the six templates below serves one kind of file. The report template is expanded
     * without a size; the other five are expanded with one.
     */
    @Value("${app.backend.inspection.customer_contact_logo.download_uri}")
    protected String customerContactLogoDownloadUri;

    @Value("${app.backend.inspection.contractor_contact_logo.download_uri}")
    protected String contractorContactLogoDownloadUri;

    @Value("${app.backend.inspection.customer_signature.download_uri}")
    protected String customerSignatureDownloadUri;

    @Value("${app.backend.inspection.inspector_signature.download_uri}")
    protected String inspectorSignatureDownloadUri;

    @Value("${app.backend.inspection.report.download_uri}")
    protected String reportDownloadUri;

    /**
     * Attachment template, expanded with the inspection id, the attachment id and the size.
     */
    @Value("${app.backend.inspection.attachment.download_uri}")
    protected String fileAttachmentDownloadUri;

    /**
     * Full size, no image filter.
     */
    @Override
    public List<PreloadCandidate> getCandidates(Inspection inspection, Identity identity) {
        return getCandidates(inspection, SizeVariant.FULL, false, identity);
    }

    /**
     * Size chosen by the caller, no image filter; the interface does not declare this overload.
     */
    public List<PreloadCandidate> getCandidates(Inspection inspection, SizeVariant size, Identity identity) {
        return getCandidates(inspection, size, false, identity);
    }

    /**
     * Yields contact logos and file attachments only, so signatures and reports are never
     * included, whatever onlyImages is. The filter applies only to file attachments, which means
     * contact logos are kept even when onlyImages is true.
     */
    public List<PreloadCandidate> getCandidatesNotExactCopy(
            Inspection inspection, SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        if (inspection.getCustomerContact() != null && inspection.getCustomerContact().hasLogo()) {
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getCustomerContact(), size, identity));
        }
        if (inspection.getContractorContact() != null && inspection.getContractorContact().hasLogo()) {
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getContractorContact(), size, identity));
        }
        if (inspection.hasFileAttachments()) {
            candidates.addAll(inspection.getFileAttachments().stream()
                    .filter(attachment -> !onlyImages || attachment.isImage())
                    .map(attachment -> getFileAttachmentPreloadCandidate(inspection, attachment, size, identity)).toList());
        }
        return candidates;
    }

    /**
     * Candidate order is fixed: customer logo, contractor logo, customer signature, inspector
     * signature, reports, then attachments. onlyImages drops every report and every non-image
     * attachment but keeps signatures and logos. Example: an inspection with a customer logo, an
     * inspector signature, two reports, a PDF and a photo gives three candidates when onlyImages
     * is true and six when it is false.
     */
    @Override
    public List<PreloadCandidate> getCandidates(
            Inspection inspection, SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        // A missing contact is skipped before hasLogo is called, so a null contact is allowed in
        // either slot.
        if (inspection.getCustomerContact() != null && inspection.getCustomerContact().hasLogo()) {
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getCustomerContact(), size, identity));
        }
        if (inspection.getContractorContact() != null && inspection.getContractorContact().hasLogo()) {
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getContractorContact(), size, identity));
        }
        // A signature is added whenever its field is non-null, at the requested size.
        if (inspection.getSignatureCustomer() != null) {
            candidates.add(getCustomerSignaturePreloadCandidate(inspection, size, identity));
        }
        if (inspection.getSignatureInspector() != null) {
            candidates.add(getInspectorSignaturePreloadCandidate(inspection, size, identity));
        }
        // CollectionUtils.isEmpty treats a null report list as empty, so the stream below never
        // runs on null.
        if (!CollectionUtils.isEmpty(inspection.getReports()) && !onlyImages) {
            candidates.addAll(inspection.getReports().stream()
                    .map(attachment -> getReportPreloadCandidate(inspection, attachment, identity)).toList());
        }
        if (inspection.hasFileAttachments()) {
            candidates.addAll(inspection.getFileAttachments().stream()
                    .filter(attachment -> !onlyImages || attachment.isImage())
                    .map(attachment -> getFileAttachmentPreloadCandidate(inspection, attachment, size, identity)).toList());
        }
        return candidates;
    }

    /**
     * The path is chosen by the contact's own isCustomer flag, not by the slot it came from. A
     * contact flagged as a customer that sits in the contractor slot therefore gets the customer
     * logo path.
     */
    protected PreloadCandidate getInspectionContactLogoPreloadCandidate(
            Inspection inspection, InspectionContact inspectionContact, SizeVariant size, Identity identity) {

        String downloadUri = inspectionContact.getIsCustomer()
                ? getCustomerContactLogoDownloadUri(inspection.getId(), size)
                : getContractorContactLogoDownloadUri(inspection.getId(), size);

        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionContact.getLogo())
                .downloadUri(downloadUri)
                .parentId(inspection.getId())
                .parentDocumentType(inspection.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * The signature path is built from the inspection id alone, so each role has one signature
     * path per inspection.
     */
    protected PreloadCandidate getCustomerSignaturePreloadCandidate(
            Inspection inspection, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspection.getSignatureCustomer())
                .downloadUri(getCustomerSignatureDownloadUri(inspection.getId(), size))
                .parentId(inspection.getId())
                .parentDocumentType(inspection.getDocumentType())
                .size(size)
                .build();
    }

    protected PreloadCandidate getInspectorSignaturePreloadCandidate(
            Inspection inspection, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspection.getSignatureInspector())
                .downloadUri(getInspectorSignatureDownloadUri(inspection.getId(), size))
                .parentId(inspection.getId())
                .parentDocumentType(inspection.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Reports are addressed by inspection id and attachment id with no size variant, and no size
     * is set on the builder.
     */
    protected PreloadCandidate getReportPreloadCandidate(
            Inspection model, ReportAttachment attachment, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getReportDownloadUri(model.getId(), attachment.get_id()))
                .parentId(model.getId())
                .parentDocumentType(model.getDocumentType())
                .build();
    }

    /**
     * Images keep the requested size; any other attachment is fetched and recorded as FULL, and
     * the same choice is used for both the path and the size field.
     */
    protected PreloadCandidate getFileAttachmentPreloadCandidate(
            Inspection model, FileAttachment attachment, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getFileAttachmentDownloadUri(model.getId(), attachment.get_id(), attachment.isImage() ? size : SizeVariant.FULL))
                .parentId(model.getId())
                .parentDocumentType(model.getDocumentType())
                .size(attachment.isImage() ? size : SizeVariant.FULL)
                .build();
    }

    /**
     * The customer and contractor logo paths differ only in their template; both bind the
     * inspection id to id. A null id makes Map.of throw NullPointerException.
     */
    protected String getCustomerContactLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(customerContactLogoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    protected String getContractorContactLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(contractorContactLogoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    protected String getCustomerSignatureDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(customerSignatureDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    protected String getInspectorSignatureDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(inspectorSignatureDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    /**
     * Report paths take no size variable. A null attachment id makes Map.of throw
     * NullPointerException.
     */
    protected String getReportDownloadUri(String baseDocumentId, String attachmentId) {
        return UriComponentsBuilder.fromUriString(reportDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "attachment_id", attachmentId))
                .getPath();
    }

    /**
     * Example: a template .../{id}/attachments/{attachment_id}/{size} with ids I1 and A7 and FULL
     * gives .../I1/attachments/A7/full. getPath drops any host or query.
     */
    protected String getFileAttachmentDownloadUri(String baseDocumentId, String attachmentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(fileAttachmentDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "attachment_id", attachmentId, "size", size.name().toLowerCase()))
                .getPath();
    }

}
