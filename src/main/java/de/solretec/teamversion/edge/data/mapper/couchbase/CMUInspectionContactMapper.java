/*
 * Copies a CMU inspection contact under a new id, deep-cloning its label values and giving each
 * one a new _id. When exactCopy is false, every cloned label value also has its value cleared,
 * keeping only the label structure.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class CMUInspectionContactMapper {

    public static CMUInspectionContact copy(CMUInspectionContact contact, boolean exactCopy) {
        if (contact == null) {
            return null;
        }

        var copiedContact = new CMUInspectionContact();
        // These properties are excluded so the copy shares neither ids nor the label-value list
        // with the source; _id stays at its default.
        BeanUtils.copyProperties(contact, copiedContact, "_id", "id", "labelValues");
        copiedContact.setId(Utils.getUniqueId());
        if (contact.getLabelValues() != null) {
            var labelValues = contact.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());
                        if (!exactCopy) {
                            lv.setValue(null);
                        }
                    })
                    .toList();
            copiedContact.setLabelValues(labelValues);

        }
        return copiedContact;
    }

    private CMUInspectionContactMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
