/*
 * Produces preload candidates for an inventory item: its logo, if it has one, followed by its file
 * attachments in stored order. Each candidate names the requesting user, points back to the item's
 * id and document type, and carries a download path expanded from one of two configured templates.
 * The two-argument overload delegates with full size and no image filter.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class InventoryItemPreloadCandidatesFactory implements PreloadCandidateFactory<InventoryItem> {

    /**
     * Logo template, expanded with the item id and the lowercased size name.
     */
    @Value("${app.backend.inventory_item.logo.download_uri}")
    protected String logoDownloadUri;

    /**
     * Attachment template, expanded with the item id, the attachment id and the size.
     */
    @Value("${app.backend.inventory_item.attachment.download_uri}")
    protected String fileAttachmentDownloadUri;

    @Override
    public List<PreloadCandidate> getCandidates(InventoryItem inventoryItem, Identity identity) {
        return getCandidates(inventoryItem, SizeVariant.FULL, false, identity);
    }

    /**
     * With onlyImages true, non-image attachments are dropped but the logo is kept. An item with
     * neither a logo nor attachments yields an empty mutable list.
     */
    @Override
    public List<PreloadCandidate> getCandidates(
            InventoryItem inventoryItem, SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        if (inventoryItem.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inventoryItem, size, identity));
        }
        if (inventoryItem.hasFileAttachments()) {
            candidates.addAll(inventoryItem.getFileAttachments().stream()
                    .filter(attachment -> !onlyImages || attachment.isImage())
                    .map(attachment -> getFileAttachmentPreloadCandidate(inventoryItem, attachment, size, identity)).toList());
        }
        return candidates;
    }

    /**
     * The logo candidate uses the requested size; no image check is made.
     */
    protected PreloadCandidate getLogoPreloadCandidate(InventoryItem inventoryItem, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inventoryItem.getLogo())
                .downloadUri(getLogoDownloadUri(inventoryItem.getId(), size))
                .parentId(inventoryItem.getId())
                .parentDocumentType(inventoryItem.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Non-images are forced to FULL for both the path and the size field, so a document requested
     * at any smaller variant still downloads in full. Images keep the requested size.
     */
    protected PreloadCandidate getFileAttachmentPreloadCandidate(
            InventoryItem inventoryItem, FileAttachment attachment, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(attachment)
                .downloadUri(getFileAttachmentDownloadUri(inventoryItem.getId(), attachment.get_id(), attachment.isImage() ? size : SizeVariant.FULL))
                .parentId(inventoryItem.getId())
                .parentDocumentType(inventoryItem.getDocumentType())
                .size(attachment.isImage() ? size : SizeVariant.FULL)
                .build();
    }

    /**
     * getPath returns only the path of the expanded URI. Map.of throws NullPointerException for a
     * null id.
     */
    protected String getLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(logoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

    /**
     * Map keys must match the template's variable names; keys the template does not use are
     * ignored.
     */
    protected String getFileAttachmentDownloadUri(String baseDocumentId, String attachmentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(fileAttachmentDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "attachment_id", attachmentId, "size", size.name().toLowerCase()))
                .getPath();
    }

}
