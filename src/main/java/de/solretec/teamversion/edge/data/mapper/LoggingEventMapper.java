package de.solretec.teamversion.edge.data.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solretec.teamversion.edge.controller.rest.request.LoggingEventBulkStoreRequest;
import de.solretec.teamversion.edge.data.model.entity.LoggingEventEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper class to map between domain (LoggingEventStoreRequest) and entity objects for LoggingEvent
 * The payload is serialized to JSON and stored in the entity
 *
 */
public final class LoggingEventMapper {

    private static final Logger log     = LoggerFactory.getLogger(LoggingEventMapper.class);
    /**
     * This mapper uses its own ObjectMapper instead of the shared one from Utils, so the settings
     * configured there do not apply.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Map LoggingEventStoreRequest to LoggingEventEntity
     * The request is serialized to JSON and stored as a payload of entity
     *
     * @param storeRequest {@link LoggingEventBulkStoreRequest.LoggingEventStoreRequest}
     * @return {@link LoggingEventEntity}
     *
     */
    public static LoggingEventEntity toEntity(final LoggingEventBulkStoreRequest.LoggingEventStoreRequest storeRequest) {
        if (storeRequest == null) {
            return null;
        }
        final LoggingEventEntity entity = new LoggingEventEntity();
        try {
            // The whole request becomes the payload. No other entity field is set here.
            entity.setPayload(objectMapper.writeValueAsString(storeRequest));
        } catch (final JsonProcessingException e) {
            log.error("Could not convert storeRequest {} to JSON", storeRequest, e);
            // Unlike the other mappers, a failure is logged and returns null, so callers get null
            // even for non-null input.
            return null;
        }
        return entity;
    }

    private LoggingEventMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
