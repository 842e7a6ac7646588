package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.OAuthAccessTokenEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Stored OAuth2 tokens keyed by an Integer id. A host may hold several rows, so lookups by host
 * take the one with the highest id instead of relying on one row per host.
 */
@Repository
public interface OAuthAccessTokenRepository
    extends JpaRepository<OAuthAccessTokenEntity, Integer>
{
    /**
     * Finds the most recent OAuth2 access token for a specific host.
     * <p>
     * This query identifies the OAuth2 access token with the highest id
     * associated with the specified host.
     * </p>
     *
     * @param host the host the token belongs to
     *
     * @return an {@link Optional} containing the
     * {@link OAuthAccessTokenEntity} if a matching token is
     *              found; otherwise, an empty {@link Optional}
     */
    Optional<OAuthAccessTokenEntity> findFirstByHostOrderByIdDesc(
        final String host);

    /**
     * Retrieves an OAuth2 access token based on the token value.
     * <p>
     * This method searches for an OAuth2 access token that matches the
     * provided token string.
     * </p>
     *
     * @param accessToken the {@link String} representing the OAuth2 access
     *                    token to search for
     *
     * @return an {@link Optional} containing the matching
     * {@link OAuthAccessTokenEntity} if found,
     *         or an empty {@link Optional} if no matching token exists
     */
    Optional<OAuthAccessTokenEntity> findByAccessToken(
        final String accessToken);
}
