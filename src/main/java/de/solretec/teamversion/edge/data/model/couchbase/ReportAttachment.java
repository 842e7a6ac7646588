/*
 * Extends a file attachment with a user-defined filename and the original file's creation time,
 * both always written to JSON under snake_case keys, even when null.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;
import java.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_ABSENT)
@ToString(callSuper = true)
@lombok.EqualsAndHashCode(callSuper = true)
@Getter
public class ReportAttachment extends FileAttachment implements Attachment, Serializable {
	
	protected static final long serialVersionUID = 1L;

	@JsonInclude
	@JsonProperty("user_defined_filename")
	protected String userDefinedFilename;
	
	@JsonInclude
	@JsonProperty("original_file_created_at")
	protected Instant originalFileCreatedAt;

	public ReportAttachment() {
	}
	
	@Override
	@JsonProperty("user_defined_filename")
	public void setUserDefinedFilename(String userDefinedFilename) {
		this.userDefinedFilename = userDefinedFilename;
	}
	
	@Override
	@JsonProperty("original_file_created_at")
	public void setOriginalFileCreatedAt(Instant originalFileCreatedAt) {
		this.originalFileCreatedAt = originalFileCreatedAt;
	}
	
}
