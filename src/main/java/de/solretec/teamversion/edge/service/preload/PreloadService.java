/*
 * Decides which attachments of stored models must be present in local storage, schedules
 * background download jobs for those that are missing, and reports how far that loading has got. A
 * model is turned into preload candidates by the per-type factory chosen in getPreloadCandidates.
 * The candidates then go to a fixed pool of eight threads, each running schedulePreloadIfNeeded,
 * which skips files already on disk or already queued, tries to derive a thumbnail or compressed
 * image locally, and otherwise asks the job scheduler for a preload job. Status queries combine
 * local file presence, connectivity and the job records in the job data repository. The executor
 * field is shared state: it is created, filled and shut down inside one synchronized call, and
 * those three steps must stay in that order.
 */
package de.solretec.teamversion.edge.service.preload;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.AttachmentPreloadJobScheduler;
import de.solretec.teamversion.edge.service.preload.factory.CMUInspectionItemPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.CMUInspectionListPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.CMUInspectionPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.CompanyPreloadCandidatesFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionItemPreloadCandidatesFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionListPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionListTemplatePreloadCandidatesFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.InventoryItemPreloadCandidatesFactory;
import de.solretec.teamversion.edge.service.preload.factory.ProductPreloadCandidateFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Service;

@Service
public class PreloadService {

  private static final Logger log = LoggerFactory.getLogger(PreloadService.class);

  /**
   * Field-injected rather than set in the constructor, so it is only usable after construction;
   * the DISCARDING_ALL_PRELOAD_JOBS and SYNC_SHOULD_STOP flags read from it are what cancels or
   * stops preloading.
   */
  @Autowired
  protected PreferencesHelper preferencesHelper;

  protected final StorageService storageService;
  protected final ConnectivityMonitor connectivityMonitor;
  protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
  protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
  protected final JobDataRepository jobDataRepository;
  protected final AttachmentPreloadJobScheduler attachmentPreloadJobScheduler;

  /**
   * At most eight schedulePreloadIfNeeded calls run at once for one batch of candidates.
   */
  private static final int THREAD_POOL_SIZE = 8;
  /**
   * Replaced by a new pool in every synchronized preload call and shut down before that call
   * returns, so it is only valid between instantiateExecutor and shutdownExecutor.
   */
  private ExecutorService executorService;

  protected final CompanyPreloadCandidatesFactory companyPreloadCandidatesFactory;
  protected final InspectionPreloadCandidateFactory inspectionPreloadCandidateFactory;
  protected final InspectionItemPreloadCandidatesFactory inspectionItemPreloadCandidatesFactory;
  protected final InspectionListPreloadCandidateFactory inspectionListPreloadCandidateFactory;
  protected final InspectionListTemplatePreloadCandidatesFactory inspectionListTemplatePreloadCandidatesFactory;
  protected final InventoryItemPreloadCandidatesFactory inventoryItemPreloadCandidatesFactory;
  protected final ProductPreloadCandidateFactory productPreloadCandidateFactory;

  protected final CMUInspectionPreloadCandidateFactory cmuInspectionPreloadCandidateFactory;
  protected final CMUInspectionItemPreloadCandidateFactory cmuInspectionItemPreloadCandidateFactory;
  protected final CMUInspectionListPreloadCandidateFactory cmuInspectionListPreloadCandidateFactory;

  protected final InventoryItemRepository inventoryItemRepo;
  protected final ProductRepository productRepo;
  protected final ContractorRepository contractorRepo;
  protected final CustomerRepository customerRepo;
  protected final InspectionListTemplateRepository inspectionListTemplateRepo;

