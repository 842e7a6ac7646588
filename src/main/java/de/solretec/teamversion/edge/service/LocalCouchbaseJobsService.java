/*
 * Fetches maintenance jobs for the local Couchbase store from the remote backend and applies them
 * for the given identity. checkRemoteForLocalCouchbaseJobs calls getLocalDocumentJobsFromRemote,
 * which sends a bearer-authenticated GET and turns request failures into null. It then hands a
 * non-empty job list to runJobsForLocalCouchbase, which dispatches each job by its type string.
 * The handled type rewrites one document's creator to the identity's user email in
 * fixWrongCreatorForDocumentId, which picks the repository from a marker substring of the document
 * id. Failures are logged per job, so one bad job does not stop the rest.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.TextTemplate;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.TextTemplateRepository;
import de.solretec.teamversion.edge.service.response.LocalCouchbaseJobsRemoteResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class LocalCouchbaseJobsService {

    private static final Logger log = LoggerFactory.getLogger(LocalCouchbaseJobsService.class);

    /**
     * One repository per document type handled by fixWrongCreatorForDocumentId; the customer and
     * contractor repositories both return Company documents, so an id containing the companies
     * marker may be found in either.
     */
    protected final ContractorRepository contractorRepo;
    protected final CustomerRepository customerRepo;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final ProductRepository productRepo;
    protected final TextTemplateRepository textTemplateRepo;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    /**
     * The two helpers are used only for inspection items and inspection lists, where they run on
     * the loaded entity before it is saved.
     */
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final AssessmentListRepository assessmentListRepo;
    /**
     * Used for the single remote jobs request; exceptions from it are caught and turned into a
     * null result.
     */
    protected final RestTemplate shortTimeoutRestTemplate;


    /**
     * Returns without action when the response is null, has no data, or has an empty list, so an
     * unreachable backend looks the same as having no jobs. The catch covers the
     * IllegalArgumentException thrown for a null identity; exceptions from individual jobs do not
     * reach it because runJobsForLocalCouchbase catches them per job.
     */
    public void checkRemoteForLocalCouchbaseJobs(final Identity identity) {
        log.info("Checking remote for local couchbase jobs");
        try {
            final LocalCouchbaseJobsRemoteResponse localCouchbaseJobsRemoteResponse = getLocalDocumentJobsFromRemote(identity);
            if (localCouchbaseJobsRemoteResponse == null ||
                    localCouchbaseJobsRemoteResponse.getData() == null ||
                    localCouchbaseJobsRemoteResponse.getData().isEmpty()) {
                return;
            }
            runJobsForLocalCouchbase(localCouchbaseJobsRemoteResponse.getData(), identity);
        } catch (IllegalArgumentException e) {
            log.error("Error checking remote for local couchbase jobs", e);
        }
    }

    /**
     * Runs jobs in list order, each in its own try, so an exception is logged and the loop
     * continues with the next job. This includes the IllegalArgumentException for a job without
     * documentId.
     */
    private void runJobsForLocalCouchbase(final List<LocalCouchbaseJobsRemoteResponse.JobsData> jobsData, final Identity identity) {
        if (jobsData == null || jobsData.isEmpty()) {
            return;
        }
        jobsData.forEach(job -> {
            try {
                // Switching on a null job type throws NullPointerException, which the surrounding
                // catch logs like any other failure.
                switch (job.getJobType()) {
                    case "set_creator_to_active_user":
                        fixWrongCreatorForDocumentId(job.getDocumentId(), identity);
                        break;
                    // Unrecognised job types are only logged at warn level and are not counted as
                    // errors.
                    default:
                        log.warn("Unknown job type: {}", job.getJobType());
                }
            } catch (final Exception e) {
                log.error("Error running job: {}", job.getJobType(), e);
            }
        });
    }


    private void fixWrongCreatorForDocumentId(final String documentId, final Identity identity) {
        if (documentId == null || identity == null) {
            throw new IllegalArgumentException("Missing required params");
        }

        // Both keep these initial values when no save happens, and both are reported in the
        // closing log line.
        boolean creatorChanged = false;
        String oldCreator = null;
        // The customer repository is tried first and the contractor repository only if that
        // returns null; isCustomer records which one found the document, so it is saved back to
        // the same repository.
        if (documentId.contains("companies::")) {
            boolean isCustomer = true;
            Company company = customerRepo.getSingle(documentId, identity);
            if (company == null) {
                isCustomer = false;
                company = contractorRepo.getSingle(documentId, identity);
            }
            if (company != null && company.getCreator() != null && !company.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = company.getCreator();
                company.setCreator(identity.getUser().getEmail());
                if (isCustomer) {
                    customerRepo.save(company);
                } else {
                    contractorRepo.save(company);
                }
                creatorChanged = true;
            }
        }
        else if (documentId.contains("inventory_items::")) {
            // This branch and the ones after it load by id, apply the same creator check, and save
            // through their own repository.
            final InventoryItem inventoryItem = inventoryItemRepo.getSingle(documentId, identity);
            if (inventoryItem != null && inventoryItem.getCreator() != null
                    && !inventoryItem.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = inventoryItem.getCreator();
                inventoryItem.setCreator(identity.getUser().getEmail());
                inventoryItemRepo.save(inventoryItem);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("products::")) {
            final Product product = productRepo.getSingle(documentId, identity);
            if (product != null && product.getCreator() != null
                    && !product.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = product.getCreator();
                product.setCreator(identity.getUser().getEmail());
                productRepo.save(product);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("text_templates::")) {
            final TextTemplate textTemplate = textTemplateRepo.getSingle(documentId, identity);
            if (textTemplate != null && textTemplate.getCreator() != null
                    && !textTemplate.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = textTemplate.getCreator();
                textTemplate.setCreator(identity.getUser().getEmail());
                textTemplateRepo.save(textTemplate);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("inspection_list_templates::")) {
            final InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(documentId, identity);
            if (inspectionListTemplate != null && inspectionListTemplate.getCreator() != null
                    && !inspectionListTemplate.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = inspectionListTemplate.getCreator();
                inspectionListTemplate.setCreator(identity.getUser().getEmail());
                inspectionListTemplateRepo.save(inspectionListTemplate);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("inspections::")) {
            final Inspection inspection = inspectionRepo.getSingle(documentId, identity);
            if (inspection != null && inspection.getCreator() != null
                    && !inspection.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = inspection.getCreator();
                inspection.setCreator(identity.getUser().getEmail());
                inspectionRepo.save(inspection);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("inspection_items::")) {
            final InspectionItem inspectionItem = inspectionItemRepo.getSingle(documentId, identity);
            if (inspectionItem != null && inspectionItem.getCreator() != null
                    && !inspectionItem.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = inspectionItem.getCreator();
                // The helper is run on the loaded item before the creator is changed and the item
                // is saved.
                inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);
                inspectionItem.setCreator(identity.getUser().getEmail());
                inspectionItemRepo.save(inspectionItem);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("inspection_lists::")) {
            final InspectionList inspectionList = inspectionListRepo.getSingle(documentId, identity);
            if (inspectionList != null && inspectionList.getCreator() != null
                    && !inspectionList.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = inspectionList.getCreator();
                // The helper is run on the loaded list before the creator is changed and the list
                // is saved.
                inspectionListServiceHelper.resolveRelationships(inspectionList, identity);
                inspectionList.setCreator(identity.getUser().getEmail());
                inspectionListRepo.save(inspectionList);
                creatorChanged = true;
            }
        }
        else if (documentId.contains("assessment_lists::")) {
            final AssessmentList assessmentList = assessmentListRepo.getSingle(documentId, identity);
            if (assessmentList != null && assessmentList.getCreator() != null
                    && !assessmentList.getCreator().equalsIgnoreCase(identity.getUser().getEmail())) {
                oldCreator = assessmentList.getCreator();
                assessmentList.setCreator(identity.getUser().getEmail());
                assessmentListRepo.save(assessmentList);
                creatorChanged = true;
            }
        } else {
            log.info("document type not implemented!");
        }
        // Logged for every id that gets past the parameter check, including skipped and
        // unknown-type ids; in those cases creatorChanged is false and oldCreator is null.
        log.info("fixWrongCreatorForDocumentId for documentId: {}, " +
                        "creatorChanged: {}, " +
                        "oldCreator: {}, " +
                        "newCreator; {}",
                documentId,
                creatorChanged,
                oldCreator,
                identity.getUser().getEmail());
    }


    /**
     * Sends a GET to a relative path with the identity's OAuth access token as bearer auth. A null
     * identity is rejected with IllegalArgumentException before the try. Any exception while
     * building or exchanging the request is logged and returned as null, which the caller treats
     * as no jobs.
     */
    private LocalCouchbaseJobsRemoteResponse getLocalDocumentJobsFromRemote(final Identity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("Missing Identity");
        }
        final HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(identity.getOAuthAccessToken().getAccessToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            final RequestEntity<?> request = RequestEntity
                    .get("/api/v2/local-couchbase-jobs")
                    .headers(headers)
                    .build();

            final ResponseEntity<LocalCouchbaseJobsRemoteResponse> responseEntity = shortTimeoutRestTemplate.exchange(
                    request,
                    LocalCouchbaseJobsRemoteResponse.class
            );
            // The body may be null for an empty response; the caller checks for that before
            // reading data.
            return responseEntity.getBody();
        } catch (Exception e) {
            log.error("Error fetching local couchbase jobs", e);
            return null;
        }
    }

    public LocalCouchbaseJobsService(final ContractorRepository contractorRepo, final CustomerRepository customerRepo, final InventoryItemRepository inventoryItemRepo, final ProductRepository productRepo, final TextTemplateRepository textTemplateRepo, final InspectionRepository inspectionRepo, final InspectionItemRepository inspectionItemRepo, final InspectionItemServiceHelper inspectionItemServiceHelper, final InspectionListRepository inspectionListRepo, final InspectionListServiceHelper inspectionListServiceHelper, final InspectionListTemplateRepository inspectionListTemplateRepo, final AssessmentListRepository assessmentListRepo, final RestTemplate shortTimeoutRestTemplate) {
        this.contractorRepo = contractorRepo;
        this.customerRepo = customerRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.productRepo = productRepo;
        this.textTemplateRepo = textTemplateRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.assessmentListRepo = assessmentListRepo;
        this.shortTimeoutRestTemplate = shortTimeoutRestTemplate;
    }
}
