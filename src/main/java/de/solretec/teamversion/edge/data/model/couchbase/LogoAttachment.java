/*
 * Describes a stored logo file: its extension, mime type, owner identity and sizes, plus the
 * remote storage paths for the original, compressed and thumbnail copies. setOwner fills all three
 * owner fields in one call. When a variant path has not been stored, it is derived from remotePath
 * by inserting a suffix before the extension. getRemotePathBasedOnSizeVariant picks the path that
 * a caller asks for.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.hibernate.validator.internal.util.StringHelper;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class LogoAttachment extends AbstractCouchbaseEmbeddableModel implements Attachment, Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    protected String extension;

    protected String mimetype;

    @Setter(onMethod = @__(@JsonProperty("owner_id")))
    @JsonProperty("owner_id")
    protected Long ownerId;

    @Setter(onMethod = @__(@JsonProperty("owner_name")))
    @JsonProperty("owner_name")
    protected String ownerName;

    @Setter(onMethod = @__(@JsonProperty("owner_type")))
    @JsonProperty("owner_type")
    protected String ownerType;

    @Setter(onMethod = @__(@JsonProperty("remote_path")))
    @JsonProperty("remote_path")
    protected String remotePath;

    @Setter(onMethod = @__(@JsonProperty("compressed_remote_path")))
    @JsonProperty("compressed_remote_path")
    protected String compressedRemotePath;

    @Setter(onMethod = @__(@JsonProperty("thumbnail_remote_path")))
    @JsonProperty("thumbnail_remote_path")
    protected String thumbnailRemotePath;

    protected Long size;

    @Setter(onMethod = @__(@JsonProperty("original_size")))
    @JsonProperty("original_size")
    protected Long originalSize;

    /**
     * Matches any mime type that contains "image"; for example, "image/png" gives true. A null
     * mime type gives false. JsonIgnore keeps this out of the JSON.
     */
    @Override
    @JsonIgnore
    public boolean isImage() {
        return mimetype != null && mimetype.contains("image");
    }

    /**
     * Owner must not be null, because it is dereferenced at once. The JSON owner_type gets the
     * string returned by getValue() on the owner's type.
     */
    public void setOwner(Owner owner) {
        setOwnerId(owner.getId());
        setOwnerType(owner.getType().getValue());
        setOwnerName(owner.getName());
    }

    /**
     * Returns null when remotePath is blank. For example, "logos/a.png" has the extension "png",
     * and ".png" becomes "_thumbnail.png", giving "logos/a_thumbnail.png". A path without an
     * extension, such as "logos/a", simply gets the suffix appended, giving "logos/a_thumbnail".
     */
    @Override
    public String generateThumbnailRemotePath() {
        if (Strings.isBlank(remotePath)) return null;
        String suffix = "_thumbnail";
        final var remotePathExtension = FilenameUtils.getExtension(remotePath);
        return Strings.isNotBlank(remotePathExtension)
                ? remotePath.replace("." + remotePathExtension, suffix + "." + remotePathExtension)
                : (remotePath + suffix);
    }

    /**
     * Uses the same derivation as the thumbnail path with "_compressed"; for example,
     * "logos/a.png" becomes "logos/a_compressed.png".
     */
    @Override
    public String generateCompressedRemotePath() {
        if (Strings.isBlank(remotePath)) return null;
        String suffix = "_compressed";
        final var remotePathExtension = FilenameUtils.getExtension(remotePath);
        return Strings.isNotBlank(remotePathExtension)
                ? remotePath.replace("." + remotePathExtension, suffix + "." + remotePathExtension)
                : (remotePath + suffix);
    }

    /**
     * A null variant and any variant other than THUMBNAIL or COMPRESSED return the original
     * remotePath. For those two, the stored path wins, and the path is generated only when the
     * stored one is missing or empty.
     */
    @Override
    public String getRemotePathBasedOnSizeVariant(SizeVariant sizeVariant) {
        if (sizeVariant == null) return getRemotePath();
        return switch (sizeVariant) {
            case THUMBNAIL -> StringHelper.isNullOrEmptyString(thumbnailRemotePath)
                    ? generateThumbnailRemotePath() : thumbnailRemotePath;
            case COMPRESSED -> StringHelper.isNullOrEmptyString(compressedRemotePath)
                    ? generateCompressedRemotePath() : compressedRemotePath;
            default -> getRemotePath();
        };
    }

}
