/*
 * Describes one file to upload. The JSON fields name the attachment, its owner and its path, while
 * the file itself is set in code because Jackson skips it; unknown JSON keys are ignored rather
 * than causing a failure.
 */
package de.solretec.teamversion.edge.service.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.common.validator.constraints.FileExists;
import de.solretec.teamversion.edge.common.validator.constraints.FileReadable;
import de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.core.io.FileSystemResource;

/**
 * Upload file request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UploadFileRemoteRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotBlank
    @JsonProperty("fileattachment_id")
    protected String fileattachmentId;

    @NotNull
    @JsonProperty("owner_id")
    protected Long ownerId;

    @NotBlank
    @JsonProperty("owner_type")
    protected String ownerType;

    @NotBlank
    @JsonProperty("path")
    protected String filePath;

    @JsonProperty("inspection_id")
    protected String inspectionId;

    @JsonProperty("thumbnailed")
    protected Boolean thumbnailed;

    @JsonProperty("compressed")
    protected Boolean compressed; // compressed already?

    /**
     * Existence, readability and size are checked only when a validator runs on this object, so a
     * caller must set the file before that.
     */
    @JsonIgnore
    @FileExists
    @FileReadable
    @MaxFileSize(100*1024)
    protected FileSystemResource file;
}
