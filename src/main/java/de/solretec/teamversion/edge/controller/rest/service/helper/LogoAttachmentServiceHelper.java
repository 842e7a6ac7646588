package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.HasLogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;

import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
public class LogoAttachmentServiceHelper {

  private static final Logger log = LoggerFactory.getLogger(LogoAttachmentServiceHelper.class);

  protected final RestTemplate mediumTimeoutRestTemplate;

  protected final StorageService storageService;

  protected final ConnectivityMonitor connectivityMonitor;

  protected final ActionDataHelper actionDataHelper;

  /**
   * Resolved lazily on first use, which in this class happens only in identityMismatch.
   */
  @Lazy
  @Autowired
  protected IdentityService identityService;

  /**
   * Get the relevant physical logo file from a file-server
   */
  public StorageData getOrDownloadAttachmentStorageData(LogoAttachment logoAttachment,
                                                        RequestEntity<?> remoteDownloadRequest,
                                                        Identity identity) {
    // A null uri works here because only the THUMBNAIL and COMPRESSED fallbacks read it.
    return getOrDownloadAttachmentStorageData(logoAttachment,
      remoteDownloadRequest, SizeVariant.FULL, null, identity);
  }

  /**
   * Get the relevant physical logo file from a file-server
   */
  public StorageData getOrDownloadAttachmentStorageData(LogoAttachment logoAttachment,
                                                        RequestEntity<?> remoteDownloadRequest,
                                                        SizeVariant size,
                                                        String uri,
                                                        Identity identity) {
    // Any failure below, whether no entry, no file found by the storage service or an entry
    // without its file, is handled by the recovery path in the catch.
    try {
      StorageData storageData;
      try {
        storageData = getAttachmentStorageData(logoAttachment, size);
      } catch (EntityNotFoundException e) {
        // In case the previously stored StorageData could not been found then lets try to find
        // the related file in the physical storage as there might not be any connection to a
        // StorageData entry yet.
        storageData = storageService.checkIfFileExistsAndCreateStorageData(
                logoAttachment.getRemotePathBasedOnSizeVariant(size),
                identity.getUser().getId());

        // Neither an entry nor a file exists. Throwing lets the outer catch try resizing or
        // downloading.
        if (storageData == null) {
          throw new EntityNotFoundException("Missing file for LogoAttachment with id: " +
                  logoAttachment.get_id());
        }
      }

      // The storage entry exists but its physical file is missing
      if (!storageService.fileExists(storageData)) {
        throw new IllegalStateException("Missing file for StorageData with id: " +
                storageData.getId());
      }

      return storageData;

    } catch (Exception e) {
      // Try at least to resize the next size, e.g. compressed from given full file if the
      // requested file could not get found.

      // For the full size, only try to download the file from the server if the app is currently online
      if (size == SizeVariant.COMPRESSED || size == SizeVariant.THUMBNAIL) {
        // For COMPRESSED and THUMBNAIL, the variant is first derived locally from the full file.
        // If that fails, the code falls through to the download with no connectivity check, unlike
        // FULL.
        final StorageData createdFromParentStorageData = storageService.tryToCreateSizeVariant(
                logoAttachment.getRemotePath(),
                logoAttachment.generateCompressedRemotePath(),
                logoAttachment.generateThumbnailRemotePath(),
                size, identity.getUser().getId());

        // Check if the creation of the compressed file was successful and then ensure we give back
        // the new reference/entity
        if (createdFromParentStorageData != null &&
                storageService.fileExists(createdFromParentStorageData)) {
          return createdFromParentStorageData;
        }
      } else if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
        // Only FULL gives up offline, and it rethrows the original lookup failure.
        throw e;
      }

      // size is passed as both the current and the initially requested size. The resize step after
      // the download then runs only if a fallback switched to a larger variant.
      return downloadAttachmentFile(
        remoteDownloadRequest,
        uri,
        logoAttachment,
        size,
        size,
        identity.getUser().getId()
      );
    }
  }

  /**
   * Download the related file by scheduling a download request.
   *
   * @param userId user who initially scheduled the download; the result
   *               is dropped when the current identity is different or
   *               absent (e.g. account changed or user logged out while
   *               the request was pending), to prevent cross-account
   *               data contamination
   */
  public StorageData downloadAttachmentFile(RequestEntity<?> request,
                                            String uri,
                                            LogoAttachment logoAttachment,
                                            SizeVariant size,
                                            SizeVariant initialRequestedSize,
                                            Long userId) throws HttpClientErrorException, IllegalStateException {

    ResponseEntity<byte[]> response;

    try {
      // Only 4xx errors (HttpClientErrorException) step up to the next larger variant, THUMBNAIL
      // to COMPRESSED to FULL, so at most two extra requests. A 4xx on FULL is rethrown, and 5xx
      // or I/O errors propagate without any fallback.
      response = this.mediumTimeoutRestTemplate.exchange(request, byte[].class);
    } catch (HttpClientErrorException e) {
      // Try to download the next size, e.g. compressed from thumbnail or full from compressed
      // folder if the file could not get found
      if (size == SizeVariant.THUMBNAIL) {
        // Remove "thumbnail" with "compressed" from URI to try downloading
        // the compressed file
        uri = uri.replace("thumbnail", "compressed");

        // The retry is always a GET carrying the original headers. Every occurrence of "thumbnail"
        // in the uri has been replaced.
        RequestEntity<?> requestWithCompressedUri = RequestEntity.get(uri)
            .headers(request.getHeaders())
            .build();

        return downloadAttachmentFile(requestWithCompressedUri, uri, logoAttachment,
                SizeVariant.COMPRESSED, initialRequestedSize, userId);

      } else if (size == SizeVariant.COMPRESSED) {
        // Remove "compressed" from URI to try downloading the full file
        uri = uri.replace("compressed", "");

        RequestEntity<?> requestWithFullUri = RequestEntity.get(uri)
            .headers(request.getHeaders())
            .build();

        return downloadAttachmentFile(requestWithFullUri, uri, logoAttachment,
                SizeVariant.FULL, initialRequestedSize, userId);
      }

      throw e;
    }

    // With the RestTemplate error handling, this catches other 2xx and 3xx answers. For example,
    // 204 counts as a failure.
    if (response.getStatusCode() != HttpStatus.OK) {
      throw new IllegalStateException("Download failed - received response status " +
          response.getStatusCodeValue() + " for request " + request);
    }

    byte[] responseBody = response.getBody();

    // Try to get the file mime type and continue with using the related file extension from
    // the remote path as the uploaded file name might be bogus and the desired file extension
    // therefore unavailable.
    String mimeType = logoAttachment.getMimetype();
    // The path of the variant actually downloaded is used, so after a fallback the file is stored
    // where that variant belongs.
    String remotePath = logoAttachment.getRemotePathBasedOnSizeVariant(size);
    String fileName = FilenameUtils.getName(remotePath);

    MultipartFile multipartFile = FileUtils.byteArrayToMultipartFile(
      responseBody, mimeType, fileName);

    String namespacePath = "uploaded_files";
    String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);

    // Checked after the download but before the write, so a response that arrives after a logout
    // or account switch is never stored. Callers, including getOrDownloadAttachmentStorageData,
    // can therefore receive null.
    if (this.identityMismatch(userId)) {
      return null;
    }

    StorageData storageData = this.storageService.writeFile(
      multipartFile, namespacePath, directoryPath, userId, true, size);

    // Create the next smaller compressed/thumbnail file size, especially if the scheduled request
    // was using a specific file size to get downloaded. In this case the parent file is available
    // as well and the resizing can happen.
    if (size != initialRequestedSize) {
      // A larger variant was fetched through the fallback, so the originally requested size is
      // derived from it. The result replaces the written entry and may be null.
      storageData = storageService.tryToCreateSizeVariant(
        logoAttachment.getRemotePath(),
        logoAttachment.generateCompressedRemotePath(),
        logoAttachment.generateThumbnailRemotePath(),
        initialRequestedSize, userId);
    }

    return storageData;
  }

  /**
   * Returns {@code true} if the result of an async file-download scheduled by
   * {@code scheduledByUserId} must be dropped because the identity that initiated it is
   * no longer the current one (e.g. logout or account switch during the download).
   */
  private boolean identityMismatch(Long scheduledByUserId) {
    if (scheduledByUserId == null) {
      // No user context; let the write proceed.
      return false;
    }
    Identity current = identityService.getCurrentIdentityWithoutLoading();
    // A missing current identity counts as a mismatch. A null scheduledByUserId was already let
    // through above.
    boolean mismatch = current == null || !scheduledByUserId.equals(current.getUser().getId());
    if (mismatch) {
      log.warn(
          "Dropping logo download scheduled by user {} \u2014 current identity is {} (account changed or logged out)",
          scheduledByUserId, current == null ? "null" : current.getUser().getId());
    }
    return mismatch;
  }

  /**
   * Get the related storage container to the persisted attachment.
   *
   * @throws EntityNotFoundException
   */
  public StorageData getAttachmentStorageData(LogoAttachment logoAttachment) {
    return getAttachmentStorageData(logoAttachment, SizeVariant.FULL);
  }

  /**
   * Returns the storage data of the requested logo file in the given
   * {@code size} variant.
   *
   * @throws EntityNotFoundException
   */
  public StorageData getAttachmentStorageData(LogoAttachment logoAttachment, SizeVariant size) {
    // For example, "7/client/abc.png" is looked up as directory "7/client", name "abc" and
    // extension "png" in the "uploaded_files" namespace.
    String remotePath = logoAttachment.getRemotePathBasedOnSizeVariant(size);
    String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
    String fileName = FilenameUtils.getBaseName(remotePath);
    String fileExtension = FilenameUtils.getExtension(remotePath);

    return Optional.ofNullable(
        storageService.getByFilePathComponents(
          "uploaded_files",
          directoryPath,
          fileName,
          fileExtension))
        .orElseThrow(() ->
          new EntityNotFoundException("StorageData entry not found by logoAttachment path: "
            + remotePath));
  }

  /**
   * Returns {@code true} if a logo is expected but its storage entry
   * could not been found.
   */
  public boolean hasMissingLogo(HasLogoAttachment model) {
    // A null model or one without a logo never counts as missing.
    if (model != null && model.hasLogo()) {
      try {
        // Ensure that the corresponding attachment exists within the local storage
        this.getAttachmentStorageData(model.getLogo());

      } catch (EntityNotFoundException e) {
        // The lookup failure is only logged, and the method reports true instead of throwing.
        log.warn(e.getMessage());
        return true;
      }
    }

    return false;
  }

  /**
   * Create logo attachment settings based on the provided
   * {@code multipartFile}
   */
  public LogoAttachment makeAttachment(MultipartFile multipartFile,
                                       String eloquentType,
                                       Identity identity) {
    Long userId = identity.getUser().getId();
    Long teamId = identity.getTeam().getId();
    String namespacePath = "uploaded_files";
    // For example, team 7 yields "7/" followed by the eloquent type as the upload directory.
    String directoryPath = String.format("%s/%s", teamId, eloquentType);

    StorageData storageData = storageService.writeFile(multipartFile, namespacePath, directoryPath,
      userId, false, null);

    return createNewAttachment(storageData, Owner.from(identity.getTeam()));
  }

  /**
   * Create logo attachment settings based on the provided
   * {@code multipartFile}
   */
  public LogoAttachment makeAttachment(MultipartFile multipartFile,
                                       CouchbaseModel model,
                                       Identity identity) {
    Long userId = identity.getUser().getId();
    Long teamId = identity.getTeam().getId();
    String eloquentType = model.getEloquentType();
    String namespacePath = "uploaded_files";
    String directoryPath = String.format("%s/%s", teamId, eloquentType);

    StorageData storageData = storageService.writeFile(multipartFile, namespacePath, directoryPath,
      userId, false, null);

    return createNewAttachment(storageData, Owner.from(identity.getTeam()));
  }

  /**
   * Create a copy of related logo attachment to the new owner model
   */
  public LogoAttachment copyAttachment(LogoAttachment logoAttachment, Owner owner) {
    return copyAttachment(logoAttachment, owner, null);
  }

  /**
   * Create a copy of related logo attachment to the new owner model into the given
   * relative target folder.
   */
  public LogoAttachment copyAttachment(LogoAttachment logoAttachment, Owner owner,
                                       String targetFolder) {
    StorageData existingStorageData = getAttachmentStorageData(logoAttachment);

    // This is set on the source entry before copyFile so the copy lands in targetFolder. The
    // two-argument overload passes null.
    existingStorageData.setTargetDirectoryPath(targetFolder);
    StorageData copiedStorageData = storageService.copyFile(existingStorageData);

    return createNewAttachment(copiedStorageData, owner);
  }

  /**
   * Create logo attachment data object for a model entity
   */
  protected LogoAttachment createNewAttachment(StorageData storageData, Owner owner) {
    LogoAttachment attachment = new LogoAttachment();

    // The attachment id is the stored file name. The remote path below uses the full file name.
    attachment.set_id(
      storageData.getFileName()
    );

    attachment.setExtension(
      storageData.getFileExtension()
    );

    attachment.setMimetype(
      storageData.getFileContentType()
    );

    // Both sizes start as the stored file size.
    attachment.setOriginalSize(storageData.getFileSize());
    attachment.setSize(storageData.getFileSize());

    attachment.setOwnerId(owner.getId());
    attachment.setOwnerType(owner.getType().getValue());
    attachment.setOwnerName(owner.getName());

    attachment.setRemotePath(
      String.format("%s/%s",
        storageData.getDirectoryPath(), storageData.getFullFileName())
    );

    attachment.setThumbnailRemotePath(
      attachment.generateThumbnailRemotePath()
    );

    attachment.setCompressedRemotePath(
      attachment.generateCompressedRemotePath()
    );

    return attachment;
  }

  /**
   * Records attachment actions from the id change. null to A stores ADDED, A to null stores
   * DELETED, and A to B stores DELETED for A, then ADDED for B. Equal ids or two nulls store
   * nothing.
   */
  public void trackChanges(String parentDocumentId,
                           LogoAttachment currentLogoAttachment,
                           LogoAttachment previousLogoAttachment) {
    String previousLogoAttachmentId = null;
    String currentLogoAttachmentId = null;

    if (currentLogoAttachment != null) {
      currentLogoAttachmentId = currentLogoAttachment.get_id();
    }

    if (previousLogoAttachment != null) {
      previousLogoAttachmentId = previousLogoAttachment.get_id();
    }

    if (previousLogoAttachmentId == null && currentLogoAttachmentId != null) {
      actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_ADDED, parentDocumentId, currentLogoAttachmentId);
    }

    if (previousLogoAttachmentId != null && currentLogoAttachmentId == null) {
      actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_DELETED, parentDocumentId, previousLogoAttachmentId);
    }

    // The old attachment's DELETED is stored before the new one's ADDED.
    if (previousLogoAttachmentId != null && currentLogoAttachmentId != null
        && !Objects.equals(previousLogoAttachmentId, currentLogoAttachmentId)) {
      actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_DELETED, parentDocumentId, previousLogoAttachmentId);
      actionDataHelper.storeAction(ActionData.Type.FILEATTACHMENT_ADDED, parentDocumentId, currentLogoAttachmentId);
    }
  }

  public LogoAttachmentServiceHelper(
      final RestTemplate mediumTimeoutRestTemplate,
      final StorageService storageService,
      final ConnectivityMonitor connectivityMonitor,
      final ActionDataHelper actionDataHelper)
  {
    this.mediumTimeoutRestTemplate = mediumTimeoutRestTemplate;
    this.storageService = storageService;
    this.connectivityMonitor = connectivityMonitor;
    this.actionDataHelper = actionDataHelper;
  }
}
