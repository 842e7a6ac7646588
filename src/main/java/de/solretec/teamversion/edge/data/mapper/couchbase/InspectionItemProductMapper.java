/*
 * Produces InspectionItemProduct entries, the product data that an inspection item keeps. makeFrom
 * snapshots the catalogue fields of a Product, and copy duplicates an existing entry. Both return
 * null for null input.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.Product;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for InspectionItemProduct.
 */
public final class InspectionItemProductMapper {

    /**
     * Maps to InspectionItemProduct from Product.
     *
     * @param product subject product
     *
     * @return InspectionItemProduct instance
     */
    public static InspectionItemProduct makeFrom(Product product) {
        if (product == null) {
            return null;
        }
        InspectionItemProduct inspectionItemProduct = new InspectionItemProduct();
        // The product id links the entry back to its source product; the name, category,
        // manufacturer, model, icon and inspection interval are taken over as they are.
        inspectionItemProduct.setProductId(product.getId());
        inspectionItemProduct.setName(product.getName());
        inspectionItemProduct.setCategory(product.getCategory());
        inspectionItemProduct.setManufacturer(product.getManufacturer());
        inspectionItemProduct.setModel(product.getModel());
        inspectionItemProduct.setIcon(product.getIcon());
        inspectionItemProduct.setInspectionInterval(product.getInspectionInterval());
        return inspectionItemProduct;
    }

    /**
     * Copies from InspectionItemProduct.
     *
     * @param model subject InspectionItemProduct
     *
     * @return copied InspectionItemProduct instance
     */
    public static InspectionItemProduct copy(InspectionItemProduct model) {
        if (model == null) {
            return null;
        }
        InspectionItemProduct copiedModel = new InspectionItemProduct();
        // Logo and file attachments are left unset on the copy. Label values are skipped here so
        // they can be deep-cloned below rather than shared with the source.
        BeanUtils.copyProperties(model, copiedModel, "logo", "fileAttachments", "labelValues");
        // Each cloned label value gets a new _id; a null source list leaves the copy's list unset.
        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }
        return copiedModel;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private InspectionItemProductMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
