/*
 * Attachment metadata embedded in Couchbase documents, mapped to snake_case JSON keys, with
 * unknown keys ignored on read and null or absent values left out on write. Owner details are
 * copied into flat id, type and name fields. For image attachments, thumbnail and compressed paths
 * are derived from the remote path by inserting a suffix before the extension. A size variant then
 * selects which path to serve, preferring stored derived paths over generated ones.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serializable;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.hibernate.validator.internal.util.StringHelper;

@Data
@RequiredArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@IgnoreOnSerializeToDb("copy")
public class FileAttachment extends AbstractCouchbaseEmbeddableModel implements Attachment, Serializable {

	protected static final long serialVersionUID = 1L;

	protected String extension;
	protected String mimetype;
	@JsonProperty("owner_id") protected Long ownerId;
	@JsonProperty("owner_name") protected String ownerName;
	@JsonProperty("owner_type") protected String ownerType;
	@JsonProperty("remote_directory") protected String remoteDirectory;
	@JsonProperty("remote_path") protected String remotePath;
	@JsonProperty("thumbnail_remote_path") protected String thumbnailRemotePath;
	@JsonProperty("compressed_remote_path") protected String compressedRemotePath;
	@JsonProperty("thumbnail_metadata") protected String thumbnailMetadata;
	protected Long size;
	@JsonProperty("original_size") protected Long originalSize;
	@JsonProperty("original_filename") protected String originalFilename;
	@JsonProperty("user_defined_filename") protected String userDefinedFilename;

	/**
	 * Timestamps are read through the converter and written as text in this pattern in the
	 * Europe/Berlin zone.
	 */
	@JsonProperty("original_file_created_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant originalFileCreatedAt;

	@JsonProperty("uploaded_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant uploadedAt;

	@JsonInclude
	@JsonProperty("created_at")
	@JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
	protected Instant createdAt;

	protected String copy;

	@Override
	@JsonIgnore
	public boolean isImage() {
		// This is a substring test, so any mimetype containing image, such as image/png, counts as
		// an image; a null mimetype does not.
		return mimetype != null && mimetype.contains("image");
	}

	/**
	 * Owner and its type must be non-null; only the three flat fields are set and the Owner object
	 * itself is not kept.
	 */
	public void setOwner(Owner owner) {
		setOwnerId(owner.getId());
		setOwnerType(owner.getType().getValue());
		setOwnerName(owner.getName());
	}

	@Override
	public String generateThumbnailRemotePath() {
		if (!Strings.isBlank(remotePath) && isImage()) {
			String suffix = "_thumbnail";
			// Worked example: remote path files/a.jpg gives extension jpg and returns
			// files/a_thumbnail.jpg, while files/a, which has no extension, returns
			// files/a_thumbnail.
			String remotePathExtension = FilenameUtils.getExtension(remotePath);
			return Strings.isNotBlank(remotePathExtension) ?
					remotePath.replace("." + remotePathExtension, suffix + "." + remotePathExtension) :
					remotePath + suffix;
		}
		return null;
	}

	@Override
	public String generateCompressedRemotePath() {
		if (!Strings.isBlank(remotePath) && isImage()) {
			String suffix = "_compressed";
			// Same rule as the thumbnail path with the _compressed suffix, so files/a.jpg becomes
			// files/a_compressed.jpg.
			String remotePathExtension = FilenameUtils.getExtension(remotePath);
			return Strings.isNotBlank(remotePathExtension) ?
					remotePath.replace("." + remotePathExtension, suffix + "." + remotePathExtension) :
					remotePath + suffix;
		}
		return null;
	}

	@Override
	public String getRemotePathBasedOnSizeVariant(SizeVariant sizeVariant) {
		// A null variant or a non-image file always yields the original remote path; for images a
		// stored variant path wins, and the generated one is used only when the stored one is null
		// or empty.
		if (sizeVariant != null && isImage()) {
			return switch (sizeVariant) {
				case THUMBNAIL -> !StringHelper.isNullOrEmptyString(thumbnailRemotePath) ? thumbnailRemotePath : generateThumbnailRemotePath();
				case COMPRESSED -> !StringHelper.isNullOrEmptyString(compressedRemotePath) ? compressedRemotePath : generateCompressedRemotePath();
				// Any variant other than THUMBNAIL or COMPRESSED falls back to the original path.
				default -> getRemotePath();
			};
		}
		return getRemotePath();
	}

}
