package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.SyncGatewaySessionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sessions keyed by an Integer id; the newest is the one with the highest id, and that finder
 * returns null rather than an Optional when the table is empty.
 */
@Repository
public interface SyncGatewaySessionRepository
    extends JpaRepository<SyncGatewaySessionEntity, Integer>
{
    /**
     * Retrieves the most recent Sync Gateway session.
     * <p>
     * This method finds the session with the highest id and returns it as a
     * single entity.
     * </p>
     *
     * @return the {@link SyncGatewaySessionEntity} representing the latest
     *              session, or {@code null} if no sessions exist
     */
    SyncGatewaySessionEntity findFirstByOrderByIdDesc();

    /**
     * Deletes all Sync Gateway sessions associated with a specific user ID.
     * <p>
     * This method removes records from the database where the {@code user_id}
     * column matches the provided ID.
     * </p>
     *
     * @param userId the unique identifier of the user whose sessions should be
     *               removed
     */
    @Transactional
    void deleteByUserId(
        final Long userId);
}
