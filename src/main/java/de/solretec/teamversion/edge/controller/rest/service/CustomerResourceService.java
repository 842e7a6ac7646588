/*
 * Serves the team-scoped customer endpoints: lookup, counts, paging, hierarchy, create, update,
 * copy, delete, CSV import, logo download and attachment repair. Each public method reads the team
 * id from the Identity, usually loads through a repository returned by getScopedRepo(identity),
 * and reports results and expected failures as ResponseEntity values built by
 * CustomerResponseFactory. Before a create or update, a new parent link is checked by walking the
 * parent chain so that no cycle can form. Remote logo upload or delete jobs are scheduled only
 * after the company has been saved or destroyed. Deletion is refused while children outside the
 * deleted set remain, and, unless forced, while inventory items still reference the customers.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.CsvImportHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.controller.rest.request.CompanyImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.CompanyStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CopyCustomerRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.CustomerHierarchyNode;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.rest.response.factory.CustomerResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.BusinessUtils;
import de.solretec.teamversion.edge.controller.rest.service.helper.CompanyServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentRepairHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.PreloadResponseHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.CompanyMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.common.SinglePage;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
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
public class CustomerResourceService {
   private static final Logger log = LoggerFactory.getLogger(CustomerResourceService.class);
   /**
    * Caps how many dependent inventory items are named in the warning details built by destroy and
    * destroyMany; the translated warning still receives the full item count.
    */
   protected static final int INVENTORY_ITEMS_DEPENDENCIES_LIMIT = 10;
   /**
    * Used both directly and through getScopedRepo(identity); the parent validation, the child
    * lookups in the delete methods, the hierarchy id expansion and the CSV import call it directly
    * and pass the team id themselves.
    */
   protected final CustomerRepository customerRepo;
   protected final InventoryItemRepository inventoryItemRepo;
   protected final InventoryItemServiceHelper inventoryItemServiceHelper;
   protected final CsvImportHelper csvImportHelper;
   protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
   protected final CompanyServiceHelper companyServiceHelper;
   protected final StorageService storageService;
   protected final RemoteFileJobScheduler remoteFileJobScheduler;
   protected final PreloadService preloadService;
   protected final I18nHelper i18n;
   protected final AttachmentCopyService attachmentCopyService;
   protected final MissingAttachmentRepairHelper missingAttachmentRepairHelper;

   /**
    * Loads one customer through the identity-scoped repository for the caller's team; a null
    * result becomes the not-found response rather than an exception.
    */
   public ResponseEntity<?> get(String id, Identity identity) {
    CustomerRepository repository = customerRepo.getScopedRepo(identity);
    Company customer = repository.getSingle(id, identity.getTeam().getId());

    return customer == null
        ? CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale())
        : CustomerResponseFactory.getTeamCustomerFoundResponse(customer, identity.getLocale());
}
   /**
    * With a non-blank hierarchyMode, the id is expanded into the set of related customer ids
    * chosen by that mode, and items are counted across all of them; with a blank or null mode only
    * the given id is counted. No existence check is made, so an unknown id yields a count response
    * rather than not-found.
    */
   public ResponseEntity<?> getInventoryItemsCount(String id, String hierarchyMode, Identity identity) {
    Long teamId = identity.getTeam().getId();
    List<String> customerIds = Strings.isNotBlank(hierarchyMode)
        ? customerRepo.getRelevantCustomerIds(id, CustomerHierarchyMode.fromValue(hierarchyMode), teamId)
        : List.of(id);
    Map<String, Object> responseBody = Map.of("inventory_items_count", inventoryItemRepo.getCountByCustomerIds(customerIds, teamId));
    return CustomerResponseFactory.getTeamCustomerInventoryItemsCountResponse(responseBody, identity.getLocale());
}

   public ResponseEntity<?> getAll(Identity identity) {
      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      List<Company> customers = repository.getAll(identity.getTeam().getId());
      return CustomerResponseFactory.getTeamCustomersFoundResponse(customers, identity.getLocale());
   }

   /**
    * The repository builds the whole tree rooted at the given id; a null root means the customer
    * was not found for this team.
    */
   public ResponseEntity<?> getHierarchy(String id, Identity identity) {
    CustomerRepository repository = customerRepo.getScopedRepo(identity);
    CustomerHierarchyNode root = repository.getHierarchyTree(id, identity.getTeam().getId());

    return root == null
        ? CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale())
        : CustomerResponseFactory.getTeamCustomerHierarchyFoundResponse(root, identity.getLocale());
}

   /**
    * The hierarchy filter derived from the paging params is passed as an extra where clause. When
    * singlePage is true the page result is wrapped in SinglePage before the response is built,
    * otherwise the full paginator result is returned. highlight is forwarded to the repository
    * unchanged.
    */
   public ResponseEntity<?> getPaginated(PaginatorParams params, Identity identity, boolean singlePage, boolean highlight) {
      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      Long teamId = identity.getTeam().getId();

      Expression additionalWheres = repository.buildHierarchyFilter(params, teamId);
      PaginatorTyped<Company> paginatedResult = repository.getPaginated(params, teamId, additionalWheres, null, highlight);

      Object result = singlePage ? new SinglePage<>(paginatedResult) : paginatedResult;

      return CustomerResponseFactory.getTeamCustomersFoundResponse(result, identity.getLocale());
   }

   /**
    * Returns null when the parent link is acceptable, otherwise the error response to send. The
    * checks run in order: a blank parent is always allowed, a customer naming itself is a cycle,
    * an unknown parent is rejected, and finally the chain above the parent is searched for the
    * current customer. store passes a null current id, so only the first three checks apply to new
    * customers.
    */
   private ResponseEntity<?> validateParentCustomer(String currentCustomerId, String parentCustomerId, Long teamId, Identity identity) {
    if (StringUtils.isBlank(parentCustomerId)) {
        return null;
    }

    if (parentCustomerId.equals(currentCustomerId)) {
        return CustomerResponseFactory.getTeamCustomerParentCycleResponse(identity.getLocale());
    }

    Company parent = customerRepo.getSingle(parentCustomerId, teamId);
    if (parent == null) {
        return CustomerResponseFactory.getTeamCustomerParentNotFoundResponse(identity.getLocale());
    }

    // Example: C's parent is B and B's parent is A; updating A to have parent C walks C, then B,
    // then A, finds A and reports a cycle.
    if (currentCustomerId != null && isAncestorOrSelf(currentCustomerId, parent, teamId)) {
        return CustomerResponseFactory.getTeamCustomerParentCycleResponse(identity.getLocale());
    }

    return null;
}
 /**
  * Walks upward from startingParent, loading each ancestor by its parentCustomerId, and returns
  * true as soon as customerId appears on the chain, including at startingParent itself. One
  * repository read is made per ancestor after the first. The visited set ends the walk on a loop
  * that already exists in the data; such a loop does not contain customerId, since that would have
  * returned true first.
  */
 private boolean isAncestorOrSelf(String customerId, Company startingParent, Long teamId) {
    Set<String> visited = new HashSet<>();
    Company current = startingParent;

    while (current != null) {
        if (!visited.add(current.getId())) {
            // stop when the parent chain loops back on itself
            return false;
        }

        if (customerId.equals(current.getId())) {
            return true;
        }

        // A blank parent id ends the chain normally; an id that no longer resolves makes getSingle
        // return null, which also ends the loop with false.
        String nextId = current.getParentCustomerId();
        current = StringUtils.isBlank(nextId)
            ? null
            : customerRepo.getSingle(nextId, teamId);
    }

    return false;
}

   /**
    * Validates the parent before mapping, so an invalid parent is rejected without creating
    * anything. The logo attachment is built and set before save so that the stored document
    * already references it.
    */
   public ResponseEntity<?> store(CompanyStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
      ResponseEntity<?> validationError = validateParentCustomer(null, storeRequest.getParentCustomerId(), identity.getTeam().getId(), identity);
      if (validationError != null) return validationError;

      Company customer = CompanyMapper.toCouchbaseModel(storeRequest, Company.Type.CUSTOMER, identity);

      if (logoFile != null) {
         LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, customer, identity);
         customer.setLogo(logoAttachment);
      }

      Company savedCustomer = customerRepo.getScopedRepo(identity).save(customer);
      // Scheduled after save so the upload job is handed the persisted company returned by the
      // repository.
      remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedCustomer.getLogo(), savedCustomer);

      return CustomerResponseFactory.getTeamCustomerCreatedResponse(savedCustomer, identity.getLocale());
   }

   /**
    * synchronized serialises calls to update on this service bean, so the read, merge and save of
    * one update cannot interleave with another update made through the same instance. The
    * existence check runs before parent validation, so an unknown id always gives not-found.
    * Remote jobs are gathered as Runnables and only run after save and change tracking have
    * completed.
    */
   public synchronized ResponseEntity<?> update(CompanyStoreRequest storeRequest, MultipartFile logoFile, Identity identity) {
      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      Company existingCustomer = repository.getSingle(storeRequest.getId(), identity.getTeam().getId());

      if (existingCustomer == null) {
         return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
      }

      // The existing id is passed so that the ancestor walk can reject a parent that lies below
      // this customer.
      ResponseEntity<?> validationError = validateParentCustomer(existingCustomer.getId(), storeRequest.getParentCustomerId(), identity.getTeam().getId(), identity);
      if (validationError != null) return validationError;

      Company updatedCustomer = CompanyMapper.merge(storeRequest, existingCustomer);

      List<Runnable> schedules = new ArrayList<>();

      // A new file counts as removing the old logo as well: the previous attachment is detached
      // and its remote delete job queued even when shouldRemoveLogo is false.
      if (storeRequest.shouldRemoveLogo() || logoFile != null) {
         LogoAttachment logoAttachment = updatedCustomer.removeLogo();

         schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment));
      }

      if (logoFile != null) {
         LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(logoFile, updatedCustomer, identity);
         updatedCustomer.setLogo(logoAttachment);

         schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachment, updatedCustomer));
      }

      // Change tracking compares the merged company with the one loaded at the start of the call.
      Company savedCustomer = repository.save(updatedCustomer);
      companyServiceHelper.trackChanges(updatedCustomer, existingCustomer);

      // Jobs run in the order they were added, so the old logo's delete job is scheduled before
      // the new logo's upload job.
      schedules.forEach(Runnable::run);

      return CustomerResponseFactory.getTeamCustomerUpdatedResponse(savedCustomer, identity.getLocale());
   }

   /**
    * Attachments are first preloaded at full size and waited on for at most the configured
    * timeout. Their loading status and the request's missing-attachment policy then decide through
    * PreloadResponseHelper whether the copy stops with an error response. Only after that is the
    * company copied, with its logo duplicated through an AttachmentCopyHelper owned by the
    * caller's team.
    */
   public ResponseEntity<?> copy(String id, Identity identity, CopyCustomerRequest request) {
      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      Company existingCustomer = repository.getSingle(id, identity.getTeam().getId());

      if (existingCustomer == null) {
         return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
      }

      List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(existingCustomer, SizeVariant.FULL, false, identity);
      preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);

      LoadingStatus loadingStatus = preloadService.getLoadingStatus(attachments);
      // The callback supplies a response only for logo attachments; for any other attachment type
      // it returns null and leaves the outcome to PreloadResponseHelper.
      ResponseEntity<?> response = PreloadResponseHelper.getResponse(loadingStatus, request.getMissingAttachmentPolicy(), identity, (attachment) -> {
         if (attachment instanceof LogoAttachment) {
            return CustomerResponseFactory.getTeamCustomerCopyFailedDueToMissingFileResponse(
                    Attachment.DocumentFileType.CUSTOMER_LOGO.getValue(),
                     identity.getLocale()
             );
         }

         return null;
      });
      // A non-null response means the preload check decided against copying, and nothing has been
      // saved at this point.
      if (response != null) return response;

      Company copiedCustomer = CompanyMapper.copy(existingCustomer, identity);
       // The helper is given the same loading status computed above, so attachment copying sees
       // the same loaded or missing state as the policy check.
       AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
               copiedCustomer.getEloquentType(),
               identity,
               Owner.from(identity.getTeam()),
               request.getMissingAttachmentPolicy(),
               loadingStatus
       );

      // Consumers are used instead of Runnables because the upload job must receive the company
      // returned by save, which only exists after the save below.
      List<Consumer<Company>> schedules = new ArrayList<>();

      if (existingCustomer.hasLogo()) {
          LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingCustomer.getLogo());

          copiedCustomer.setLogo(logoAttachmentCopy);

          schedules.add(customer -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, customer));
      }

      Company savedCustomer = repository.save(copiedCustomer);
      schedules.forEach(schedule -> schedule.accept(savedCustomer));

      return CustomerResponseFactory.getTeamCustomerCopiedResponse(savedCustomer, identity.getLocale());
   }

   /**
    * The team-admin check comes before the lookup, so a non-admin gets the forbidden response even
    * for an unknown id.
    */
   public ResponseEntity<?> repairAttachments(String id, Identity identity) {
      if (!identity.getUser().isTeamAdmin()) {
         return CommonResponseFactory.getAttachmentsRepairForbiddenResponse(identity.getLocale());
      }

      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      Company customer = repository.getSingle(id, identity.getTeam().getId());
      if (customer == null) {
         return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
      }

      return missingAttachmentRepairHelper.repairAttachments(customer, identity);
   }

   /**
    * Checks run in order: the customer must exist, it must have no child customers, and unless
    * forceDelete is set it must have no inventory items. Child customers block deletion even when
    * forced. A forced delete removes the linked items together with their attachments before the
    * customer is destroyed and its logo's remote delete job is scheduled.
    */
   public ResponseEntity<?> destroy(String id, Identity identity, boolean forceDelete) {
    Long teamId = identity.getTeam().getId();

    CustomerRepository repository = customerRepo.getScopedRepo(identity);
    Company existingCustomer = repository.getSingle(id, teamId);
    if (existingCustomer == null) {
        return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
    }

      // Children are found by matching parent_customer_id against this customer's id within the
      // team.
      List<Company> childCustomers = customerRepo.getAll(
              teamId,
              Aliased.Expression.property("parent_customer_id").equalTo(Expression.string(existingCustomer.getId()))
      );
      if (!childCustomers.isEmpty()) {
          return CustomerResponseFactory.getTeamCustomerHasChildrenResponse(identity.getLocale());
      }

    List<InventoryItem> associatedInventoryItems = inventoryItemRepo.getByCustomerIds(List.of(existingCustomer.getId()), teamId);

    if (!forceDelete && !associatedInventoryItems.isEmpty()) {
        String details = BusinessUtils.generateInventoryItemsDependenciesDescription(
                associatedInventoryItems,
                INVENTORY_ITEMS_DEPENDENCIES_LIMIT,
                i18n,
                identity.getLocale()
        );

        // The message receives the total item count plus a details string capped at
        // INVENTORY_ITEMS_DEPENDENCIES_LIMIT entries; with 25 items, for example, the count is 25
        // and the details are built with a limit of 10.
        String description = i18n.translate(
                "api.item_has_inventory_items_dependencies_warning",
                new Object[]{associatedInventoryItems.size(), details},
                identity.getLocale()
        );

        return CustomerResponseFactory.getTeamCustomerHasDependenciesResponse(description, identity.getLocale());
    }

    inventoryItemServiceHelper.destroyWithAttachments(associatedInventoryItems, identity);
    repository.destroy(existingCustomer, identity.getUser().getId());
    // The logo is read from the customer loaded before the destroy call, and the delete job is
    // scheduled after the customer is gone.
    remoteFileJobScheduler.scheduleRemoteDeleteFileJob(existingCustomer.getLogo());

    return CustomerResponseFactory.getTeamCustomerDeletedResponse(identity.getLocale());
}

   /**
    * Works like destroy but over a batch: the checks run for the whole set, so the batch is
    * rejected as a unit instead of deleting part of it.
    */
   public ResponseEntity<?> destroyMany(List<String> ids, Identity identity, boolean forceDelete) {
    Long teamId = identity.getTeam().getId();

    CustomerRepository repository = customerRepo.getScopedRepo(identity);
    List<Company> existingCustomers = repository.getMany(ids, identity.getTeam().getId());

    // If the repository returns fewer customers than ids were requested, the whole batch is
    // reported as not found.
    if (existingCustomers.size() != ids.size()) {
        return CustomerResponseFactory.getTeamCustomersNotFoundResponse(identity.getLocale());
    }

      List<String> existingCustomerIds = existingCustomers.stream().map(Company::getId).toList();
      Expression[] parentIdsExpressions = existingCustomerIds.stream().map(Expression::string).toArray(Expression[]::new);
      // A child is acceptable only if it is in the batch itself. Example: deleting A and B where
      // B's parent is A passes, while deleting A alone fails because B would remain with a deleted
      // parent.
      boolean hasChildOutsideBatch = customerRepo.getAll(
                      teamId,
                      Aliased.Expression.property("parent_customer_id").in(parentIdsExpressions)
              ).stream()
              .anyMatch(child -> !existingCustomerIds.contains(child.getId()));

      if (hasChildOutsideBatch) {
          return CustomerResponseFactory.getTeamCustomerHasChildrenResponse(identity.getLocale());
      }

   // Items are gathered across all customers in the batch, so the warning count and details cover
   // the whole set.
   List<InventoryItem> associatedInventoryItems = inventoryItemRepo.getByCustomerIds(
           existingCustomerIds,
           teamId
   );

   if (!forceDelete && !associatedInventoryItems.isEmpty()) {
       String details = BusinessUtils.generateInventoryItemsDependenciesDescription(
               associatedInventoryItems,
               INVENTORY_ITEMS_DEPENDENCIES_LIMIT,
               i18n,
               identity.getLocale()
       );

       String description = i18n.translate(
               "api.item_has_inventory_items_dependencies_warning",
               new Object[]{associatedInventoryItems.size(), details},
               identity.getLocale()
       );

       return CustomerResponseFactory.getTeamCustomersHaveDependenciesResponse(description, identity.getLocale());
   }

   // Inventory items are removed first; then each customer is destroyed and its logo delete job
   // scheduled, in the order getMany returned them.
   inventoryItemServiceHelper.destroyWithAttachments(associatedInventoryItems, identity);

    existingCustomers.forEach(customer -> {
        repository.destroy(customer, identity.getUser().getId());
        remoteFileJobScheduler.scheduleRemoteDeleteFileJob(customer.getLogo());
    });

    return CustomerResponseFactory.getTeamCustomersDeletedResponse(identity.getLocale());
}

   /**
    * Parses the CSV, maps each row to an import request, enforces the row limit, validates, then
    * saves one customer per row through the injected repository. Any exception while parsing or
    * mapping is logged with its message only and turned into the invalid-file response.
    */
   public ResponseEntity<?> importFromCsvFile(MultipartFile csvFile, Identity identity) {
      List<CompanyImportRequest> importRequestModels;

      try {
         importRequestModels = csvImportHelper.parse(csvFile)
             .stream()
             .map(CompanyMapper::toImportRequest)
             .toList();
      } catch (Exception e) {
         log.error("Could not map CSV file: {}", e.getMessage());
         return CustomerResponseFactory.getTeamCustomersImportFileInvalidResponse(identity.getLocale());
      }

      // A count of 1001 or more is rejected, so exactly 1000 rows are still accepted; the same
      // 1000 is passed as the message argument.
      if (importRequestModels.stream().count() >= 1000 + 1) {
         String description = i18n.translate("api.team_customers_import_file_row_limit_reached", new Object[]{1000}, identity.getLocale());

         return CustomerResponseFactory.getTeamCustomersImportFileRowLimitReachedResponse(description, identity.getLocale());
      }

      // Runs before any row is saved; whatever it returns is not used by this method.
      csvImportHelper.validate(importRequestModels, identity.getLocale());

      List<Company> importedCompanies = importRequestModels.stream()
          .map(importRequest -> CompanyMapper.toCouchbaseModel(importRequest, Company.Type.CUSTOMER, identity))
          .map(customerRepo::save)
          .toList();

      return CustomerResponseFactory.getTeamCustomersImportedResponse(importedCompanies, importedCompanies.size(), identity.getLocale());
   }

   /**
    * Resolves the customer, then the logo's storage data at the requested size, fetching it if
    * needed with the original request and uri. The file is streamed with the stored content type.
    * A missing logo, null storage data and any exception during retrieval all map to the same
    * has-no-logo response, with the exception message logged as a warning.
    */
   public ResponseEntity<?> downloadLogo(String id, Identity identity, SizeVariant size, RequestEntity<?> originalRequest, String uri) {
      CustomerRepository repository = customerRepo.getScopedRepo(identity);
      Company customer = repository.getSingle(id, identity.getTeam().getId());

      if (customer == null) {
         return CustomerResponseFactory.getTeamCustomerNotFoundResponse(identity.getLocale());
      }

      if (!customer.hasLogo()) {
         return CustomerResponseFactory.getTeamCustomerHasNoLogoResponse(identity.getLocale());
      } else {
         try {
            StorageData storageData = logoAttachmentServiceHelper.getOrDownloadAttachmentStorageData(customer.getLogo(), originalRequest, size, uri, identity);

            if (storageData == null) {
               return CustomerResponseFactory.getTeamCustomerHasNoLogoResponse(identity.getLocale());
            }

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", storageData.getFileContentType());
            FileSystemResource content = storageService.getFile(storageData);

            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
         } catch (Exception e) {
            log.warn(e.getMessage());

            return CustomerResponseFactory.getTeamCustomerHasNoLogoResponse(identity.getLocale());
         }
      }
   }

   /**
    * Receives every collaborator through this single constructor, which Spring uses for injection;
    * all fields are final and set once here.
    */
   public CustomerResourceService(final CustomerRepository customerRepo, final InventoryItemRepository inventoryItemRepo, final InventoryItemServiceHelper inventoryItemServiceHelper, final CsvImportHelper csvImportHelper, final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final CompanyServiceHelper companyServiceHelper, final StorageService storageService, final RemoteFileJobScheduler remoteFileJobScheduler, final PreloadService preloadService, final I18nHelper i18n, final AttachmentCopyService attachmentCopyService, final MissingAttachmentRepairHelper missingAttachmentRepairHelper) {
      this.customerRepo = customerRepo;
      this.inventoryItemRepo = inventoryItemRepo;
      this.inventoryItemServiceHelper = inventoryItemServiceHelper;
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
