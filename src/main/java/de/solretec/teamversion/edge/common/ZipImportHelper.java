/*
 * Unpacks an uploaded archive into the tmp folder under the storage service's local appdata path.
 * It then returns the folder that holds info.cqs. unzip streams the entries, checks that each
 * resolved path stays under the target folder and writes the files. After that it calls
 * findFolderHoldingInfoFile on the result. Failures are logged and returned as null instead of
 * being thrown.
 */
package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.service.StorageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Unpacks an uploaded inspection export (info.cqs, XML files and attachment folders) into the
 * app's tmp folder, which the caller clears beforehand.
 */
@Slf4j
@Component
public class ZipImportHelper {

    protected static final String INFO_FILE_NAME = "info.cqs";

    protected final StorageService storageService;

    public ZipImportHelper(final StorageService storageService) {
        this.storageService = storageService;
    }

    /**
     * The whole archive is refused when one entry would land outside the tmp folder.
     *
     * @return the folder that holds info.cqs (the tmp folder itself when no such file is found),
     *     or null when the archive cannot be read or is refused
     */
    public String unzip(MultipartFile zipFile) {
        // The appdata path is joined to "tmp/" as plain text, with no separator added. The result
        // is made absolute and normalized, so that the startsWith checks below compare paths of
        // the same form.
        Path targetDir = new File(storageService.getLocalAppdataPath() + "tmp/").toPath().toAbsolutePath().normalize();
        try (InputStream in = zipFile.getInputStream(); ZipInputStream zis = new ZipInputStream(in)) {
            // Created inside the try block, so an IOException here also returns null.
            Files.createDirectories(targetDir);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Normalizing removes ".." segments, so an entry named "../x" resolves outside
                // targetDir and is caught by the check below.
                Path target = targetDir.resolve(entry.getName()).normalize();
                // A directory entry that resolves to the target folder itself, such as "./", is
                // skipped rather than refused.
                if (entry.isDirectory() && target.equals(targetDir)) {
                    continue;
                }
                // A file entry that resolves to the target folder itself, such as one named ".",
                // is refused too.
                if (!target.startsWith(targetDir) || target.equals(targetDir)) {
                    log.warn("unzip refused entry outside the target folder: {}", entry.getName());
                    // Entries written before the refused one are removed with the whole folder.
                    FileSystemUtils.deleteRecursively(targetDir);
                    return null;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created here because an archive may list a file without
                    // listing its directory entries first.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes, because ZipInputStream stops at the
                    // entry boundary. REPLACE_EXISTING lets a later entry with the same name
                    // overwrite an earlier one.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("unzip failed: {}", e.getMessage());
            return null;
        }
        // Runs after the stream has been closed.
        File infoFolder = findFolderHoldingInfoFile(targetDir.toFile());
        return (infoFolder != null ? infoFolder : targetDir.toFile()).getAbsolutePath();
    }

    /**
     * Breadth first, so the shallowest info.cqs wins when an archive nests its export folder.
     */
    protected File findFolderHoldingInfoFile(File root) {
        // Used as a FIFO queue: poll takes from the head and add appends to the tail, which gives
        // the breadth-first order.
        Deque<File> folders = new ArrayDeque<>();
        folders.add(root);
        while (!folders.isEmpty()) {
            File folder = folders.poll();
            File[] files = folder.listFiles();
            // listFiles returns null for a folder that cannot be listed; such a folder is skipped.
            if (files == null) {
                continue;
            }
            // All files of a folder are checked before any of its subfolders is queued, so a match
            // at this depth beats any deeper one.
            for (File file : files) {
                if (file.isFile() && INFO_FILE_NAME.equals(file.getName())) {
                    return folder;
                }
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                }
            }
        }
        return null;
    }
}
