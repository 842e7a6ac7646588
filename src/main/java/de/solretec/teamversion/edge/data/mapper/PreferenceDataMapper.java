/*
 * Converts PreferenceData to and from PreferenceDataEntity by passing each object through the
 * shared Jackson ObjectMapper from Utils. Fields are therefore matched by their JSON property
 * names rather than by bean setters.
 */
package de.solretec.teamversion.edge.data.mapper;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.PreferenceData;
import de.solretec.teamversion.edge.data.model.entity.PreferenceDataEntity;

/**
 * Util class to map between domain and entity objects for PreferenceData
 *
 */
public final class PreferenceDataMapper {

    public static PreferenceDataEntity toEntity(PreferenceData domain) {
        if (domain == null) {
            return null;
        }
        // convertValue reports a failed conversion as IllegalArgumentException, which is not
        // wrapped here.
        return Utils.getObjectMapper().convertValue(domain, PreferenceDataEntity.class);
    }

    public static PreferenceData toDomain(PreferenceDataEntity entity) {
        if (entity == null) {
            return null;
        }
        return Utils.getObjectMapper().convertValue(entity, PreferenceData.class);
    }

    private PreferenceDataMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
