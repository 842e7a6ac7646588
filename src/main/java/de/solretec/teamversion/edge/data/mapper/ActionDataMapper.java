/*
 * Converts action records between the domain ActionData and the persisted ActionDataEntity.
 * Matching bean properties are copied by name. The type enum is stored by its constant name. The
 * payload map travels as JSON text, written and read by the shared ObjectMapper from Utils. A
 * failed payload conversion is rethrown as IllegalStateException.
 */
package de.solretec.teamversion.edge.data.mapper;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.entity.ActionDataEntity;

import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * Util class to map between domain and entity objects for ActionData
 *
 */
public final class ActionDataMapper {

    /**
     * A null input gives null. A null type makes name() throw NullPointerException. A null payload
     * is written as the JSON text null.
     */
    public static ActionDataEntity toEntity(ActionData domain) {
        if (domain == null) {
            return null;
        }
        ActionDataEntity entity = new ActionDataEntity();
        // The payload is left out of the bean copy because the entity holds it as a JSON string,
        // filled in separately below.
        BeanUtils.copyProperties(domain, entity, "payload");
        entity.setType(domain.getType().name());
        entity.setParentDocumentId(domain.getParentDocumentId());
        try {
            entity.setPayload(Utils.getObjectMapper().writeValueAsString(domain.getPayload()));
        } catch (Exception e) {
            throw new IllegalStateException("Error serializing ActionData payload", e);
        }
        return entity;
    }

    public static ActionData toDomain(ActionDataEntity entity) {
        if (entity == null) {
            return null;
        }
        ActionData domain = new ActionData();
        BeanUtils.copyProperties(entity, domain, "payload");
        // The stored text must match an ActionData.Type constant name exactly, or valueOf throws
        // IllegalArgumentException.
        domain.setType(ActionData.Type.valueOf(entity.getType()));
        try {
            domain.setPayload(Utils.getObjectMapper().readValue(entity.getPayload(), new TypeReference<Map<String, Object>>() {}));
        } catch (Exception e) {
            throw new IllegalStateException("Error deserializing ActionDataEntity payload", e);
        }
        return domain;
    }

    private ActionDataMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
