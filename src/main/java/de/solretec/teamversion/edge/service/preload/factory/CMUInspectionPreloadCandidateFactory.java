/*
 * Produces the preload entries for a CMU inspection: the customer and contractor contact logos,
 * the customer and inspector signatures, and the report attachments, in that order. Each element
 * present on the inspection becomes a candidate through its own builder method. Each builder asks
 * a matching URI method to expand one of the five injected templates with the inspection id. All
 * candidates name the inspection as parent and carry the requesting user's id. The onlyImages flag
 * removes only the reports; logos and signatures are included whenever they are present.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.FULL;

@Service
public class CMUInspectionPreloadCandidateFactory implements PreloadCandidateFactory<CMUInspection> {

    /**
     * Customer contact logo path template, expanded with id and size.
     */
    @Value("${app.backend.cmu-inspection.customer_contact_logo.download_uri}")
    protected String customerContactLogoDownloadUri;
    /**
     * Contractor contact logo path template, expanded with id and size.
     */
    @Value("${app.backend.cmu-inspection.contractor_contact_logo.download_uri}")
    protected String contractorContactLogoDownloadUri;
    /**
     * Customer signature path template, expanded with id and size.
     */
    @Value("${app.backend.inspection.customer_signature.download_uri}")
    protected String customerSignatureDownloadUri;
    /**
     * Inspector signature path template, expanded with id and size.
     */
    @Value("${app.backend.inspection.inspector_signature.download_uri}")
    protected String inspectorSignatureDownloadUri;
    /**
     * Report path template, expanded with id and attachment_id only; no size variable is supplied
     * to it.
     */
    @Value("${app.backend.inspection.report.download_uri}")
    protected String reportDownloadUri;

    /**
     * Preloads everything at full size: FULL with onlyImages false, so reports are included.
     */
    @Override
    public List<PreloadCandidate> getCandidates(CMUInspection inspection, Identity identity) {
        return getCandidates(inspection, FULL, false, identity);
    }

    @Override
    public List<PreloadCandidate> getCandidates(final CMUInspection inspection,
                                                final SizeVariant size,
                                                final boolean onlyImages,
                                                final Identity identity) {
        // An inspection with none of the five elements yields an empty mutable list.
        var candidates = new ArrayList<PreloadCandidate>();
        // The null check comes before hasLogo(), so an inspection without a customer contact adds
        // nothing instead of throwing. A contact without a logo adds nothing either.
        if (inspection.getCustomerContact() != null && inspection.getCustomerContact().hasLogo()) {
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getCustomerContact(), true, size, identity));
        }
        if (inspection.getContractorContact() != null && inspection.getContractorContact().hasLogo()) {
            // Passing false for isCustomer makes the builder expand the contractor template
            // instead of the customer one.
            candidates.add(getInspectionContactLogoPreloadCandidate(inspection, inspection.getContractorContact(), false, size, identity));
        }
        // Signatures need only be non-null to be added; there is no hasLogo-style check and
        // onlyImages does not affect them.
        if (inspection.getSignatureCustomer() != null) {
            candidates.add(getCustomerSignaturePreloadCandidate(inspection, size, identity));
        }
        if (inspection.getSignatureInspector() != null) {
            candidates.add(getInspectorSignaturePreloadCandidate(inspection, size, identity));
        }
        // CollectionUtils.isEmpty treats a null list as empty. Reports are skipped whenever
        // onlyImages is true. When it is false and the inspection holds two reports, two
        // candidates are appended after the signatures.
        if (!CollectionUtils.isEmpty(inspection.getReports()) && !onlyImages) {
            candidates.addAll(inspection.getReports().stream()
                    .map(attachment -> getReportPreloadCandidate(inspection, attachment, identity))
                    .toList());
        }
        return candidates;
    }

    /**
     * isCustomer chooses the URI template, while the logo object comes from the passed contact. A
     * caller must therefore pass the contact matching the flag. Both branches build the path from
     * the inspection id, not from any contact id.
     */
    protected PreloadCandidate getInspectionContactLogoPreloadCandidate(final CMUInspection inspection,
                                                                        final CMUInspectionContact inspectionContact,
                                                                        final boolean isCustomer,
                                                                        final SizeVariant size,
                                                                        final Identity identity) {
        final var downloadUri = isCustomer ? getCustomerContactLogoDownloadUri(inspection.getId(), size) : getContractorContactLogoDownloadUri(inspection.getId(), size);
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
     * The attachment is the customer signature object itself, and the path uses the inspection id
     * and the requested size.
     */
    protected PreloadCandidate getCustomerSignaturePreloadCandidate(final CMUInspection inspection,
                                                                    final SizeVariant size,
                                                                    final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspection.getSignatureCustomer())
                .downloadUri(getCustomerSignatureDownloadUri(inspection.getId(), size))
                .parentId(inspection.getId())
                .parentDocumentType(inspection.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Mirrors the customer signature builder but uses the inspector signature and its own
     * template.
     */
    protected PreloadCandidate getInspectorSignaturePreloadCandidate(final CMUInspection inspection,
                                                                     final SizeVariant size,
                                                                     final Identity identity) {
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
     * Report candidates never have their size set, and the requested size is not passed in. Their
     * path depends only on the inspection id and the report's id.
     */
    protected PreloadCandidate getReportPreloadCandidate(final CMUInspection model,
                                                         final ReportAttachment attachment,
                                                         final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getReportDownloadUri(model.getId(), attachment.get_id()))
                .parentId(model.getId())
                .parentDocumentType(model.getDocumentType())
                .build();
    }

    protected String getCustomerContactLogoDownloadUri(final String baseDocumentId,
                                                       final SizeVariant size) {
        // Keeps only the path component of the expanded template. With id "I7" and size FULL, the
        // size segment becomes "full", and a null id makes Map.of throw NullPointerException.
        return UriComponentsBuilder.fromUriString(customerContactLogoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getContractorContactLogoDownloadUri(final String baseDocumentId,
                                                         final SizeVariant size) {
        // Same expansion as the customer logo path, using the contractor template.
        return UriComponentsBuilder.fromUriString(contractorContactLogoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getCustomerSignatureDownloadUri(final String baseDocumentId,
                                                     final SizeVariant size) {
        // Same expansion using the customer signature template.
        return UriComponentsBuilder.fromUriString(customerSignatureDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getInspectorSignatureDownloadUri(final String baseDocumentId,
                                                      final SizeVariant size) {
        // Same expansion using the inspector signature template.
        return UriComponentsBuilder.fromUriString(inspectorSignatureDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getReportDownloadUri(final String baseDocumentId,
                                          final String attachmentId) {
        // Only id and attachment_id are filled. With id "I7" and report id "R1", a template
        // /inspections/{id}/reports/{attachment_id} becomes /inspections/I7/reports/R1. A null
        // report id throws NullPointerException from Map.of.
        return UriComponentsBuilder.fromUriString(reportDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "attachment_id", attachmentId
                        )
                )
                .getPath();
    }
}
