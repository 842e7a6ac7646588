/*
 * Turns inventory items into inspection items and keeps them up to date. makeFrom seeds an
 * InspectionItem from an InventoryItem, merge applies a store request to a serialized clone of an
 * item, and copy duplicates an item without its ids, history, inspection link and attachments.
 * makeFrom and copy stamp the creator with the email of the identity's user, so identity must be
 * non-null there. None of the methods changes its inputs, and label values are rebuilt through
 * LabelValueMapper or cloned rather than shared.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionItemStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for InspectionItem.
 */
public final class InspectionItemMapper {

    /**
     * Maps to InspectionItem from InventoryItem.
     *
     * @param inventoryItem subject inventory item
     *
     * @return InspectionItem instance
     */
    public static InspectionItem makeFrom(InventoryItem inventoryItem, Identity identity) {
        // A null inventory item returns before identity is read, so a null identity only fails for
        // a real item.
        if (inventoryItem == null) {
            return null;
        }
        InspectionItem inspectionItem = new InspectionItem();
        inspectionItem.setInventoryItemId(inventoryItem.getId());
        inspectionItem.setCustomerId(inventoryItem.getCustomerId());
        inspectionItem.setInventoryNumber(inventoryItem.getInventoryNumber());
        inspectionItem.setSerialNumber(inventoryItem.getSerialNumber());
        inspectionItem.setInspectionInterval(inventoryItem.getInspectionInterval());
        inspectionItem.setStatus(inventoryItem.getStatus());
        inspectionItem.setLocation(inventoryItem.getLocation());
        inspectionItem.setLastInspectionDate(inventoryItem.getLastInspectionDate());
        inspectionItem.setNextInspectionDate(inventoryItem.getNextInspectionDate());
        // The inventory item's inspection list template ids become the templates available to the
        // new inspection item.
        inspectionItem.setAvailableInspectionListTemplatesIds(inventoryItem.getInspectionListTemplatesIds());
        inspectionItem.setTeamId(inventoryItem.getTeamId());
        // Each label value is converted with EditableBy.INSPECTION_ITEMS and then given a new _id,
        // so the item's label values are separate entries from the inventory item's.
        if (inventoryItem.getLabelValues() != null) {
            inspectionItem.setLabelValues(inventoryItem.getLabelValues().stream()
                    .map(lv -> LabelValueMapper.copyFrom(lv, LabelValue.EditableBy.INSPECTION_ITEMS))
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }
        inspectionItem.setCreator(identity.getUser().getEmail());
        return inspectionItem;
    }

    /**
     * Merges InspectionItemStoreRequest to InspectionItem.
     *
     * @param request    source InspectionItemStoreRequest
     * @param targetModel    target model to merge to
     *
     * @return merged model
     */
    public static InspectionItem merge(InspectionItemStoreRequest request, InspectionItem targetModel) {
        // Rejects a null request or target with the given message before any cloning happens.
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");
        // Clone target model to prevent mutation to the passed model:
        InspectionItem mergedModel = SerializationUtils.clone(targetModel);
        if (request.getInspectionListTemplatesIds() != null) {
            mergedModel.setInspectionListTemplatesIds(request.getInspectionListTemplatesIds());
        }
        if (request.getStatus() != null) {
            mergedModel.setStatus(request.getStatus());
        }
        if (request.getLocation() != null) {
            mergedModel.setLocation(request.getLocation());
        }
        // For each date field and the interval, the raw value decides whether the field was sent,
        // and the parsed getter supplies the value that is stored. Example: a request whose raw
        // next inspection date is null leaves the item's next inspection date unchanged.
        if (request.getLastInspectionDateRaw() != null) {
            mergedModel.setLastInspectionDate(request.getLastInspectionDate());
        }
        if (request.getInspectionDateRaw() != null) {
            mergedModel.setInspectionDate(request.getInspectionDate());
        }
        if (request.getNextInspectionDateRaw() != null) {
            mergedModel.setNextInspectionDate(request.getNextInspectionDate());
        }
        if (request.getInspectionIntervalRaw() != null) {
            mergedModel.setInspectionInterval(request.getInspectionInterval());
        }
        // Unlike the other fields, label values are replaced wholesale: a request without them
        // clears the item's label values rather than keeping the old ones. This method sets no _id
        // on the mapped values.
        if (request.getLabelValues() != null) {
            List<LabelValue> labelValues = request.getLabelValues().stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTION_ITEMS))
                    .toList();
            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        return mergedModel;
    }

    /**
     * Copies from InspectionItem.
     *
     * @param model subject InspectionItem
     *
     * @return copied InspectionItem instance
     */
    public static InspectionItem copy(InspectionItem model, boolean exactCopy, Identity identity) {
        ObjectUtils.requireNonEmpty(model, "Missing model");
        InspectionItem copiedModel = new InspectionItem();
        // Spring's BeanUtils copies every matching property and shares references with the source;
        // the lines below then clear what must not carry over.
        BeanUtils.copyProperties(model, copiedModel);
        // Do not copy ids and _ids:
        copiedModel.setId(null);
        copiedModel.set_id(null);
        // Do not copy attributes that are related to 'individual history':
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        // Do not copy the following attributes:
        copiedModel.setInspectionId(null);
        copiedModel.setInspection(null);
        copiedModel.setIsSampleDocument(null);
        copiedModel.setLogo(null);
        copiedModel.setFileAttachments(null);
        copiedModel.setProduct(null);
        copiedModel.setLabelValues(null);
        copiedModel.setCreator(identity.getUser().getEmail());
        // Set new item's labelValues:
        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());
                        // If exactCopy, inspection item's and user's editable label values should also be copied, otherwise:
                        if (!exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTION_ITEMS) lv.setValue(null);
                    })
                    .toList());
        }
        return copiedModel;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private InspectionItemMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