  /**
   * Preloads an attachment if needed. This method checks if the attachment file is already present on disk or
   * if a preload job is already scheduled. If the attachment is not present and no preload job is scheduled,
   * a new preload job is scheduled.
   *
   * @param models The models to preload the attachments for.
   * @return list of attachments which are preloaded or being preloaded
   */
  public synchronized <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(List<T> models, Identity identity) {
    // The executor must exist before candidates are submitted; because the method is synchronized,
    // no other preload call can swap the field while these tasks are queued.
    this.instantiateExecutor();

    // Candidates from all models are collected first so that one executor lifecycle serves the
    // whole batch; a null model list is treated as empty.
    List<PreloadCandidate> allCandidates = new ArrayList<>();

    Optional.ofNullable(models).orElse(List.of()).forEach(model -> {
      // Uses the full size, all attachment types (not only images) and the exact-copy candidate
      // set for every model.
      var candidates = getPreloadCandidates(model, SizeVariant.FULL, false, true, identity);
      allCandidates.addAll(candidates);
    });

    this.submitCandidatesForPreloading(allCandidates);

    // Blocks until the submitted scheduling tasks have finished or the shutdown timeouts expire;
    // the downloads themselves happen later in the scheduled jobs.
    this.shutdownExecutor();

    // Return the attachments from the preload candidates
    return allCandidates.stream().map(PreloadCandidate::getAttachment).toList();
  }

  /**
   * Handles one model at a time with exactCopy set to true, so each model gets its own executor in
   * the synchronized single-model overload; this method is not synchronized, so preload calls from
   * other threads may run between two models.
   */
  public <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(List<T> models, SizeVariant size,
      boolean onlyImages, Identity identity) {
    var result= new ArrayList<Attachment>();
    Optional.ofNullable(models).orElse(List.of()).forEach(model -> {
      var attachments = preloadAttachmentsIfNeeded(model, size, onlyImages, true, identity);
      result.addAll(attachments);
    });
    return result;
  }


  /**
   * Same per-model loop as the overload above, but the caller chooses exactCopy.
   */
  public <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(List<T> models,
      SizeVariant size,
      boolean onlyImages,
      boolean exactCopy, Identity identity) {
    var result = new ArrayList<Attachment>();
    Optional.ofNullable(models).orElse(List.of()).forEach(model -> {
      var attachments = preloadAttachmentsIfNeeded(model, size, onlyImages, exactCopy, identity);
      result.addAll(attachments);
    });
    return result;
  }

  /**
   * Preloads an attachment if needed. This method checks if the attachment file is already present on disk or
   * if a preload job is already scheduled. If the attachment is not present and no preload job is scheduled,
   * a new preload job is scheduled.
   *
   * @param model         given model object
   * @return list of attachments which are preloaded or being preloaded
   */
  public <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(T model, Identity identity) {
    // Defaults to the full size variant, all attachment types and the exact-copy candidate set.
    return this.preloadAttachmentsIfNeeded(model, SizeVariant.FULL, false, identity);
  }

  /**
   * Preloads an attachment if needed. This method checks if the attachment file is already present on disk or
   * if a preload job is already scheduled. If the attachment is not present and no preload job is scheduled,
   * a new preload job is scheduled.
   *
   * @param model         given model object
   * @return list of attachments which are preloaded or being preloaded
   */
  public <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(T model, SizeVariant size,
      boolean onlyImages, Identity identity) {
    // Fixes exactCopy to true, so inspections and inspection lists get their complete candidate
    // set.
    return this.preloadAttachmentsIfNeeded(model, size, onlyImages, true, identity);
  }

  /**
   * Preloads an attachment if needed. This method checks if the attachment file is already present on disk or
   * if a preload job is already scheduled. If the attachment is not present and no preload job is scheduled,
   * a new preload job is scheduled.
   *
   * @param model         given model object
   * @param exactCopy     if true, all candidates of the model are collected; if false, a reduced set is collected
   *                      for inspections and inspection lists
   * @return list of attachments which are preloaded or being preloaded
   */
  public synchronized <T extends CouchbaseModel> List<Attachment> preloadAttachmentsIfNeeded(T model,
      SizeVariant size,
      boolean onlyImages,
      boolean exactCopy, Identity identity) {
    // A null model returns an empty list before any executor is created.
    if (model == null) {
      log.warn("Model is null, skipping preload.");
      return List.of();
    }

    // Candidates are built before the executor is created, so an unsupported model type throws
    // NotImplementedException without leaving a thread pool open.
    List<PreloadCandidate> preloadCandidates = this.getPreloadCandidates(model, size, onlyImages, exactCopy, identity);

    this.instantiateExecutor();
    this.submitCandidatesForPreloading(preloadCandidates);
    this.shutdownExecutor();

    // Return the attachments from the preload candidates
    return preloadCandidates.stream().map(PreloadCandidate::getAttachment).toList();
  }

