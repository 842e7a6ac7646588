/*
 * Turns a preload LoadingStatus into the response that should stop a request while attachments are
 * not usable, or null when the request may go ahead. Statuses are checked in a fixed priority, and
 * the first non-empty group decides the response.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.List;
import java.util.function.Function;

import org.springframework.http.ResponseEntity;

public class PreloadResponseHelper {

    public static ResponseEntity getResponse(
            LoadingStatus loadingStatus,
            MissingAttachmentPolicy missingAttachmentPolicy,
            Identity identity,
            Function<Attachment, ResponseEntity> preloadNeededResponseSupplier
    ){
        // Attachments scheduled while offline take precedence over every other state; one inner
        // response is built per attachment, each from the locale alone.
        List<Attachment> scheduledButOffline = loadingStatus.getAttachments(PreloadService.PreloadStatus.PRELOAD_SCHEDULED_BUT_OFFLINE);

        if (scheduledButOffline.isEmpty() == false) {
            List<ResponseEntity> innerResponses = scheduledButOffline.stream()
                    .<ResponseEntity>map(a -> CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponse(identity.getLocale()))
                    .toList();

            return CommonResponseFactory.getDocumentAttachmentsLoadingScheduledButOfflineResponsesResponse(innerResponses, identity.getLocale());
        }

        List<Attachment> preloading = loadingStatus.getAttachments(PreloadService.PreloadStatus.PRELOADING);
        if (preloading.isEmpty() == false) {
            List<ResponseEntity> innerResponses = preloading.stream()
                    .<ResponseEntity>map(a -> CommonResponseFactory.getDocumentAttachmentsPreloadingResponse(identity.getLocale()))
                    .toList();
            return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadResponsesResponse(innerResponses, identity.getLocale());
        }

        List<Attachment> preloadNeeded = loadingStatus.getAttachments(PreloadService.PreloadStatus.PRELOAD_NEEDED);
        // Attachments that still need preloading get inner responses built by the caller's
        // function, one per attachment.
        if (preloadNeeded.isEmpty() == false) {
            List<ResponseEntity> innerResponses = preloadNeeded
                    .stream()
                    .map(preloadNeededResponseSupplier)
                    .toList();
            return CommonResponseFactory.getDocumentAttachmentsMultiplePreloadFailedResponsesResponse(innerResponses, identity.getLocale());
        }

        List<Attachment> preloadFailed = loadingStatus.getAttachments(PreloadService.PreloadStatus.PRELOAD_FAILED);
        // Failed preloads block only when no MissingAttachmentPolicy is given; with any policy
        // set, failures fall through to null so the caller handles them.
        if (preloadFailed.isEmpty() == false && missingAttachmentPolicy == null) {
            return CommonResponseFactory.getDocumentAttachmentsMissingFilesResponse(identity.getLocale());
        }

        // No attachment state blocks the caller
        return null;
    }
}
