/*
 * Produces copies of logo and file attachments for a given owner and target directory, with a
 * fallback for attachments that a loading status records as missing. getAttachmentCopy checks the
 * missing-id set first. For a missing attachment, the policy either drops it or builds a fresh
 * attachment from a bundled placeholder file. That file is wrapped as a MultipartFile so the
 * helpers' makeAttachment can take it like an upload. Every other attachment goes to the helpers'
 * copyAttachment. All settings are fixed at construction.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.multipart.MultipartFile;

public class AttachmentCopyHelper {

    /**
     * Either helper may be null. getAttachmentCopy then returns null for attachments of the
     * matching kind instead of copying them.
     */
    private final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    private final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    private final String targetDir;
    private final Identity identity;
    private final Owner owner;
    private final MissingAttachmentPolicy missingAttachmentPolicy;
    /**
     * Holds the ids of attachments whose content could not be loaded. A null LoadingStatus leaves
     * this set empty, so every attachment takes the normal copy path.
     */
    private final Set<String> missingAttachmentIds;

    public AttachmentCopyHelper(String targetDir, Identity identity, Owner owner,
                                MissingAttachmentPolicy missingAttachmentPolicy, LoadingStatus loadingStatus,
                                LogoAttachmentServiceHelper logoAttachmentServiceHelper, FileAttachmentServiceHelper fileAttachmentServiceHelper) {
        this.targetDir = targetDir;
        this.identity = identity;
        this.owner = owner;
        this.missingAttachmentPolicy = missingAttachmentPolicy;
        this.missingAttachmentIds = loadingStatus != null ? loadingStatus.getMissingAttachmentIds() : Set.of();
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
    }


    /**
     * Returns null for a null source, for a source that is neither a LogoAttachment nor a
     * FileAttachment, for a missing attachment whose policy is neither REPLACE_WITH_PLACEHOLDER
     * nor DELETE, and when the needed helper is absent. The cast to T is unchecked.
     */
    public <T extends Attachment> T getAttachmentCopy(T source) {
        if (source == null)
            return null;

        if (missingAttachmentIds.contains(source.get_id())) {
            if (missingAttachmentPolicy == MissingAttachmentPolicy.REPLACE_WITH_PLACEHOLDER) {
                var resource = getPlaceholder(source);
                // Placeholder rebuilds go through makeAttachment with identity, whereas normal
                // copies use copyAttachment with owner.
                var resourceWrapper = new MultipartFileWrapper(source, resource);
                // LogoAttachment is tested before FileAttachment, matching the order in
                // getAttachmentType, so a logo reaches the logo helper.
                if (source instanceof LogoAttachment)
                    return (T) (logoAttachmentServiceHelper != null ? logoAttachmentServiceHelper.makeAttachment(resourceWrapper, targetDir, identity) : null);
                else if (source instanceof FileAttachment)
                    return (T) (fileAttachmentServiceHelper != null ? fileAttachmentServiceHelper.makeAttachment(resourceWrapper, targetDir, identity, getAttachmentType(source)) : null);
            } else if (missingAttachmentPolicy == MissingAttachmentPolicy.DELETE) {
                return null;
            }
        } else {
            if (source instanceof LogoAttachment)
                return (T) (logoAttachmentServiceHelper != null ? logoAttachmentServiceHelper.copyAttachment((LogoAttachment) source, owner, targetDir) : null);
            else if (source instanceof FileAttachment)
                return (T) (fileAttachmentServiceHelper != null ? fileAttachmentServiceHelper.copyAttachment((FileAttachment) source, owner, getAttachmentType(source), targetDir) : null);
        }
        return null;
    }

    /**
     * Example: a SignatureAttachment maps to SIGNATURE, and any attachment that is not a logo,
     * report or signature maps to FILEATTACHMENT.
     */
    private Attachment.Type getAttachmentType(Attachment attachment) {
        if (attachment instanceof LogoAttachment)
            return Attachment.Type.LOGO;
        if (attachment instanceof ReportAttachment)
            return Attachment.Type.REPORT;
        if (attachment instanceof SignatureAttachment)
            return Attachment.Type.SIGNATURE;
        return Attachment.Type.FILEATTACHMENT;
    }

    /**
     * Image attachments get the PNG placeholder and everything else gets the PDF one, both loaded
     * from the classpath.
     */
    private ClassPathResource getPlaceholder(Attachment source) {
        if (source.isImage())
            return getImagePlaceholder();
        else
            return getFilePlaceholder();
    }

    private ClassPathResource getImagePlaceholder() {
        return new ClassPathResource("placeholders/placeholder.png");
    }

    private ClassPathResource getFilePlaceholder() {
        return new ClassPathResource("placeholders/placeholder.pdf");
    }

    /**
     * Metadata such as content type and original filename comes from the missing attachment, while
     * size and bytes come from the placeholder resource.
     */
    private record MultipartFileWrapper(Attachment attachment, ClassPathResource resource) implements MultipartFile {
        @Override
        public @NotNull String getName() {
            return "";
        }

        @Override
        public @Nullable String getOriginalFilename() {
            // Only a FileAttachment carries an original filename; other attachment kinds report
            // null.
            if (attachment instanceof FileAttachment)
                return ((FileAttachment) attachment).getOriginalFilename();
            else
                return null;
        }

        @Override
        public @Nullable String getContentType() {
            return attachment.getMimetype();
        }

        @Override
        public boolean isEmpty() {
            // Derived from getSize, so a placeholder that cannot be resolved counts as empty.
            return (getSize() == 0);
        }

        @Override
        public long getSize() {
            // ClassPathResource.contentLength throws IOException when the resource cannot be
            // resolved. The size then reads 0 and isEmpty returns true.
            try {
                return resource.contentLength();
            } catch (IOException ignored) {
                return 0;
            }
        }

        @Override
        public byte @NotNull [] getBytes() throws IOException {
            // try-with-resources closes the stream after reading. getInputStream below instead
            // opens a new stream on each call and leaves closing it to the caller.
            try (InputStream inputStream = resource.getInputStream()) {
                return inputStream.readAllBytes();
            }
        }

        @Override
        public @NotNull InputStream getInputStream() throws IOException {
            return resource.getInputStream();
        }

        @Override
        public void transferTo(@NotNull File dest) throws IllegalStateException {

        }
    }
}
