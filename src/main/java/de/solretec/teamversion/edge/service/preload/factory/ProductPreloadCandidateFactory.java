/*
 * Produces preload candidates for a product: its logo when present, then each of its file
 * attachments in stored order. Every candidate records the requesting user, the product's id and
 * document type as its parent, a size, and a download path from a configured template. The
 * two-argument overload delegates to the four-argument one with full size and no image filter.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ProductPreloadCandidateFactory implements PreloadCandidateFactory<Product> {

    /**
     * Logo template, bound to the product id and the lowercased size name, so FULL becomes full.
     */
    @Value("${app.backend.product.logo.download_uri}")
    protected String logoDownloadUri;

    @Value("${app.backend.product.attachment.download_uri}")
    protected String fileAttachmentDownloadUri;

    @Override
    public List<PreloadCandidate> getCandidates(Product product, Identity identity) {
        return getCandidates(product, SizeVariant.FULL, false, identity);
    }

    /**
     * onlyImages filters attachments only; the logo candidate is added regardless of its type.
     */
    @Override
    public List<PreloadCandidate> getCandidates(Product product, SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        if (product.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(product, size, identity));
        }
        if (product.hasFileAttachments()) {
            candidates.addAll(product.getFileAttachments().stream()
                    .filter(attachment -> !onlyImages || attachment.isImage())
                    .map(attachment -> getFileAttachmentPreloadCandidate(product, attachment, size, identity)).toList());
        }
        return candidates;
    }

    protected PreloadCandidate getLogoPreloadCandidate(Product product, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(product.getLogo())
                .downloadUri(getLogoDownloadUri(product.getId(), size))
                .parentId(product.getId())
                .parentDocumentType(product.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Images keep the requested size; other attachments are requested and recorded as FULL, so the
     * path and the size field always agree.
     */
    protected PreloadCandidate getFileAttachmentPreloadCandidate(
            Product product, FileAttachment attachment, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getFileAttachmentDownloadUri(product.getId(), attachment.get_id(), attachment.isImage() ? size : SizeVariant.FULL))
                .parentId(product.getId())
                .parentDocumentType(product.getDocumentType())
                .size(attachment.isImage() ? size : SizeVariant.FULL)
                .build();
    }

    /**
     * Only the path of the expanded template is returned. Map.of throws NullPointerException on a
     * null product id.
     */
    protected String getLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(logoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    /**
     * The product id fills id and the attachment id fills attachment_id. A null value in either
     * makes Map.of throw.
     */
    protected String getFileAttachmentDownloadUri(String baseDocumentId, String attachmentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(fileAttachmentDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "attachment_id", attachmentId, "size", size.name().toLowerCase()))
                .getPath();
    }

}
