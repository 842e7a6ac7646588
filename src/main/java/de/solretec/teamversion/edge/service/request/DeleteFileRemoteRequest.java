/*
 * Carries one remote file deletion as JSON with snake_case keys, and ignores unknown keys when
 * read back. Only the main path is validated; the two variant paths may stay null.
 */
package de.solretec.teamversion.edge.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One remote file to delete, with its image variants (null for non-images). Filled from
 * RemoteDeleteFileParams by property name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class DeleteFileRemoteRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotBlank
    @JsonProperty("path")
    protected String path;

    /**
     * Written as "thumbnail_path"; an absent key leaves null.
     */
    @JsonProperty("thumbnail_path")
    protected String thumbnailPath;

    @JsonProperty("compressed_path")
    protected String compressedPath;
}
