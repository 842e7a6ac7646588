/*
 * Duplicates an inspection section template under a new _id using a shallow bean copy. Nested
 * point templates keep their ids and references unless copied separately, for example through
 * InspectionPointTemplateMapper.copy.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;

public final class InspectionSectionTemplateMapper {

    public static InspectionSectionTemplate copy(InspectionSectionTemplate model) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final InspectionSectionTemplate copiedModel = new InspectionSectionTemplate();
        BeanUtils.copyProperties(model, copiedModel);
        copiedModel.set_id(Utils.getUniqueId());

        return copiedModel;
    }

    private InspectionSectionTemplateMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
