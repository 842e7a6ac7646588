/*
 * Builds the preload entries for an inspection item and its optional product. The order is the
 * item's logo, the item's file attachments, then the product's logo and the product's file
 * attachments. The four-argument getCandidates drives the work, and the two shorter overloads feed
 * it fixed defaults. Each element goes to its own builder, and each builder expands one of four
 * injected templates into a path. Every candidate, including those for the product, names the
 * inspection item as parent and uses the item's id in its path. Non-image attachments are always
 * requested at FULL, and onlyImages drops them altogether.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.FULL;

@Service
public class InspectionItemPreloadCandidatesFactory implements PreloadCandidateFactory<InspectionItem> {

    /**
     * Item logo path template, expanded with id and size.
     */
    @Value("${app.backend.inspection_item.logo.download_uri}")
    protected String logoDownloadUri;
    /**
     * Item attachment path template, expanded with id, attachment_id and size.
     */
    @Value("${app.backend.inspection_item.attachment.download_uri}")
    protected String fileAttachmentDownloadUri;
    /**
     * Product logo path template, expanded with id, which receives the item's id, and size.
     */
    @Value("${app.backend.inspection_item.product_logo.download_uri}")
    protected String productLogoDownloadUri;
    /**
     * Product attachment path template, expanded with the item's id, attachment_id and size.
     */
    @Value("${app.backend.inspection_item.product_attachment.download_uri}")
    protected String productFileAttachmentDownloadUri;

    /**
     * Preloads everything at full size: FULL with onlyImages false.
     */
    @Override
    public List<PreloadCandidate> getCandidates(final InspectionItem inspectionItem,
                                                final Identity identity) {
        return getCandidates(inspectionItem, FULL, false, identity);
    }

    /**
     * Extra overload outside the interface: the caller picks the size, but onlyImages is always
     * false, so non-image attachments are kept at FULL.
     */
    public List<PreloadCandidate> getCandidates(final InspectionItem inspectionItem,
                                                final SizeVariant size,
                                                final Identity identity) {
        return getCandidates(inspectionItem, size, false, identity);
    }

    @Override
    public List<PreloadCandidate> getCandidates(final InspectionItem inspectionItem,
                                                final SizeVariant size,
                                                final boolean onlyImages,
                                                final Identity identity) {
        // A fresh list is filled in a fixed order: item logo, item attachments, product logo,
        // product attachments.
        var candidates = new ArrayList<PreloadCandidate>();
        if (inspectionItem.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inspectionItem, size, identity));
        }
        if (inspectionItem.hasFileAttachments()) {
            // With onlyImages true, attachments whose isImage() is false are dropped; with false
            // every attachment is kept.
            candidates.addAll(inspectionItem.getFileAttachments().stream()
                    .filter(attachment -> onlyImages ? attachment.isImage() : true)
                    .map(attachment -> getFileAttachmentPreloadCandidate(inspectionItem, attachment, size, identity))
                    .toList());
        }
        // An item without a product skips both product steps. A product is checked separately for
        // a logo and for attachments, so it may contribute either, both or neither.
        if (inspectionItem.getProduct() != null) {
            if (inspectionItem.getProduct().hasLogo()) {
                candidates.add(getProductLogoPreloadCandidate(inspectionItem, inspectionItem.getProduct(), size, identity));
            }
            if (inspectionItem.getProduct().hasFileAttachments()) {
                // Product attachments pass through the same onlyImages filter as the item's own
                // attachments.
                candidates.addAll(inspectionItem.getProduct().getFileAttachments().stream()
                        .filter(attachment -> onlyImages ? attachment.isImage() : true)
                        .map(attachment -> getProductFileAttachmentPreloadCandidate(inspectionItem, attachment, size, identity))
                        .toList());
            }
        }
        return candidates;
    }

    protected PreloadCandidate getLogoPreloadCandidate(final InspectionItem inspectionItem,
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
     * A non-image attachment gets FULL in both the URI and the candidate, so a request for any
     * other size cannot change it.
     */
    protected PreloadCandidate getFileAttachmentPreloadCandidate(final InspectionItem inspectionItem,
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

    /**
     * The product logo candidate takes the logo from the product, but its path and parent use the
     * inspection item's id, since the product has no id of its own in this code.
     */
    protected PreloadCandidate getProductLogoPreloadCandidate(final InspectionItem inspectionItem,
                                                              final InspectionItemProduct inspectionItemProduct,
                                                              final SizeVariant size,
                                                              final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionItemProduct.getLogo())
                .downloadUri(getProductLogoDownloadUri(inspectionItem.getId(), size))
                .parentId(inspectionItem.getId())
                .parentDocumentType(inspectionItem.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Like the item attachment builder, but expands the product attachment template. The parent is
     * still the inspection item, and non-images are still forced to FULL.
     */
    protected PreloadCandidate getProductFileAttachmentPreloadCandidate(final InspectionItem inspectionItem,
                                                                        final FileAttachment attachment,
                                                                        final SizeVariant size,
                                                                        final Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getProductFileAttachmentDownloadUri(inspectionItem.getId(), attachment.get_id(), attachment.isImage() ? size : FULL))
                .parentId(inspectionItem.getId())
                .parentDocumentType(inspectionItem.getDocumentType())
                .size(attachment.isImage() ? size : FULL)
                .build();
    }

    protected String getLogoDownloadUri(final String baseDocumentId,
                                        final SizeVariant size) {
        // Keeps only the path component. With id "42" and size FULL, a template
        // /items/{id}/logo/{size} becomes /items/42/logo/full.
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
        // Adds attachment_id to the expansion; a null id or attachment id makes Map.of throw
        // NullPointerException.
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

    protected String getProductLogoDownloadUri(final String baseDocumentId,
                                               final SizeVariant size) {
        // Same expansion as the item logo, using the product logo template with the item's id.
        return UriComponentsBuilder.fromUriString(productLogoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getProductFileAttachmentDownloadUri(final String baseDocumentId,
                                                         final String attachmentId,
                                                         final SizeVariant size) {
        // Same expansion as the item attachment, using the product attachment template.
        return UriComponentsBuilder.fromUriString(productFileAttachmentDownloadUri)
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
