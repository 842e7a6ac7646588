/*
 * Describes the data needed to handle a stored file: its id, extension, MIME type and remote
 * paths, including size-variant paths. It also has an image check. Two nested enums go with it:
 * Type lists broad attachment roles, and DocumentFileType gives each owning-document and file-role
 * pairing a fixed string.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;

/**
 * Model interface for the information relevant for an attachment.
 */
public interface Attachment {

    String get_id();

    String getExtension();

    String getMimetype();

    String getRemotePath();

    /**
     * The path depends on the requested SizeVariant rather than always being getRemotePath().
     */
    String getRemotePathBasedOnSizeVariant(SizeVariant sizeVariant);

    String generateThumbnailRemotePath();

    String generateCompressedRemotePath();

    boolean isImage();

    enum Type {
        LOGO,
        FILEATTACHMENT,
        SIGNATURE,
        SIGNATURE_INSPECTOR,
        SIGNATURE_CUSTOMER,
        REPORT
    }

    enum DocumentFileType {
        CONTRACTOR_LOGO("contractor_logo"),
        CUSTOMER_LOGO("customer_logo"),
        INSPECTION_FILEATTACHMENT("inspection_file_attachment"),
        INSPECTION_SIGNATURE("inspection_signature"),
        INSPECTION_REPORT("inspection_report"),
        INSPECTION_CUSTOMER_LOGO("inspection_customer_logo"),
        INSPECTION_CONTRACTOR_LOGO("inspection_contractor_logo"),
        INSPECTION_ITEM_LOGO("inspection_item_logo"),
        INSPECTION_ITEM_FILEATTACHMENT("inspection_item_file_attachment"),
        INSPECTION_ITEM_PRODUCT_LOGO("inspection_item_product_logo"),
        INSPECTION_ITEM_PRODUCT_FILEATTACHMENT("inspection_item_product_file_attachment"),
        INSPECTION_LIST_LOGO("inspection_list_logo"),
        INSPECTION_LIST_TEMPLATE_LOGO("inspection_list_template_logo"),
        INSPECTION_POINT_FILEATTACHMENT("inspection_point_file_attachment"),
        INVENTORY_ITEM_LOGO("inventory_item_logo"),
        INVENTORY_ITEM_FILEATTACHMENT("inventory_item_file_attachment"),
        PRODUCT_LOGO("product_logo"),
        PRODUCT_FILEATTACHMENT("product_file_attachment");

        /**
         * Each constant's value is its name in lowercase snake case, for example
         * INSPECTION_ITEM_PRODUCT_LOGO gives "inspection_item_product_logo". It is set once in the
         * constructor and never changes.
         */
        private final String value;

        DocumentFileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
