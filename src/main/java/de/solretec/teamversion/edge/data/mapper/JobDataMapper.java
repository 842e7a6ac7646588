/*
 * Converts job records between the domain JobData and the persisted JobDataEntity. Bean properties
 * are copied by name, and the type and status enums are stored by their constant names. The
 * payload map is kept as JSON text through the shared ObjectMapper from Utils. A failed payload
 * conversion becomes IllegalStateException.
 */
package de.solretec.teamversion.edge.data.mapper;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;

import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * Util class to map between domain and entity objects for JobData
 *
 */
public final class JobDataMapper {

    public static JobDataEntity toEntity(JobData domain) {
        if (domain == null) {
            return null;
        }
        JobDataEntity entity = new JobDataEntity();
        // The payload is excluded from the bean copy because the entity keeps it as JSON text,
        // which is written just below.
        BeanUtils.copyProperties(domain, entity, "payload");
        entity.setType(domain.getType().name());
        // Both type and status must be set on the domain object, or name() throws
        // NullPointerException.
        entity.setStatus(domain.getStatus().name());
        try {
            entity.setPayload(Utils.getObjectMapper().writeValueAsString(domain.getPayload()));
        } catch (Exception e) {
            throw new IllegalStateException("Error serializing JobData payload", e);
        }
        return entity;
    }

    public static JobData toDomain(JobDataEntity entity) {
        if (entity == null) {
            return null;
        }
        JobData domain = new JobData();
        BeanUtils.copyProperties(entity, domain, "payload");
        domain.setType(JobData.Type.valueOf(entity.getType()));
        // The stored status text must match a JobData.Status constant exactly, or valueOf throws
        // IllegalArgumentException before the payload is read.
        domain.setStatus(JobData.Status.valueOf(entity.getStatus()));

        try {
            domain.setPayload(Utils.getObjectMapper().readValue(entity.getPayload(), new TypeReference<Map<String, Object>>() {}));
        } catch (Exception e) {
            throw new IllegalStateException("Error deserializing JobDataEntity payload", e);
        }
        return domain;
    }

    private JobDataMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
