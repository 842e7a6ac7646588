/*
 * Handles the CMU inspection REST operations for the team of the calling identity: reading,
 * creating, updating, copying and deleting inspections, managing contact logos, signatures and
 * report attachments, and starting XML import and export. Most methods look the inspection up
 * through a team-scoped repository or the inspection service helper and answer with a localized
 * not-found response when it is absent. Otherwise they change a merged model or a serialized copy,
 * save it, and build a localized response through the response factories. When the
 * IS_CMU_UPLOAD_SYNC preference is true, changes are tracked against the pre-change inspection and
 * remote upload or delete jobs are scheduled, always after the save. The tmp folder under the
 * local app data path is shared: archive uploads build zips there, exported files are downloaded
 * from it, and several methods empty it.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.common.XmlCmuExportHelper;
import de.solretec.teamversion.edge.common.XmlCmuImportHelper;
import de.solretec.teamversion.edge.common.validator.NotBlacklistedFileTypeValidator;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionContactLogoFileUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionItemResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.UserDefinedUploadAttributes;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.response.XmlCmuExportRemoteResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Spring service bean, by default one shared instance, so update, updateReportInfo,
 * uploadAttachment, uploadMultipleAttachmentsToArchive and deleteAttachment all lock on the same
 * object and run one at a time; store, destroy, destroyMany, copy and the read methods take no
 * lock.
 */
@Service
public class CMUInspectionResourceService {

	private static final Logger log = LoggerFactory.getLogger(CMUInspectionResourceService.class);

	protected final IdentityService identityService;
	protected final CMUInspectionRepository cmuInspectionRepo;
	protected final CMUInspectionServiceHelper cmuInspectionServiceHelper;
	protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
	protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
	protected final StorageService storageService;
	protected final CMUInspectionItemRepository cmuInspectionItemRepo;
	protected final CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper;
	protected final XmlCmuImportHelper xmlCmuImportHelper;
	/**
	 * Holds a provider, not the helper itself; the export helper is looked up only when an export
	 * actually runs.
	 */
	protected final ObjectProvider<XmlCmuExportHelper> xmlCmuExportHelperProvider;
	/**
	 * Schedules remote upload and delete jobs for attachments; every job it gets here runs only
	 * while the IS_CMU_UPLOAD_SYNC preference reads true.
	 */
	protected final RemoteFileJobScheduler remoteFileJobScheduler;
	/**
	 * The sync preference is always read with a default of false, so a missing IS_CMU_UPLOAD_SYNC
	 * entry means no remote jobs and no change tracking.
	 */
	protected final PreferencesHelper preferencesHelper;
	protected final LocaleHelper localeHelper;

	/**
	 * Loads the inspection without relationships through the service helper, which receives the
	 * identity for the lookup; a null result becomes the localized not-found response.
	 */
	public ResponseEntity<?> get(final String id,
								 final Identity identity) {
		CMUInspection inspection = this.cmuInspectionServiceHelper.getSingleWithoutRelationships(id,
																								 identity);
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		return InspectionResponseFactory.getTeamInspectionFoundResponse(inspection,
																		identity.getLocale());
	}

	/**
	 * Same flow as get, but the helper also loads the relationships, so the response carries the
	 * full inspection.
	 */
	public ResponseEntity<?> getSingleFull(final String id,
										   final Identity identity) {
		CMUInspection inspection = this.cmuInspectionServiceHelper.getSingleWithRelationships(id,
																							  identity);
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		return InspectionResponseFactory.getTeamInspectionFoundResponse(inspection,
																		identity.getLocale());
	}

	/**
	 * Both shapes share one lookup; with singlePage true the paginated result is wrapped in
	 * SinglePage, otherwise the PaginatorTyped goes to the factory as it is, so only the response
	 * shape differs.
	 */
	public ResponseEntity<?> getPaginated(final PaginatorParams params,
										  final Identity identity,
										  final boolean singlePage) {
		PaginatorTyped<CMUInspection> paginatedResult = this.cmuInspectionServiceHelper.getPaginatedWithoutRelationships(params,
																														  identity);
		Object result = singlePage ? new SinglePage<>(paginatedResult) : paginatedResult;
		return InspectionResponseFactory.getTeamInspectionsFoundResponse(result,
																		 identity.getLocale());
	}

	/**
	 * Returns everything the helper yields for the identity, without relationships, as one list
	 * with no paging.
	 */
	public ResponseEntity<?> getAllInspections(final Identity identity) {
		List<CMUInspection> allInspections = this.cmuInspectionServiceHelper.getAllWithoutRelationships(identity);
		return InspectionResponseFactory.getTeamInspectionsFoundResponse(allInspections,
																		 identity.getLocale());
	}

	/**
	 * Passthrough that returns the model list itself instead of a ResponseEntity, for callers that
	 * need the inspections rather than a response.
	 */
	public List<CMUInspection> getAllWithoutRelationships(final Identity identity) {
		return this.cmuInspectionServiceHelper.getAllWithoutRelationships(identity);
	}

