/*
 * Static helpers for local files and uploads: reading bytes or a Spring resource, deleting,
 * copying and writing files, deriving an extension and content type from a MultipartFile, and
 * wrapping a byte array as a MultipartFile. Every path is first made absolute against the working
 * directory. copyFile and the MultipartFile writer both hand their stream to
 * writeFile(InputStream, String), which creates parent directories, replaces any existing file and
 * closes the stream afterwards. Read and write failures surface as IllegalStateException, while
 * delete failures are only logged.
 */
package de.solretec.teamversion.edge.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public final class FileUtils {
    
    private final static Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Reads the whole file into memory. Any failure, including a missing file, becomes an
     * IllegalStateException naming the absolute path, with the cause not attached.
     */
    public static byte[] readFile(final String path) {
        final String filePath = Path.of(path).toAbsolutePath().toString();

        try (final var reader = new DataInputStream(new FileInputStream(filePath))) {
            return reader.readAllBytes();

        } catch (final Exception e) {
            throw new IllegalStateException("Error reading local file: " + filePath);
        }
    }

    /**
     * Only wraps the absolute path. Existence is not checked here, so a missing file shows up only
     * when the resource is read.
     */
    public static FileSystemResource readFileAsResource(final String path) {
        final String filePath = Path.of(path).toAbsolutePath().toString();

        return new FileSystemResource(filePath);
    }

    /**
     * Failures are logged and swallowed, so callers get no signal that nothing was deleted.
     * Files.delete throws for a missing file and for a non-empty directory.
     */
    public static void deleteFile(final String path) {
        final var filePath = Path.of(path).toAbsolutePath();

        try {
            Files.delete(filePath);
            
        } catch (Exception e) {
            log.error("Error deleting local file: {} - {}", filePath, e.getMessage());
        }
    }

    /**
     * The source stream opened here is closed by writeFile's finally block. Only a missing source
     * is rethrown from this method; other write errors come from writeFile.
     */
    public static File copyFile(final String sourcePath, final String destinationPath) {
        final var sourceFilePath = Path.of(sourcePath).toAbsolutePath().toString();
        
        try {
            return writeFile(new FileInputStream(sourceFilePath), destinationPath);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Error copying local file: {}" + sourcePath);
        }
    }

    public static File writeFile(final MultipartFile multipartFile, final String filePath) {
        Objects.requireNonNull(multipartFile, "Missing multipartFile");
        Objects.requireNonNull(filePath, "Missing filePath");

        try {
            // The upload's stream is handed over, so writeFile closes it after copying.
            return writeFile(multipartFile.getInputStream(), filePath);

        } catch (IOException e) {
            throw new IllegalStateException("Error writing multipartFile to: " + filePath, e);
        }
    }

    /**
     * Returns the newly created file. After a successful copy the caller's stream has been
     * consumed and closed here, so it must not be reused.
     */
    public static File writeFile(final InputStream is, final String filePath) {
        Objects.requireNonNull(is, "Missing inputStream");
        Objects.requireNonNull(filePath, "Missing filePath");

        FileOutputStream fos = null;
        try {
            final var destination = Path.of(filePath).toAbsolutePath();
            // Parent directories are created first, so a nested target such as uploads/a/b.png
            // works without prior setup.
            Files.createDirectories(destination.getParent());
            // The delete is needed because createFile fails when the file already exists; together
            // the two calls turn the write into an overwrite.
            Files.deleteIfExists(destination);

            final var file = Files.createFile(destination).toFile();

            fos = new FileOutputStream(file);
            StreamUtils.copy(is, fos);

            log.info("File write success: {}", file.getAbsolutePath());

            return file;
            
        } catch (final Exception e) {
            throw new IllegalStateException("Error writing file to: " + filePath, e);
        } finally {
            try {
                fos.close();
                is.close();
            } catch (Throwable ignore) {}
        }
    }
    
    /**
     * Prefers the extension of the original file name, with its case kept: "scan.PDF" gives "PDF".
     * When that is blank or missing, the part after the last slash of the content type is used, so
     * "image/png" gives "png". With neither, the result is an empty string.
     */
    public static String resolveExtension(final MultipartFile file) {
        var extension = FilenameUtils.getExtension(file.getOriginalFilename());

        if (Strings.isBlank(extension)) {
            extension =
                Optional.ofNullable(file.getContentType())
                .map(contentType -> contentType.split("/"))
                .map(Arrays::asList)
                .map(CollectionUtils::lastElement)
                .orElse("");
        }

        return extension;
    }

    public static String resolveContentType(final MultipartFile file) {
        var contentType = file.getContentType();
        
        // A missing content type falls back to the generic binary type, so callers get a non-null
        // value.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        return contentType;
    }

    public static String getUniqueId() {
        return Utils.getUniqueId();
    }

    public static MultipartFile byteArrayToMultipartFile(byte[] byteArray, final String contentType,
            final String fileName) {
        // Builds a non-form item with field name "file". The factory decides whether the bytes are
        // buffered in memory or in a temporary file.
        final var fileItem = new DiskFileItemFactory().createItem("file", contentType, false, fileName);

        try {
            // A null array yields an empty file instead of failing.
            if (byteArray == null) {
                byteArray = new byte[0];
            }

            new ByteArrayInputStream(byteArray).transferTo(fileItem.getOutputStream());
        } catch (final Exception e) {
            throw new IllegalStateException("Could not write bytearray to multipart file " + e, e);
        }

        return new CommonsMultipartFile(fileItem);
    }

    private FileUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
