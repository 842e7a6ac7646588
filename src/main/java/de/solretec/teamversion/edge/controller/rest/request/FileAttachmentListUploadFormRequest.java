/*
 * Holds the indexed multipart parts as raw maps with no checks of its own, so type and blacklist
 * checks happen only after conversion.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Parts files[i][file]; each map holds the file under "file". Converted into a
 * {@link FileAttachmentListUploadRequest} and validated there.
 */
@Data
public class FileAttachmentListUploadFormRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected List<Map<String, Object>> files;
}
