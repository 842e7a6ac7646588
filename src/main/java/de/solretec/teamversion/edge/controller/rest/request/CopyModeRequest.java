/*
 * Holds copy options bound from JSON, namely two flags and the missing-attachment policy. It uses
 * hand-written accessors instead of Lombok and, unlike its sibling requests, is not Serializable.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

public class CopyModeRequest {

	/**
	 * Jackson names this property withChildren from its setter, and a body lacking it leaves the
	 * primitive default false.
	 */
	private boolean withChildren;
	/**
	 * Likewise defaults to false when the JSON omits exactCopy.
	 */
	private boolean exactCopy;
	@JsonProperty("missing_attachment_policy")
	protected MissingAttachmentPolicy missingAttachmentPolicy;

	public void setWithChildren(boolean withChildren) {
		this.withChildren = withChildren;
	}

	public void setExactCopy(boolean exactCopy) {
		this.exactCopy = exactCopy;
	}

	@JsonProperty("missing_attachment_policy")
	public void setMissingAttachmentPolicy(final MissingAttachmentPolicy missingAttachmentPolicy) {
		this.missingAttachmentPolicy = missingAttachmentPolicy;
	}

	public boolean isWithChildren() {
		return withChildren;
	}

	public boolean isExactCopy() {
		return exactCopy;
	}

	public MissingAttachmentPolicy getMissingAttachmentPolicy() {
		return missingAttachmentPolicy;
	}
}
