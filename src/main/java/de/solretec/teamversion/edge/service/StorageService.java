/*
 * Keeps uploaded files on disk under a root directory, split by namespace, the current app type
 * and a directory, and stores one record per file with its path parts, content type, size and
 * derivative variants. Writers place or find a file, build a StorageData record and hand it to
 * save. save reuses the id of any record already stored under the same path parts, so saving again
 * updates that record instead of adding a second one. Readers turn a record back into a
 * FileSystemResource through getFile, which prefers a derivative file when one is asked for and
 * present. The app type is read from a context holder each time a path is built, so a path depends
 * on the context active during that call. Static helpers pack a directory into a zip archive, and
 * other methods clear folders recursively.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.ImageUtils;
import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.mapper.StorageDataMapper;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.entity.StorageDataEntity;
import de.solretec.teamversion.edge.data.repository.StorageDataRepository;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Optional;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.util.Strings;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service whose disk layout is storageRootDir/namespace/appType/directory/name.extension,
 * built with forward slashes in every String.format call here.
 */
@Service
public class StorageService {

    private static final Logger log = LoggerFactory.getLogger(StorageService.class);

    /**
     * Record store queried by path parts or id; every read and write passes through
     * StorageDataMapper to convert between entity and domain model.
     */
    protected final StorageDataRepository storageDataRepository;

    /**
     * Injected from the app.storage.root_dir property and used as the first segment of every disk
     * path this service builds.
     */
    @Value("${app.storage.root_dir}")
    protected String storageRootDir;

    /**
     * Reads the app type on each call rather than caching it, so one service instance serves
     * whichever context is active.
     */
    protected String getAppType() {
        return AppTypeContextHolder.getAppType();
    }

    /**
     * Returns the first matching record mapped to the domain model, or null when none matches; if
     * several rows share the same path parts, only the first the repository returns is used.
     */
    public StorageData getByFilePathComponents(String namespacePath, String directoryPath, String fileName, String fileExtension) {
        return storageDataRepository.findByFilePathComponents(namespacePath, directoryPath, fileName, fileExtension).stream()
                .findFirst()
                .map(StorageDataMapper::toDomain)
                .orElse(null);
    }

