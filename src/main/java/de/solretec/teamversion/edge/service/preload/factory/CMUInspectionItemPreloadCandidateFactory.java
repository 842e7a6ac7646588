/*
 * Builds the preload entries for one CMU inspection item: its logo if it has one, then its file
 * attachments in stored order. The four-argument getCandidates drives the work. It hands the logo
 * and each kept attachment to a builder method, and each builder asks a URI method to expand one
 * of the two injected templates. The path is filled with the item id, the attachment id where
 * there is one, and the lower-cased size name. Every candidate carries the requesting user's id
 * and names the item as its parent. Non-image attachments are always requested at FULL, whatever
 * size was asked for.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.FULL;

@Service
public class CMUInspectionItemPreloadCandidateFactory implements PreloadCandidateFactory<CMUInspectionItem> {

    /**
     * Logo path template, expanded with the variables id and size; map entries the template does
     * not reference are ignored.
     */
    @Value("${app.backend.cmu-inspection_item.logo.download_uri}")
    protected String logoDownloadUri;
    /**
     * Attachment path template, read from the same property key as the plain inspection item
     * factory, and expanded with id, attachment_id and size.
     */
    @Value("${app.backend.inspection_item.attachment.download_uri}")
    protected String fileAttachmentDownloadUri;

    /**
     * Preloads everything at full size: FULL with onlyImages false, so no attachment is filtered
     * out.
     */
    @Override
    public List<PreloadCandidate> getCandidates(final CMUInspectionItem inspectionItem,
                                                final Identity identity) {
        return getCandidates(inspectionItem, FULL, false, identity);
    }

    @Override
    public List<PreloadCandidate> getCandidates(final CMUInspectionItem inspectionItem,
                                                final SizeVariant size,
                                                final boolean onlyImages,
                                                final Identity identity) {
        // A fresh mutable list is returned each time; an item with no logo and no attachments
        // yields an empty list, not null.
        var candidates = new ArrayList<PreloadCandidate>();
        if (inspectionItem.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inspectionItem, size, identity));
        }
        if (inspectionItem.hasFileAttachments()) {
            // With onlyImages true, attachments whose isImage() is false are dropped; with false
            // the filter keeps every attachment.
            candidates.addAll(
                    inspectionItem.getFileAttachments().stream()
                            .filter(attachment -> onlyImages ? attachment.isImage() : true)
                            .map(attachment -> getFileAttachmentPreloadCandidate(inspectionItem, attachment, size, identity))
                            .toList()
            );
        }
        return candidates;
    }

    protected PreloadCandidate getLogoPreloadCandidate(final CMUInspectionItem inspectionItem,
                                                       final SizeVariant size,
                                                       final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionItem.getLogo())
                .downloadUri(getLogoDownloadUri(inspectionItem.getId(), size))
                .parentId(inspectionItem.getId())
                .parentDocumentType(inspectionItem.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * The same isImage() test picks the size for both the URI and the candidate, so they always
     * match. For example, a request with any size other than FULL still produces FULL in both
     * places for a non-image attachment.
     */
    protected PreloadCandidate getFileAttachmentPreloadCandidate(final CMUInspectionItem inspectionItem,
                                                                 final FileAttachment attachment,
                                                                 final SizeVariant size,
                                                                 final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getFileAttachmentDownloadUri(inspectionItem.getId(), attachment.get_id(), attachment.isImage() ? size : FULL))
                .parentId(inspectionItem.getId())
                .parentDocumentType(inspectionItem.getDocumentType())
                .size(attachment.isImage() ? size : FULL)
                .build();
    }

    protected String getLogoDownloadUri(final String baseDocumentId,
                                        final SizeVariant size) {
        // Expands the template and keeps only the path component, so any scheme, host or query in
        // the configured value is dropped. For a template /items/{id}/logo/{size} with id "42" and
        // size FULL, the result is /items/42/logo/full. Map.of rejects null values, so a null id
        // throws NullPointerException here.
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

    protected String getFileAttachmentDownloadUri(final String baseDocumentId,
                                                  final String attachmentId,
                                                  final SizeVariant size) {
        // Works like the logo path but adds attachment_id. A null attachment id also makes Map.of
        // throw NullPointerException.
        return UriComponentsBuilder.fromUriString(fileAttachmentDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "attachment_id", attachmentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }
}
