/*
 * Plain Spring Data JPA repository for logging event rows keyed by Long, adding no queries beyond
 * the inherited CRUD and paging methods.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.LoggingEventEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LoggingEventRepository
    extends JpaRepository<LoggingEventEntity, Long>
{
}
