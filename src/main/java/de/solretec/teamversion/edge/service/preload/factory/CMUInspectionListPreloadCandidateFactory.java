/*
 * Collects the preload entries for a CMU inspection list: its logo, then every file attachment on
 * every inspection point, walking sections and then points in stored order. A null section list or
 * point list is treated as empty, so that part of the walk simply yields nothing. The download
 * path of each attachment candidate needs the list, section and point ids, so all three objects
 * are passed down. The parent recorded on the candidate is always the list itself. Non-image
 * attachments are fetched at FULL size regardless of the requested size, and onlyImages removes
 * them entirely.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.FULL;

@Service
public class CMUInspectionListPreloadCandidateFactory implements PreloadCandidateFactory<CMUInspectionList> {

    /**
     * Logo path template, expanded with id and size.
     */
    @Value("${app.backend.inspection_list.logo.download_uri}")
    protected String logoDownloadUri;
    /**
     * Point attachment path template, expanded with five variables: inspection_list_id,
     * inspection_section_id, id (which receives the point's id), attachment_id and size.
     */
    @Value("${app.backend.inspection_point.attachment.download_uri}")
    protected String inspectionPointFileAttachmentDownloadUri;

    /**
     * Preloads everything at full size: FULL with onlyImages false.
     */
    @Override
    public List<PreloadCandidate> getCandidates(final CMUInspectionList inspectionList,
                                                final Identity identity) {
        return getCandidates(inspectionList, FULL, false, identity);
    }

    @Override
    public List<PreloadCandidate> getCandidates(final CMUInspectionList inspectionList,
                                                final SizeVariant size,
                                                final boolean onlyImages,
                                                final Identity identity) {
        // Result order is the logo first, then attachments section by section and point by point,
        // each point's attachments in their stored order.
        var candidates = new ArrayList<PreloadCandidate>();
        if (inspectionList.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inspectionList, size, identity));
        }
        // Optional.ofNullable(...).orElse(List.of()) lets a list with no sections, or a section
        // with no points, be iterated without a separate null check.
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // Points without attachments add nothing; a list whose points all lack attachments
                // returns at most the logo candidate.
                if (inspectionPoint.hasFileAttachments()) {
                    candidates.addAll(
                            inspectionPoint.getFileAttachments().stream()
                                    .filter(attachment -> onlyImages ? attachment.isImage() : true) // skip non-image attachments when onlyImages is set
                                    .map(fileAttachment -> getInspectionPointFileAttachmentPreloadCandidate(inspectionList, inspectionSection, inspectionPoint, fileAttachment, size, identity))
                                    .toList()
                    );
                }
            }
        }
        return candidates;
    }

    protected PreloadCandidate getLogoPreloadCandidate(final CMUInspectionList inspectionList,
                                                       final SizeVariant size,
                                                       final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionList.getLogo())
                .downloadUri(getLogoDownloadUri(inspectionList.getId(), size))
                .parentId(inspectionList.getId())
                .parentDocumentType(inspectionList.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Parent id and document type come from the list, not from the section or point, so all
     * candidates from one list share one parent. The section and point only feed the download
     * path.
     */
    protected PreloadCandidate getInspectionPointFileAttachmentPreloadCandidate(final CMUInspectionList inspectionList,
                                                                                final InspectionSection inspectionSection,
                                                                                final InspectionPoint inspectionPoint,
                                                                                final FileAttachment attachment,
                                                                                final SizeVariant size,
                                                                                final Identity identity) {
        // A non-image attachment always gets FULL here. The same test is repeated for the
        // candidate's size, so the URI and the size stay consistent.
        final var downloadUrl = getInspectionPointFileAttachmentDownloadUri(inspectionList.getId(),
                inspectionSection.get_id(),
                inspectionPoint.get_id(),
                attachment.get_id(),
                attachment.isImage() ? size : FULL);
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(downloadUrl)
                .parentId(inspectionList.getId())
                .parentDocumentType(inspectionList.getDocumentType())
                .size(attachment.isImage() ? size : FULL)
                .build();
    }

    protected String getLogoDownloadUri(final String baseDocumentId,
                                        final SizeVariant size) {
        // Keeps only the path component of the expanded template. With id "L1" and size FULL, the
        // size segment becomes "full".
        return UriComponentsBuilder.fromUriString(logoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getInspectionPointFileAttachmentDownloadUri(final String baseDocumentId,
                                                                 final String inspectionSectionId,
                                                                 final String inspectionPointId,
                                                                 final String attachmentId,
                                                                 final SizeVariant size) {
        // Here the key id carries the inspection point id, while the list id goes under
        // inspection_list_id. For a template
        // /lists/{inspection_list_id}/sections/{inspection_section_id}/points/{id}/attachments/{attachment_id}/{size},
        // the ids L1, S1, P1 and A1 with size FULL give
        // /lists/L1/sections/S1/points/P1/attachments/A1/full. Map.of throws NullPointerException
        // if any of the ids is null.
        return UriComponentsBuilder.fromUriString(inspectionPointFileAttachmentDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "inspection_list_id", baseDocumentId,
                                "inspection_section_id", inspectionSectionId,
                                "id", inspectionPointId,
                                "attachment_id", attachmentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }
}
