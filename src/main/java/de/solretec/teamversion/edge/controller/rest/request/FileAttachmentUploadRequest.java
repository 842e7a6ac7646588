/*
 * Wraps a single uploaded attachment for bean validation. Both constructors exist, so code can
 * build one around an existing MultipartFile and validate it the same way as a bound request.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import de.solretec.teamversion.edge.common.validator.constraints.NotBlacklistedFileType;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * One attachment file (part "file"). Its name must be valid and its type not blacklisted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileAttachmentUploadRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotNull
    @NotBlacklistedFileType
    protected MultipartFile file;
}
