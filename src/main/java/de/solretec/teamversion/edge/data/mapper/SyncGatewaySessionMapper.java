package de.solretec.teamversion.edge.data.mapper;

import de.solretec.teamversion.edge.data.model.SyncGatewaySession;
import de.solretec.teamversion.edge.data.model.entity.SyncGatewaySessionEntity;
import de.solretec.teamversion.edge.service.response.SyncGatewaySessionRemoteResponse;

/**
 * Util class to map between domain and entity objects for SyncGatewaySession
 *
 */
public final class SyncGatewaySessionMapper {

    /**
     * Convert {@link SyncGatewaySessionRemoteResponse.SessionData} to {@link SyncGatewaySessionEntity}
     *
     * @param response to convert
     * @param userId   userId
     * @return the converted {@link SyncGatewaySessionEntity}
     */
    public static SyncGatewaySessionEntity toEntity(SyncGatewaySessionRemoteResponse.SessionData response, Long userId) {
        // Without a userId there is no owner, so null is returned instead of an entity.
        if (response == null || userId == null) {
            return null;
        }
        // The id, createdAt and updatedAt are left unset, so the entity starts without them.
        SyncGatewaySessionEntity entity = new SyncGatewaySessionEntity();
        entity.setUserId(userId);
        entity.setSessionId(response.getSessionId());
        entity.setCookieName(response.getCookieName());
        // The expiry is copied as the remote side sends it, with no conversion as is done for
        // OAuth tokens.
        entity.setExpiresAt(response.getExpiresAt());
        return entity;
    }

    /**
     * Convert {@link SyncGatewaySessionEntity} to {@link SyncGatewaySession}
     *
     * @param entity to convert
     * @return {@link SyncGatewaySession}
     */
    public static SyncGatewaySession toDomain(SyncGatewaySessionEntity entity) {
        if (entity == null) {
            return null;
        }
        SyncGatewaySession domain = new SyncGatewaySession();
        // The id and timestamps are copied here, so the domain object reflects the stored row.
        domain.setId(entity.getId());
        domain.setUserId(entity.getUserId());
        domain.setSessionId(entity.getSessionId());
        domain.setCookieName(entity.getCookieName());
        domain.setExpiresAt(entity.getExpiresAt());
        domain.setCreatedAt(entity.getCreatedAt());
        domain.setUpdatedAt(entity.getUpdatedAt());
        return domain;
    }

    private SyncGatewaySessionMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
