package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.PreferenceDataEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Preferences are keyed by a String id. findByKey returns an Optional, so it expects at most one
 * row per key; findByKeyIn returns only keys that exist, skipping absent ones without error, in no
 * guaranteed order.
 */
@Repository
public interface PreferenceDataRepository
    extends JpaRepository<PreferenceDataEntity, String>
{
    /**
     * Retrieves preference data based on the specified preference key.
     * <p>
     * This method queries the database to find {@link PreferenceDataEntity}
     * records that match the provided key.
     * </p>
     *
     * @param key the string representing the preference key to search for
     *
     * @return an {@link Optional} containing the
     * {@link PreferenceDataEntity} if found,
     *         or an empty {@link Optional} if no matching preference exists
     *
     * @see PreferenceDataEntity for details on the entity structure
     */
    Optional<PreferenceDataEntity> findByKey(
        final String key);

    /**
     * Retrieves a list of preference data records based on the provided keys.
     * <p>
     * This method performs a lookup to find preference entities matching any
     * of the specified key strings within the preference table.
     * </p>
     *
     * @param keys the list of string keys representing the preference entries
     *             to retrieve
     *
     * @return a {@link List} of {@link PreferenceDataEntity} objects matching
     *         the provided keys, or an empty list if no matches are found
     */
    List<PreferenceDataEntity> findByKeyIn(
        final List<String> keys);
}
