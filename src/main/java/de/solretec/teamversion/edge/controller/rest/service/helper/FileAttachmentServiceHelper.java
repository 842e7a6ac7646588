/*
 * Resolves, downloads, creates and copies file attachments that are backed by local storage
 * entries. Lookups split an attachment's remote path and query StorageService under the
 * "uploaded_files" namespace. If the local entry or file is missing, the code derives an image
 * size variant locally, or asks the remote side through one of two RestTemplates; some paths do
 * this only while ConnectivityMonitor reports ONLINE. Downloads step from thumbnail to compressed
 * to full image on client errors and rebuild the requested variant afterwards. New and copied
 * attachments are built from StorageData by createNewAttachment, and trackChanges records which
 * attachment ids were added or removed.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
@Slf4j
public class FileAttachmentServiceHelper {
    /**
     * The short-timeout template is used only for the remote existence check; the long-timeout
     * template is used for downloads.
     */
    protected final RestTemplate shortTimeoutRestTemplate;
    protected final RestTemplate longTimeoutRestTemplate;
    protected final StorageService storageService;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final ActionDataHelper actionDataHelper;
    /**
     * Field-injected and resolved lazily, so it sits outside the Lombok constructor; it is read
     * only by identityMismatch.
     */
    @Lazy
    @Autowired
    protected IdentityService identityService;

    /**
     * Returns true when both the local StorageData entry and its file exist; any local failure
     * falls through to a remote check that returns the parsed response body.
     */
    public boolean checkAttachmentFileExists(FileAttachment fileAttachment, RequestEntity<?> remoteCheckRequest) {
        try {
            var storageData = getAttachmentStorageData(fileAttachment);
            var fileExists = storageService.fileExists(storageData);
            if (!fileExists) {
                // Throwing here sends a missing file down the same remote-check path as a missing
                // StorageData entry.
                throw new IllegalStateException("File not found for StorageData with id: " + storageData.getId());
            }
            return true;

        } catch (Exception e) {
            // When not ONLINE the original local exception reaches the caller unchanged, with no
            // network attempt.
            if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
                throw e;
            }

            var response = shortTimeoutRestTemplate
                    .exchange(remoteCheckRequest, String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                throw new IllegalStateException("Remote file check request failed - received response status "
                        + response.getStatusCodeValue() + " for request " + remoteCheckRequest);
            }
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a null or
            // any other body yields false.
            return Boolean.parseBoolean(response.getBody());
        }
    }

    /**
     * Passes no size variant and no uri, so the fallback chain in downloadAttachmentFile never
     * needs to rewrite a uri.
     */
    public StorageData getOrDownloadAttachmentStorageData(FileAttachment fileAttachment,
                                                          RequestEntity<?> remoteDownloadRequest, Identity identity) {
        return getOrDownloadAttachmentStorageData(fileAttachment, remoteDownloadRequest, null, null, identity);
    }

    /**
     * First looks up a local entry; if none exists, it asks StorageService to register an existing
     * file at the variant's remote path. Any failure, including a missing file, goes to the catch
     * block. There, image THUMBNAIL or COMPRESSED requests first try to derive the variant from
     * the parent image, and otherwise download. All other cases rethrow when not ONLINE.
     */
    public StorageData getOrDownloadAttachmentStorageData(FileAttachment fileAttachment,
                                                          RequestEntity<?> remoteDownloadRequest, SizeVariant size,
                                                          String uri, Identity identity) {
        try {
            // The explicit cast gives var a declared type while the value starts as null.
            var storageData = (StorageData) null;
            try {
                storageData = getAttachmentStorageData(fileAttachment, size);
            } catch (javax.persistence.EntityNotFoundException e) {
                storageData = storageService.checkIfFileExistsAndCreateStorageData(
                        fileAttachment.getRemotePathBasedOnSizeVariant(size),
                        identity.getUser().getId());

                // A null result is turned into the same exception type, so the outer catch handles
                // both cases alike.
                if (storageData == null) {
                    throw new javax.persistence.EntityNotFoundException(
                            "Missing file for FileAttachment with id: " + fileAttachment.get_id());
                }
            }

            var fileExists = storageService.fileExists(storageData);
            if (!fileExists) {
                throw new IllegalStateException("Missing file for StorageData with id: " + storageData.getId());
            }
            return storageData;

        } catch (Exception e) {
            // Local variant creation needs no network. If it yields nothing usable, control falls
            // to the download below without a connectivity check, because that check sits only in
            // the else branch.
            if (fileAttachment.isImage() && (size == SizeVariant.THUMBNAIL || size == SizeVariant.COMPRESSED)) {
                var createdFromParentStorageData = storageService.tryToCreateSizeVariant(
                        fileAttachment.getRemotePath(),
                        fileAttachment.generateCompressedRemotePath(),
                        fileAttachment.generateThumbnailRemotePath(),
                        size,
                        identity.getUser().getId());

                if (createdFromParentStorageData != null && storageService.fileExists(createdFromParentStorageData)) {
                    return createdFromParentStorageData;
                }
            } else if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
                throw e;
            }
            // Size is passed as both the current and the initially requested variant; the fallback
            // chain may lower the first while the second stays fixed.
            return downloadAttachmentFile(remoteDownloadRequest, uri, fileAttachment, size, size, identity.getUser().getId());
        }
    }

    /**
     * @param initialRequestedSize the original size from the download request (FULL, COMPRESSED, or THUMBNAIL). Different from size which may change on fallback.
     * @param userId               the user the download was scheduled for; result is dropped if no longer current. Null skips the check.
     */
    public StorageData downloadAttachmentFile(RequestEntity<?> request, String uri, FileAttachment fileAttachment,
                                              SizeVariant size, SizeVariant initialRequestedSize, @Nullable Long userId) {
        // The explicit cast gives var a declared type; the variable is assigned inside the try
        // block.
        var response = (ResponseEntity<byte[]>) null;

        try {
            response = longTimeoutRestTemplate.exchange(request, byte[].class);

        } catch (HttpClientErrorException clientErrorException) {
            // Only 4xx errors are caught here, and only for images; the catch handles neither
            // other exception types nor any status for non-images, and those propagate. A
            // THUMBNAIL request that fails retries as COMPRESSED; if that also fails, it retries
            // as FULL; a FULL failure is rethrown. Each rewrite replaces every occurrence of the
            // word in uri, so uri must be non-null here.
            if (fileAttachment.isImage() && size == SizeVariant.THUMBNAIL) { // first try to fall back to higher thumbnail size
                uri = uri.replace("thumbnail", "compressed");

                // The retry is a fresh GET that keeps the original headers; only the uri and size
                // change.
                var compressedRequest = RequestEntity.get(uri).headers(request.getHeaders()).build();
                return downloadAttachmentFile(compressedRequest, uri, fileAttachment, SizeVariant.COMPRESSED, initialRequestedSize, userId);

            } else if (fileAttachment.isImage() && size == SizeVariant.COMPRESSED) { // next try to fall back to full-sized image
                uri = uri.replace("compressed", "");

                var fullRequest = RequestEntity.get(uri).headers(request.getHeaders()).build();
                // initialRequestedSize and userId pass through every recursion step unchanged.
                return downloadAttachmentFile(fullRequest, uri, fileAttachment, SizeVariant.FULL, initialRequestedSize, userId);
            }

            throw clientErrorException;
        }

        // Any status other than 200, including other 2xx codes, is treated as a failed download.
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new IllegalStateException("Download failed - received response status "
                    + response.getStatusCodeValue() + " for request " + request);
        }

        var responseBody = response.getBody();
        var mimeType = fileAttachment.getMimetype();
        // Name and directory come from the variant that was actually downloaded, so after a
        // fallback the stored file mirrors the larger variant's path.
        var remotePath = fileAttachment.getRemotePathBasedOnSizeVariant(size);
        var fileName = FilenameUtils.getName(remotePath);

        var multipartFile = FileUtils.byteArrayToMultipartFile(responseBody, mimeType, fileName);
        var namespacePath = "uploaded_files";
        var directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);

        // Check if identity/account changed while the download request was in progress (account switch, logout, etc.)
        if (identityMismatch(userId)) {
            return null;
        }

        // Stored under "uploaded_files" in the remote path's directory, attributed to userId.
        var storageData = storageService.writeFile(multipartFile, namespacePath, directoryPath, userId, true, size);
        // Example: THUMBNAIL was requested, but both thumbnail and compressed downloads failed, so
        // FULL was stored. The full image is then used to derive the thumbnail, and that result
        // replaces storageData. Variant paths already on the attachment take precedence over
        // generated ones.
        if (fileAttachment.isImage() && size != initialRequestedSize) { // first try downloading respective sized image; create size variant if no such remote file exists
            var compressedRemotePath = fileAttachment.getCompressedRemotePath() != null
                    ? fileAttachment.getCompressedRemotePath()
                    : fileAttachment.generateCompressedRemotePath();
            var thumbnailRemotePath = fileAttachment.getThumbnailRemotePath() != null
                    ? fileAttachment.getThumbnailRemotePath()
                    : fileAttachment.generateThumbnailRemotePath();

            storageData = storageService.tryToCreateSizeVariant(fileAttachment.getRemotePath(), compressedRemotePath,
                    thumbnailRemotePath, initialRequestedSize, userId);
        }

        return storageData;
    }

    /**
     * @return true if the result should be dropped — identity changed or logged out. False to proceed (no userId check requested).
     */
    private boolean identityMismatch(@Nullable Long scheduledByUserId) {
        // A null userId means the caller asked for no identity check.
        if (scheduledByUserId == null) {
            return false;
        }

        var current = identityService.getCurrentIdentityWithoutLoading();
        // No current identity, as after logout, counts as a mismatch, and so does any different
        // user id.
        var mismatch = current == null || !scheduledByUserId.equals(current.getUser().getId());

        if (mismatch) {
            log.warn("Dropping attachment download scheduled by user {} — current identity is {} (account changed or logged out)",
                    scheduledByUserId, current == null ? "null" : current.getUser().getId());
        }

        return mismatch;
    }

    public StorageData getAttachmentStorageData(FileAttachment fileAttachment) {
        return getAttachmentStorageData(fileAttachment, null);
    }

    /**
     * Example: remote path "7/tasks/abc.jpg" splits into directory "7/tasks", base name "abc" and
     * extension "jpg", which are looked up under "uploaded_files". A null lookup becomes
     * EntityNotFoundException, which getOrDownloadAttachmentStorageData relies on to try
     * registering an existing file.
     */
    public StorageData getAttachmentStorageData(FileAttachment fileAttachment, SizeVariant size) {
        var remotePath = fileAttachment.getRemotePathBasedOnSizeVariant(size);
        var directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        var fileName = FilenameUtils.getBaseName(remotePath);
        var fileExtension = FilenameUtils.getExtension(remotePath);

        return Optional
                .ofNullable(storageService.getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension))
                .orElseThrow(
                        () -> new javax.persistence.EntityNotFoundException("StorageData entry not found by fileAttachment path: " + remotePath));
    }

    public FileAttachment makeAttachment(MultipartFile multipartFile, String remoteDirectory, Identity identity) {
        return makeAttachment(multipartFile, remoteDirectory, identity, Attachment.Type.FILEATTACHMENT, null);
    }

    public FileAttachment makeAttachment(MultipartFile multipartFile, String remoteDirectory, Identity identity,
                                         Attachment.Type type) {
        return makeAttachment(multipartFile, remoteDirectory, identity, type, null);
    }

    public FileAttachment makeAttachment(MultipartFile multipartFile, CouchbaseModel model, Identity identity) {
        return makeAttachment(multipartFile, model, identity, Attachment.Type.FILEATTACHMENT);
    }

    public FileAttachment makeAttachment(MultipartFile multipartFile, CouchbaseModel model, Identity identity,
                                         Attachment.Type type) {
        return makeAttachment(multipartFile, model, identity, type, null);
    }

    public FileAttachment makeAttachment(MultipartFile multipartFile, CouchbaseModel model, Identity identity,
                                         Attachment.Type type, UserDefinedUploadAttributes userDefinedAttributes) {
        // The model's eloquent type serves as the remote directory name.
        return makeAttachment(multipartFile, model.getEloquentType(), identity, type, userDefinedAttributes);
    }

    /**
     * Writes the upload into a team-scoped directory and wraps the new StorageData in an
     * attachment owned by the identity's team. For example, team 7 with remoteDirectory "tasks"
     * writes to "7/tasks".
     */
    public FileAttachment makeAttachment(MultipartFile multipartFile, String remoteDirectory, Identity identity,
                                         Attachment.Type type, UserDefinedUploadAttributes userDefinedAttributes) {
        var userId = identity.getUser().getId();
        var teamId = identity.getTeam().getId();
        var namespacePath = "uploaded_files";
        var directoryPath = String.format("%s/%s", teamId, remoteDirectory);
        // Unlike downloads, this write passes false and no size variant.
        var storageData = storageService.writeFile(multipartFile, namespacePath, directoryPath, userId, false, null);
        var attachment = createNewAttachment(storageData, Owner.from(identity.getTeam()), type, userDefinedAttributes);
        attachment.setOriginalFilename(multipartFile.getOriginalFilename());

        return attachment;
    }

    /**
     * Overloads default the type to FILEATTACHMENT and the target folder to null.
     */
    public FileAttachment copyAttachment(FileAttachment fileAttachment, Owner owner) {
        return copyAttachment(fileAttachment, owner, Attachment.Type.FILEATTACHMENT, null);
    }

    public FileAttachment copyAttachment(FileAttachment fileAttachment, Owner owner, String targetFolder) {
        return copyAttachment(fileAttachment, owner, Attachment.Type.FILEATTACHMENT, targetFolder);
    }

    public FileAttachment copyAttachment(FileAttachment fileAttachment, Owner owner, Attachment.Type type) {
        return copyAttachment(fileAttachment, owner, type, null);
    }

    public FileAttachment copyAttachment(FileAttachment fileAttachment, Owner owner, Attachment.Type type,
                                         String targetFolder) {
        // Throws EntityNotFoundException when the source has no local entry; unlike the download
        // helpers, this has no remote fallback.
        var existingStorageData = getAttachmentStorageData(fileAttachment);
        // This changes the fetched entry in place before copyFile reads it; a null targetFolder is
        // passed through as is.
        existingStorageData.setTargetDirectoryPath(targetFolder);

        var copiedStorageData = storageService.copyFile(existingStorageData);
        var userDefinedAttributes = new UserDefinedUploadAttributes();
        // Copies every same-named readable and writable property from the source attachment, so
        // user-defined fields carry over to the copy.
        BeanUtils.copyProperties(fileAttachment, userDefinedAttributes);

        var attachment = createNewAttachment(copiedStorageData, owner, type, userDefinedAttributes);
        attachment.setOriginalFilename(fileAttachment.getOriginalFilename());

        return attachment;
    }

    public FileAttachment createAttachmentForStorageData(StorageData storageData, String originalFilename, Owner owner,
                                                         Attachment.Type type) {
        var userDefinedAttributes = new UserDefinedUploadAttributes();
        userDefinedAttributes.setUserDefinedFilename(originalFilename);
        // No source timestamp is available here, so the creation time is taken as now.
        userDefinedAttributes.setOriginalFileCreatedAt(Instant.now());

        var attachment = createNewAttachment(storageData, owner, type, userDefinedAttributes);
        attachment.setOriginalFilename(originalFilename);

        return attachment;
    }

    /**
     * Stores {@link ActionData} entries in case file attachments have changed.
     *
     * @param parentDocumentId        id of parent document
     * @param currentFileAttachments  current FileAttachments
     * @param previousFileAttachments previous FileAttachments
     */
    public void trackChanges(String parentDocumentId, List<FileAttachment> currentFileAttachments,
                             List<FileAttachment> previousFileAttachments) {
        // Collectors.toMap throws IllegalStateException if either list holds two attachments with
        // the same id.
        var currentFileAttachmentsById = currentFileAttachments.stream()
                .collect(Collectors.toMap(FileAttachment::get_id, item -> item));
        var previousFileAttachmentsById = previousFileAttachments.stream()
                .collect(Collectors.toMap(FileAttachment::get_id, item -> item));

        // Example: previous ids {a, b} and current ids {b, c} store ADDED for c and DELETED for a.
        // b produces no entry, because contents are not compared.
        currentFileAttachments.forEach(fileAttachment -> {
            if (!previousFileAttachmentsById.containsKey(fileAttachment.get_id())) { // new file attachment
                actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_ADDED, parentDocumentId,
                        fileAttachment.get_id());
            }
        });

        previousFileAttachments.forEach(fileAttachment -> {
            if (!currentFileAttachmentsById.containsKey(fileAttachment.get_id())) { // removed file attachment
                actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_DELETED, parentDocumentId,
                        fileAttachment.get_id());
            }
        });
    }

    /**
     * The switch picks the subclass, and the cast unifies the arms. The attachment id is the
     * stored file name, and the remote path joins the storage target directory with the full file
     * name.
     */
    protected FileAttachment createNewAttachment(StorageData storageData, Owner owner, Attachment.Type type,
                                                 UserDefinedUploadAttributes userDefinedAttributes) {
        var attachment = (FileAttachment) switch (type) {
            case SIGNATURE, SIGNATURE_CUSTOMER, SIGNATURE_INSPECTOR -> new SignatureAttachment();
            case REPORT -> new ReportAttachment();
            default -> new FileAttachment();
        };

        attachment.setCreatedAt(Instant.now());
        attachment.set_id(storageData.getFileName());
        attachment.setExtension(storageData.getFileExtension());
        attachment.setMimetype(storageData.getFileContentType());
        attachment.setOriginalSize(storageData.getFileSize()); // may end up different if compressed
        attachment.setSize(storageData.getFileSize());
        attachment.setOwnerId(owner.getId());
        attachment.setOwnerType(owner.getType().getValue());
        attachment.setOwnerName(owner.getName());
        attachment.setRemoteDirectory(storageData.getTargetDirectoryPath());
        attachment.setRemotePath(
                String.format("%s/%s", storageData.getTargetDirectoryPath(), storageData.getFullFileName()));

        // Variant paths are generated only after the mimetype and remote path above have been set
        // on the attachment.
        if (attachment.isImage()) {
            attachment.setCompressedRemotePath(attachment.generateCompressedRemotePath());
            attachment.setThumbnailRemotePath(attachment.generateThumbnailRemotePath());
        }

        if (userDefinedAttributes != null) {
            // Applied last, so same-named properties from the attributes override the values set
            // above; Spring's BeanUtils copies null values too.
            BeanUtils.copyProperties(userDefinedAttributes, attachment);
        }

        return attachment;
    }
}
