/*
 * Builds and reshapes Product documents in the same way InventoryItemMapper does for items. Store
 * and import requests become new products stamped with the caller's team and, when none was
 * mapped, creator. Merge applies a request to a serialized clone, and copy produces a duplicate
 * with identity and timestamps cleared. Label values are built through LabelValueMapper using the
 * PRODUCTS kind.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.InspectionIntervalUnitEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.ProductImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.ProductStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.Product;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class ProductMapper {

    /**
     * Shared by both toCouchbaseModel overloads and copy to produce a fresh Product from a request
     * or an existing product.
     */
    private static final CouchbaseModelMapper <Product> cbModelMapper
            = new CouchbaseModelMapper <> (Product.class);
    private static final InspectionIntervalUnitEnumConverter inspectionIntervalUnitEnumConverter
            = new InspectionIntervalUnitEnumConverter();


    /**
     * The team always comes from the identity, while the creator is filled from the user's email
     * only when the mapped model left it null.
     */
    public static Product toCouchbaseModel(final ProductStoreRequest request, final Identity identity) {

        ObjectUtils.requireNonEmpty(request, "Missing request");

        final Product model = ProductMapper.cbModelMapper.toCouchbaseModel(request);

        model.setTeamId(identity.getTeam().getId());

        if (Objects.isNull(model.getCreator()))
            model.setCreator(identity.getUser().getEmail());

        return model;

    }


    /**
     * Unlike the inventory item import, this path sets no customer and adds no parsed label
     * values. It only attaches an InspectionInterval built from the record's unit and value
     * columns.
     */
    public static Product toCouchbaseModel(final ProductImportRequest request, final Identity identity) {

        ObjectUtils.requireNonEmpty(request, "Missing request");

        final Product model = ProductMapper.cbModelMapper.toCouchbaseModel(request);
        final InspectionInterval inspectionInterval = new InspectionInterval();
        // The interval object is always attached, even when both columns are empty.
        inspectionInterval.setUnit(inspectionIntervalUnitEnumConverter.convert(request.getInspectionIntervalUnit()));
        inspectionInterval.setValue(request.getInspectionIntervalValue());


        model.setTeamId(identity.getTeam().getId());
        model.setInspectionInterval(inspectionInterval);

        if (Objects.isNull(model.getCreator()))
            model.setCreator(identity.getUser().getEmail());

        return model;

    }


    /**
     * The stored targetModel is left untouched, and the merged result is a separate clone.
     */
    public static Product merge(final ProductStoreRequest request, final Product targetModel) {

        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final Product mergedModel = SerializationUtils.clone(targetModel);

        // Every same-named property is copied, nulls included, so a null in the request clears
        // that field on the clone.
        BeanUtils.copyProperties(request, mergedModel);

        // Label values are replaced as a whole, with PRODUCTS as the default editability, and a
        // null list clears them. Unlike the inventory item merge, inspection list templates are
        // left as copied.
        if (request.getLabelValues() != null) {

            // Note: Map to list of LabelValue models
            final List <LabelValue> labelValues = request.getLabelValues().stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.PRODUCTS))
                    .toList();

            mergedModel.setLabelValues(labelValues);

        } else {

            mergedModel.setLabelValues(null);

        }

        return mergedModel;

    }


    public static Product copy(final Product model, final Identity identity) {

        ObjectUtils.requireNonEmpty(model, "Missing model");

        // Id, _id, timestamps, logo and attachments are cleared below, so the copy keeps none of
        // the source's identity, timestamps, logo or attachments.
        final Product copiedModel = ProductMapper.cbModelMapper.toCouchbaseModel(model);

        // Note: Unset main properties
        copiedModel.setId(null);
        copiedModel.set_id(null);
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);

        // Note: Unset optional properties
        copiedModel.setLogo(null);
        copiedModel.setFileAttachments(null);

        // The copying user becomes the creator, whatever the source recorded.
        copiedModel.setCreator(identity.getUser().getEmail());
        copiedModel.setLabelValues(null);

        // Each label value is deep-cloned with a new _id, so the copy shares no label instances or
        // ids with the source.
        if (model.getLabelValues() != null) {

            // Note: Clone/copy list of LabelValue nested items
            final List <LabelValue> labelValues = model.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList();

            copiedModel.setLabelValues(labelValues);

        }

        return copiedModel;

    }


    /**
     * Record keys must match the import request's property names as the shared ObjectMapper
     * resolves them.
     */
    public static ProductImportRequest toImportRequest(final Map<String, String> recordMap) {
        return Utils.getObjectMapper().convertValue(recordMap, ProductImportRequest.class);
    }


    private ProductMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
