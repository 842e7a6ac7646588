/*
 * Spring Data JPA access to action data rows: it finds the newest row for a tag and bulk-deletes
 * rows by a prefix of their parent document id.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.ActionDataEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ActionDataRepository
    extends JpaRepository<ActionDataEntity, Long>
{
    /**
     * Derived query that returns the row with this tag that has the highest id, or an empty
     * Optional when no row has the tag.
     */
    Optional<ActionDataEntity> findFirstByTagOrderByIdDesc(final String tag);

    /**
     * Returns the number of removed rows; a prefix such as "abc" also removes rows whose parent id
     * is "abcd".
     */
    @Transactional
    int deleteByParentDocumentIdStartingWith(
        final String parentDocumentIdStartsWith);
}
