/*
 * Spring Data JPA repository for user rows that adds a derived lookup of all users with a given
 * team id.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.UserEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository
    extends JpaRepository<UserEntity, Long>
{
    List<UserEntity> findByTeamId(
        final Long teamId);
}
