/*
 * Spring Data JPA repository for app package rows keyed by Integer, with a lookup by exact package
 * name that returns an empty Optional when nothing matches.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.AppPackageEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AppPackageRepository
    extends JpaRepository<AppPackageEntity, Integer>
{
    Optional<AppPackageEntity> findByPackageName(
        final String name);
}
