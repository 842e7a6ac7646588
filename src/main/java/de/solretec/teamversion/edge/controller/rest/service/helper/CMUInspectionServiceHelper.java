/*
 * Loads, deletes, copies and change-tracks inspection documents for the caller's team, handing
 * items, attachments and label values to other helpers. Reads go through the repository scoped by
 * the identity and filter by the identity's team id; resolveRelationships can then attach
 * inspection items and, through the item helper, their templates. Deletion removes report and
 * contact logo files from storage, destroys the document, runs queued remote delete jobs only when
 * a preference flag is on, and then destroys the items. Copying maps the inspection and its
 * contacts, duplicates logos and, for exact copies, signatures and reports, saves the copy and
 * then copies the items against it. Change tracking compares current and previous label values,
 * reports and signatures under the current document's id.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionContactMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CMUInspectionServiceHelper {

	private static final Logger log = LoggerFactory.getLogger(CMUInspectionServiceHelper.class);

	protected final RemoteFileJobScheduler remoteFileJobScheduler;
	protected final CMUInspectionRepository cmuInspectionRepo;
	protected final CMUInspectionItemRepository cmuInspectionItemRepo;
	protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
	protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
	protected final StorageService storageService;
	protected final CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper;
	protected final LabelValueServiceHelper labelValueServiceHelper;
	protected final PreferencesHelper preferencesHelper;

	/**
	 * Returns one page of the team's inspections as stored; no item lookup runs, so the inspection
	 * items are not filled in.
	 */
	public PaginatorTyped<CMUInspection> getPaginatedWithoutRelationships(PaginatorParams params, Identity identity) {
		return this.cmuInspectionRepo.getScopedRepo(identity).getPaginated(params, identity.getTeam().getId());
	}

	public CMUInspection getSingleWithoutRelationships(String inspectionId, Identity identity) {
		return this.cmuInspectionRepo.getScopedRepo(identity).getSingle(inspectionId, identity.getTeam().getId());
	}

	/**
	 * If the repository yields null, resolveRelationships returns early and null is passed back to
	 * the caller.
	 */
	public CMUInspection getSingleWithRelationships(String inspectionId, Identity identity) {
		final CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity).getSingle(inspectionId, identity.getTeam().getId());
		this.resolveRelationships(inspection, identity, true, true);
		return inspection;
	}

	/**
	 * Each inspection is resolved on its own, so one item query per inspection runs, plus whatever
	 * the item helper loads for templates.
	 */
	public List<CMUInspection> getAllWithRelationships(Identity identity) {
		final List<CMUInspection> inspections = this.cmuInspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
		inspections.forEach(inspection -> {
			this.resolveRelationships(inspection, identity, true, true);
		});
		return inspections;
	}

	/**
	 * Returns the listed inspections as loaded from the scoped repository, with inspection items
	 * and their templates resolved.
	 */
	public List<CMUInspection> getManyWithRelationships(List<String> inspectionIds, Identity identity) {
		final List<CMUInspection> inspections = this.cmuInspectionRepo.getScopedRepo(identity).getMany(inspectionIds, identity.getTeam().getId());
		inspections.forEach(inspection -> {
			this.resolveRelationships(inspection, identity, true, true);
		});
		return inspections;
	}

	public List<CMUInspection> getAllWithoutRelationships(Identity identity) {
		return this.cmuInspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
	}

	/**
	 * The count is the size of the item list loaded by inspection id, e.g. 3 stored items set the
	 * count to 3. The item repository is used directly, not through getScopedRepo. The result of
	 * save is returned, not the argument.
	 */
	public CMUInspection updateInspectionItemsCount(CMUInspection inspection) {
		final int inspectionItemsCount = this.cmuInspectionItemRepo.getByInspectionId(inspection.getId()).size();
		inspection.setInspectionItemsCount(inspectionItemsCount);
		return this.cmuInspectionRepo.save(inspection);
	}

	/**
	 * Passes false for templates, so items are loaded but the item helper is told not to resolve
	 * their templates.
	 */
	public CMUInspection getSingleWithInspectionItems(String inspectionId, Identity identity) {
		final CMUInspection inspection = this.cmuInspectionRepo.getScopedRepo(identity).getSingle(inspectionId, identity.getTeam().getId());
		this.resolveRelationships(inspection, identity, true, false);
		return inspection;
	}

	/**
	 * A null inspection is ignored. The templates flag only matters when items are requested; with
	 * withInspectionItems false nothing is loaded at all.
	 */
	public void resolveRelationships(CMUInspection inspection, Identity identity, boolean withInspectionItems, boolean withInspectionListTemplates) {
		if (inspection == null) {
			return;
		}
		if (withInspectionItems) {
			this.resolveInspectionItems(inspection);
			// Must follow resolveInspectionItems, because the item helper works on the list that
			// call has just set on the inspection.
			this.cmuInspectionItemServiceHelper.resolveRelationships(inspection.getInspectionItems(), identity, withInspectionListTemplates);
		}
	}

	public void resolveInspectionItems(CMUInspection inspection) {
		// Replaces whatever item list the inspection held with the repository's list for its id.
		inspection.setInspectionItems(this.cmuInspectionItemRepo.getByInspectionId(inspection.getId()));
	}

	/**
	 * Finds where the attachment is stored and deletes that file. An EntityNotFoundException from
	 * either call is logged as a warning and swallowed, so callers go on with the remaining files;
	 * other exceptions propagate.
	 */
	public void destroyAttachment(final FileAttachment fileAttachment) {
		try {
			final StorageData reportStorageData = this.fileAttachmentServiceHelper.getAttachmentStorageData(fileAttachment);
			this.storageService.deleteFile(reportStorageData);
		} catch (EntityNotFoundException e) {
			CMUInspectionServiceHelper.log.warn("Report deletion failed: ", e);
		}
	}

	public void destroyWithAttachments(List<CMUInspection> inspections, final Identity identity) {
		// A null list is treated as empty. Inspections are destroyed one by one in list order, so
		// an exception in one stops the rest.
		Optional.ofNullable(inspections).orElse(List.of()).forEach(item -> this.destroyWithAttachments(item, identity));
	}

	public void destroyWithAttachments(CMUInspection inspection, final Identity identity) {
		// Remote delete jobs are queued as Runnables instead of run at once, so they run only
		// after the document is destroyed and only when the sync preference is on.
		final List<Runnable> schedules = new ArrayList<>();
		schedules.add(() -> {
			this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspection.getSignatureInspector());
		});
		schedules.add(() -> {
			this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspection.getSignatureCustomer());
		});
		Optional.ofNullable(inspection.getReports()).orElse(List.of()).forEach(report -> {
			schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(report));
		});
		// Logo jobs are queued only for contacts that exist; the logo itself is read when the job
		// runs.
		Optional.ofNullable(inspection.getCustomerContact()).ifPresent(customerContact -> {
			schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(customerContact.getLogo()));
		});
		Optional.ofNullable(inspection.getContractorContact()).ifPresent(contractorContact -> {
			schedules.add(() -> this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(contractorContact.getLogo()));
		});

		// Reports are deleted from storage right away, before the document is destroyed;
		// signatures get no storage deletion here, only the queued remote jobs.
		Optional.ofNullable(inspection.getReports()).orElse(List.of()).forEach(this::destroyAttachment);

		// Both the contact and its logo must be present; a logo whose stored entity is missing is
		// logged and skipped.
		if (inspection.getCustomerContact() != null && inspection.getCustomerContact().getLogo() != null) {
			try {
				final StorageData customerLogoStorageData = this.logoAttachmentServiceHelper.getAttachmentStorageData(inspection.getCustomerContact().getLogo());
				this.storageService.deleteFile(customerLogoStorageData);
			} catch (EntityNotFoundException e) {
				CMUInspectionServiceHelper.log.warn("customer contact logo deletion failed: ", e);
			}
		}
		if (inspection.getContractorContact() != null && inspection.getContractorContact().getLogo() != null) {
			try {
				final StorageData contractorLogoStorageData =
						this.logoAttachmentServiceHelper.getAttachmentStorageData(inspection.getContractorContact().getLogo());
				this.storageService.deleteFile(contractorLogoStorageData);
			} catch (EntityNotFoundException e) {
				CMUInspectionServiceHelper.log.warn("contractor contact logo deletion failed: ", e);
			}
		}

		// Items are loaded only when the list is null or empty, so the item helper at the end gets
		// the full list even if the caller did not resolve it; an inspection without items just
		// reloads an empty list.
		if (CollectionUtils.isEmpty(inspection.getInspectionItems())) {
			this.resolveInspectionItems(inspection);
		}
		// The destroy call receives the acting user's id along with the document.
		this.cmuInspectionRepo.destroy(inspection, identity.getUser().getId());

		// Defaults to false, so with the preference unset no queued remote delete job runs.
		Boolean isFileSyncActive = this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false);
		if (isFileSyncActive) {
			schedules.forEach(Runnable::run);
		}

		// Items are destroyed last, after the document and any remote jobs.
		this.cmuInspectionItemServiceHelper.destroyWithAttachments(inspection.getInspectionItems(), identity);
	}


	/**
	 * exactCopy is passed to the mappers and also decides whether signatures and reports are
	 * duplicated; contact logos are copied whenever present. New attachments are created for
	 * owner. Returns the saved copy with its copied items attached.
	 */
	public CMUInspection copyWithAttachments(CMUInspection existingInspection, Owner owner, Identity identity, boolean exactCopy) {
		CMUInspection copiedInspection = CMUInspectionMapper.copy(existingInspection, exactCopy, identity);

		// Copy all Files
		if (existingInspection.getContractorContact() != null) {
			// The mapped contact gets the logo copy returned by the logo helper rather than the
			// original logo object.
			CMUInspectionContact copiedInspectionContact = CMUInspectionContactMapper.copy(existingInspection.getContractorContact(), exactCopy);
			if (existingInspection.getContractorContact().hasLogo()) {
				LogoAttachment logoAttachmentCopy = this.logoAttachmentServiceHelper.copyAttachment(existingInspection.getContractorContact().getLogo(), owner);
				copiedInspectionContact.setLogo(logoAttachmentCopy);
			}
			copiedInspection.setContractorContact(copiedInspectionContact);
		}

		if (existingInspection.getCustomerContact() != null) {
			CMUInspectionContact copiedInspectionContact = CMUInspectionContactMapper.copy(existingInspection.getCustomerContact(), exactCopy);
			if (existingInspection.getCustomerContact().hasLogo()) {
				LogoAttachment logoAttachmentCopy = this.logoAttachmentServiceHelper.copyAttachment(existingInspection.getCustomerContact().getLogo(), owner);
				copiedInspectionContact.setLogo(logoAttachmentCopy);
			}
			copiedInspection.setCustomerContact(copiedInspectionContact);
		}

		// Without exactCopy, no signature or report is copied onto the new inspection by this
		// method.
		if (exactCopy) {
			// Copy all Files
			Optional.ofNullable(existingInspection.getSignatureCustomer()).ifPresent(signatureAttachment -> {
				final FileAttachment attachmentCopy = this.fileAttachmentServiceHelper.copyAttachment(signatureAttachment, owner, Attachment.Type.SIGNATURE_CUSTOMER);
				// The cast requires the helper to return a SignatureAttachment for this copy; any
				// other subtype throws ClassCastException.
				copiedInspection.setSignatureCustomer((SignatureAttachment) attachmentCopy);
			});
			Optional.ofNullable(existingInspection.getSignatureInspector()).ifPresent(signatureAttachment -> {
				final FileAttachment attachmentCopy = this.fileAttachmentServiceHelper.copyAttachment(signatureAttachment, owner, Attachment.Type.SIGNATURE_INSPECTOR);
				copiedInspection.setSignatureInspector((SignatureAttachment) attachmentCopy);
			});
			Optional.ofNullable(existingInspection.getReports()).orElse(List.of()).forEach(reportAttachment -> {
				final FileAttachment attachmentCopy = this.fileAttachmentServiceHelper.copyAttachment(reportAttachment, owner, Attachment.Type.REPORT);
				copiedInspection.addReport((ReportAttachment) attachmentCopy);
			});
		}

		// Saving comes first because the items below are copied against the saved document, not
		// the unsaved copy.
		CMUInspection savedInspection = this.cmuInspectionRepo.save(copiedInspection);

		// Copy every Inspection Item
		if (CollectionUtils.isEmpty(existingInspection.getInspectionItems())) {
			this.resolveInspectionItems(existingInspection);
		}
		List<CMUInspectionItem> copiedInspectionItems =
				this.cmuInspectionItemServiceHelper.copyWithAttachments(savedInspection, existingInspection.getInspectionItems(), owner, identity, exactCopy);
		// The copied items are set only on the returned object; the document is not saved again
		// after this.
		savedInspection.setInspectionItems(copiedInspectionItems);

		return savedInspection;
	}

	/**
	 * Runs label value, report and signature tracking in that order, each keyed by the current
	 * inspection's id; previousInspection must not be null.
	 */
	public void trackChanges(CMUInspection currentInspection, CMUInspection previousInspection) {
		CMUInspectionServiceHelper.this.trackLabelValuesChanges(currentInspection, previousInspection);
		CMUInspectionServiceHelper.this.trackReportsChanges(currentInspection, previousInspection);
		CMUInspectionServiceHelper.this.trackSignaturesChanges(currentInspection, previousInspection);
	}

	protected void trackLabelValuesChanges(CMUInspection currentInspection, CMUInspection previousInspection) {
		final String parentDocumentId = currentInspection.getId();
		// Null lists become empty lists, so the helper always compares two lists, e.g. label
		// values added where none existed are compared against an empty previous list.
		final List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspection.getLabelValues()).orElse(new ArrayList<>());
		final List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspection.getLabelValues()).orElse(new ArrayList<>());
		this.labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
	}

	protected void trackReportsChanges(CMUInspection currentInspection, CMUInspection previousInspection) {
		final String parentDocumentId = currentInspection.getId();
		// The identity map widens each ReportAttachment to FileAttachment, since a List of reports
		// cannot be passed where a List of FileAttachment is expected; toList returns an
		// unmodifiable list.
		final List<FileAttachment> currentReports = Optional.ofNullable(currentInspection.getReports()).orElse(new ArrayList<>())
				.stream().<FileAttachment>map(reportAttachment -> reportAttachment).toList();
		final List<FileAttachment> previousReports = Optional.ofNullable(previousInspection.getReports()).orElse(new ArrayList<>())
				.stream().<FileAttachment>map(reportAttachment -> reportAttachment).toList();
		this.fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentReports, previousReports);
	}

	protected void trackSignaturesChanges(CMUInspection currentInspection, CMUInspection previousInspection) {
		final String parentDocumentId = currentInspection.getId();
		// Null signatures are dropped, so each list holds zero to two entries, e.g. an inspection
		// signed only by the customer yields one.
		final List<FileAttachment> currentSignatures =
				Stream.of(currentInspection.getSignatureCustomer(), currentInspection.getSignatureInspector()).filter(Objects::nonNull)
						.<FileAttachment>map(signatureAttachment -> signatureAttachment).toList();
		final List<FileAttachment> previousSignatures =
				Stream.of(previousInspection.getSignatureCustomer(), previousInspection.getSignatureInspector()).filter(Objects::nonNull)
						.<FileAttachment>map(signatureAttachment -> signatureAttachment).toList();
		this.fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentSignatures, previousSignatures);
	}

	public CMUInspectionServiceHelper(final RemoteFileJobScheduler remoteFileJobScheduler, final CMUInspectionRepository cmuInspectionRepo,
		final CMUInspectionItemRepository cmuInspectionItemRepo, final FileAttachmentServiceHelper fileAttachmentServiceHelper,
		final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final StorageService storageService,
		final CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper, final LabelValueServiceHelper labelValueServiceHelper,
		final PreferencesHelper preferencesHelper) {
		this.remoteFileJobScheduler = remoteFileJobScheduler;
		this.cmuInspectionRepo = cmuInspectionRepo;
		this.cmuInspectionItemRepo = cmuInspectionItemRepo;
		this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
		this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
		this.storageService = storageService;
		this.cmuInspectionItemServiceHelper = cmuInspectionItemServiceHelper;
		this.labelValueServiceHelper = labelValueServiceHelper;
		this.preferencesHelper = preferencesHelper;
	}
}
