/*
 * Finds stored file records by matching each column exactly against a path split into namespace,
 * directory, file name and extension.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.StorageDataEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StorageDataRepository
    extends JpaRepository<StorageDataEntity, Long>
{
    /**
     * All four parameters must match. Because SQL equality with NULL is never true, a null
     * component returns an empty list. The result is a List because nothing here limits matches to
     * one row.
     */
    @Query(value = ""
        + "SELECT * "
        + "FROM storage_data "
        + "WHERE namespace_path = :namespacePath "
        + "AND directory_path = :directoryPath "
        + "AND file_name = :fileName "
        + "AND file_extension = :fileExtension", nativeQuery = true)
    List<StorageDataEntity> findByFilePathComponents(
        @Param("namespacePath")
        final String namespacePath,

        @Param("directoryPath")
        final String directoryPath,

        @Param("fileName")
        final String fileName,

        @Param("fileExtension")
        final String fileExtension);
}