    /**
     * Splits the attachment's size-specific path; for example "a/b/logo.png" gives directory
     * "a/b", name "logo" and extension "png", and the lookup is always in the "uploaded_files"
     * namespace.
     */
    public StorageData getStorageDataByAttachment(LogoAttachment attachment, SizeVariant size) {
        String remotePath = attachment.getRemotePathBasedOnSizeVariant(size);
        String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        String fileName = FilenameUtils.getBaseName(remotePath);
        String fileExtension = FilenameUtils.getExtension(remotePath);
        return getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension);
    }

    /**
     * Same split as for attachments: "x/y/photo.jpg" is looked up as directory "x/y", name
     * "photo", extension "jpg".
     */
    public StorageData getStorageDataByRemotePath(String remotePath) {
        String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        String fileName = FilenameUtils.getBaseName(remotePath);
        String fileExtension = FilenameUtils.getExtension(remotePath);
        return getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension);
    }

    /**
     * Returns null rather than throwing when no record has this id.
     */
    public StorageData getById(Long id) {
        return storageDataRepository.findById(id)
                .map(StorageDataMapper::toDomain)
                .orElse(null);
    }

    /**
     * Returns null when the parent is not an image, the target path is empty, the thumbnail
     * generator returns null, or any exception occurs, which is logged by message only.
     */
    public StorageData generateThumbnailImage(String thumbnailRemotePath, StorageData parentStorageData, Long userId) {
        if (!parentStorageData.isImage() || StringHelper.isNullOrEmptyString(thumbnailRemotePath)) {
            return null;
        }
        try {
            FileSystemResource thumbnailParentFile = null;
            // For a PNG parent the compressed derivative is tried first; getFile throws
            // IllegalStateException when the record has no such derivative, and that is swallowed
            // so the full file is used.
            if(ImageUtils.isPng(parentStorageData.getFileExtension())) {
                try {
                    thumbnailParentFile = getFile(parentStorageData, StorageData.Derivative.Type.COMPRESSED);
                } catch (IllegalStateException ignored) {}
            }
            // The two-argument getFile already falls back to the main file when the derivative
            // file is absent, so this branch mainly covers the swallowed exception that left the
            // variable null.
            if (thumbnailParentFile == null || !thumbnailParentFile.exists()) {
                thumbnailParentFile = getFile(parentStorageData);
            }
            // The thumbnail is written into the source file's own directory under the last segment
            // of thumbnailRemotePath, while the record below takes its directory from
            // thumbnailRemotePath.
            File thumbnailFile = ImageUtils.generateThumbnail(
                    FilenameUtils.getFullPathNoEndSeparator(thumbnailParentFile.getPath()),
                    FilenameUtils.getName(thumbnailParentFile.getPath()),
                    FilenameUtils.getName(thumbnailRemotePath)
            );
            if (thumbnailFile == null) {
                return null;
            }
            String directoryPath = FilenameUtils.getFullPathNoEndSeparator(thumbnailRemotePath);
            String fileName = FilenameUtils.getBaseName(thumbnailRemotePath);
            String fileExtension = FilenameUtils.getExtension(thumbnailRemotePath);
            StorageData storageData = new StorageData();
            storageData.setCreatedAt(Instant.now());
            storageData.setUserId(userId);
            storageData.setNamespacePath("uploaded_files");
            storageData.setDirectoryPath(directoryPath);
            storageData.setFileName(fileName);
            storageData.setFileExtension(fileExtension);
            // guessContentTypeFromName maps the extension to a MIME type and returns null for
            // extensions it does not know.
            storageData.setFileContentType(URLConnection.guessContentTypeFromName(fileName + "." + fileExtension));
            storageData.setFileSize(thumbnailFile.length());
            // save merges with any existing record at the same path, so regenerating a thumbnail
            // updates the old record.
            return save(storageData);
        } catch (Exception e) {
            log.warn("generateThumbnailFile Exception: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for non-images, an empty target path, a null generator result or any exception,
     * logged with its stack trace.
     */
    public StorageData generateCompressedImage(String compressedRemotePath, StorageData parentStorageData, Long userId) {
        if (!parentStorageData.isImage() || StringHelper.isNullOrEmptyString(compressedRemotePath)) {
            return null;
        }
        try {
            // Target width and height are derived by ImageUtils from the full-size file; both are
            // truncated to int before resizing.
            final Dimension scaledImageDimensions = ImageUtils.resolveScaledImageDimensions(getFile(parentStorageData));
            final File compressedFile = ImageUtils.generateResizedImage(
                    FilenameUtils.getFullPathNoEndSeparator(getFile(parentStorageData).getPath()),
                    FilenameUtils.getName(parentStorageData.getStorageFilePath()),
                    FilenameUtils.getName(compressedRemotePath),
                    (int) scaledImageDimensions.getWidth(),
                    (int) scaledImageDimensions.getHeight(),
                    false
            );
            if (compressedFile == null) {
                return null;
            }
            String directoryPath = FilenameUtils.getFullPathNoEndSeparator(compressedRemotePath);
            String fileName = FilenameUtils.getBaseName(compressedRemotePath);
            String fileExtension = FilenameUtils.getExtension(compressedRemotePath);
            final StorageData storageData = new StorageData();
            storageData.setCreatedAt(Instant.now());
            storageData.setUserId(userId);
            storageData.setNamespacePath("uploaded_files");
            storageData.setDirectoryPath(directoryPath);
            storageData.setFileName(fileName);
            storageData.setFileExtension(fileExtension);
            storageData.setFileContentType(URLConnection.guessContentTypeFromName(fileName + "." + fileExtension));
            storageData.setFileSize(compressedFile.length());
            // When the output is a PNG, a COMPRESSED derivative is recorded with the same base
            // name and extension "jpg", which getFile later resolves to that name with ".jpg" in
            // the same directory; its size field is fixed at 1.
            if (ImageUtils.isPng(fileExtension)) {
                storageData.putDerivative(new StorageData.Derivative(StorageData.Derivative.Type.COMPRESSED, FilenameUtils.getBaseName(compressedFile.getName()), "jpg", "image/jpeg", 1L));
            }
            return save(storageData);
        } catch (Exception e) {
            log.warn("generateCompressedFile Exception: ", e);
            return null;
        }
    }

    /**
     * Only COMPRESSED and THUMBNAIL are handled; any other size, null included, returns null. A
     * compressed image needs an existing full-size file, while a thumbnail uses the full-size file
     * if present and otherwise an existing compressed file.
     */
    public StorageData tryToCreateSizeVariant(String remotePath, String compressedPath, String thumbnailPath, SizeVariant size, Long userId) {
        if (size != SizeVariant.COMPRESSED && size != SizeVariant.THUMBNAIL) {
            return null;
        }
        StorageData fullSizeStorageData = null;
        fullSizeStorageData = getStorageDataByRemotePath(remotePath);
        // A record whose file is missing on disk is treated as if there were no record.
        fullSizeStorageData = fullSizeStorageData != null && fileExists(fullSizeStorageData) ? fullSizeStorageData : null;
        if (size == SizeVariant.COMPRESSED) {
            if (fullSizeStorageData == null) {
                return null;
            }
            return generateCompressedImage(compressedPath, fullSizeStorageData, userId);
        }
        StorageData compressedSizeStorageData = null;
        // The compressed source is only looked up when no full-size file is available, so a
        // thumbnail is never made from the compressed image while the original exists.
        if (fullSizeStorageData == null) {
            compressedSizeStorageData = getStorageDataByRemotePath(compressedPath);
            compressedSizeStorageData = compressedSizeStorageData != null && fileExists(compressedSizeStorageData) ? compressedSizeStorageData : null;
        }
        if (fullSizeStorageData == null && compressedSizeStorageData == null) {
            return null;
        }
        return generateThumbnailImage(thumbnailPath, fullSizeStorageData != null ? fullSizeStorageData : compressedSizeStorageData, userId);
    }

    /**
     * Registers a file that already sits on disk. Returns null for an empty path, a file that does
     * not exist, or an IOException while reading its length.
     */
    public StorageData checkIfFileExistsAndCreateStorageData(String remotePath, Long userId) {
        if (StringHelper.isNullOrEmptyString(remotePath)) {
            log.error("checkIfFileExistsAndCreateStorageData: remotePath is null or empty");
            return null;
        }
        String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        String fileName = FilenameUtils.getBaseName(remotePath);
        String fileExtension = FilenameUtils.getExtension(remotePath);
        // requireInStorageRoot throws IllegalArgumentException when the path leaves the app-type
        // folder, for example remotePath "../../x.png".
        FileSystemResource file = FileUtils.readFileAsResource(requireInStorageRoot(String.format("%s/%s/%s/%s",storageRootDir, "uploaded_files", getAppType(), remotePath)));
        if (!file.exists()) {
            return null;
        }
        try {
            StorageData storageData = new StorageData();
            storageData.setCreatedAt(Instant.now());
            storageData.setUserId(userId);
            storageData.setNamespacePath("uploaded_files");
            storageData.setDirectoryPath(directoryPath);
            storageData.setFileName(fileName);
            storageData.setFileExtension(fileExtension);
            storageData.setFileContentType(URLConnection.guessContentTypeFromName(fileName + "." + fileExtension));
            storageData.setFileSize(file.contentLength());
            return save(storageData);
        } catch (IOException e) {
            log.error("Error reading file", e);
            return null;
        }
    }

    /**
     * Checks the file chosen by the one-argument getFile, which may be the compressed derivative
     * rather than the main file.
     */
    public boolean fileExists(StorageData storageData) {
        return getFile(storageData).exists();
    }

    /**
     * Picks the compressed derivative only when the record is a PNG image, its name contains
     * "compressed" and a COMPRESSED derivative is recorded; otherwise the main file is returned.
     */
    public FileSystemResource getFile(StorageData storageData) {
        if (storageData == null) {
            return getFile(storageData, null);
        }
        if (storageData.isImage() && ImageUtils.isPng(storageData.getFileExtension()) && storageData.getFileName().contains("compressed") && storageData.getDerivative(StorageData.Derivative.Type.COMPRESSED) != null) {
            return getFile(storageData, StorageData.Derivative.Type.COMPRESSED);
        } else {
            return getFile(storageData, null);
        }
    }

    /**
     * With a type, throws IllegalStateException when the record has no derivative of that type,
     * and falls back to the main file when the derivative file is not on disk; for example root
     * "/data", namespace "uploaded_files", app "web", directory "a/b" and name "x.png" give
     * "/data/uploaded_files/web/a/b/x.png".
     */
    public FileSystemResource getFile(StorageData storageData, StorageData.Derivative.Type type) {
        if(type != null) {
            StorageData.Derivative derivative = Optional.ofNullable(storageData.getDerivative(type))
                    .orElseThrow(() -> new IllegalStateException("No derivative of type " + type));
            String checkingAt = String.format("%s/%s/%s/%s/%s",storageRootDir, storageData.getNamespacePath(), getAppType(), storageData.getDirectoryPath(), derivative.getFullFileName());
            FileSystemResource derivativeFile = FileUtils.readFileAsResource(checkingAt);
            if (derivativeFile.exists()) {
                return derivativeFile;
            }
        }
        String checkingAt = String.format("%s/%s/%s/%s/%s",storageRootDir, storageData.getNamespacePath(), getAppType(), storageData.getDirectoryPath(), storageData.getFullFileName());
        return FileUtils.readFileAsResource(checkingAt);
    }

    /**
     * FULL or null maps to no derivative and so to the main file; THUMBNAIL or COMPRESSED throws
     * when the record lacks that derivative.
     */
    public FileSystemResource getSizeVariantFile(StorageData storageData, SizeVariant size) {
        return getFile(storageData, sizeVariantToDerivativeType(size));
    }

    /**
     * Any failure on the derivative lookup is logged, and the one-argument getFile decides
     * instead, which may still return the compressed derivative.
     */
    public FileSystemResource getSizeVariantOrFullSizeFile(StorageData storageData, SizeVariant size) {
        if(size != null) {
            try {
                return getFile(storageData, sizeVariantToDerivativeType(size));
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        return getFile(storageData);
    }

    /**
     * Does nothing when no record has this id.
     */
    public void deleteFile(Long storageDataId) {
        storageDataRepository.findById(storageDataId)
                .map(StorageDataMapper::toDomain)
                .ifPresent(this::deleteFile);
    }

    public void deleteFile(String remotePath) {
        StorageData storageData = getStorageDataByRemotePath(remotePath);
        if (storageData != null) {
            deleteFile(storageData);
        }
    }

    /**
     * Deletes the main file, then each recorded derivative file from the same directory, then the
     * record itself; paths use the record's own namespace.
     */
    public void deleteFile(StorageData storageData) {
        String filePath = String.format("%s/%s/%s/%s/%s",storageRootDir, storageData.getNamespacePath(), getAppType(), storageData.getDirectoryPath(), storageData.getFullFileName());
        FileUtils.deleteFile(filePath);
        storageData.getMetadata().getDerivatives().forEach((type, derivative) -> {
            String dFullFileName = derivative.getFullFileName();
            String derivativeFilePath = String.format("%s/%s/%s/%s/%s",storageRootDir, storageData.getNamespacePath(), getAppType(), storageData.getDirectoryPath(), dFullFileName);
            FileUtils.deleteFile(derivativeFilePath);
        });
        storageDataRepository.delete(StorageDataMapper.toEntity(storageData));
    }

    /**
     * Removes the whole folder for the current app type under "uploaded_files"; records in the
     * repository are left in place.
     */
    public void deleteAllFiles() {
        String separator = SystemUtils.IS_OS_MAC_OSX ? "/" : "\\";
        FileSystemUtils.deleteRecursively(new File(String.format("%s/%s/%s",storageRootDir, "uploaded_files", getAppType())));
    }

    /**
     * The base name is the uploaded name or a fresh unique id. The file is always written under
     * "uploaded_files", while the record stores the given namespacePath.
     */
    public StorageData writeFile(MultipartFile multipartFile,
                                 String namespacePath,
                                 String directoryPath,
                                 Long userId,
                                 boolean useOriginalFileName,
                                 SizeVariant size) {
        String fileName = useOriginalFileName ? FilenameUtils.getBaseName(multipartFile.getOriginalFilename()) : FileUtils.getUniqueId();
        String fileExtension = FileUtils.resolveExtension(multipartFile);
        String fileContentType = FileUtils.resolveContentType(multipartFile);
        // A blank extension yields a name without a dot, for example "abc" rather than "abc.".
        String fullFileName = Strings.isNotBlank(fileExtension) ? String.format("%s.%s", fileName, fileExtension) : fileName;
        String fullFilePath = requireInStorageRoot(String.format("%s/%s/%s/%s/%s",storageRootDir, "uploaded_files", getAppType(), directoryPath, fullFileName));
        File file = FileUtils.writeFile(multipartFile, fullFilePath);
        StorageData storageData = new StorageData();
        storageData.setUserId(userId);
        // Stripping slashes turns "/a/b/" into "a/b", matching the slash-free form that path
        // lookups and the path format expect.
        storageData.setNamespacePath(StringUtils.strip(namespacePath, "/"));
        storageData.setDirectoryPath(StringUtils.strip(directoryPath, "/"));
        storageData.setFileName(fileName);
        storageData.setFileExtension(StringUtils.strip(fileExtension, "."));
        storageData.setFileContentType(fileContentType);
        storageData.setFileSize(file.length());
        // Only a PNG image uploaded with size COMPRESSED gets a JPEG built from it at the same
        // path base; the derivative is recorded only when that conversion reports success.
        if (storageData.isImage() && ImageUtils.isPng(storageData.getFileExtension()) && size == SizeVariant.COMPRESSED) {
            boolean success = ImageUtils.createCompressedJpegFromCompressedPng(
                    file,
                    fullFilePath
            );
            if (success) {
                storageData.putDerivative(new StorageData.Derivative(
                        StorageData.Derivative.Type.COMPRESSED,
                        FilenameUtils.getBaseName(fullFileName),
                        "jpg",
                        "image/jpeg",
                        1L
                ));
            }
        }
        return save(storageData);
    }

    /**
     * Copies the source into a new uniquely named file under "uploaded_files" with the source's
     * extension; the source path is not removed by this method.
     */
    public StorageData moveFileAndCreateStorageData(String sourcePath, String contentType, String namespacePath, String directoryPath, Long userId) {
        String destinationFileName = FileUtils.getUniqueId();
        String destinationFileExtension = FilenameUtils.getExtension(sourcePath);
        String destinationFullFileName = Strings.isNotBlank(destinationFileExtension) ? String.format("%s.%s", destinationFileName, destinationFileExtension) : destinationFileName;
        String destinationFullFilePath = requireInStorageRoot(String.format("%s/%s/%s/%s/%s",storageRootDir, "uploaded_files", getAppType(), directoryPath, destinationFullFileName));
        File file = FileUtils.copyFile(sourcePath, destinationFullFilePath);
        StorageData newStorageData = new StorageData();
        newStorageData.setUserId(userId);
        newStorageData.setNamespacePath(StringUtils.strip(namespacePath, "/"));
        newStorageData.setDirectoryPath(StringUtils.strip(directoryPath, "/"));
        newStorageData.setFileName(destinationFileName);
        newStorageData.setFileExtension(StringUtils.strip(destinationFileExtension, "."));
        newStorageData.setFileContentType(contentType);
        newStorageData.setFileSize(file.length());
        return save(newStorageData);
    }

    /**
     * Copies from the record's own namespace and directory into its target directory under
     * "uploaded_files" with a unique name; the new record keeps the namespace, user and content
     * type.
     */
    public StorageData copyFile(StorageData storageData) {
        String sourcePath = String.format("%s/%s/%s/%s/%s",storageRootDir, storageData.getNamespacePath(), getAppType(), storageData.getDirectoryPath(), storageData.getFullFileName());
        String destinationFileName = FileUtils.getUniqueId();
        String destinationFileExtension = storageData.getFileExtension();
        String destinationFullFileName = Strings.isNotBlank(destinationFileExtension) ? String.format("%s.%s", destinationFileName, destinationFileExtension) : destinationFileName;
        String destinationFullFilePath = String.format("%s/%s/%s/%s/%s",storageRootDir, "uploaded_files", getAppType(), storageData.getTargetDirectoryPath(), destinationFullFileName);
        File file = FileUtils.copyFile(sourcePath, destinationFullFilePath);
        StorageData newStorageData = new StorageData();
        newStorageData.setUserId(storageData.getUserId());
        newStorageData.setNamespacePath(storageData.getNamespacePath());
        newStorageData.setDirectoryPath(storageData.getTargetDirectoryPath());
        newStorageData.setFileName(destinationFileName);
        newStorageData.setFileExtension(destinationFileExtension);
        newStorageData.setFileContentType(storageData.getFileContentType());
        newStorageData.setFileSize(file.length());
        return save(newStorageData);
    }

    /**
     * Looks for an existing record in "uploaded_files" with the same target directory, name and
     * extension and reuses its id, so the repository save updates it instead of inserting a
     * duplicate.
     */
    public StorageData save(StorageData storageData) {
        StorageData existingStorageData = getByFilePathComponents("uploaded_files",
                storageData.getTargetDirectoryPath(),
                storageData.getFileName(),
                storageData.getFileExtension());
        if (existingStorageData != null) {
            storageData.setId(existingStorageData.getId());
        }
        return StorageDataMapper.toDomain(
                storageDataRepository.save(
                        StorageDataMapper.toEntity(storageData)
                )
        );
    }

    /**
     * FULL and null both mean no derivative, which makes getFile return the main file.
     */
    protected StorageData.Derivative.Type sizeVariantToDerivativeType(SizeVariant size) {
        if (size == null) {
            return null;
        }
        return switch (size) {
            case FULL -> null;
            case THUMBNAIL -> StorageData.Derivative.Type.THUMBNAIL;
            case COMPRESSED -> StorageData.Derivative.Type.COMPRESSED;
        };
    }

    /**
     * Returns the per-user application data folder with a trailing separator on Windows and macOS,
     * and an empty string on any other system.
     */
    public String getLocalAppdataPath() {
        String appDataPath = "";
        if (SystemUtils.IS_OS_WINDOWS) {// Windows
            return System.getProperty("user.home") + "\\AppData\\Roaming\\acme-desktop-electron\\";
        } else if (SystemUtils.IS_OS_MAC_OSX) {// Mac OS X
            return System.getProperty("user.home") + "/Library/Application Support/acme-desktop-electron/";
        }

        return appDataPath;
    }

    /**
     * The entry name is the file path relative to mainPath; for example mainPath "/t/pack" and
     * file "/t/pack/a/b.txt" give "a/b.txt". Content is copied in 4096-byte chunks.
     */
    private static void zipSingleFile(String filePath, String mainPath, ZipArchiveOutputStream zos) throws IOException {
        File fileToBeZipped = new File(filePath);
        FileInputStream fis = new FileInputStream(fileToBeZipped.getCanonicalFile());
        Path mainPathTransformed = Paths.get(mainPath);
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(
                mainPathTransformed.relativize(fileToBeZipped.toPath()).toString()
        );
        zos.putArchiveEntry(zipEntry);
        final byte[] bytes = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; a read of 0 bytes just writes
        // nothing.
        for (int length; (length = fis.read(bytes)) >= 0;) {
            zos.write(bytes, 0, length);
        }
        fis.close();
        zos.closeArchiveEntry();
    }

    /**
     * Walks the tree depth-first and adds only regular files, so an empty directory adds no entry
     * to the archive.
     */
    private static void zipWholeDirectory(String filePath, String mainPath, ZipArchiveOutputStream zos) throws IOException {
        File fileToBeZipped = new File(filePath);
        if (fileToBeZipped.isDirectory()) {
            File[] files = fileToBeZipped.listFiles();
            String separator = (!SystemUtils.IS_OS_MAC_OSX && !SystemUtils.IS_OS_LINUX ? "\\" : "/");
            for (File file : files) {
                zipWholeDirectory(filePath + separator + file.getName(), mainPath, zos);
            }
        } else {
            zipSingleFile(filePath, mainPath, zos);
        }
    }

    /**
     * Writes the archive next to the directory as sourceDirPath plus extension, for example
     * "/w/tmp/out" with ".zip" gives "/w/tmp/out.zip"; any IOException is rethrown with a generic
     * message and no cause.
     */
    public static void packSourceDirectoryIntoZip(String sourceDirPath, String extension) throws IOException {
        try {
            // The separator after "tmp" becomes a backslash, and on macOS and Linux every
            // backslash is then turned back into a forward slash.
            sourceDirPath = sourceDirPath.replace("tmp/", "tmp\\");
            if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
                sourceDirPath = sourceDirPath.replace("\\", "/");
            }
            FileOutputStream fos = new FileOutputStream(sourceDirPath + extension);
            ZipArchiveOutputStream zos = new ZipArchiveOutputStream(fos);
            zos.setMethod(ZipArchiveOutputStream.DEFLATED);
            // Entries use the deflate method at level zero, so data is stored without size
            // reduction inside deflate blocks.
            zos.setLevel(Deflater.NO_COMPRESSION);
            zipWholeDirectory(sourceDirPath, sourceDirPath, zos);
            zos.close();
            fos.close();
        } catch (IOException e) {
            throw new IOException("error creating zip file");
        }
    }

    /**
     * Clears a folder's contents while keeping any folder named "tmp" itself.
     */
    public void deleteAllFilesInTmp(File directoryToBeDeleted) {
        deleteAllFilesIn(directoryToBeDeleted, "tmp");
    }

    /**
     * Children are deleted before their parent so each directory is empty when its own delete
     * runs. Each child goes through deleteAllFilesInTmp, so below the top level the folder kept is
     * one named "tmp".
     */
    public void deleteAllFilesIn(File directoryToBeDeleted, String nameOfFolderToKeep) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteAllFilesInTmp(file);
            }
        }
        try {
            if (!directoryToBeDeleted.getName().equals(nameOfFolderToKeep)) {
                // File.delete reports failure by returning false, which is not checked; only a
                // SecurityException is logged.
                directoryToBeDeleted.delete();
            }
        } catch (SecurityException e) {
            log.info("deletion failed: ", e);
        }
    }

    /**
     * Same folder that deleteAllFiles removes and that requireInStorageRoot uses as its bound.
     */
    public String getStorageRootPath() {
        return String.format("%s/%s/%s",storageRootDir, "uploaded_files", getAppType());
    }

    /**
     * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so "/d/uploaded_files/web2" is not inside "/d/uploaded_files/web". The
     * original string is returned unchanged.
     */
    private String requireInStorageRoot(String filePath) {
        Path base = Paths.get(getStorageRootPath()).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside of the storage root: " + filePath);
        }
        return filePath;
    }

    /**
     * Constructor injection of the repository; storageRootDir is filled in afterwards by Spring's
     * value injection.
     */
    public StorageService(final StorageDataRepository storageDataRepository) {
        this.storageDataRepository = storageDataRepository;
    }
}
