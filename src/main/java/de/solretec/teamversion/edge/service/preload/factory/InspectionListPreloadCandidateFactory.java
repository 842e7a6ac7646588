/*
 * Turns an inspection list into the preload candidates for its downloadable files. The list logo
 * comes first, then every file attachment of every inspection point, walked section by section in
 * stored order. Each candidate carries the requesting user's id, the list id and document type as
 * its parent, a size, and a download path expanded from a configured URI template. The two shorter
 * getCandidates overloads delegate to the four-argument one, so all filtering and size rules live
 * there.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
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

@Service
public class InspectionListPreloadCandidateFactory implements PreloadCandidateFactory<InspectionList> {

    /**
     * Logo path template, injected from configuration and expanded with the list id and the
     * lowercased size name.
     */
    @Value("${app.backend.inspection_list.logo.download_uri}")
    protected String logoDownloadUri;

    /**
     * Point attachment path template, expanded with the list, section, point and attachment ids
     * plus the size.
     */
    @Value("${app.backend.inspection_point.attachment.download_uri}")
    protected String inspectionPointFileAttachmentDownloadUri;

    /**
     * Default form: full size and no image filter, so every attachment is included.
     */
    @Override
    public List<PreloadCandidate> getCandidates(InspectionList inspectionList, Identity identity) {
        return getCandidates(inspectionList, SizeVariant.FULL, false, identity);
    }

    /**
     * Same as the default, but with a size chosen by the caller; the interface does not declare
     * this overload.
     */
    public List<PreloadCandidate> getCandidates(InspectionList inspectionList, SizeVariant size, Identity identity) {
        return getCandidates(inspectionList, size, false, identity);
    }

    /**
     * With onlyImages true, non-image attachments are dropped, but the logo is still added
     * whatever its type. A null section list or point list is read as empty, so a list without
     * sections yields just its logo candidate or an empty list.
     */
    @Override
    public List<PreloadCandidate> getCandidates(
            InspectionList inspectionList, SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        if (inspectionList.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inspectionList, size, identity));
        }
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // Each attachment that passes the filter becomes one candidate, and addAll copies
                // the streamed list into the mutable result.
                if (inspectionPoint.hasFileAttachments()) {
                    candidates.addAll(inspectionPoint.getFileAttachments().stream()
                            .filter(attachment -> !onlyImages || attachment.isImage())
                            .map(fileAttachment -> getInspectionPointFileAttachmentPreloadCandidate(
                                    inspectionList, inspectionSection, inspectionPoint, fileAttachment, size, identity)).toList());
                }
            }
        }
        return candidates;
    }

    /**
     * Public so that callers can build the logo candidate on its own; the logo always uses the
     * requested size, with no image check.
     */
    public PreloadCandidate getLogoPreloadCandidate(InspectionList inspectionList, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionList.getLogo())
                .downloadUri(getLogoDownloadUri(inspectionList.getId(), size))
                .parentId(inspectionList.getId())
                .parentDocumentType(inspectionList.getDocumentType())
                .size(size)
                .build();
    }

    protected PreloadCandidate getInspectionPointFileAttachmentPreloadCandidate(
            InspectionList inspectionList,
            InspectionSection inspectionSection, InspectionPoint inspectionPoint,
            FileAttachment attachment,
            SizeVariant size,
            Identity identity) {
        // Non-images are always requested and recorded as FULL, so a document asked for at any
        // smaller variant still resolves {size} to full. Images keep the requested size. The same
        // ternary feeds both the path and the size field, so the two always agree.
        String downloadUrl = getInspectionPointFileAttachmentDownloadUri(
                inspectionList.getId(),
                inspectionSection.get_id(),
                inspectionPoint.get_id(),
                attachment.get_id(),
                attachment.isImage() ? size : SizeVariant.FULL);
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(downloadUrl)
                .parentId(inspectionList.getId())
                .parentDocumentType(inspectionList.getDocumentType())
                .size(attachment.isImage() ? size : SizeVariant.FULL)
                .build();
    }

    /**
     * getPath keeps only the path of the expanded template and drops any scheme, host or query.
     * Map.of rejects null values, so a null list id throws NullPointerException. Example: a
     * template .../{id}/logo/{size}, id L1 and FULL give .../L1/logo/full.
     */
    protected String getLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(logoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    /**
     * The map keys must match the template's variable names. The point's id is bound to id, while
     * the list's id goes under inspection_list_id. Any null id makes Map.of throw
     * NullPointerException.
     */
    protected String getInspectionPointFileAttachmentDownloadUri(
            String baseDocumentId, String inspectionSectionId, String inspectionPointId, String attachmentId,
            SizeVariant size) {
        return UriComponentsBuilder.fromUriString(inspectionPointFileAttachmentDownloadUri)
                .build()
                .expand(Map.of(
                        "inspection_list_id", baseDocumentId,
                        "inspection_section_id", inspectionSectionId,
                        "id", inspectionPointId,
                        "attachment_id", attachmentId,
                        "size", size.name().toLowerCase()))
                .getPath();
    }

}
