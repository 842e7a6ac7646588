/*
 * Converts storage records between StorageData and StorageDataEntity. Plain bean properties are
 * copied by name. The metadata object is stored in the entity as JSON text and parsed back into
 * StorageData.Metadata, both with the shared ObjectMapper from Utils.
 */
package de.solretec.teamversion.edge.data.mapper;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.entity.StorageDataEntity;

import org.springframework.beans.BeanUtils;

/**
 * Util class to map between domain and entity objects for StorageData
 *
 */
public final class StorageDataMapper {

    public static StorageDataEntity toEntity(StorageData domain) {
        if (domain == null) {
            return null;
        }
        StorageDataEntity entity = new StorageDataEntity();
        // Metadata is left out of the copy because the entity holds it as a string. A null
        // metadata object is written as the JSON text null.
        BeanUtils.copyProperties(domain, entity, "metadata");
        try {
            entity.setMetadata(Utils.getObjectMapper().writeValueAsString(domain.getMetadata()));
        } catch (Exception e) {
            throw new IllegalStateException("Error serializing StorageData metadata", e);
        }
        return entity;
    }

    public static StorageData toDomain(StorageDataEntity entity) {
        if (entity == null) {
            return null;
        }
        StorageData domain = new StorageData();
        BeanUtils.copyProperties(entity, domain, "metadata");
        try {
            // A parse failure, such as stored text that does not fit the Metadata structure, is
            // rethrown as IllegalStateException.
            domain.setMetadata(Utils.getObjectMapper().readValue(entity.getMetadata(), StorageData.Metadata.class));
        } catch (Exception e) {
            throw new IllegalStateException("Error deserializing StorageData metadata", e);
        }
        return domain;
    }

    private StorageDataMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
