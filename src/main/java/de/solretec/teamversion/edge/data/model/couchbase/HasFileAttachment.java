/*
 * Default attachment-list helpers built on the implementer's getter and setter, each treating a
 * null list as empty and writing results back through the setter.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public interface HasFileAttachment {

	List<FileAttachment> getFileAttachments();

	void setFileAttachments(List<FileAttachment> fileAttachments);

	default boolean hasFileAttachments() {
		return CollectionUtils.isNotEmpty(getFileAttachments());
	}

	default void addFileAttachment(FileAttachment fileAttachment) {
		List<FileAttachment> fileAttachments = Optional.ofNullable(getFileAttachments()).orElse(new ArrayList<>());
		fileAttachments.add(fileAttachment);
		// Nulls, including a null argument, are filtered out before the list is set again.
		setFileAttachments(fileAttachments.stream().filter(Objects::nonNull)
				.collect(Collectors.toList()));
	}

	default void removeFileAttachment(FileAttachment fileAttachment) {
		// Removes every item whose id equals the argument's; the argument, each item and each
		// item's id must be non-null, or the equals call throws.
		List<FileAttachment> fileAttachments = Optional.ofNullable(getFileAttachments()).orElse(new ArrayList<>()).stream()
				.filter(item -> !item.get_id().equals(fileAttachment.get_id()))
				.collect(Collectors.toList());
		setFileAttachments(fileAttachments);
	}

	default FileAttachment getFileAttachmentById(String attachmentId) {
		// Attachments with null ids are skipped; the first match is returned, or null when nothing
		// matches or the list is null.
		return Optional.ofNullable(getFileAttachments()).orElse(List.of()).stream()
				.filter(fileAttachment -> Objects.nonNull(fileAttachment.get_id()))
				.filter(fileAttachment -> fileAttachment.get_id().equals(attachmentId))
				.findFirst()
				.orElse(null);
	}

}
