/*
 * Builds, merges and copies Couchbase CMUInspectionItem documents. toCouchbaseModel creates a new
 * item from a store request and stamps the team and creator from Identity; merge applies a request
 * onto a serialization clone of a stored item. flatCopy moves a copy of an item into another
 * inspection. On the request paths, label values are always rebuilt through LabelValueMapper as
 * editable by inspection items, and a request without them leaves the item with none.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionItemStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class CMUInspectionItemMapper {

    private static final CouchbaseModelMapper<CMUInspectionItem> cbModelMapper = new CouchbaseModelMapper<>(CMUInspectionItem.class);

    /**
     * The request must be non-null; identity needs a team and a user.
     */
    public static CMUInspectionItem toCouchbaseModel(CMUInspectionItemStoreRequest request, Identity identity) {
        ObjectUtils.requireNonEmpty(request, "Missing request");

        CMUInspectionItem model = cbModelMapper.toCouchbaseModel(request);

        model.setTeamId(identity.getTeam().getId());
        model.setInspectionId(request.getInspectionId());

        // A null list sets label values to null explicitly, overriding anything the generic mapper
        // copied from the request.
        if (request.getLabelValues() != null) {
            var labelValues = request.getLabelValues().stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTION_ITEMS))
                    .toList();
            model.setLabelValues(labelValues);
        } else {
            model.setLabelValues(null);
        }

        // A creator already present on the model is kept; otherwise the caller's email is used.
        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        return model;
    }

    public static CMUInspectionItem merge(CMUInspectionItemStoreRequest request, CMUInspectionItem targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        // The clone is deep, so the stored item passed in stays unchanged; the "inspection"
        // property is left out of the copy, and null request values overwrite the clone's values.
        var mergedModel = SerializationUtils.clone(targetModel);
        BeanUtils.copyProperties(request, mergedModel, "inspection");

        // Unlike the assessment-list merge, a request without label values clears them instead of
        // keeping the stored ones.
        if (request.getLabelValues() != null) {
            var labelValues = request.getLabelValues().stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTION_ITEMS))
                    .toList();
            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        return mergedModel;
    }

    /**
     * Ids, timestamps, logo and file attachments are cleared so the copy saves as a new item under
     * inspectionId, owned by the copying user.
     */
    public static CMUInspectionItem flatCopy(CMUInspectionItem itemToCopy, String inspectionId, Identity identity) {
        var copy = cbModelMapper.toCouchbaseModel(itemToCopy);

        copy.setId(null);
        copy.set_id(null);
        copy.setInspectionId(inspectionId);

        copy.setCreatedAt(null);
        copy.setUpdatedAt(null);

        copy.setLogo(null);
        copy.setFileAttachments(null);
        copy.setCreator(identity.getUser().getEmail());

        // Cleared first so the copy ends with either null or freshly cloned label values, each
        // with a new _id and its value kept.
        copy.setLabelValues(null);
        if (itemToCopy.getLabelValues() != null) {
            var labelValues = itemToCopy.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList();
            copy.setLabelValues(labelValues);
        }

        return copy;
    }

    private CMUInspectionItemMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