	/**
	 * Creates a new inspection with optional contact logos, saves it, and then schedules remote
	 * uploads. The upload jobs are collected as consumers because they need the saved inspection,
	 * which exists only after the save below.
	 */
	public ResponseEntity<?> store(final CMUInspectionStoreRequest storeRequest,
								   final CMUInspectionContactLogoFileUploadRequest logoFiles,
								   final Identity identity) {
		// Dereferences the team so that an identity without one fails here with a
		// NullPointerException, before any attachment is created.
		identity.getTeam().getId();

		List<Consumer<CMUInspection>> schedules = new ArrayList<>();
		// The mapper gets the locale resolved by the locale helper from the identity's locale
		// setting, not the raw setting.
		CMUInspection inspection = CMUInspectionMapper.toCouchbaseModel(storeRequest,
																		identity,
																		this.localeHelper.getLocale(identity.getLocale()));

		// A customer logo is attached only when a file was uploaded and removal was not requested;
		// with both set, removal wins and no attachment is made.
		if (logoFiles.getCustomer_contact_logo() != null && !storeRequest.shouldRemoveCustomerLogo()) {
			LogoAttachment createdAttachment = this.logoAttachmentServiceHelper.makeAttachment(logoFiles.getCustomer_contact_logo(),
																							   inspection,
																							   identity);
			inspection.getCustomerContact().setLogo(createdAttachment);
			// Marks this contact as the customer; the contractor branch below sets the same flag
			// to false.
			inspection.getCustomerContact().setIsCustomer(true);

			// is CMU sync enabled?
			if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
													Boolean.class,
													false)) {
				// Deferred job: it runs after the save and passes the saved inspection together
				// with the contact taken from the mapped inspection.
				schedules.add((savedInspection) -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(createdAttachment,
																										   savedInspection,
																										   inspection.getCustomerContact()));
			}
		}

		// Mirror of the customer branch for the contractor contact, with the same rule that a
		// removal request suppresses a new logo.
		if (logoFiles.getContractor_contact_logo() != null && !storeRequest.shouldRemoveContractorLogo()) {
			LogoAttachment createdAttachment = this.logoAttachmentServiceHelper.makeAttachment(logoFiles.getContractor_contact_logo(),
																							   inspection,
																							   identity);
			inspection.getContractorContact().setLogo(createdAttachment);
			inspection.getContractorContact().setIsCustomer(false);

			// is CMU sync enabled?
			if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
													Boolean.class,
													false)) {
				schedules.add((savedInspection) -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(createdAttachment,
																										   savedInspection,
																										   inspection.getContractorContact()));
			}
		}

		// Runs on the fully assembled inspection, logos included, right before it is stored.
		inspection.refreshChannels();

		// the upload jobs are scheduled with the saved inspection
		CMUInspection savedInspection = this.cmuInspectionRepo.save(inspection);

		// The preference is read again here; the queued consumers run only if it is still true,
		// each receiving the saved instance. With no logos uploaded the list is empty and nothing
		// is scheduled.
		if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
												Boolean.class,
												false)) schedules.forEach(schedule -> schedule.accept(savedInspection));

		// Called with true after creation; destroy and destroyMany make the same call after
		// deleting, while update does not.
		this.identityService.refreshIdentityUserDataIfPossible(true);
		return InspectionResponseFactory.getTeamInspectionCreatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * Merges the request into the stored inspection, replaces or removes contact logos, and saves.
	 * Remote jobs are queued as runnables and run in queue order only after the save and only with
	 * sync on: an old logo's delete before the new logo's upload, customer before contractor.
	 */
	public synchronized ResponseEntity<?> update(final CMUInspectionStoreRequest storeRequest,
												 final CMUInspectionContactLogoFileUploadRequest logoFiles,
												 final Identity identity) {
		identity.getTeam().getId();
		// Unlike store, the inspection must already exist; an unknown id ends here with not-found,
		// and no logo file is touched.
		CMUInspection existingInspection = this.cmuInspectionServiceHelper.getSingleWithoutRelationships(storeRequest.getId(),
																										 identity);
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		final List<Runnable> schedules = new ArrayList<>();
		// existingInspection is kept as the state that trackChanges compares the saved result with
		// after the save.
		final CMUInspection updatedInspection = CMUInspectionMapper.merge(storeRequest,
																		  existingInspection);

		// do we need to update the existing logo?
		if (updatedInspection.getCustomerContact() != null
			&& (logoFiles.getCustomer_contact_logo() != null || storeRequest.shouldRemoveCustomerLogo())) {

			// if the customer contact contains a logo
			if (updatedInspection.getCustomerContact().getLogo() != null) {
				// Local deletion comes first and the remote delete job is queued only if it
				// succeeds, since an exception skips the add; any failure is swallowed so the
				// replacement still goes ahead.
				try {
					// delete the logo file from the storage, if it exists
					StorageData customerLogoStorageData = this.logoAttachmentServiceHelper.getAttachmentStorageData(updatedInspection.getCustomerContact()
																																	  .getLogo());
					this.storageService.deleteFile(customerLogoStorageData);
					// Captured in a local before removeLogo below clears it from the contact, so
					// the queued delete job still refers to the old logo.
					LogoAttachment customerLogo = updatedInspection.getCustomerContact().getLogo();
					schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(customerLogo));
				} catch (Exception ignored) {
					// there's nothing we can do about it but silently accept
				}
			}
			// remove the existing logo
			updatedInspection.getCustomerContact().removeLogo();

			// Removal request plus a new upload still ends with the new file: the old logo was
			// removed above and this branch sets the uploaded one. Removal with no upload leaves
			// the contact without a logo.
			if (logoFiles.getCustomer_contact_logo() != null) {
				LogoAttachment createdAttachment = this.logoAttachmentServiceHelper.makeAttachment(logoFiles.getCustomer_contact_logo(),
																								   updatedInspection,
																								   identity);
				updatedInspection.getCustomerContact().setLogo(createdAttachment);

				// is CMU sync enabled?
				if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
														Boolean.class,
														false)) {
					// Here the job receives the merged inspection and the attachment, without a
					// contact argument.
					schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(createdAttachment,
																								updatedInspection));
				}
			}
		}

		// do we need to update the existing logo?
		if (updatedInspection.getContractorContact() != null
			&& (logoFiles.getContractor_contact_logo() != null || storeRequest.shouldRemoveContractorLogo())) {

			// if the contractor contact contains a logo
			if (updatedInspection.getContractorContact().getLogo() != null) {
				// Same failure handling as the customer logo: lookup or deletion errors are
				// ignored and then no remote delete job is queued.
				try {
					// delete the logo file from the storage, if it exists
					StorageData contractorLogoStorageData = this.logoAttachmentServiceHelper.getAttachmentStorageData(updatedInspection.getContractorContact()
																																		.getLogo());
					this.storageService.deleteFile(contractorLogoStorageData);
					// Captured before removeLogo clears it, as for the customer logo.
					LogoAttachment contractorLogo = updatedInspection.getContractorContact().getLogo();
					schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(contractorLogo));
				} catch (Exception ignored) {
					// there's nothing we can do about it but silently accept
				}
			}
			// remove the existing logo
			updatedInspection.getContractorContact().removeLogo();

			// Queued after any contractor delete job, so the remote delete of the old file comes
			// before this upload when the runnables run.
			if (logoFiles.getContractor_contact_logo() != null) {
				LogoAttachment createdAttachment = this.logoAttachmentServiceHelper.makeAttachment(logoFiles.getContractor_contact_logo(),
																								   updatedInspection,
																								   identity);
				updatedInspection.getContractorContact().setLogo(createdAttachment);

				// is CMU sync enabled?
				if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
														Boolean.class,
														false)) {
					schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(createdAttachment,
																								updatedInspection));
				}
			}
		}

		// Saved whatever the preference says; with sync off the queued runnables, delete jobs
		// included, are simply dropped.
		CMUInspection savedInspection = this.cmuInspectionRepo.save(updatedInspection);
		if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
												Boolean.class,
												false)) {
			// check what needs to be updated on the remote if CMU is enabled
			this.cmuInspectionServiceHelper.trackChanges(savedInspection,
														 existingInspection);
			schedules.forEach(Runnable::run);
		}

		return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * The scoped lookup only gates access, returning not-found when the team cannot see the
	 * inspection. The item query itself goes by inspection id alone, and whatever it returns, null
	 * included, is handed to the factory.
	 */
	public ResponseEntity<?> getMostRecentInspectionItem(final String inspectionId,
														 final Identity identity) {
		CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity)
														 .getSingle(inspectionId,
																	identity.getTeam()
																			.getId());
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		CMUInspectionItem inspectionItem = this.cmuInspectionItemRepo.getMostRecentUpdatedAtByInspectionId(inspectionId);
		return InspectionItemResponseFactory.getInspectionItemFoundResponse(inspectionItem,
																			identity.getLocale());
	}

	public ResponseEntity<?> getInspectionItems(final String id,
												final Identity identity) {
		CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity)
														 .getSingle(id,
																	identity.getTeam()
																			.getId());
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		List<CMUInspectionItem> inspectionItems = this.cmuInspectionItemRepo.getByInspectionId(id);
		// The helper is applied to each item in place before the response is built from the same
		// list.
		inspectionItems.forEach((inspectionItem) -> this.cmuInspectionItemServiceHelper.resolveInspectionLists(inspectionItem));
		return InspectionItemResponseFactory.getInspectionItemsFoundResponse(inspectionItems,
																			 identity.getLocale());
	}

	/**
	 * Merges the report request into the team-scoped inspection and saves it; unlike update there
	 * is no logo handling, change tracking or remote job here.
	 */
	public synchronized ResponseEntity<?> updateReportInfo(final CMUInspectionReportStoreRequest storeRequest,
														   final Identity identity) {
		CMUInspection existingInspection = this.cmuInspectionRepo.getScopedRepo(identity)
																 .getSingle(storeRequest.getId(),
																			identity.getTeam()
																					.getId());
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		CMUInspection updatedInspection = CMUInspectionMapper.merge(storeRequest,
																	existingInspection);
		CMUInspection savedInspection = this.cmuInspectionRepo.save(updatedInspection);
		return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * Streams the contractor contact's logo in the requested size. The helper returns local
	 * storage data or fetches it using the original request and uri; a null result or any
	 * exception ends in the no-contractor-logo response, the exception logged as a warning.
	 */
	public ResponseEntity<?> downloadContractorContactLogo(final String id,
														   final Identity identity,
														   final SizeVariant size,
														   final RequestEntity<?> originalRequest,
														   final String uri) {
		CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity)
														 .getSingle(id,
																	identity.getTeam()
																			.getId());
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		CMUInspectionContact inspectionContractorContact = inspection.getContractorContact();
		if (inspectionContractorContact != null && inspectionContractorContact.hasLogo()) {
			try {
				// get the attachment storage data, if any
				StorageData storageData = this.logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(inspectionContractorContact.getLogo(),
																											  originalRequest,
																											  size,
																											  uri,
																											  identity);
				// ensure the logo exists
				if (storageData == null) return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());

				// define the content type dynamically
				HttpHeaders responseHeaders = new HttpHeaders();
				// Taken from the stored file's metadata, so each logo is served with the content
				// type it was stored with.
				responseHeaders.add("Content-Type",
									storageData.getFileContentType());

				// get the resource containing the logo
				FileSystemResource content = this.storageService.getFile(storageData);

				// respond with the resource
				return new ResponseEntity<>(content,
											responseHeaders,
											HttpStatus.OK);
			} catch (Exception ex) {
				log.warn(ex.getMessage());
				return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());
			}
		}
		return InspectionResponseFactory.getTeamInspectionHasNoContractorContactLogoResponse(identity.getLocale());
	}

	/**
	 * Same flow as the contractor logo download, for the customer contact, answering with the
	 * no-customer-logo response on every failure path.
	 */
	public ResponseEntity<?> downloadCustomerContactLogo(final String id,
														 final Identity identity,
														 final SizeVariant size,
														 final RequestEntity<?> originalRequest,
														 final String uri) {
		CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity)
														 .getSingle(id,
																	identity.getTeam()
																			.getId());
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		CMUInspectionContact inspectionCustomerContact = inspection.getCustomerContact();
		if (inspectionCustomerContact != null && inspectionCustomerContact.hasLogo()) {
			try {
				// get the attachment storage data, if any
				StorageData storageData = this.logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(inspectionCustomerContact.getLogo(),
																											  originalRequest,
																											  size,
																											  uri,
																											  identity);
				// ensure the logo exists
				if (storageData == null) return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());

				// define the content type dynamically
				HttpHeaders responseHeaders = new HttpHeaders();
				responseHeaders.add("Content-Type",
									storageData.getFileContentType());

				// get the resource containing the logo
				FileSystemResource content = this.storageService.getFile(storageData);

				// respond with the resource
				return new ResponseEntity<>(content,
											responseHeaders,
											HttpStatus.OK);
			} catch (Exception ex) {
				log.warn("downloadCustomerContactLogo exception: {}",
						 ex.getMessage());
				return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());
			}
		}
		return InspectionResponseFactory.getTeamInspectionHasNoCustomerContactLogoResponse(identity.getLocale());
	}

	/**
	 * Loaded with its inspection items so that destroyWithAttachments receives them too; an
	 * unknown id returns not-found and nothing changes.
	 */
	public ResponseEntity<?> destroy(final String id,
									 final Identity identity) {
		CMUInspection existingInspection = this.cmuInspectionServiceHelper.getSingleWithInspectionItems(id,
																										identity);
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		this.cmuInspectionServiceHelper.destroyWithAttachments(existingInspection,
															   identity);

		this.identityService.refreshIdentityUserDataIfPossible(true);
		return InspectionResponseFactory.getTeamInspectionDeletedResponse(identity.getLocale());
	}

	public ResponseEntity<?> destroyMany(final List<String> ids,
										 final Identity identity) {
		List<CMUInspection> existingInspections = this.cmuInspectionServiceHelper.getManyWithRelationships(ids,
																										   identity);
		// All or nothing: if any requested id is not found, nothing is deleted. Example: ids a, b,
		// c with only a and b found gives 2 against 3 and the not-found response.
		if (existingInspections.size() != ids.size()) return InspectionResponseFactory.getTeamInspectionsNotFoundResponse(identity.getLocale());

		this.cmuInspectionServiceHelper.destroyWithAttachments(existingInspections,
															   identity);

		this.identityService.refreshIdentityUserDataIfPossible(true);
		return InspectionResponseFactory.getTeamInspectionsDeletedResponse(identity.getLocale());
	}

	/**
	 * Adds a signature or a report file. The stored inspection is deep-copied through Java
	 * serialization, so existingInspection stays the unchanged snapshot that trackChanges compares
	 * against after the save.
	 */
	public synchronized ResponseEntity<?> uploadAttachment(final String id,
														   final MultipartFile file,
														   final Identity identity,
														   final Attachment.Type type,
														   final UserDefinedUploadAttributes userDefinedAttributes) {
		Long teamId = identity.getTeam().getId();

		// check if the inspection exists
		CMUInspection existingInspection = this.cmuInspectionRepo.getScopedRepo(identity)
																 .getSingle(id,
																			teamId);
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		// clone the actual inspection for adaptions
		CMUInspection modifiedInspection = SerializationUtils.clone(existingInspection);

		// The attachment is built with the copy as its inspection, leaving the loaded one as it
		// was.
		FileAttachment fileAttachment = this.fileAttachmentServiceHelper.makeAttachment(file,
																						modifiedInspection,
																						identity,
																						type,
																						userDefinedAttributes);

		// always refresh the owner because it's a new file
		fileAttachment.setOwner(Owner.from(identity.getTeam()));

		// The cast must match the type: for the signature types the helper's result must be a
		// SignatureAttachment and for REPORT a ReportAttachment, or a ClassCastException is thrown
		// before saving. Any other type changes nothing here, yet the copy is still saved.
		switch (type) {
			case SIGNATURE_CUSTOMER -> modifiedInspection.setSignatureCustomer((SignatureAttachment) fileAttachment);
			case SIGNATURE_INSPECTOR -> modifiedInspection.setSignatureInspector((SignatureAttachment) fileAttachment);
			case REPORT -> modifiedInspection.addReport((ReportAttachment) fileAttachment);
		}

		CMUInspection savedInspection = this.cmuInspectionRepo.save(modifiedInspection);

		if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
												Boolean.class,
												false)) {
			// check what needs to be updated on the remote if CMU is enabled
			this.cmuInspectionServiceHelper.trackChanges(savedInspection,
														 existingInspection);
			// Scheduled only after the save and change tracking, with the saved inspection and the
			// attachment type.
			this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspection, type);
		}

		return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * Packs several uploaded files into one zip and adds it to the inspection as a report. The
	 * files are checked, written under tmp/<folder>, zipped and moved into storage, and the tmp
	 * folder is emptied at the end or on a zip failure; an unknown inspection or an empty file
	 * list both return not-found.
	 */
	public synchronized ResponseEntity<?> uploadMultipleAttachmentsToArchive(final String id,
																			 final List<MultipartFile> files,
																			 final Identity identity,
																			 final Attachment.Type type) {
		Long teamId = identity.getTeam().getId();

		// check if the inspection exists
		CMUInspection existingInspection = this.cmuInspectionRepo.getScopedRepo(identity)
																 .getSingle(id,
																			teamId);
		// get file folder name/original name, save all files in tmp-file, zip them
		if (existingInspection == null || files.isEmpty())
			return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		NotBlacklistedFileTypeValidator notBlacklistedFileTypeValidator = new NotBlacklistedFileTypeValidator();
		// Every file is checked before anything is written; one blacklisted file rejects the whole
		// batch.
		for (MultipartFile mpFile : files) {
			if (!notBlacklistedFileTypeValidator.isValid(mpFile,
														 null)) {
				return CommonResponseFactory.getFiletypeNotAllowedResponse(identity.getLocale());
			}
		}

		// clone the actual inspection for adaptions
		CMUInspection modifiedInspection = SerializationUtils.clone(existingInspection);

		// The folder is named after the first file. Example: "report.pdf" gives folder "report",
		// working folder tmp/report, zip tmp/report.zip and attachment name report.zip; a null or
		// empty name gives "archive". The suffix check is case sensitive, so "report.PDF" keeps
		// its whole name.
		String folderName = StringHelper.isNullOrEmptyString(files.get(0).getOriginalFilename())
			? "archive"
			: files.get(0).getOriginalFilename();
		if (folderName.endsWith(".pdf")) folderName = folderName.substring(0,
																		   folderName.length() - 4);
		// Built by plain concatenation, so the app data path must end with a separator for tmp to
		// sit inside it.
		File tempDir = new File(this.storageService.getLocalAppdataPath() + "tmp/" + folderName);
		// the archive folder and every file written into it must stay inside the tmp directory
		if (!isWithin(new File(this.storageService.getLocalAppdataPath() + "tmp"),
					  tempDir)) {
			return CommonResponseFactory.getFiletypeNotAllowedResponse(identity.getLocale());
		}
		// Each target path must resolve inside the working folder; a name such as "../x" resolves
		// outside it and rejects the batch before any file is written.
		for (MultipartFile mpFile : files) {
			if (!isWithin(tempDir,
						  new File(tempDir.getPath() + "/" + mpFile.getOriginalFilename()))) {
				return CommonResponseFactory.getFiletypeNotAllowedResponse(identity.getLocale());
			}
		}
		// An existing folder of the same name is emptied rather than reused as it is, so files
		// from an earlier upload are not packed into this zip.
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		} else {
			// clear the leftovers of a previous upload into the same folder
			this.storageService.deleteAllFilesIn(tempDir,
												 folderName);
		}

		// Reached only after every name passed the checks above, so either all files are written
		// or none.
		for (MultipartFile mpFile : files) {
			FileUtils.writeFile(mpFile,
								tempDir.getPath() + "/" + mpFile.getOriginalFilename());
		}
		try {
			// The move below expects the zip at the folder path plus ".zip", beside the folder
			// itself.
			StorageService.packSourceDirectoryIntoZip(tempDir.getPath(),
													  ".zip");
		} catch (IOException | IllegalArgumentException e) {
			log.error("uploadMultipleAttachmentsToArchive: {}",
					 e.getMessage());

			// The whole tmp folder is handed to the cleanup, not only this upload's working
			// folder.
			File directoryToBeDeleted = new File(this.storageService.getLocalAppdataPath() + "tmp");
			this.storageService.deleteAllFilesInTmp(directoryToBeDeleted);

			return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		}

		// Stored under "uploaded_files" with a sub path of team id and the inspection's eloquent
		// type, for example team 42 gives "42/" followed by that type; the user id is passed as
		// well.
		StorageData storageData = this.storageService.moveFileAndCreateStorageData(tempDir.getPath() + ".zip",
																				   "application/zip",
																				   "uploaded_files",
																				   String.format("%s/%s",
																								 identity.getTeam()
																										 .getId(),
																								 modifiedInspection.getEloquentType()),
																				   identity.getUser().getId());

		FileAttachment fileAttachment = this.fileAttachmentServiceHelper.createAttachmentForStorageData(storageData,
																										folderName + ".zip",
																										Owner.from(identity.getTeam()),
																										type);

		// always refresh the owner because it's a new file
		fileAttachment.setOwner(Owner.from(identity.getTeam()));

		// Added as a report whatever type was passed, so the helper must return a ReportAttachment
		// here or the cast fails.
		modifiedInspection.addReport((ReportAttachment) fileAttachment);

		CMUInspection savedInspection = this.cmuInspectionRepo.save(modifiedInspection);

		if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
												Boolean.class,
												false)) {
			// check what needs to be updated on the remote if CMU is enabled
			this.cmuInspectionServiceHelper.trackChanges(savedInspection,
														 existingInspection);
			this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspection, type);
		}
		// Runs after the save and any remote scheduling, emptying the same tmp folder as the
		// failure path.
		File directoryToBeDeleted = new File(this.storageService.getLocalAppdataPath() + "tmp");
		this.storageService.deleteAllFilesInTmp(directoryToBeDeleted);

		return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * Selects the attachment by type: the signature slot for the signature types, the report with
	 * attachmentId for REPORT, where alone attachmentId is used; any other type or a missing
	 * attachment gives not-found. Retrieval and streaming follow the logo downloads.
	 */
	public ResponseEntity<?> downloadAttachment(final String id,
												final String attachmentId,
												final SizeVariant size,
												final Identity identity,
												final RequestEntity<?> originalRequest,
												final String uri,
												final Attachment.Type type) {
		// check if the inspection exists
		CMUInspection existingInspection = this.cmuInspectionRepo.getScopedRepo(identity)
																 .getSingle(id,
																			identity.getTeam()
																					.getId());
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());
		// identify the file attachment to download
		FileAttachment fileAttachment = switch (type) {
			case SIGNATURE_CUSTOMER -> existingInspection.getSignatureCustomer();
			case SIGNATURE_INSPECTOR -> existingInspection.getSignatureInspector();
			case REPORT -> existingInspection.getReportById(attachmentId);
			default -> null;
		};

		if (fileAttachment == null) return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		try {
			// get the attachment storage data, if any
			StorageData storageData = this.fileAttachmentServiceHelper.getOrDownloadAttachmentStorageData(fileAttachment,
																										  originalRequest,
																										  size,
																										  uri,
																										  identity);
			// ensure the attachment exists
			if (storageData == null) return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());

			// define the content type dynamically
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.add("Content-Type",
								storageData.getFileContentType());

			// get the resource containing the file
			FileSystemResource content = this.storageService.getFile(storageData);

			// respond with the resource
			return new ResponseEntity<>(content,
										responseHeaders,
										HttpStatus.OK);
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		}
	}

	/**
	 * Removes one signature or several reports. The copy is saved first, remote delete jobs follow
	 * when sync is on, and only then are the attachments destroyed locally, so a save that throws
	 * leaves the files in place.
	 */
	public synchronized ResponseEntity<?> deleteAttachment(final String modelId,
														   final List<String> attachmentIds,
														   final Identity identity,
														   final Attachment.Type type) {
		// check if the model exists
		CMUInspection existingInspection = this.cmuInspectionRepo.getScopedRepo(identity)
																 .getSingle(modelId,
																			identity.getTeam()
																					.getId());
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		// collect the attachments to delete
		List<FileAttachment> fileAttachments = switch (type) {
			// ofNullable gives an empty list when the slot is empty, which the check below turns
			// into not-found.
			case SIGNATURE_CUSTOMER -> Stream.<FileAttachment>ofNullable(existingInspection.getSignatureCustomer()).toList();
			case SIGNATURE_INSPECTOR -> Stream.<FileAttachment>ofNullable(existingInspection.getSignatureInspector()).toList();
			// One entry per requested id, in request order; an empty id list gives an empty list
			// and so not-found.
			case REPORT ->
																							// get all the reports by id
																							attachmentIds.stream()
																										 .<FileAttachment>map((attachmentId) -> existingInspection.getReportById(attachmentId))
																										 .toList();
			default -> null;
		};
		// ensure we have one or many attachments to delete
		if (fileAttachments == null || fileAttachments.isEmpty()) return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());

		// clone the actual inspection for adaptions
		CMUInspection modifiedInspection = SerializationUtils.clone(existingInspection);

		// For the signature types the list holds one entry, so the slot is cleared once; for
		// REPORT each listed report is removed from the copy.
		fileAttachments.forEach(fileAttachment -> {
			switch (type) {
				case SIGNATURE_CUSTOMER -> modifiedInspection.setSignatureCustomer(null);
				case SIGNATURE_INSPECTOR -> modifiedInspection.setSignatureInspector(null);
				case REPORT -> modifiedInspection.removeReport((ReportAttachment) fileAttachment);
			}
		});

		// save the inspection with a removed attachment
		CMUInspection savedInspection = this.cmuInspectionRepo.save(modifiedInspection);

		if (this.preferencesHelper.getOrDefault(PreferenceKey.IS_CMU_UPLOAD_SYNC,
												Boolean.class,
												false)) {
			// check what needs to be updated on the remote if CMU is enabled
			this.cmuInspectionServiceHelper.trackChanges(savedInspection,
														 existingInspection);
			fileAttachments.forEach(this.remoteFileJobScheduler::scheduleRemoteDeleteFileJob);
		}

		// destroy the removed attachments
		fileAttachments.forEach(this.cmuInspectionServiceHelper::destroyAttachment);

		return InspectionResponseFactory.getTeamInspectionUpdatedResponse(savedInspection,
																		  identity.getLocale());
	}

	/**
	 * Copies the inspection with its items and attachments, owned by the identity's team;
	 * exactCopy goes to the helper unchanged. The copy is saved once, after relationships and item
	 * count are resolved, and the copy as built here, not the repository's return value, goes into
	 * the response.
	 */
	public ResponseEntity<?> copy(final String id,
								  final Identity identity,
								  final boolean exactCopy) {
		CMUInspection existingInspection = this.cmuInspectionServiceHelper.getSingleWithInspectionItems(id,
																										identity);
		if (existingInspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		Owner owner = Owner.from(identity.getTeam());
		CMUInspection copiedInspection = this.cmuInspectionServiceHelper.copyWithAttachments(existingInspection,
																							 owner,
																							 identity,
																							 exactCopy);

		// resolve the relationships and the item count of the copy before saving it
		this.cmuInspectionServiceHelper.resolveRelationships(copiedInspection,
															 identity,
															 true,
															 false);
		this.cmuInspectionServiceHelper.updateInspectionItemsCount(copiedInspection);
		this.cmuInspectionRepo.save(copiedInspection);

		return InspectionResponseFactory.getTeamInspectionCopiedResponse(copiedInspection,
																		 identity.getLocale());
	}

	/**
	 * Delegates entirely; the import helper builds the response itself.
	 */
	public ResponseEntity<?> parseSpecificInspectionFromFolderLocation(final XmlInspectionParseRequest parseRequest,
																	   final Identity identity) {
		return this.xmlCmuImportHelper.createInspectionFromXmlImport(parseRequest,
																	 identity);
	}

	/**
	 * Exports one inspection loaded with all relationships; the SseEmitter and guid are passed
	 * through to the export helper untouched.
	 */
	public ResponseEntity<?> exportInspectionToXml(final String id,
												   final SseEmitter sseEmitter,
												   final String guid,
												   final Identity identity) {
		// check for the given inspection id, if it exists, with all required relationships
		CMUInspection inspection = this.cmuInspectionServiceHelper.getSingleWithRelationships(id,
																							  identity);
		if (inspection == null) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		// the export helper is obtained from the provider on every call
		XmlCmuExportRemoteResponse.Export exportResponse = this.xmlCmuExportHelperProvider.getObject().exportInspection(inspection,
																														sseEmitter,
																														guid,
																														identity);

		return InspectionResponseFactory.getTeamInspectionExported(exportResponse,
																   identity.getLocale());
	}

	public ResponseEntity<?> exportMultipleInspectionsToXml(final List<String> ids,
															final SseEmitter sseEmitter,
															final String guid,
															final Identity identity) {
		// collect all requested inspections with their relationships
		List<CMUInspection> inspections = new ArrayList<>();
		// Missing ids are logged and skipped rather than failing the export. Example: ids a, b, c
		// with b missing exports a and c; not-found comes only when none is found.
		for (String id : ids) {
			CMUInspection inspection = this.cmuInspectionServiceHelper.getSingleWithRelationships(id,
																								  identity);
			if (inspection != null) {
				inspections.add(inspection);
			} else {
				log.warn("exportMultipleInspectionsToXml: inspection not found, skipping id={}",
						 id);
			}
		}
		if (inspections.isEmpty()) return InspectionResponseFactory.getTeamInspectionNotFoundResponse(identity.getLocale());

		XmlCmuExportRemoteResponse.MultiExport exportResponse = this.xmlCmuExportHelperProvider.getObject().exportMultipleInspections(inspections,
																																		sseEmitter,
																																		guid,
																																		identity);

		return InspectionResponseFactory.getTeamInspectionExported(exportResponse,
																   identity.getLocale());
	}

	/**
	 * Serves a file from the tmp folder as a binary download named after fileName; a file that
	 * does not exist gives the attachment-not-found response.
	 */
	public ResponseEntity<?> downloadExportedInspection(final String fileName, final Identity identity) {
		File file = new File(this.storageService.getLocalAppdataPath() + "tmp/" + fileName);
		if (!file.exists()) return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());

		// only files inside the tmp directory may be downloaded
		try {
			// Canonical paths resolve "..", so a name like "../other" that leaves tmp is refused;
			// the trailing separator keeps a sibling such as "tmpx" from passing the prefix test.
			String tmpPath = new File(this.storageService.getLocalAppdataPath() + "tmp").getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(tmpPath)) return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		} catch (IOException ex) {
			return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		}

		try {
			// The stream is opened here and handed to the response body; the length comes from
			// file.length().
			InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
			HttpHeaders headers = new HttpHeaders();
			headers.set(HttpHeaders.CONTENT_DISPOSITION,
						String.format("attachment; filename=" + fileName));

			return ResponseEntity.ok()
								 .headers(headers)
								 .contentLength(file.length())
								 .contentType(MediaType.APPLICATION_OCTET_STREAM)
								 .body(resource);
		} catch (FileNotFoundException ex) {
			log.info("FileNotFoundException");
			return InspectionResponseFactory.getTeamInspectionAttachmentNotFoundResponse(identity.getLocale());
		}
	}

	/**
	 * True only when candidate's canonical path lies strictly inside base. Example: base /data/tmp
	 * becomes /data/tmp/; /data/tmp/report passes, /data/tmp/../x resolves to /data/x and fails,
	 * /data/tmpx fails, and base itself fails for lacking the separator. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(final File base,
									final File candidate) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return candidate.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Takes no file name; the whole tmp folder goes to deleteAllFilesInTmp, the same call the
	 * archive upload uses for its cleanup.
	 */
	public ResponseEntity<?> removeExportedFile(final Identity identity) {

		File directoryToBeDeleted = new File(this.storageService.getLocalAppdataPath() + "tmp");

		this.storageService.deleteAllFilesInTmp(directoryToBeDeleted);

		return InspectionResponseFactory.getTeamInspectionRemovedUnzippedFolder(identity.getLocale());
	}

	/**
	 * Constructor injection: Spring supplies every collaborator, and each field is final, so it is
	 * set only here.
	 */
	public CMUInspectionResourceService(final IdentityService identityService,
										final CMUInspectionRepository cmuInspectionRepo,
										final CMUInspectionServiceHelper cmuInspectionServiceHelper,
										final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
										final FileAttachmentServiceHelper fileAttachmentServiceHelper,
										final StorageService storageService,
										final CMUInspectionItemRepository cmuInspectionItemRepo,
										final CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper,
										final XmlCmuImportHelper xmlCmuImportHelper,
										final ObjectProvider<XmlCmuExportHelper> xmlCmuExportHelperProvider,
										final RemoteFileJobScheduler remoteFileJobScheduler,
										final PreferencesHelper preferencesHelper,
										final LocaleHelper localeHelper) {
		this.identityService = identityService;
		this.cmuInspectionRepo = cmuInspectionRepo;
		this.cmuInspectionServiceHelper = cmuInspectionServiceHelper;
		this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
		this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
		this.storageService = storageService;
		this.cmuInspectionItemRepo = cmuInspectionItemRepo;
		this.cmuInspectionItemServiceHelper = cmuInspectionItemServiceHelper;
		this.xmlCmuImportHelper = xmlCmuImportHelper;
		this.xmlCmuExportHelperProvider = xmlCmuExportHelperProvider;
		this.remoteFileJobScheduler = remoteFileJobScheduler;
		this.preferencesHelper = preferencesHelper;
		this.localeHelper = localeHelper;
	}

}
