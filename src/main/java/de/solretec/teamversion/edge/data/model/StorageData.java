/*
 * Describes a locally stored file by namespace, directory, name and extension, with its size,
 * content type and a metadata object that holds derivatives keyed by kind. The path helpers join
 * those parts. getMetadata and Metadata.getDerivatives create empty holders on demand, so callers
 * can read and put derivatives without null checks. Derivatives follow the same file name rule as
 * the main file, so a blank extension gives no trailing dot.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.util.Strings;

/**
 * A file in the local storage: namespacePath/&lt;appType&gt;/directoryPath/fileName.fileExtension
 * under the storage root, with its derivatives (thumbnail, compressed) in the same directory.
 */
@Data
public class StorageData {

    protected Long id;
    protected Long userId;
    protected String namespacePath;
    protected String directoryPath;
    protected String fileName;
    protected String fileExtension;
    protected String fileContentType;
    protected Long fileSize;
    protected Metadata metadata;
    protected Instant createdAt;
    protected Instant updatedAt;

    /**
     * Where a copy or a save places the file; not stored. Unset, it is the directory path.
     */
    protected String targetDirectoryPath;

    public String getTargetDirectoryPath() {
        // Example: with targetDirectoryPath null and directoryPath "a/b", the target is "a/b";
        // setting it to "c" returns "c" and leaves directoryPath untouched.
        return targetDirectoryPath != null ? targetDirectoryPath : directoryPath;
    }

    /**
     * Never null, so the derivatives can always be iterated.
     */
    public Metadata getMetadata() {
        if (metadata == null) {
            // The new holder is written to the field, so derivatives put through the returned
            // object stay on this instance.
            metadata = new Metadata();
        }
        return metadata;
    }

    public String getFullFileName() {
        return fullFileName(fileName, fileExtension);
    }

    /**
     * The path relative to the storage root and app type: namespace/directory/file.
     */
    public String getStorageFilePath() {
        // Example: namespace "n", directory "d", name "photo" and extension "jpg" give
        // "n/d/photo.jpg".
        return String.format("%s/%s/%s", namespacePath, directoryPath, getFullFileName());
    }

    public boolean isImage() {
        // This is a case-sensitive substring test: "image/png" counts as an image, and a null
        // content type does not.
        return fileContentType != null && fileContentType.contains("image");
    }

    public Derivative getDerivative(final Derivative.Type type) {
        return type == null ? null : getMetadata().getDerivatives().get(type);
    }

    public void putDerivative(final Derivative derivative) {
        // The map holds one entry per kind, so a second derivative of the same type replaces the
        // first.
        getMetadata().getDerivatives().put(derivative.getType(), derivative);
    }

    /**
     * A blank extension gives the bare file name, without a trailing dot.
     */
    protected static String fullFileName(final String fileName, final String fileExtension) {
        // Example: "scan" with "pdf" gives "scan.pdf", and "scan" with "" or "  " gives "scan".
        return Strings.isNotBlank(fileExtension) ? String.format("%s.%s", fileName, fileExtension) : fileName;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metadata {
        /**
         * The field starts as an empty EnumMap, and the getter recreates it when deserialization
         * or a setter leaves it null; entries iterate in COMPRESSED, THUMBNAIL order.
         */
        protected Map<Derivative.Type, Derivative> derivatives = new EnumMap<>(Derivative.Type.class);

        public Map<Derivative.Type, Derivative> getDerivatives() {
            if (derivatives == null) {
                derivatives = new EnumMap<>(Derivative.Type.class);
            }
            return derivatives;
        }
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Derivative {
        protected Type type;
        protected String fileName;
        protected String fileExtension;
        protected String contentType;
        protected Long fileSize;

        public Derivative(final Type type, final String fileName, final String fileExtension, final String contentType, final Long fileSize) {
            this.type = type;
            this.fileName = fileName;
            this.fileExtension = fileExtension;
            this.contentType = contentType;
            this.fileSize = fileSize;
        }

        @JsonIgnore
        public String getFullFileName() {
            return fullFileName(fileName, fileExtension);
        }

        public enum Type {
            COMPRESSED,
            THUMBNAIL
        }
    }
}
