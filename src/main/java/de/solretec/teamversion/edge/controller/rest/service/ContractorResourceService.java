/*
 * Implements the contractor REST operations on companies of type CONTRACTOR. Reads go through a
 * repository scoped to the caller's identity and team, and writes cover saving, copying, deleting,
 * importing from CSV and serving the logo file. Logos are LogoAttachment objects. Creating,
 * replacing, copying or deleting one queues remote upload or delete jobs through
 * RemoteFileJobScheduler, always after the repository save or destroy has returned. Copying first
 * preloads the source's attachments, waits up to a fixed timeout, and lets PreloadResponseHelper
 * decide from the loading status and the missing-attachment policy whether to abort.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.CsvImportHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.controller.rest.request.CompanyImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.CompanyStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CopyContractorRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.ContractorResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CompanyServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CompanyMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ContractorResourceService {

    private static final Logger log = LoggerFactory.getLogger(ContractorResourceService.class);
    /**
     * Reads go through getScopedRepo(identity), while save and destroy are called on this
     * repository directly.
     */
    protected final ContractorRepository contractorRepo;
    protected final CsvImportHelper csvImportHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final CompanyServiceHelper companyServiceHelper;
    protected final StorageService storageService;
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final PreloadService preloadService;
    protected final I18nHelper i18n;
    protected final AttachmentCopyService attachmentCopyService;
    protected final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

    public ResponseEntity<?> get(String id, Identity identity) {
        // The scoped repository comes from the identity, and the lookup also filters on the team
        // id; a null result maps to not-found.
        var contractor = contractorRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        return contractor == null
            ? ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale())
            : ContractorResponseFactory.getTeamContractorFoundResponse(contractor, identity.getLocale());
    }

    public ResponseEntity<?> getAll(Identity identity) {
        var contractors = contractorRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
        return ContractorResponseFactory.getTeamContractorsFoundResponse(contractors, identity.getLocale());
    }

    public ResponseEntity<?> getPaginated(PaginatorParams params, Identity identity, boolean singlePage, boolean highlight) {
        var paginatedResult = contractorRepo.getScopedRepo(identity).getPaginated(params, identity.getTeam().getId(), highlight);
        // With singlePage set, the paginated result is wrapped in a SinglePage before it goes to
        // the response factory; otherwise the raw result is returned. The highlight flag is only
        // forwarded to the repository query.
        Object result = singlePage ? new SinglePage<>(paginatedResult) : paginatedResult;
        return ContractorResponseFactory.getTeamContractorsFoundResponse(result, identity.getLocale());
    }

    public ResponseEntity<?> store(CompanyStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        var contractor = CompanyMapper.toCouchbaseModel(storeRequest, Company.Type.CONTRACTOR, identity);
        // The attachment is built against the not-yet-saved contractor and attached to it, so it
        // is stored by the same save.
        if (logoFile != null) {
            var logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, contractor, identity);
            contractor.setLogo(logoAttachment);
        }
        var savedContractor = contractorRepo.save(contractor);
        // The upload job is scheduled only after the save has returned, and it receives the saved
        // contractor together with its logo.
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedContractor.getLogo(), savedContractor);
        return ContractorResponseFactory.getTeamContractorCreatedResponse(savedContractor, identity.getLocale());
    }

    public synchronized ResponseEntity<?> update(CompanyStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
        var existingContractor = contractorRepo.getScopedRepo(identity).getSingle(storeRequest.getId(), identity.getTeam().getId());
        if (existingContractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }
        var updatedContractor = CompanyMapper.merge(storeRequest, existingContractor);
        // Remote jobs are collected here and run only after save and change tracking. If the save
        // throws, no upload or delete is queued.
        List<Runnable> schedules = new ArrayList<>();
        // Both an explicit removal and a new upload detach the current logo, and the detached
        // attachment is captured for the delete job. Example: uploading a file while a logo exists
        // queues a delete of the old logo followed by an upload of the new one.
        if (storeRequest.shouldRemoveLogo() || logoFile != null) {
            LogoAttachment logoAttachment = updatedContractor.removeLogo();
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
        }
        if (logoFile != null) {
            var logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, updatedContractor, identity);
            updatedContractor.setLogo(logoAttachment);
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, updatedContractor));
        }
        var savedContractor = contractorRepo.save(updatedContractor);
        // Change tracking compares the merged object with the contractor as it was originally
        // loaded.
        companyServiceHelper.trackChanges(updatedContractor, existingContractor);
        schedules.forEach(Runnable::run);
        return ContractorResponseFactory.getTeamContractorUpdatedResponse(savedContractor, identity.getLocale());
    }

    public ResponseEntity<?> copy(String id, Identity identity, CopyContractorRequest request) {
        var existingContractor = contractorRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (existingContractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }

        //preload logos for copies
        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(existingContractor, SizeVariant.FULL, false, identity);
        // Waits on the preloaded attachments, bounded by
        // AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS, before their loading status is read.
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        var loadingStatus = preloadService.getLoadingStatus(attachments);

        // A non-null response here aborts the copy before anything is created. The callback maps a
        // missing attachment to a failure response: a LogoAttachment yields the contractor-logo
        // copy failure, and any other attachment type yields null.
        ResponseEntity response = PreloadResponseHelper.getResponse(
            loadingStatus,
            request.getMissingAttachmentPolicy(),
            identity,
            attachment -> {
                if (attachment instanceof LogoAttachment) {
                    return ContractorResponseFactory.getTeamContractorCopyFailedDueToMissingFileResponse(
                        Attachment.DocumentFileType.CONTRACTOR_LOGO.getValue(),
                        identity.getLocale()
                    );
                }
                return null;
            }
        );
        if (response != null) {
            return response;
        }

        var copiedContractor = CompanyMapper.copy(existingContractor, identity);
        // The helper's target directory is the copy's eloquent type and its owner is the caller's
        // team. It reuses the same policy and loading status that passed the check above.
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
            copiedContractor.getEloquentType(),
            identity,
            Owner.from(identity.getTeam()),
            request.getMissingAttachmentPolicy(),
            loadingStatus
        );
        List<Consumer<Company>> schedules = new ArrayList<>();
        if (existingContractor.hasLogo()) {
            var logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingContractor.getLogo());
            copiedContractor.setLogo(logoAttachmentCopy);
            // The upload job needs the saved contractor, which does not exist yet, so it is stored
            // as a Consumer and applied to the saved instance after save.
            schedules.add(contractor -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, contractor));
        }
        var savedContractor = contractorRepo.save(copiedContractor);
        schedules.forEach(schedule -> schedule.accept(savedContractor));

        return ContractorResponseFactory.getTeamContractorCopiedResponse(savedContractor, identity.getLocale());
    }

    public ResponseEntity<?> repairAttachments(String id, Identity identity) {
        // The admin check comes before the lookup, so a non-admin is forbidden even for an unknown
        // id.
        if (!identity.getUser().isTeamAdmin()) {
            return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
        }

        var contractor = contractorRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (contractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }

        return missingAttachmentRepairHelper.repairAttachments(contractor, identity);
    }

    public ResponseEntity<?> destroy(String id, Identity identity) {
        var existingContractor = contractorRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (existingContractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }
        // The contractor is destroyed, with the acting user's id, before its logo delete job is
        // queued.
        contractorRepo.destroy(existingContractor, identity.getUser().getId());
        remoteFileJobScheduler.scheduleRemoteDeleteFileJob(existingContractor.getLogo());
        return ContractorResponseFactory.getTeamContractorDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {
        var existingContractors = contractorRepo.getScopedRepo(identity).getMany(ids, identity.getTeam().getId());
        // Any count mismatch between the requested ids and the contractors found fails the request
        // before any deletion. For example, two ids where one matches no contractor of the team
        // give one result.
        if (existingContractors.size() != ids.size()) {
            return ContractorResponseFactory.getTeamContractorsNotFoundResponse(identity.getLocale());
        }
        // Each contractor is destroyed individually, and its logo delete job is queued right after
        // its own destroy call.
        existingContractors.forEach(contractor -> {
            contractorRepo.destroy(contractor, identity.getUser().getId());
            remoteFileJobScheduler.scheduleRemoteDeleteFileJob(contractor.getLogo());
        });
        return ContractorResponseFactory.getTeamContractorsDeletedResponse(identity.getLocale());
    }

    public ResponseEntity<?> importFromCsvFile(MultipartFile csvFile, Identity identity) {
        List<CompanyImportRequest> importRequestModels;
        // Any exception while parsing the file or mapping rows to import requests is logged with
        // its message and answered with the invalid-file response.
        try {
            importRequestModels = csvImportHelper.parse(csvFile)
                .stream()
                .map(CompanyMapper::toImportRequest)
                .toList();
        } catch (Exception e) {
            log.error("Could not map CSV file: {}", e.getMessage());
            return ContractorResponseFactory.getTeamContractorsImportFileInvalidResponse(identity.getLocale());
        }
        // The limit is 1000 rows: 1000 rows pass, while 1001 or more are rejected before
        // validation or any save. The rejection carries a translated message whose placeholder is
        // filled with 1000.
        if (importRequestModels.stream().count() >= 1001) {
            var description = i18n.translate(
                "api.team_contractors_import_file_row_limit_reached",
                new Object[] { 1000 },
                identity.getLocale()
            );
            return ContractorResponseFactory.getTeamContractorsImportFileRowLimitReachedResponse(description, identity.getLocale());
        }
        // Validation runs over all rows before the first save.
        csvImportHelper.validate(importRequestModels, identity.getLocale());
        // Each row becomes a CONTRACTOR company and is saved one at a time. The response carries
        // the saved companies and their count.
        List<Company> importedCompanies = importRequestModels
            .stream()
            .map(importRequest -> CompanyMapper.toCouchbaseModel(importRequest, Company.Type.CONTRACTOR, identity))
            .map(contractorRepo::save)
            .toList();
        return ContractorResponseFactory.getTeamContractorsImportedResponse(importedCompanies, importedCompanies.size(), identity.getLocale());
    }

    public ResponseEntity<?> downloadLogo(
        String id,
        Identity identity,
        SizeVariant size,
        RequestEntity<?> originalRequest,
        String uri
    ) {
        var contractor = contractorRepo.getScopedRepo(identity).getSingle(id, identity.getTeam().getId());
        if (contractor == null) {
            return ContractorResponseFactory.getTeamContractorNotFoundResponse(identity.getLocale());
        }
        // A missing contractor and a missing logo produce different responses, and every later
        // failure reuses the no-logo response.
        if (!contractor.hasLogo()) {
            return ContractorResponseFactory.getTeamContractorHasNoLogoResponse(identity.getLocale());
        }
        try {
            // The helper is given the logo, the original request, the requested size variant and
            // the URI; a null result is treated the same as having no logo.
            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(
                contractor.getLogo(),
                originalRequest,
                size,
                uri,
                identity
            );
            if (storageData == null) {
                return ContractorResponseFactory.getTeamContractorHasNoLogoResponse(identity.getLocale());
            }
            final HttpHeaders responseHeaders = new HttpHeaders();
            // The Content-Type header is taken from the stored file's data rather than from the
            // incoming request.
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, storageData.getFileContentType());
            FileSystemResource content = storageService.getFile(storageData);
            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return ContractorResponseFactory.getTeamContractorHasNoLogoResponse(identity.getLocale());
        }
    }

    public ContractorResourceService(
        final ContractorRepository contractorRepo,
        final CsvImportHelper csvImportHelper,
        final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
        final CompanyServiceHelper companyServiceHelper,
        final StorageService storageService,
        final RemoteFileJobScheduler remoteFileJobScheduler,
        final PreloadService preloadService,
        final I18nHelper i18n,
        final AttachmentCopyService attachmentCopyService,
        final MissingAttachmentRepairHelper missingAttachmentRepairHelper
    ) {
        this.contractorRepo = contractorRepo;
        this.csvImportHelper = csvImportHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.companyServiceHelper = companyServiceHelper;
        this.storageService = storageService;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.preloadService = preloadService;
        this.i18n = i18n;
        this.attachmentCopyService = attachmentCopyService;
        this.missingAttachmentRepairHelper = missingAttachmentRepairHelper;
    }

}
