/*
 * Generates a team report PDF for one inspection and stores it as a report attachment of that
 * inspection. generate checks access, loads the chosen attachments into a resource store, and
 * feeds the PDF builder the locale, inspection JSON, resource manifest, template and options. It
 * then blocks on a semaphore until the asynchronous generator callback fills a Result. Each
 * failing step returns a localized error response at once. Output over 104,857,600 bytes goes
 * straight back to the client; smaller output is wrapped in an in-memory MultipartFile and
 * uploaded.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.pdfgeneration.core.PdfScriptGenerator;
import de.solretec.pdfgeneration.core.resources.ResourceStore;
import de.solretec.pdfgeneration.core.resources.ResourceStore_jvmKt;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.AppType;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.CheckpointsDisplay;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.GroupBy;
import de.solretec.pdfgeneration.core.util.TemplateKey;
import de.solretec.pdfgeneration.core.util.TemplateRegistry;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.request.ReportGenerateRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.ReportResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionAttachmentsHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionAttachmentsLoadingOptions;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.UserDefinedUploadAttributes;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.service.StorageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import static java.lang.String.format;

@Service
@AllArgsConstructor
public class ReportResourceService {
    private static final Logger log = LoggerFactory.getLogger(ReportResourceService.class);

    /**
     * Used only as the wait bound, in milliseconds, for the generator callback.
     */
    private static final Integer REPORT_GENERATOR_TIMEOUT_MILLIS = 300_000; // 5 minutes

    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final StorageService storageService;
    protected final InspectionResourceService inspectionResourceService;
    protected final InspectionAttachmentsHelper inspectionAttachmentsHelper;
    protected final PreferencesHelper preferencesHelper;

    /**
     * synchronized lets only one report generation run at a time on this bean. The active resource
     * store and the template registry are reached through static members, so concurrent calls
     * would otherwise share them.
     */
    public synchronized ResponseEntity<?> generate(final Identity identity, final String inspectionId, final ReportGenerateRequest settings) {
        // 1. Validate user access for single inspection
        Inspection inspection = inspectionServiceHelper.getSingleWithRelationships(inspectionId, identity);
        // A null inspection ends the request with the not-found response before any attachment is
        // loaded.
        if (inspection == null) {
            return ReportResponseFactory.getReportInspectionNotFoundResponse(identity.getLocale());
        }

        // 2. Load attachments associated with the inspection

        // 2.1 Create resource store
        ResourceStore resourceStore = new ResourceStore();

        // 2.3 Load attachments from inspection
        InspectionAttachmentsLoadingOptions attachmentsLoadingOptions = getAttachmentsLoadingOptions(settings);
        // Only null is treated as a loading failure; an empty list passes, and the report is built
        // without attachments.
        List<Attachment> attachments = inspectionAttachmentsHelper.loadAttachments(inspection, identity, attachmentsLoadingOptions);
        if (attachments == null) {
            return ReportResponseFactory.getReportGeneratorAttachmentsLoadingFailedResponse(identity.getLocale());
        }

        // 2.3.1 Add loaded attachments to resource store
        for (Attachment attachment : attachments) {
            // Every attachment is registered before the manifest is built at step 3.5, so the
            // manifest lists all of them.
            this.addAttachmentToResourceStore(attachment, resourceStore);
        }

        // 3. Build PDF

        // 3.1 Init report generator
        PdfScriptGenerator.Builder pdfBuilder = new PdfScriptGenerator.Builder();

        // 3.2 Init resource store for report generator
        ResourceStore_jvmKt.setActiveResourceStore(resourceStore);

        // 3.3 Init locale from user preferences
        Locale locale = preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.APP_LOCALE,
                Locale.class,
                identity.getLocale()
        );

        de.solretec.pdfgeneration.core.templates.shared.Locale pdfLocale;
        // Only the language part is compared, so de-DE, de-AT and de-CH all give GERMAN. Any other
        // language, e.g. fr, falls back to ENGLISH.
        if (locale.getLanguage().equalsIgnoreCase("de")) {
            pdfLocale = de.solretec.pdfgeneration.core.templates.shared.Locale.GERMAN;
        } else {
            pdfLocale = de.solretec.pdfgeneration.core.templates.shared.Locale.ENGLISH;
        }

        pdfBuilder.withLocale(pdfLocale);
        pdfBuilder.withEmbedTranslations();

        // 3.4 Add inspection JSON
        String inspectionJson =  inspectionServiceHelper.getInspectionJson(inspection);
        // A null JSON string aborts before the builder is given any data.
        if (inspectionJson == null) {
            return ReportResponseFactory.getReportInspectionSerializationFailedResponse(identity.getLocale());
        }

        pdfBuilder.withJson(inspectionJson);

        // 3.5 Add manifest based on the assets in the resource store
        String manifestJson = resourceStore.manifest().toJson();
        // The manifest must be taken after the attachment loop above; an attachment added later
        // would be missing from it.
        pdfBuilder.withResourceManifest(manifestJson);

        // 3.6 Check if report generator can initialize template with data from given inspection
        de.solretec.pdfgeneration.core.model.template.Inspection inspectionData = pdfBuilder.getInspectionData();

        // null means the builder could not turn the JSON from step 3.4 into its template model, so
        // withJson must run before this call.
        if (inspectionData == null) {
            return ReportResponseFactory.getReportGeneratorInspectionDeserializationFailedResponse(identity.getLocale());
        }

        // 3.7 Init template
        TemplateRegistry.INSTANCE.createKotlinFirstTemplate(
            TemplateKey.TEAM_REPORT,
            inspectionData,
            new HashMap<>()
        );

        // 3.8 Add built template to report generator
        pdfBuilder.withTemplate(TemplateKey.TEAM_REPORT);

        // 3.9 Add report options before report generation
        TeamReportTemplateOptions templateOptions = buildTemplateOptions(inspection, settings, identity);
        // buildTemplateOptions also supplies the separate-document flag that later picks the zip
        // extension for the upload.
        pdfBuilder.withOptions(templateOptions);

        // 3.10 Generate PDF
        Semaphore semaphore = new Semaphore(0);

        // The generator callback stores its result and timestamp in an intermediate object
        Result result = new Result();

        // The callback writes the Result fields before release(). The semaphore's release/acquire
        // pairing makes those writes visible to this thread once tryAcquire succeeds.
        pdfBuilder
                .build()
                .generatePDF((String errors, Object bytes, String outputString) -> {
                    // bytes arrives as Object and is cast; a null value stays null and is handled
                    // as a generator failure below.
                    result.setBytes((byte[]) bytes);
                    result.setErrors(errors);
                    result.setTimestamp(Instant.now());
                    semaphore.release();

                    return null;
                });

        // Wait for the generator callback to finish
        // Allow waiting up to 5 minutes for the generator callback
        boolean isPdfMakeFinished = false;

        try {
            // The semaphore starts with zero permits, so only the callback's release can make this
            // true. It returns false when no permit arrives within 300,000 ms.
            isPdfMakeFinished = semaphore.tryAcquire(REPORT_GENERATOR_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("Waiting for the report generator callback interrupted: {}", e.getMessage());

            // Set the interrupted status of the current thread again (semaphore and try/catch in general will clear interrupted status)
            Thread.currentThread().interrupt();
        }

        // An interrupted wait leaves the flag false, so it is answered with the timeout response
        // too.
        if (!isPdfMakeFinished) {
            return ReportResponseFactory.getReportGeneratorTimeoutResponse(identity.getLocale());
        }

        // A callback without bytes counts as a failure, and its error text is passed into the
        // response.
        if (result.getBytes() == null) {
            return ReportResponseFactory.getReportGeneratorFailureResponse(result.getErrors(), identity.getLocale());
        }

        // 100 * 1024 * 1024 is 104,857,600 bytes. A result of exactly that size still takes the
        // upload path, while larger results skip the upload and are not stored as an attachment.
        if (result.getBytes().length > (100 * 1024 * 1024)) { // Return file as octet stream for files larger than 100 MB
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);

            return new ResponseEntity<>(result.getBytes(), responseHeaders, HttpStatus.OK);
        }

        // 4. Upload the report to the edge server
        // A report generated as a separate document per inspection item is uploaded as a ZIP archive
        boolean isArchived = templateOptions.getSeparateDocumentPerInspectionItem();

        // The report title becomes the file name, e.g. title Audit with isArchived true gives
        // Audit.zip.
        MultipartFile file = getMultipartFile(
                settings.getReportTitleInternal(),
                result.getBytes(),
                isArchived
        );

        UserDefinedUploadAttributes attributes = new UserDefinedUploadAttributes();
        attributes.setUserDefinedFilename(file.getOriginalFilename());
        // The creation time is the moment the generator callback ran, not the time of the upload.
        attributes.setOriginalFileCreatedAt(result.getTimestamp());

        ResponseEntity<?> uploadResponse = inspectionResourceService.uploadAttachment(
                inspectionId,
                file,
                identity,
                Attachment.Type.REPORT,
                attributes
        );

        // Any status other than 200, including other 2xx codes, is treated as an upload failure.
        if (uploadResponse.getStatusCode() != HttpStatus.OK) {
            return ReportResponseFactory.getReportGeneratorReportUploadFailedResponse(identity.getLocale());
        }

        // Successfully generated report, return OK to client
        return ReportResponseFactory.getReportGeneratedResponse(uploadResponse.getBody(), identity.getLocale());
    }

    /**
     * Null request flags become false through Boolean.TRUE.equals. Attachments are always
     * requested in the COMPRESSED size variant, the same variant addAttachmentToResourceStore
     * reads from storage.
     */
    private InspectionAttachmentsLoadingOptions getAttachmentsLoadingOptions(ReportGenerateRequest settings) {
        return new InspectionAttachmentsLoadingOptions(
                Boolean.TRUE.equals(settings.getShowInspectionAttachments()),
                Boolean.TRUE.equals(settings.getShowInspectionItemLogo()),
                Boolean.TRUE.equals(settings.getShowInspectionItemAttachments()),
                Boolean.TRUE.equals(settings.getShowProductLogo()),
                Boolean.TRUE.equals(settings.getShowProductAttachments()),
                Boolean.TRUE.equals(settings.getShowInspectionListLogo()),
                SizeVariant.COMPRESSED,
                Boolean.TRUE.equals(settings.getShouldExportFileAttachments()),
                60000
        );
    }

    /**
     * Wraps the report bytes as an upload without writing a file to disk. The array is held by
     * reference, not copied.
     */
    private MultipartFile getMultipartFile(String name, byte[] content, boolean isArchived) {
        return new MultipartFile() {
            private final byte[] bytes = content;
            private final String fileExtension = isArchived ? "zip" : "pdf";

            @NotNull
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getOriginalFilename() {
                // getName() returns the report title, so the extension is appended to it, e.g.
                // Audit and pdf give Audit.pdf.
                return format("%s.%s", getName(), fileExtension);
            }

            @Override
            @Nullable
            public String getContentType() {
                // No content type is declared, so the upload receives null here.
                return null;
            }

            @Override
            public boolean isEmpty() {
                // Returns false regardless of bytes.length.
                return false;
            }

            @Override
            public long getSize() {
                return bytes.length;
            }

            @NotNull
            @Override
            public byte[] getBytes() {
                return bytes;
            }

            @NotNull
            @Override
            public InputStream getInputStream() {
                // Each call returns a new stream positioned at the start of the same array.
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public void transferTo(@NotNull File dest) throws IllegalStateException {
                // This method is not used in this context
                // It is required to implement the MultipartFile interface
            }
        };
    }

    /**
     * Registers one attachment under the key id.extension, pointing at its compressed file below
     * the storage root. For example, id a1 with extension png gives the key a1.png and the path
     * root/remotePath.
     */
    private void addAttachmentToResourceStore(Attachment attachment, ResourceStore resourceStore) {
        String attachmentKey = format("%s.%s", attachment.get_id(), attachment.getExtension());
        String attachmentPath = format("%s/%s", storageService.getStorageRootPath(), attachment.getRemotePathBasedOnSizeVariant(SizeVariant.COMPRESSED));
        String attachmentContentType = this.getMimeTypeForAttachment(attachment);

        // Workaround for the differences between compressed files ´PNG/JPG´
        if (attachmentContentType.equals("image/png")) {
            // Only the path changes. The key keeps the attachment's own extension, so a png
            // attachment whose compressed file is a jpg keeps the key id.png while its content
            // type becomes image/jpeg.
            String alternativeAttachmentPath = attachmentPath.replace(".png", ".jpg");

            // Check if file exists then change extension to `.jpg`
            if (Files.exists(Path.of(alternativeAttachmentPath))) {
                attachmentPath = alternativeAttachmentPath;
                attachmentContentType = "image/jpeg";
            }
        }

        // Called once per attachment from the loop in generate.
        resourceStore.putSync(
            attachmentKey,
            attachmentPath,
            attachmentContentType
        );
    }

    /**
     * Resolves a MIME type in three steps, each used only when the one before yields null. It
     * tries the stored mimetype field, then a guess from the compressed remote path (e.g. x.png
     * gives image/png), then application/octet-stream. The result is never null, which the equals
     * call in addAttachmentToResourceStore relies on.
     */
    private String getMimeTypeForAttachment(Attachment attachment) {
        String mimeType;

        // First try to check field on attachment
        mimeType = attachment.getMimetype();
        if (mimeType != null) {
            return mimeType;
        }

        // Then probe content type based on filename
        mimeType = URLConnection.guessContentTypeFromName(attachment.getRemotePathBasedOnSizeVariant(SizeVariant.COMPRESSED));
        if (mimeType != null) {
            return mimeType;
        }

        // Finally return default value
        return "application/octet-stream";
    }

    /**
     * Maps the numeric checkpoints setting: 0 to ONLY_WITH_SET_ASSESSMENT, 1 to ONLY_WITH_HAZARD
     * and 2 to ALL. Null or any other number, e.g. 7, falls back to ALL.
     */
    private CheckpointsDisplay getCheckpointsDisplayMode(ReportGenerateRequest settings) {
        TeamReportTemplateOptions.CheckpointsDisplay defaultValue = CheckpointsDisplay.ALL;
        Integer checkpointsDisplayMode = settings.getCheckpoints();

        if (checkpointsDisplayMode == null) {
            return defaultValue;
        }

        if (checkpointsDisplayMode == 0) {
            return CheckpointsDisplay.ONLY_WITH_SET_ASSESSMENT;
        } else if (checkpointsDisplayMode == 1) {
            return CheckpointsDisplay.ONLY_WITH_HAZARD;
        } else if (checkpointsDisplayMode == 2) {
           return CheckpointsDisplay.ALL;
        }

        return defaultValue;
    }

    /**
     * Maps the numeric groupBy setting: 0 to inventory template, 1 to location, 2 to location and
     * inventory template, and 3 to NONE. Null or anything else, e.g. -1, gives
     * BY_INVENTORY_TEMPLATE.
     */
    private GroupBy getGroupByMode(ReportGenerateRequest settings) {
        GroupBy defaultValue = GroupBy.BY_INVENTORY_TEMPLATE;
        Integer groupByMode = settings.getGroupBy();

        if (groupByMode == null) {
            return defaultValue;
        }

        if (groupByMode == 0) {
            return GroupBy.BY_INVENTORY_TEMPLATE;
        } else if (groupByMode == 1) {
            return GroupBy.BY_LOCATION;
        } else if(groupByMode == 2) {
            return GroupBy.BY_LOCATION_AND_INVENTORY_TEMPLATE;
        } else if (groupByMode == 3) {
            return GroupBy.NONE;
        }

        return defaultValue;
    }

    /**
     * The arguments are positional, so their order must match the TeamReportTemplateOptions
     * constructor. Null flags become false. The racks flag is read twice, once for appType and
     * once as its own argument. Demo status comes from the identity's user.
     */
    private TeamReportTemplateOptions buildTemplateOptions(final Inspection inspection, final ReportGenerateRequest settings, final Identity identity) {
        TeamReportTemplateOptions.CheckpointsDisplay checkpointsDisplayMode = getCheckpointsDisplayMode(settings);
        TeamReportTemplateOptions.GroupBy groupByReportTemplate = getGroupByMode(settings);
        AppType appType = Boolean.TRUE.equals(settings.getIsSpecialRacksReportLayout()) ? AppType.RACKS : AppType.STANDARD;

        return new TeamReportTemplateOptions(
                Boolean.TRUE.equals(settings.getShowInspectionAttachments()),
                Boolean.TRUE.equals(settings.getShowAssessmentOverview()),
                true, // inspectionFindingsInOneDocument
                appType,
                Boolean.TRUE.equals(settings.getShowMediaInCheckpoints()),
                Boolean.TRUE.equals(settings.getShowAttachmentNames()),
                Boolean.TRUE.equals(settings.getShowInspectionItemAttachments()),
                Boolean.TRUE.equals(settings.getShowInspectionItemLogo()),
                Boolean.TRUE.equals(settings.getShowProductAttachments()),
                Boolean.TRUE.equals(settings.getShowProductLogo()),
                Boolean.TRUE.equals(settings.getShowInspectionListLogo()),
                checkpointsDisplayMode,
                false, // shouldExportAllCartsWithIndividualReports -> always false for edge version
                Boolean.TRUE.equals(settings.getShowDatesWithoutTime()),
                Boolean.TRUE.equals(settings.getShowSignaturesAfterEachInspectionItem()),
                Boolean.TRUE.equals(settings.getCreateNewPagePerInspectionItem()),
                Boolean.TRUE.equals(settings.getIsSpecialRacksReportLayout()),
                groupByReportTemplate,
                Boolean.TRUE.equals(settings.getSeparateDocumentForEachInspectionItem()),
                Boolean.TRUE.equals(settings.getShouldExportFileAttachments()),
                settings.getReportTitleInternal(),
                null, // file // skip for edge version
                null, // exportFileAttachmentsNamesPrefix // skip for edge version
                null, // base64EncodedReportTitle // skip for edge version
                inspection.getInspectionType(),
                identity.getUser().isDemoUser() // isDemo
        );
    }

    /**
        Holds the generated report bytes, errors and timestamp passed to the report generator callback.
     */
    @Setter
    @Getter
    private static class Result {
        /**
         * These fields are written by the generator callback and read by generate only after the
         * semaphore has been acquired.
         */
        byte[] bytes;
        String errors;
        Instant timestamp;
    }
}
