/*
 * Plain Spring Data JPA repository for team rows keyed by Long, relying only on inherited CRUD
 * methods.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.TeamEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TeamRepository
    extends JpaRepository<TeamEntity, Long>
{
}
