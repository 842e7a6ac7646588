/*
 * Binds an optional logo part and checks it against a list of image content types and a size
 * limit. There is no @NotNull, so whether an absent part passes is decided by the two custom
 * validators alone.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import de.solretec.teamversion.edge.common.validator.constraints.HasContentType;
import de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize;

import java.io.Serializable;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * The optional logo part ("logo") of a multipart store request.
 */
@Data
public class LogoFileUploadRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Same content types and size limit as the CMU contact logos.
     */
    @HasContentType({
        "image/jpg",
        "image/jpeg",
        "image/png",
        "image/bmp",
        "image/gif"
    })
    @MaxFileSize(1024L)
    protected MultipartFile logo;
}
