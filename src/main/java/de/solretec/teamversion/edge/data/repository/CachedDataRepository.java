/*
 * Per-user key/value cache kept in the cached_data table: it reads one entry by user and key, and
 * writes through a single native upsert.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.CachedDataEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CachedDataRepository
    extends JpaRepository<CachedDataEntity, Integer>
{
    Optional<CachedDataEntity> findByUserIdAndCacheKey(final Long userId,
        final String cacheKey);

    @Modifying
    @Transactional
    @Query(value = ""
        + "MERGE INTO cached_data (user_id, cache_key, cache_value, updated_at) "
        + "KEY (user_id, cache_key) "
        + "VALUES (:userId, :cacheKey, :cacheValue, CURRENT_TIMESTAMP)", nativeQuery = true)
    void upsert(
        @Param("userId") final Long userId,
        @Param("cacheKey") final String cacheKey,
        @Param("cacheValue") final String cacheValue);
}
