/*
 * JPA entity storage_data describing a stored file for a user: its namespace and directory paths,
 * name, extension, content type, size and a large metadata text. Every column except id and
 * metadata is named explicitly, and JSON binding ignores unknown properties.
 */
package de.solretec.teamversion.edge.data.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "storage_data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageDataEntity extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    @Column(name = "user_id")
    protected Long userId;
    @Column(name = "namespace_path")
    protected String namespacePath;
    @Column(name = "directory_path")
    protected String directoryPath;
    @Column(name = "file_name")
    protected String fileName;
    @Column(name = "file_extension")
    protected String fileExtension;
    @Column(name = "file_content_type")
    protected String fileContentType;
    /**
     * A boxed Long, so file_size can stay null, unlike a primitive field, which would default to
     * 0.
     */
    @Column(name = "file_size")
    protected Long fileSize;
    @Lob
    protected String metadata;
}
