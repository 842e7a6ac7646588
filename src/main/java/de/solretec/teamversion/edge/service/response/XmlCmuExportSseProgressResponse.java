package de.solretec.teamversion.edge.service.response;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Response for SSE progress with xmlcmu export.
 *
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class XmlCmuExportSseProgressResponse implements Serializable {

    /**
     * Progress of the export in percent.
     */
    protected Integer percentage;

    /**
     * Flag if the export is still running.
     */
    protected Boolean running;

    /**
     * UID of the current object.
     */
    protected String currentObject;

    /**
     * Title of the current object.
     */
    protected String currentObjectTitle;
}
