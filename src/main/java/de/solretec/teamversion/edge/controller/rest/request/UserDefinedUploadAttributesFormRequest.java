/*
 * Holds two upload form fields, a chosen file name and a creation time kept as an unparsed string.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserDefinedUploadAttributesFormRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String user_defined_filename;
    protected String original_file_created_at;
}
