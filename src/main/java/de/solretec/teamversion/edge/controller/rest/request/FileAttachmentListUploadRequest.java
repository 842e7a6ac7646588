/*
 * Wraps a list of attachment upload requests for bean validation and is built through the
 * all-arguments constructor.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FileAttachmentListUploadRequest implements Serializable {

	protected static final long serialVersionUID = 1L;

	@NotEmpty
	protected List<@Valid FileAttachmentUploadRequest> requests;
}