  /**
   * Chooses the candidate factory by the runtime type of the model, testing the types in this
   * order and returning on the first match. Exact copy only changes the result for Inspection and
   * InspectionList. Unknown types throw an unchecked NotImplementedException to the caller.
   */
  private <T extends CouchbaseModel> List<PreloadCandidate> getPreloadCandidates(T model,
      SizeVariant size,
      boolean onlyImages,
      boolean exactCopy, Identity identity) {
    if (model == null) {
      log.warn("Model is null, skipping preload.");
      return List.of();
    }

    if (model instanceof Company company) {
      return this.companyPreloadCandidatesFactory.getCandidates(company, size, onlyImages, identity);
    }

    if (model instanceof Inspection inspection) {
      if (exactCopy) {
        return this.inspectionPreloadCandidateFactory.getCandidates(inspection, size, onlyImages, identity);
      }
      // The reduced candidate set for an inspection comes from the factory's not-exact-copy
      // method.
      return this.inspectionPreloadCandidateFactory.getCandidatesNotExactCopy(inspection, size, onlyImages, identity);
    }

    if (model instanceof InspectionItem inspectionItem) {
      return this.inspectionItemPreloadCandidatesFactory.getCandidates(inspectionItem, size, onlyImages, identity);
    }

    // Without exact copy, an inspection list contributes at most its logo: a list without a logo
    // yields an empty list, and a list with one yields exactly one candidate.
    if (model instanceof InspectionList inspectionList) {
      if (exactCopy) {
        return this.inspectionListPreloadCandidateFactory.getCandidates(inspectionList, size, onlyImages, identity);
      }
      if (!inspectionList.hasLogo()) {
        return List.of();
      }
      return List.of(
          this.inspectionListPreloadCandidateFactory.getLogoPreloadCandidate(inspectionList, size, identity));
    }

    if (model instanceof InspectionListTemplate inspectionListTemplate) {
      return this.inspectionListTemplatePreloadCandidatesFactory.getCandidates(inspectionListTemplate, size,
          onlyImages, identity);
    }

    if (model instanceof InventoryItem inventoryItem) {
      return this.inventoryItemPreloadCandidatesFactory.getCandidates(inventoryItem, size, onlyImages, identity);
    }

    if (model instanceof Product product) {
      return this.productPreloadCandidateFactory.getCandidates(product, size, onlyImages, identity);
    }

    // The CMU factories receive only the model and the identity, so the size and onlyImages
    // arguments have no effect for these three types.
    if (model instanceof CMUInspection cmuInspection) {
      return this.cmuInspectionPreloadCandidateFactory.getCandidates(cmuInspection, identity);
    }

    if (model instanceof CMUInspectionItem cmuInspectionItem) {
      return this.cmuInspectionItemPreloadCandidateFactory.getCandidates(cmuInspectionItem, identity);
    }

    if (model instanceof CMUInspectionList cmuInspectionList) {
      return this.cmuInspectionListPreloadCandidateFactory.getCandidates(cmuInspectionList, identity);
    }

    throw new NotImplementedException(
        "Preloading not implemented for given CouchbaseModel: " + model.getClass().getSimpleName());
  }

  /**
   * The returned Futures are not kept; the caller waits for completion through shutdownExecutor
   * instead.
   */
  private void submitCandidatesForPreloading(List<PreloadCandidate> candidates) {
    for (PreloadCandidate candidate : candidates) {
      this.executorService.submit(() -> {
        this.schedulePreloadIfNeeded(candidate);
      });
    }
  }

  private void instantiateExecutor() {
    // Builds a fresh pool on every call; the pool from the previous call was already shut down at
    // the end of that call.
    this.executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
  }

