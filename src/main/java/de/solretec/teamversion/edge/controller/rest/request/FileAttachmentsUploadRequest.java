/*
 * Binds all parts named "files" into one list so they are validated together.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import de.solretec.teamversion.edge.common.validator.constraints.NotBlacklistedFileType;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * Several attachment files (parts "files"); each one is checked like a single upload.
 */
@Data
public class FileAttachmentsUploadRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * An absent or empty list is refused. The type-use annotation runs the blacklist check on
     * every element, so one bad file fails the whole request.
     */
    @NotEmpty
    protected List<@NotBlacklistedFileType MultipartFile> files;
}
