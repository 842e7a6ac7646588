/*
 * Duplicates an inspection point template under a new _id. The bean copy is shallow, so properties
 * share references with the source. The exception is label values, which are cloned one by one and
 * each given a new _id, so the copy's labels can change without touching the source.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class InspectionPointTemplateMapper {

    public static InspectionPointTemplate copy(InspectionPointTemplate model) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final InspectionPointTemplate copiedModel = new InspectionPointTemplate();
        BeanUtils.copyProperties(model, copiedModel);
        copiedModel.set_id(Utils.getUniqueId());

        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }

        return copiedModel;
    }

    private InspectionPointTemplateMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