  /**
   * Shuts down in two phases: it stops accepting tasks and waits up to 60 seconds, then interrupts
   * the remaining tasks through shutdownNow and waits up to another 60 seconds. The caller, which
   * holds this service's monitor, can therefore block for about two minutes.
   */
  private void shutdownExecutor() {
    executorService.shutdown();
    try {
      if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
        log.warn("Executor did not terminate in the specified time.");
        executorService.shutdownNow();

        if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
          log.error("Executor did not terminate.");
        }
      }
    } catch (InterruptedException e) {
      log.error("Executor interrupted while waiting for termination.", e);
      executorService.shutdownNow();
      // Restores the interrupt flag cleared by awaitTermination so that code further up the stack
      // can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Builds an authenticated GET request for the candidate's download URI, using the bearer token
   * from the identity's OAuth access token, and hands it to the download helper that matches the
   * attachment type. The identity must carry an access token; otherwise the call fails while the
   * headers are being built.
   */
  public void preloadCandidate(PreloadCandidate candidate, Identity identity) {
    var headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.setBearerAuth(identity.getOAuthAccessToken().getAccessToken());
    RequestEntity<?> requestEntity = RequestEntity
        .get(candidate.getDownloadUri())
        .headers(headers)
        .build();

    if (candidate.getAttachment() instanceof LogoAttachment logoAttachment) {
      this.logoAttachmentServiceHelper.downloadAttachmentFile(requestEntity, candidate.getDownloadUri(),
          logoAttachment, candidate.getSize(), candidate.getSize(), candidate.getUserId());
    } else {
      // Every attachment that is not a LogoAttachment is cast to FileAttachment, so any other
      // Attachment subtype raises ClassCastException here.
      FileAttachment fileAttachment = (FileAttachment) candidate.getAttachment();

      // The candidate's size is passed for both size arguments of the helper.
      this.fileAttachmentServiceHelper.downloadAttachmentFile(requestEntity, candidate.getDownloadUri(),
          fileAttachment, candidate.getSize(), candidate.getSize(), candidate.getUserId());
    }
  }

  /**
   * Groups attachments by their full-size preload status and skips null entries. For example, two
   * files on disk and one with a running job give {PRELOADED: [a, b], PRELOADING: [c]}.
   */
  public <T extends Attachment> LoadingStatus getLoadingStatus(List<T> attachments) {
    var loadingStatusMap = new HashMap<PreloadStatus, List<Attachment>>();
    for (T attachment : attachments) {
      if (attachment == null) {
        continue;
      }

      var status = this.checkPreloadStatus(attachment);

      if (loadingStatusMap.containsKey(status)) {
        loadingStatusMap.get(status).add(attachment);
      } else {
        var list = new ArrayList<Attachment>();
        list.add(attachment);
        loadingStatusMap.put(status, list);
      }
    }

    return new LoadingStatus(loadingStatusMap);
  }

  public <T extends Attachment> PreloadStatus checkPreloadStatus(List<T> attachments) {
    return checkPreloadStatus(attachments, SizeVariant.FULL);
  }

  /**
   * Reduces many statuses to one by priority: PRELOADING, then PRELOAD_NEEDED, then
   * PRELOAD_SCHEDULED_BUT_OFFLINE, else PRELOADED. A null or empty list counts as PRELOADED. For
   * example, [PRELOADED, PRELOAD_FAILED, PRELOAD_NEEDED] gives PRELOAD_NEEDED.
   */
  public <T extends Attachment> PreloadStatus checkPreloadStatus(List<T> attachments, SizeVariant size) {
    if (CollectionUtils.isEmpty(attachments)) {
      return PreloadStatus.PRELOADED;
    }

    List<PreloadStatus> statuses = attachments.stream().map(attachment -> this.checkPreloadStatus(attachment, size))
        .toList();

    // returns preloading in case any attachment is being preloaded
    if (statuses.stream().anyMatch(status -> status == PreloadStatus.PRELOADING)) {
      return PreloadStatus.PRELOADING;
    }
    if (statuses.stream().anyMatch(status -> status == PreloadStatus.PRELOAD_NEEDED)) {
      return PreloadStatus.PRELOAD_NEEDED;
    }
    if (statuses.stream().anyMatch(status -> status == PreloadStatus.PRELOAD_SCHEDULED_BUT_OFFLINE)) {
      return PreloadStatus.PRELOAD_SCHEDULED_BUT_OFFLINE;
    }
    // otherwise every attachment is either preloaded or its preload failed, so return preloaded
    return PreloadStatus.PRELOADED;
  }

  public <T extends Attachment> PreloadStatus checkPreloadStatus(T attachment) {
    return checkPreloadStatus(attachment, SizeVariant.FULL);
  }

  /**
   * Decides in a fixed order: a file on disk means PRELOADED; not online means
   * PRELOAD_SCHEDULED_BUT_OFFLINE, even when no job exists; a queued, dispatched or running job
   * means PRELOADING; a failed job means PRELOAD_FAILED; anything else, including an exception
   * during the checks, means PRELOAD_NEEDED. A null attachment counts as PRELOADED so that it
   * never holds up aggregates or waits.
   */
  public <T extends Attachment> PreloadStatus checkPreloadStatus(T attachment, SizeVariant size) {
    if (attachment == null) {
      return PreloadStatus.PRELOADED;
    }

    try {
      var storageData = this.getAttachmentStorageData(attachment, size);

      // Missing storage data is treated the same as a missing file.
      if (storageData != null && this.storageService.fileExists(storageData)) {
        return PreloadStatus.PRELOADED;
      }

      if (this.connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
        return PreloadStatus.PRELOAD_SCHEDULED_BUT_OFFLINE;
      }

      if ((this.connectivityMonitor.getStatus() == ConnectivityMonitor.Status.ONLINE) && (this.hasScheduledOrRunningPreloadJob(
          attachment, size))) {
        return PreloadStatus.PRELOADING;
      }

      // The failed-job check runs only after no active job was found, so a newer queued job for
      // the same path wins over an older failure.
      if ((this.hasFailedPreloadJob(attachment, size))) {
        return PreloadStatus.PRELOAD_FAILED;
      }

    } catch (Exception e) {
      var errorMessage = "Preloading status check failed: %s".formatted(e.getMessage());
      log.error(errorMessage, e);
    }

    return PreloadStatus.PRELOAD_NEEDED;
  }

  /**
   * Preloads everything an inspection needs, in this order: the inspection, its items, their
   * inspection lists, role-dependent related data and the team's inspection list templates. It
   * returns 0 for a null inspection or identity, -1 when a runtime exception ends the run, and
   * otherwise a count of outstanding preload work.
   */
  public int preloadFullInspectionAttachments(Inspection inspection, Identity identity) {
    if (inspection == null || identity == null) {
      return 0;
    }

    try {
      // Snapshots the failed job count before starting, so that failures added during this run
      // lower the returned count.
      int failedJobsAtStart = this.jobDataRepository.getCountByStatusAndType(
              List.of(JobData.Status.FAILED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name()));

      this.preloadAttachmentsIfNeeded(inspection, identity);

      // After each model the discard flag is read; throwing a RuntimeException is how the run
      // leaves these forEach lambdas, and the catch below turns it into -1.
      Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
        this.preloadAttachmentsIfNeeded(inspectionItem, identity);

        if (this.preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
          throw new RuntimeException("Discarding all preload jobs");
        }

      });
      // Inspection lists are handled in a second pass, after every inspection item has been
      // processed.
      Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
        inspectionItem.getInspectionLists().forEach(inspectionList -> {
          this.preloadAttachmentsIfNeeded(inspectionList, identity);

          if (this.preferencesHelper.getOrDefault(
                  PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
            throw new RuntimeException("Discarding all preload jobs");
          }

        });
      });

      // Related data is only loaded for team admins, team leaders and extended inspectors;
      // contractors only for team admins and team leaders.
      if (identity.getUser().isTeamAdmin() || identity.getUser().isTeamLeader() || identity.getUser().isTeamInspectorExtended()) {

        if (identity.getUser().isTeamAdmin() || identity.getUser().isTeamLeader()) {
          // Contractors are fetched for the whole team through the identity-scoped repository.
          List<Company> contractors = this.contractorRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
          contractors.forEach(contractor -> {
            this.preloadAttachmentsIfNeeded(contractor, identity);

            if (this.preferencesHelper.getOrDefault(
                    PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
              throw new RuntimeException("Discarding all preload jobs");
            }

          });
        }

        List<InventoryItem> inventoryItemsByCustomer = new ArrayList<>();
        // The customer company id comes from the inspection's customer contact and is wrapped in a
        // singleton list because the repository query takes a list of ids.
        var customerId = Collections.singletonList(inspection.getCustomerContact().getCompanyId());
        inventoryItemsByCustomer = this.inventoryItemRepo.getByCustomerIds(customerId, identity.getTeam().getId());

        // A null result from the repository is skipped; an empty list simply does nothing.
        if (inventoryItemsByCustomer != null) {
          inventoryItemsByCustomer.forEach(inventoryItem -> {
            this.preloadAttachmentsIfNeeded(inventoryItem, identity);

            if (this.preferencesHelper.getOrDefault(
                    PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
              throw new RuntimeException("Discarding all preload jobs");
            }

          });
        }

        // Every product of the team is preloaded, not only the products tied to this customer.
        var products = this.productRepo.getAll(identity.getTeam().getId());
        products.forEach(product -> {
          this.preloadAttachmentsIfNeeded(product, identity);

          if (this.preferencesHelper.getOrDefault(
                  PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
            throw new RuntimeException("Discarding all preload jobs");
          }

        });

        // If getSingle yields null, the single-model overload logs a warning and returns an empty
        // list; no discard check follows this step.
        Company customer = this.customerRepo
                .getScopedRepo(identity)
                .getSingle(inspection.getCustomerContact().getCompanyId(), identity.getTeam().getId());
        this.preloadAttachmentsIfNeeded(customer, identity);
      }

      // Templates are preloaded for every role, outside the role check above.
      var inspectionListTemplates = this.inspectionListTemplateRepo.getAll(identity.getTeam().getId());
      inspectionListTemplates.forEach(inspectionListTemplate -> {
        this.preloadAttachmentsIfNeeded(inspectionListTemplate, identity);

        if (this.preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
          throw new RuntimeException("Discarding all preload jobs");
        }

      });

      // The nested conditional is 1 if either flag is set and 0 otherwise. For example, with a
      // flag set, no queued jobs and no new failures, the method returns 1 instead of 0.
      int syncShouldStop = this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)
        ? 1
        : this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)
          ? 1
          : 0;

      // Returns a count of outstanding work. It adds 1 if either stop flag is set, the current
      // RUNNING, DISPATCHED and SCHEDULED preload jobs, and the failed count at the start minus
      // the failed count now. Example: no flags, 2 running, 1 dispatched, 3 scheduled, 4 failed at
      // start and 5 failed now gives 0 + 2 + 1 + 3 + (4 - 5) = 5. The result is never below 0.
      return Math.max(0, syncShouldStop +
        this.jobDataRepository.getCountByStatusAndType(
          List.of(JobData.Status.RUNNING.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name()))
        + this.jobDataRepository.getCountByStatusAndType(
          List.of(JobData.Status.DISPATCHED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name()))
        + this.jobDataRepository.getCountByStatusAndType(
          List.of(JobData.Status.SCHEDULED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name()))
        + (failedJobsAtStart
        - this.jobDataRepository.getCountByStatusAndType(
          List.of(JobData.Status.FAILED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name()))));

    } catch (RuntimeException e) {
      // Every RuntimeException raised in the try block ends up here, repository errors as well as
      // the discard signal, and all of them are reported as cancellation with -1.
      log.info("Preload cancelled: {}", e.getMessage());
      return -1; // Return -1 to indicate that preloading was cancelled
    }
  }

  /**
   * Logs the current number of attachment preload jobs in each of the RUNNING, DISPATCHED,
   * SCHEDULED and FAILED states.
   */
  public void printJobDatarepositoryInformation() {

    log.info("printJobDatarepositoryInformation");

    log.info("RUNNING: {}", this.jobDataRepository.getCountByStatusAndType(
        List.of(JobData.Status.RUNNING.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name())));
    log.info("DISPATCHED: {}", this.jobDataRepository.getCountByStatusAndType(
        List.of(JobData.Status.DISPATCHED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name())));
    log.info("SCHEDULED: {}", this.jobDataRepository.getCountByStatusAndType(
        List.of(JobData.Status.SCHEDULED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name())));
    log.info("FAILED: {}", this.jobDataRepository.getCountByStatusAndType(
        List.of(JobData.Status.FAILED.name()), List.of(JobData.Type.ATTACHMENT_PRELOAD.name())));
  }


  /**
   * Runs on the executor threads, one call per candidate. It returns early when discarding is on,
   * when the file is already stored or a job is already active, when the storage service finds the
   * file by its remote path for the user, or when a smaller image variant can be derived locally;
   * only when all of these fail does it schedule a download job.
   */
  protected void schedulePreloadIfNeeded(PreloadCandidate candidate) {
    if (this.preferencesHelper.getOrDefault(
        PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false)) {
      return;
    }

    // Check if the attachment is already downloaded or a preload job is already scheduled
    var attachment = candidate.getAttachment();
    var storageData = this.getAttachmentStorageData(attachment, candidate.getSize());
    // Both conditions must hold: the file is not present locally and no scheduled, dispatched or
    // running job exists for the same size variant.
    if (!(storageData != null && this.storageService.fileExists(storageData)) &&
        !this.hasScheduledOrRunningPreloadJob(attachment, candidate.getSize())) {

      // A second lookup by remote path and user; a non-null result ends the method without
      // scheduling a job.
      storageData = this.storageService.checkIfFileExistsAndCreateStorageData(
          attachment.getRemotePathBasedOnSizeVariant(candidate.getSize()),
          candidate.getUserId());

      if (storageData != null) {
        return;
      }

      // Try to create the size variant version from original file, then store it
      if ((attachment.isImage()) &&
          ((candidate.getSize() == SizeVariant.THUMBNAIL) || (candidate.getSize() == SizeVariant.COMPRESSED))) {

        // The original remote path and both generated variant paths are passed; the result only
        // counts if a file for it actually exists.
        StorageData createdFromParentStorageData =
            this.storageService.tryToCreateSizeVariant(attachment.getRemotePath(),
                attachment.generateCompressedRemotePath(),
                attachment.generateThumbnailRemotePath(),
                candidate.getSize(),
                candidate.getUserId());

        if (createdFromParentStorageData != null && this.storageService.fileExists(createdFromParentStorageData)) {
          return;
        }
      }

      // Reached only when every local option above has failed.
      this.attachmentPreloadJobScheduler.scheduleAttachmentPreloadJob(candidate);
    }
  }


  // Busy-waits until no attachment is loading anymore or the timeout has passed.
  public void spinWaitForLoadingWithTimeout(List<Attachment> attachments, int timeoutMillis) {
    // The deadline is computed once. Each spin re-checks every attachment against storage and the
    // job repository. The method returns either when loading has settled or when time runs out,
    // and does not say which. With timeoutMillis 0 the status is checked once and the loop then
    // exits.
    long timeout = System.currentTimeMillis() + timeoutMillis;
    while (this.isLoading(attachments) && (System.currentTimeMillis() < timeout)) {
      Thread.onSpinWait();
    }
  }

  /**
   * Anything other than PRELOADED or PRELOAD_FAILED counts as loading, including PRELOAD_NEEDED
   * and PRELOAD_SCHEDULED_BUT_OFFLINE, so a wait while offline lasts until the timeout. Statuses
   * are checked at the full size.
   */
  private boolean isLoading(List<Attachment> attachments) {
    for (Attachment attachment : attachments) {
      var status = this.checkPreloadStatus(attachment);
      if (status != PreloadStatus.PRELOADED && status != PreloadStatus.PRELOAD_FAILED) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check if the given attachment has a scheduled or running preload job.
   */
  protected boolean hasScheduledOrRunningPreloadJob(Attachment attachment) {
    return hasScheduledOrRunningPreloadJob(attachment, SizeVariant.FULL);
  }

  /**
   * Jobs are tagged with the remote path of the size variant, so each variant of one attachment is
   * tracked separately; a match in any of the three active states counts.
   */
  protected boolean hasScheduledOrRunningPreloadJob(Attachment attachment, SizeVariant size) {
    return this.jobDataRepository
        .findFirstByStatusInAndTypeInAndTagOrderByIdDesc(
            List.of(JobData.Status.SCHEDULED.name(), JobData.Status.DISPATCHED.name(), JobData.Status.RUNNING.name()),
            List.of(JobData.Type.ATTACHMENT_PRELOAD.name()),
            attachment.getRemotePathBasedOnSizeVariant(size))
        .isPresent();
  }

  /**
   * True when any failed preload job carries the remote path of this size variant as its tag.
   */
  protected boolean hasFailedPreloadJob(Attachment attachment, SizeVariant size) {
    return this.jobDataRepository
        .findFirstByStatusInAndTypeInAndTagOrderByIdDesc(
            List.of(JobData.Status.FAILED.name()),
            List.of(JobData.Type.ATTACHMENT_PRELOAD.name()),
            attachment.getRemotePathBasedOnSizeVariant(size))
        .isPresent();
  }

  protected StorageData getAttachmentStorageData(Attachment attachment) {
    return this.getAttachmentStorageData(attachment, SizeVariant.FULL);
  }

  /**
   * Splits the size-specific remote path and looks it up under the "uploaded_files" root. For
   * example, "a/b/photo.jpg" becomes the directory "a/b", the name "photo" and the extension
   * "jpg".
   */
  protected StorageData getAttachmentStorageData(Attachment attachment, SizeVariant size) {
    var remotePath = attachment.getRemotePathBasedOnSizeVariant(size);
    var directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
    var fileName = FilenameUtils.getBaseName(remotePath);
    var fileExtension = FilenameUtils.getExtension(remotePath);

    return this.storageService.getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension);
  }

  /**
   * Final dependencies are injected through the constructor; preferencesHelper is injected
   * separately into its field after construction.
   */
  public PreloadService(final StorageService storageService, final ConnectivityMonitor connectivityMonitor,
      final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
      final FileAttachmentServiceHelper fileAttachmentServiceHelper, final JobDataRepository jobDataRepository,
      final AttachmentPreloadJobScheduler attachmentPreloadJobScheduler,
      final CompanyPreloadCandidatesFactory companyPreloadCandidatesFactory,
      final InspectionPreloadCandidateFactory inspectionPreloadCandidateFactory,
      final InspectionItemPreloadCandidatesFactory inspectionItemPreloadCandidatesFactory,
      final InspectionListPreloadCandidateFactory inspectionListPreloadCandidateFactory,
      final InspectionListTemplatePreloadCandidatesFactory inspectionListTemplatePreloadCandidatesFactory,
      final InventoryItemPreloadCandidatesFactory inventoryItemPreloadCandidatesFactory,
      final ProductPreloadCandidateFactory productPreloadCandidateFactory,
      final CMUInspectionPreloadCandidateFactory cmuInspectionPreloadCandidateFactory,
      final CMUInspectionItemPreloadCandidateFactory cmuInspectionItemPreloadCandidateFactory,
      final CMUInspectionListPreloadCandidateFactory cmuInspectionListPreloadCandidateFactory,
      final InventoryItemRepository inventoryItemRepo, final ProductRepository productRepo,
      final ContractorRepository contractorRepo, final CustomerRepository customerRepo,
      final InspectionListTemplateRepository inspectionListTemplateRepo) {
    this.storageService = storageService;
    this.connectivityMonitor = connectivityMonitor;
    this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
    this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
    this.jobDataRepository = jobDataRepository;
    this.attachmentPreloadJobScheduler = attachmentPreloadJobScheduler;
    this.companyPreloadCandidatesFactory = companyPreloadCandidatesFactory;
    this.inspectionPreloadCandidateFactory = inspectionPreloadCandidateFactory;
    this.inspectionItemPreloadCandidatesFactory = inspectionItemPreloadCandidatesFactory;
    this.inspectionListPreloadCandidateFactory = inspectionListPreloadCandidateFactory;
    this.inspectionListTemplatePreloadCandidatesFactory = inspectionListTemplatePreloadCandidatesFactory;
    this.inventoryItemPreloadCandidatesFactory = inventoryItemPreloadCandidatesFactory;
    this.productPreloadCandidateFactory = productPreloadCandidateFactory;
    this.cmuInspectionPreloadCandidateFactory = cmuInspectionPreloadCandidateFactory;
    this.cmuInspectionItemPreloadCandidateFactory = cmuInspectionItemPreloadCandidateFactory;
    this.cmuInspectionListPreloadCandidateFactory = cmuInspectionListPreloadCandidateFactory;
    this.inventoryItemRepo = inventoryItemRepo;
    this.productRepo = productRepo;
    this.contractorRepo = contractorRepo;
    this.customerRepo = customerRepo;
    this.inspectionListTemplateRepo = inspectionListTemplateRepo;
  }

  /**
   * PRELOAD_NEEDED is the fallback answer of the single-attachment status check, and
   * PRELOAD_FAILED is treated as finished by both the aggregate check and the wait loop.
   */
  public enum PreloadStatus {
    PRELOAD_NEEDED,
    PRELOAD_SCHEDULED_BUT_OFFLINE,
    PRELOADING,
    PRELOADED,
    PRELOAD_FAILED,
  }
}
