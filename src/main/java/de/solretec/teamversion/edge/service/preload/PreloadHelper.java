/*
 * Runs a one-time preload of attachments for the team's sample data, but only once stored
 * preferences show that initial replication and the team sample import have finished and no
 * earlier run has completed. It posts a preparing status to the websocket topic, then walks the
 * documents the user's role can reach and passes each to
 * PreloadService.preloadAttachmentsIfNeeded. The regular-user loops reread the
 * DISCARDING_ALL_PRELOAD_JOBS preference between items, so a discard request stops the walk. At
 * the end it reads the dispatcher's pending job count and, only at zero, records completion and
 * posts a done status.
 */
package de.solretec.teamversion.edge.service.preload;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListTemplateServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus.SyncStatusState;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.job.AttachmentPreloadJobDispatcherService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PreloadHelper {

  protected final PreloadService preloadService;
  protected final InspectionListTemplateRepository inspectionListTemplateRepo;
  protected final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper;
  protected final CMUInspectionServiceHelper cmuInspectionServiceHelper;
  protected final InspectionServiceHelper inspectionServiceHelper;
  protected final CustomerRepository customerRepo;
  protected final ContractorRepository contractorRepo;
  protected final ProductRepository productRepo;
  protected final InventoryItemRepository inventoryItemRepo;
  protected final AttachmentPreloadJobDispatcherService attachmentPreloadJobDispatcherService;
  protected final PreferencesHelper preferencesHelper;
  /**
   * Not final, so the Lombok-generated constructor leaves it out and Spring fills it by field
   * injection.
   */
  @Autowired
  private SimpMessagingTemplate wsMessaging;

  public void preloadSampleDataFiles(Identity identity) {
    log.info("preloadSampleDataFiles");
    // BooleanUtils.toBoolean maps a null preference to false, so a missing key counts as not yet
    // preloaded here and as not completed in the two checks below.
    if (BooleanUtils.toBoolean(preferencesHelper.get(PreferenceKey.SAMPLE_DATA_FILES_PRELOADED, Boolean.class))) {
      // files already preloaded
      log.info("sample data files already preloaded, not preloading again");
      return;
    }
    if (!BooleanUtils.toBoolean(preferencesHelper.get(PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class))) {
      // initial replication not completed yet
      log.info("initial replication not completed yet, not preloading sample_documents");
      return;
    }
    if (!BooleanUtils.toBoolean(preferencesHelper.get(PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED, Boolean.class))) {
      // team sample data import not completed yet
      log.info("sample data import not done yet, not preloading sample_documents");
      return;
    }
    // notify
    SyncStatus syncStatus = new SyncStatus();
    // Listeners on the partial topic see running set to 1 before any work starts; only the done
    // message at the end sets it back to 0.
    syncStatus.setRunning(1);
    syncStatus.setState(SyncStatusState.PRELOADING_FILES);
    syncStatus.setHelperMessage("preload helper preparing preloading of files");
    wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

    // CMU users get templates and CMU inspections only; every other user takes the role-dependent
    // branch below.
    if (identity.getUser().isCmuUser()) {
      // CMU user
      // Preload InspectionListTemplates, CMUInspections
      preferencesHelper.set(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, false);
      // InspectionListTemplates
      List<InspectionListTemplate> inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId());
      // This branch clears the discard flag first and never rereads it, so its loops run to the
      // end; each template is also passed to the date-label helper after its preload call.
      for (InspectionListTemplate inspectionListTemplate : inspectionListTemplates) {
        preloadService.preloadAttachmentsIfNeeded(inspectionListTemplate, identity);
        inspectionListTemplateServiceHelper.addDateLabelValuesToInspectionListTemplateIfNotExistingAndSave(inspectionListTemplate);
      }
      // CMUInspections
      List<CMUInspection> inspections = cmuInspectionServiceHelper.getAllWithRelationships(identity);
      // Each inspection is preloaded in three steps: the document itself, then its item list as a
      // whole, then every item's inspection lists. A null item list becomes empty for the per-item
      // step.
      for (CMUInspection inspection : inspections) {
        preloadService.preloadAttachmentsIfNeeded(inspection, identity);
        preloadService.preloadAttachmentsIfNeeded(inspection.getInspectionItems(), identity);
        Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of())
          .forEach(cmuInspectionItem -> preloadService.preloadAttachmentsIfNeeded(cmuInspectionItem.getInspectionLists(), identity));
      }
    } else {
      // regular user
      // Preload Inspections, InspectionListTemplates, Customers, Contractors, Products, InventoryItems
      // Inspections
      final List<Inspection> sampleInspections = inspectionServiceHelper.getAllSampleInspections(identity);
      // Company ids of the sample inspections' customer contacts, deduplicated and skipping
      // inspections with no contact. For example, inspections for companies A and A plus one with
      // no contact give [A]. Later steps use these ids to choose whose inventory items are
      // preloaded.
      final List<String> sampleInspectionCustomerIds = sampleInspections.stream()
        .map(Inspection::getCustomerContact)
        .filter(Objects::nonNull)
        .map(InspectionContact::getCompanyId)
        .distinct()
        .toList();
      for (final Inspection sampleInspection : sampleInspections) {
        // Reread before every inspection, so a discard set elsewhere ends the whole method here,
        // skipping the pending-count check and the completion flag.
        if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
          // discard all pending and running preload jobs
          return;
        }
        preloadService.preloadAttachmentsIfNeeded(sampleInspection, identity);
        preloadService.preloadAttachmentsIfNeeded(sampleInspection.getInspectionItems(), identity);
        Optional.ofNullable(sampleInspection.getInspectionItems()).orElse(List.of())
          .forEach(inspectionItem -> {
            // Inside the forEach lambda this return skips only the current item; each remaining
            // item rechecks the flag, and the outer loop's check then ends the method.
            if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
              // discard all pending and running preload jobs
              return;
            }
            preloadService.preloadAttachmentsIfNeeded(inspectionItem.getInspectionLists(), identity);
          });
      }
      // TODO: test to make sure other user roles don't try to load them
      if (identity.getUser().isTeamAdmin() || identity.getUser().isTeamLeader() || identity.getUser().isTeamInspectorExtended()) {
        if (identity.getUser().isTeamAdmin() || identity.getUser().isTeamLeader()) {
          // Customers
          List<Company> customers = customerRepo.getAll(identity.getTeam().getId());
          for (Company customer : customers) {
            if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
              // discard all pending and running preload jobs
              return;
            }
            preloadService.preloadAttachmentsIfNeeded(customer, identity);
            // Inventory items are fetched only for customers that appear in a sample inspection,
            // not for every customer of the team.
            if (sampleInspectionCustomerIds.contains(customer.getId())) {
              // load InventoryItems
              List<InventoryItem> inventoryItems = inventoryItemRepo.getAll(identity.getTeam().getId(), customer.getId(), null, null);
              Optional.of(inventoryItems).orElse(List.of())
                .forEach(inventoryItem -> {
                  // This return skips only one inventory item; the next customer's check, or the
                  // contractor loop's check, then exits the method.
                  if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
                    // discard all pending and running preload jobs
                    return;
                  }
                  preloadService.preloadAttachmentsIfNeeded(inventoryItem, identity);
                });
            }
          }
          // Contractors
          List<Company> contractors = contractorRepo.getAll(identity.getTeam().getId());
          for (Company contractor : contractors) {
            if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
              // discard all pending and running preload jobs
              return;
            }
            preloadService.preloadAttachmentsIfNeeded(contractor, identity);
          }
        } else if (identity.getUser().isTeamInspectorExtended()) {
          // InventoryItems
          Optional.of(sampleInspectionCustomerIds).orElse(List.of())
            .forEach(sampleInspectionCustomerId -> {
              // Each sample company id is resolved with the identity, and an id that yields null
              // is skipped.
              Company sampleCustomer = customerRepo.getSingle(sampleInspectionCustomerId, identity);
              if (sampleCustomer != null) {
                List<InventoryItem> sampleInventoryItems = inventoryItemRepo.getAll(identity.getTeam().getId(), sampleCustomer.getId(), null, null);
                for (InventoryItem inventoryItem : sampleInventoryItems) {
                  // This return leaves the lambda for the current customer id only; the next id's
                  // items recheck the flag, and the products loop's check then ends the method.
                  if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
                    // discard all pending and running preload jobs
                    return;
                  }
                  preloadService.preloadAttachmentsIfNeeded(inventoryItem, identity);
                }
              }
            });
        }
        // Products
        List<Product> products = productRepo.getAll(identity.getTeam().getId(), null, null);
        // Products are read for the whole team, for each of the three roles that passed the outer
        // check.
        for (Product product : products) {
          if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
            // discard all pending and running preload jobs
            return;
          }
          preloadService.preloadAttachmentsIfNeeded(product, identity);
        }
      }
      // InspectionListTemplates
      List<InspectionListTemplate> inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId());
      for (InspectionListTemplate inspectionListTemplate : inspectionListTemplates) {
        if (preferencesHelper.getOrDefault(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
          // discard all pending and running preload jobs
          return;
        }
        preloadService.preloadAttachmentsIfNeeded(inspectionListTemplate, identity);
      }
    }
    // get latest pending jobs count and send out a notification
    int pendingJobsCount = attachmentPreloadJobDispatcherService.getPendingJobsCount();
    log.info("pending jobs count: {}", pendingJobsCount);
    if (pendingJobsCount == 0) {
      log.info("pending jobs count is zero, done with preloading");
      // preloading done
      // TODO: move this into a transaction with the stats update (java & js side)
      preferencesHelper.set(PreferenceKey.SAMPLE_DATA_FILES_PRELOADED, true);
      // update running status
      SyncStatus syncStatusDone = new SyncStatus();
      // The preloaded flag is set just above this, so the first guard stops later calls; this
      // message sets running and jobs left to 0.
      syncStatusDone.setRunning(0);
      syncStatusDone.setJobsLeft(0);
      syncStatusDone.setState(SyncStatusState.PRELOADING_FILES_DONE);
      syncStatusDone.setHelperMessage("preload helper done preloading");
      wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatusDone);
    }
  }

}
