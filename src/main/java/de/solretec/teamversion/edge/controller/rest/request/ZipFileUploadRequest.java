/*
 * Binds the multipart file of a ZIP import. Bean validation refuses the request when that part is
 * absent.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * The ZIP file part ("file") of an import upload.
 */
@Data
public class ZipFileUploadRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotNull
    protected MultipartFile file;
}
