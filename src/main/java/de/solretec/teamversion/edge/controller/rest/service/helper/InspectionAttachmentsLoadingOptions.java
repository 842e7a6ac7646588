/*
 * Holds the switches for which optional attachments InspectionAttachmentsHelper gathers, the size
 * variant to preload and the wait limit. Two factories cover the common cases.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;

/**
 * timeoutMillis is unboxed by the helper, so a null value fails there.
 */
public record InspectionAttachmentsLoadingOptions(
        boolean loadInspectionImages,
        boolean loadInspectionItemLogo,
        boolean loadInspectionItemImages,
        boolean loadProductLogo,
        boolean loadProductImages,
        boolean loadInspectionListLogo,
        SizeVariant sizeVariant,
        boolean loadNonImageAttachments,
        Integer timeoutMillis)
{
    /**
     * Every category is enabled, including non-image attachments.
     */
    public static InspectionAttachmentsLoadingOptions getLoadAllOptions(SizeVariant sizeVariant, Integer timeoutMillis) {
        return new InspectionAttachmentsLoadingOptions(
                true,
                true,
                true,
                true,
                true,
                true,
                sizeVariant,
                true,
                timeoutMillis
        );
    }

    /**
     * Identical to the load-all options except that non-image attachments are excluded. Even
     * inspection point attachments are then filtered to images.
     */
    public static InspectionAttachmentsLoadingOptions getLoadImagesOptions(SizeVariant sizeVariant, Integer timeoutMillis) {
        return new InspectionAttachmentsLoadingOptions(
                true,
                true,
                true,
                true,
                true,
                true,
                sizeVariant,
                false,
                timeoutMillis
        );
    }
}
