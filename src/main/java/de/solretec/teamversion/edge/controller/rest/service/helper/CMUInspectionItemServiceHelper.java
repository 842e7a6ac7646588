/*
 * Loads, copies, deletes and change-tracks inspection items together with their logo, file
 * attachments and child inspection lists. Copying makes a flat copy of the item, duplicates its
 * attachments, saves it, and then passes the saved item to the list helper so the lists are copied
 * under it. Deletion removes the item's stored files, destroys the item record, runs the queued
 * remote delete jobs only when the upload-sync preference is on, and then cascades to the lists.
 * The most dangerous assessment is found by scanning each list's flagged assessment and keeping
 * the highest grade. Change tracking hands label values, file attachments and the logo to their
 * own helpers, each keyed by the current item's id.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionItemMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CMUInspectionItemServiceHelper {

  private static final Logger log = LoggerFactory.getLogger(CMUInspectionItemServiceHelper.class);

  protected final CMUInspectionRepository cmuInspectionRepo;

  protected final CMUInspectionItemRepository cmuInspectionItemRepo;

  protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;

  protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

  protected final StorageService storageService;

  protected final CMUInspectionListRepository inspectionListRepo;

  /**
   * Every call in this class that works on child lists goes through this field, although a second
   * field has the same type.
   */
  protected final CMUInspectionListServiceHelper inspectionListServiceHelper;

  protected final LabelValueServiceHelper labelValueServiceHelper;

  protected final RemoteFileJobScheduler remoteFileJobScheduler;

  protected final CMUInspectionListServiceHelper cmuInspectionListServiceHelper;

  protected final PreferencesHelper preferencesHelper;

  /**
   * Fills the inspection reference only when it is empty, so an item that already has an
   * inspection keeps it.
   */
  public void ensureInspection(final CMUInspectionItem inspectionItem,
      final CMUInspection inspection, final Identity identity) {
    if (inspectionItem.getInspection() == null) {
      inspectionItem.setInspection(inspection);
    }
  }

  /**
   * The lookup is scoped to the caller's team. When it returns null, the item keeps whatever
   * inspection it already had.
   */
  public void resolveInspection(final CMUInspectionItem inspectionItem, final Identity identity) {
    final CMUInspection inspection = cmuInspectionRepo.getSingle(inspectionItem.getInspectionId(),
        identity.getTeam().getId());
    if (inspection != null) {
      inspectionItem.setInspection(inspection);
    }
  }

  /**
   * The inspection is resolved on every call. The extra repository query for lists runs only when
   * withRelations is true.
   */
  public void resolveRelationships(final CMUInspectionItem inspectionItem, final Identity identity,
      final boolean withRelations) {
    resolveInspection(inspectionItem, identity);

    if (withRelations) {
      resolveInspectionLists(inspectionItem);
    }
  }

  /**
   * A null list is treated as empty, so nothing is resolved and no exception is thrown.
   */
  public void resolveRelationships(final List<CMUInspectionItem> inspectionItems,
      final Identity identity, final boolean withRelations) {
    Optional.ofNullable(inspectionItems).orElse(List.of()).forEach(inspectionItem -> {
      resolveRelationships(inspectionItem, identity, withRelations);
    });
  }

  /**
   * Replaces any lists already on the item with the repository result for the item's id.
   */
  public void resolveInspectionLists(final CMUInspectionItem inspectionItem) {
    inspectionItem.setInspectionLists(inspectionListRepo.getByInspectionItemId(inspectionItem.getId()));
  }

  /**
   * Deletes the stored file only if storage reports that it exists. An EntityNotFoundException is
   * logged and swallowed, so a caller looping over attachments goes on to the next one. Other
   * exceptions propagate.
   */
  public void destroyAttachment(final FileAttachment fileAttachment) {
    try {
      final StorageData reportStorageData = fileAttachmentServiceHelper.getAttachmentStorageData(fileAttachment);

      if (!storageService.fileExists(reportStorageData)) {
        return;
      }

      storageService.deleteFile(reportStorageData);

    } catch (final EntityNotFoundException e) {
      log.warn("Report deletion failed: ", e);
    }
  }

  /**
   * Each copy is owned by the identity's team. The logo copy replaces the target's logo, while
   * file attachment copies are appended to whatever the target already holds.
   */
  public void copyAttachments(final CMUInspectionItem inspectionItem,
      final CMUInspectionItem copiedInspectionItem, final Identity identity) {
    if (inspectionItem.hasLogo()) {
      final LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(inspectionItem.getLogo(),
          Owner.from(identity.getTeam()));
      copiedInspectionItem.setLogo(logoAttachmentCopy);
    }

    if (inspectionItem.hasFileAttachments()) {
      inspectionItem.getFileAttachments().forEach(fileAttachment -> {
        final FileAttachment fileAttachmentCopy = fileAttachmentServiceHelper.copyAttachment(fileAttachment,
            Owner.from(identity.getTeam()));
        copiedInspectionItem.addFileAttachment(fileAttachmentCopy);
      });
    }
  }

  /**
   * A null input gives an empty result. Each item is copied and saved on its own, and the result
   * keeps the input order.
   */
  public List<CMUInspectionItem> copyWithAttachments(
      final CMUInspection parentInspection, final List<CMUInspectionItem> existingInspectionItems,
      final Owner owner, final Identity identity, boolean exactCopy) {
    return Optional.ofNullable(existingInspectionItems).orElse(List.of())
        .stream()
        .map(inspectionItem -> copyWithAttachments(parentInspection, inspectionItem, owner, identity, exactCopy))
        .collect(Collectors.toList());
  }

  /**
   * The steps must run in this order. The item is saved before its lists are copied, so the list
   * helper receives the saved item as their parent.
   */
  public CMUInspectionItem copyWithAttachments(final CMUInspection parentInspection,
      final CMUInspectionItem existingInspectionItem, final Owner owner, final Identity identity, final boolean exactCopy) {
    final CMUInspectionItem copiedInspectionItem = CMUInspectionItemMapper.flatCopy(existingInspectionItem,
        parentInspection.getId(), identity);
    // The parent's id and object are set explicitly after the flat copy, so the copy points at the
    // new inspection.
    copiedInspectionItem.setInspectionId(parentInspection.getId());
    copiedInspectionItem.setInspection(parentInspection);
    copyAttachments(existingInspectionItem, copiedInspectionItem, identity);

    final CMUInspectionItem savedInspectionItem = cmuInspectionItemRepo.save(copiedInspectionItem);
    // The repository's return value is what this method returns, so the parent reference is set on
    // that instance too.
    savedInspectionItem.setInspection(parentInspection);

    // Lists that are stored but not loaded are fetched here. Without this step they would be
    // silently left out of the copy.
    if (CollectionUtils.isEmpty(existingInspectionItem.getInspectionLists())) {
      resolveInspectionLists(existingInspectionItem);
    }

    final List<CMUInspectionList> copiedInspectionLists = inspectionListServiceHelper
        .copyWithAttachments(
          savedInspectionItem,
        existingInspectionItem.getInspectionLists(),
            owner,
            identity,
            exactCopy);

    savedInspectionItem.setInspectionLists(copiedInspectionLists);

    return savedInspectionItem;
  }

  /**
   * A null list is treated as empty. Each item is destroyed in turn, together with its attachments
   * and lists.
   */
  public void destroyWithAttachments(final List<CMUInspectionItem> inspectionItems,
      final Identity identity) {
    Optional.ofNullable(inspectionItems).orElse(List.of()).forEach(item -> {
      destroyWithAttachments(item, identity);
    });
  }

  public void destroyWithAttachments(final CMUInspectionItem inspectionItem, final Identity identity) {
    // Remote delete jobs are collected as runnables. They run only after the item record is
    // destroyed, and only if the preference check passes.
    final List<Runnable> schedules = new ArrayList<>();

    if (inspectionItem.getLogo() != null) {
      // The lambda reads the logo when it runs, not when it is queued.
      schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspectionItem.getLogo()));

      try {
        final StorageData logoStorageData = logoAttachmentServiceHelper
            .getAttachmentStorageData(inspectionItem.getLogo());

        // The local logo file is deleted at once, whether or not remote deletion is later
        // scheduled.
        storageService.deleteFile(logoStorageData);

      } catch (final EntityNotFoundException e) {
        log.warn("customer contact logo deletion failed: ", e);
      }
    }

    // This job is queued even when the item has no file attachments, and it is given whatever
    // getFileAttachments returns.
    schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(inspectionItem.getFileAttachments()));
    Optional.ofNullable(inspectionItem.getFileAttachments()).orElse(List.of()).forEach(this::destroyAttachment);

    // The user id of the identity is passed to the destroy call.
    cmuInspectionItemRepo.destroy(inspectionItem, identity.getUser().getId());
    // remote deletion jobs are only scheduled when upload sync is enabled
    if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
      // If the preference is missing, the default of false applies, so no remote jobs run.
      schedules.forEach(Runnable::run);
    }

    // Lists are loaded when empty so the cascade also reaches lists that are stored but not yet
    // loaded.
    if (CollectionUtils.isEmpty(inspectionItem.getInspectionLists())) {
      resolveInspectionLists(inspectionItem);
    }

    inspectionListServiceHelper.destroyWithAttachments((inspectionItem.getInspectionLists()), identity);
  }

  /**
   * A grade starts at -1 and null grades count as -1, so an assessment with no grade can still be
   * returned. Because the comparison uses >=, ties go to the later list. Example: if list A's
   * flagged assessment has grade 3 and list B's also has grade 3, B's is returned; if B's were 2,
   * A's would stay.
   */
  public Assessment getMostDangerousAssessment(final CMUInspectionItem inspectionItem) {
    Assessment mostDangerousAssessment = null;
    int highestDangermentGrade = -1;

    // Lists fetched here as a fallback are not stored back on the item.
    final List<CMUInspectionList> inspectionLists = Optional.ofNullable(inspectionItem.getInspectionLists())
        .orElseGet(() -> inspectionListRepo.getByInspectionItemId(inspectionItem.getId()));

    for (final CMUInspectionList inspectionList : inspectionLists) {
      Assessment inspectionListMostDangerousAssessment = inspectionList.getMostDangerousAssessment();

      // When only the id of the flagged assessment is known, the list helper fetches it and caches
      // it on the list.
      if (inspectionListMostDangerousAssessment == null && inspectionList.getMostDangerousAssessmentId() != null) {
        inspectionList
            .setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousAssessment(inspectionList));
        inspectionListMostDangerousAssessment = inspectionList.getMostDangerousAssessment();
      }

      // Lists with no flagged assessment are skipped and do not affect the highest grade.
      if (inspectionListMostDangerousAssessment == null) {
        continue;
      }

      for (final InspectionListAssessmentList assessmentList : Optional.ofNullable(inspectionList.getAssessmentLists())
          .orElse(List.of())) {
        for (final Assessment assessment : Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of())) {
          // The returned object is the matching entry taken from the list's assessment lists, not
          // the cached assessment object.
          if (assessment.get_id().equals(inspectionList.getMostDangerousAssessmentId())
              && ObjectUtils.defaultIfNull(assessment.getDangermentGrade(), -1) >= highestDangermentGrade) {
            mostDangerousAssessment = assessment;
            highestDangermentGrade = ObjectUtils.defaultIfNull(assessment.getDangermentGrade(), -1);
            // This break only leaves the current assessment list. The remaining assessment lists
            // of the same inspection list are still searched.
            break;
          }
        }
      }
    }
    return mostDangerousAssessment;
  }

  /**
   * Label values are handled first, then file attachments, then the logo. Each comparison is keyed
   * by the current item's id.
   */
  public void trackChanges(
      final CMUInspectionItem currentInspectionItem,
      final CMUInspectionItem previousInspectionItem) {
    trackLabelValuesChanges(currentInspectionItem, previousInspectionItem);
    trackFileAttachmentsChanges(currentInspectionItem, previousInspectionItem);
    trackLogoChanges(currentInspectionItem, previousInspectionItem);
  }

  protected void trackLogoChanges(final CMUInspectionItem currentInspectionItem,
      final CMUInspectionItem previousInspectionItem) {
    final String parentDocumentId = currentInspectionItem.getId();

    // Either logo may be null here. The logo helper receives the null as it is.
    final LogoAttachment currentLogo = Optional.ofNullable(currentInspectionItem.getLogo()).orElse(null);
    final LogoAttachment previousLogo = Optional.ofNullable(previousInspectionItem.getLogo()).orElse(null);

    logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
  }

  protected void trackLabelValuesChanges(final CMUInspectionItem currentInspectionItem,
      final CMUInspectionItem previousInspectionItem) {
    final String parentDocumentId = currentInspectionItem.getId();

    // A null list becomes an empty mutable list, so the label value helper always gets two
    // non-null lists.
    final List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionItem.getLabelValues())
        .orElse(new ArrayList<>());

    final List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionItem.getLabelValues())
        .orElse(new ArrayList<>());

    labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
  }

  protected void trackFileAttachmentsChanges(final CMUInspectionItem currentInspectionItem,
      final CMUInspectionItem previousInspectionItem) {
    final String parentDocumentId = currentInspectionItem.getId();

    // A null attachment list on either side becomes empty, so adding or removing every attachment
    // still shows up as a difference.
    final List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentInspectionItem.getFileAttachments())
        .orElse(new ArrayList<>());

    final List<FileAttachment> previousFileAttachments = Optional
        .ofNullable(previousInspectionItem.getFileAttachments())
        .orElse(new ArrayList<>());

    fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
  }

  /**
   * Spring injects all eleven dependencies through this constructor, and the final fields are set
   * exactly once.
   */
  public CMUInspectionItemServiceHelper(final CMUInspectionRepository cmuInspectionRepo,
      final CMUInspectionItemRepository cmuInspectionItemRepo,
      final FileAttachmentServiceHelper fileAttachmentServiceHelper,
      final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final StorageService storageService,
      final CMUInspectionListRepository inspectionListRepo,
      final CMUInspectionListServiceHelper inspectionListServiceHelper,
      final LabelValueServiceHelper labelValueServiceHelper,
      final RemoteFileJobScheduler remoteFileJobScheduler,
      final CMUInspectionListServiceHelper cmuInspectionListServiceHelper,
      final PreferencesHelper preferencesHelper) {
    this.cmuInspectionRepo = cmuInspectionRepo;
    this.cmuInspectionItemRepo = cmuInspectionItemRepo;
    this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
    this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
    this.storageService = storageService;
    this.inspectionListRepo = inspectionListRepo;
    this.inspectionListServiceHelper = inspectionListServiceHelper;
    this.labelValueServiceHelper = labelValueServiceHelper;
    this.remoteFileJobScheduler = remoteFileJobScheduler;
    this.cmuInspectionListServiceHelper = cmuInspectionListServiceHelper;
    this.preferencesHelper = preferencesHelper;
  }
}
