package de.solretec.teamversion.edge.data.mapper;

import de.solretec.teamversion.edge.data.model.OAuthAccessToken;
import de.solretec.teamversion.edge.data.model.entity.OAuthAccessTokenEntity;
import de.solretec.teamversion.edge.service.response.OAuthAccessTokenRemoteResponse;

import java.time.Instant;

/**
 * Util class to map between domain and entity objects for OAuthAccessToken
 *
 */
public final class OAuthAccessTokenMapper {

    /**
     * Convert {@link OAuthAccessToken} to {@link OAuthAccessTokenEntity}
     *
     * @param domain to convert
     * @return the converted {@link OAuthAccessTokenEntity}
     */
    public static OAuthAccessTokenEntity toEntity(final OAuthAccessToken domain) {
        if (domain == null) {
            return null;
        }
        final OAuthAccessTokenEntity entity = new OAuthAccessTokenEntity();
        // Unlike the response overload, the id is carried over. createdAt and updatedAt are not
        // copied to the entity.
        entity.setId(domain.getId());
        entity.setUserId(domain.getUserId());
        entity.setHost(domain.getHost());
        entity.setAccessToken(domain.getAccessToken());
        entity.setRefreshToken(domain.getRefreshToken());
        entity.setExpiresAt(domain.getExpiresAt());
        return entity;
    }

    /**
     * Convert {@link OAuthAccessTokenRemoteResponse} to {@link OAuthAccessTokenEntity}
     *
     * @param response to convert
     * @param userId   userId
     * @param host     host
     * @return the converted {@link OAuthAccessTokenEntity}
     */
    public static OAuthAccessTokenEntity toEntity(final OAuthAccessTokenRemoteResponse response, final Long userId, final String host) {
        // Any missing argument returns null instead of a partially filled entity.
        if (response == null || userId == null || host == null) {
            return null;
        }
        // No id is set, so this entity starts without one unless the caller assigns it.
        final OAuthAccessTokenEntity entity = new OAuthAccessTokenEntity();
        entity.setUserId(userId);
        entity.setHost(host);
        entity.setAccessToken(response.getAccessToken());
        entity.setRefreshToken(response.getRefreshToken());
        // expiresIn is relative seconds, turned into an absolute instant at mapping time and
        // truncated to whole seconds. For example, now at epoch second 1,000,000 with expiresIn
        // 3600 gives 1,003,600.
        entity.setExpiresAt(Instant.ofEpochSecond(Instant.now().getEpochSecond() + response.getExpiresIn().longValue()));
        return entity;
    }

    /**
     * Convert {@link OAuthAccessTokenEntity} to {@link OAuthAccessToken}
     *
     * @param entity to convert
     * @return {@link OAuthAccessToken}
     */
    public static OAuthAccessToken toDomain(final OAuthAccessTokenEntity entity) {
        if (entity == null) {
            return null;
        }
        final OAuthAccessToken domain = new OAuthAccessToken();
        domain.setId(entity.getId());
        domain.setUserId(entity.getUserId());
        domain.setHost(entity.getHost());
        domain.setAccessToken(entity.getAccessToken());
        domain.setRefreshToken(entity.getRefreshToken());
        domain.setExpiresAt(entity.getExpiresAt());
        // Timestamps only flow from entity to domain.
        domain.setCreatedAt(entity.getCreatedAt());
        domain.setUpdatedAt(entity.getUpdatedAt());
        return domain;
    }

    /**
     * Convert {@link OAuthAccessTokenRemoteResponse} to {@link OAuthAccessToken}
     *
     * @param response to convert
     * @param userId   userId
     * @param host     host
     * @return {@link OAuthAccessToken}
     */
    public static OAuthAccessToken toDomain(final OAuthAccessTokenRemoteResponse response, final Long userId, final String host) {
        if (response == null || userId == null || host == null) {
            return null;
        }
        final OAuthAccessToken domain = new OAuthAccessToken();
        domain.setUserId(userId);
        domain.setHost(host);
        domain.setAccessToken(response.getAccessToken());
        domain.setRefreshToken(response.getRefreshToken());
        // This is the same computation as in toEntity. Mapping one response through both overloads
        // can give expiries a second apart if the clock ticks between calls.
        domain.setExpiresAt(Instant.ofEpochSecond(Instant.now().getEpochSecond() + response.getExpiresIn().longValue()));
        return domain;
    }

    private OAuthAccessTokenMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
