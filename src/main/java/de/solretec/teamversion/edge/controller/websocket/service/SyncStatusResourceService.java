/*
 * Pushes sync problems to WebSocket clients over STOMP topics. Missing-attachment, upload and
 * document errors are enriched first: a document type, given directly or derived from the ID
 * prefix, selects a repository, and the loaded document, scoped to the caller's identity, is
 * attached to the payload before sending. Session errors become a CouchbaseSyncGatewaySessionError
 * whose type follows the exception class and whose key, code and description come from a JSON
 * error body when one parses. eloquentTypeToDocumentType maps plural type names onto the same
 * singular types the lookup switch accepts.
 */
package de.solretec.teamversion.edge.controller.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.controller.websocket.response.CouchbaseDocumentError;
import de.solretec.teamversion.edge.controller.websocket.response.CouchbaseSyncGatewaySessionError;
import de.solretec.teamversion.edge.controller.websocket.response.MissingAttachment;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.TextTemplateRepository;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

@Service
public class SyncStatusResourceService {

    private static final Logger log = LoggerFactory.getLogger(SyncStatusResourceService.class);

    /**
     * Spring injects this field after construction, so it is not yet set inside the constructor;
     * all four send methods publish through it.
     */
    @Autowired
    private SimpMessagingTemplate wsMessaging;

    /**
     * Sends the attachment to /topic/sync-missing-attachment after filling in its parent document.
     * It returns silently when the attachment, its parent ID, its parent type or the identity is
     * missing, since the lookup needs all of them.
     */
    public void sendMissingAttachment(MissingAttachment missingAttachment, Identity identity) {
        if (missingAttachment == null
            || StringHelper.isNullOrEmptyString(missingAttachment.getParentId())
            || StringHelper.isNullOrEmptyString(missingAttachment.getParentDocumentType())
            || identity == null
        ) {
            return;
        }

        // For an unknown type the lookup returns null, and the attachment is still sent with no
        // parent document.
        missingAttachment.setParentDocument(
            getDocumentBasedOnTypeAndId(missingAttachment.getParentDocumentType(), missingAttachment.getParentId(), identity)
        );

        wsMessaging.convertAndSend("/topic/sync-missing-attachment", missingAttachment);
    }

    /**
     * Same validation and parent lookup as sendMissingAttachment; only the topic differs:
     * /topic/upload-attachment-errors.
     */
    public void sendUploadFileError(MissingAttachment missingAttachment, Identity identity) {
        if (missingAttachment == null
            || StringHelper.isNullOrEmptyString(missingAttachment.getParentId())
            || StringHelper.isNullOrEmptyString(missingAttachment.getParentDocumentType())
            || identity == null
        ) {
            return;
        }

        missingAttachment.setParentDocument(
            getDocumentBasedOnTypeAndId(missingAttachment.getParentDocumentType(), missingAttachment.getParentId(), identity)
        );

        wsMessaging.convertAndSend("/topic/upload-attachment-errors", missingAttachment);
    }

    /**
     * Publishes a document error. Only a null error or identity stops it; a missing document ID or
     * an unrecognised prefix just leaves the document unset.
     */
    public void sendDocumentError(CouchbaseDocumentError cdError, Identity identity) {
        if (cdError == null || identity == null) {
            return;
        }

        if (!StringHelper.isNullOrEmptyString(cdError.getDocumentId())) {
            // The type is inferred from the ID prefix, e.g. "inspection_item_5" gives
            // "inspection_item"; null means no known prefix matched, and the lookup is skipped.
            String documentType = getDocumentTypeBasedOnId(cdError.getDocumentId());

            if (documentType != null) {
                cdError.setDocument(getDocumentBasedOnTypeAndId(documentType, cdError.getDocumentId(), identity));
            }
        }

        wsMessaging.convertAndSend("/topic/sync-document-error", cdError);
    }

    /**
     * Builds a session error from any exception and publishes it to
     * /topic/sync-gateway-session-error; a null exception sends nothing.
     */
    public void sendSyncGatewaySessionError(Exception exception) {
        if (exception == null) {
            return;
        }

        CouchbaseSyncGatewaySessionError error = new CouchbaseSyncGatewaySessionError();
        // Message and simple class name are set for every exception type before the type-specific
        // branches add more.
        error.setErrorMessage(exception.getMessage());
        error.setExceptionClass(exception.getClass().getSimpleName());

        // determine error type based on exception
        if (exception instanceof HttpClientErrorException httpClientError) {
            error.setErrorType(CouchbaseSyncGatewaySessionError.SyncGatewaySessionErrorType.HTTP_CLIENT_ERROR);
            // The status code comes from the Spring client exception, e.g. 401; the body is then
            // parsed for the key, code and description.
            error.setHttpStatusCode(httpClientError.getStatusCode().value());
            parseHttpErrorBody(httpClientError.getResponseBodyAsString(), error);
        } else if (exception instanceof HttpServerErrorException httpServerError) {
            error.setErrorType(CouchbaseSyncGatewaySessionError.SyncGatewaySessionErrorType.HTTP_SERVER_ERROR);
            error.setHttpStatusCode(httpServerError.getStatusCode().value());
            parseHttpErrorBody(httpServerError.getResponseBodyAsString(), error);
        } else if (exception instanceof HttpConnectivityException) {
            // Connectivity and validation failures carry no HTTP status or body, so only type,
            // message and class are set.
            error.setErrorType(CouchbaseSyncGatewaySessionError.SyncGatewaySessionErrorType.HTTP_CONNECTIVITY_ERROR);
        } else if (exception instanceof ValidationException) {
            error.setErrorType(CouchbaseSyncGatewaySessionError.SyncGatewaySessionErrorType.VALIDATION_ERROR);
        } else {
            error.setErrorType(CouchbaseSyncGatewaySessionError.SyncGatewaySessionErrorType.UNKNOWN);
            // For unrecognised exceptions the message itself is tried as a JSON body; if it is not
            // JSON, parseHttpErrorBody logs a warning and the fields stay unset.
            parseHttpErrorBody(exception.getMessage(), error);
        }

        log.info("Sending Sync Gateway Session error via WebSocket: {}", error);
        wsMessaging.convertAndSend("/topic/sync-gateway-session-error", error);
    }

    /**
     * Parses couchbase error-string
     * "{"errors":{"code":400,"description":"Incorrect password","key":"incorrect_password"},"status":400}"
     *
     * @param responseBody the raw http error body
     * @param error couchbase error object to enhance
     */
    private void parseHttpErrorBody(String responseBody, CouchbaseSyncGatewaySessionError error) {
        // Blank input returns early, and any parse failure is caught and logged at warn level, so
        // a malformed body never stops the error from being sent.
        if (responseBody == null || responseBody.isBlank()) {
            return;
        }

        try {
            JsonNode rootNode = objectMapper.readTree(responseBody);
            // path returns a MissingNode instead of null when "errors" is absent, which the check
            // below relies on. With the sample body, key "incorrect_password", code 400 and
            // description "Incorrect password" are copied.
            JsonNode errorsNode = rootNode.path("errors");

            if (!errorsNode.isMissingNode()) {
                // "key" -> errorKey (preferred)
                if (errorsNode.has("key")) {
                    error.setErrorKey(errorsNode.get("key").asText());
                }
                // otherwise "message" is used as error key
                else if (errorsNode.has("message")) {
                    error.setErrorKey(errorsNode.get("message").asText());
                }

                // "code" -> errorCode
                if (errorsNode.has("code")) {
                    // asInt yields 0 when code cannot be read as a number.
                    error.setErrorCode(errorsNode.get("code").asInt());
                }

                // "description" -> errorDescription
                if (errorsNode.has("description")) {
                    error.setErrorDescription(errorsNode.get("description").asText());
                }
            }
        } catch (Exception e) {
            log.warn("Could not parse error response body: {}", e.getMessage());
        }
    }


    /**
     * Maps a document ID to its type by prefix, returning null and logging an error when none
     * matches; the caller must pass a non-null ID. For example, "inspection_list_template_3" stops
     * at the first branch, while "inspection_3" falls through to the fourth.
     */
    private String getDocumentTypeBasedOnId(String documentId) {
        String documentType = null;

        // more specific prefixes are checked before their shorter counterparts
        if (documentId.startsWith("inspection_list_template")) {
            documentType = "inspection_list_template";
        } else if (documentId.startsWith("inspection_list")) {
            documentType = "inspection_list";
        } else if (documentId.startsWith("inspection_item")) {
            documentType = "inspection_item";
        } else if (documentId.startsWith("inspection")) {
            documentType = "inspection";
        } else if (documentId.startsWith("product")) {
            documentType = "product";
        } else if (documentId.startsWith("inventory_item")) {
            documentType = "inventory_item";
        } else if (documentId.startsWith("company")) {
            documentType = "company";
        } else if (documentId.startsWith("text_template")) {
            documentType = "text_template";
        } else {
            log.error("getDocumentTypeBasedOnId - Unknown document type: " + documentId);
        }

        return documentType;
    }

    /**
     * Translates plural collection names into the singular types used by the lookup methods, e.g.
     * "inventory_items" becomes "inventory_item". Unknown names log an error and give null, and a
     * null argument makes the string switch throw NullPointerException.
     */
    public String eloquentTypeToDocumentType(String eloquentType) {
        return switch (eloquentType) {
            case "inspections" -> "inspection";
            case "products" -> "product";
            case "inventory_items" -> "inventory_item";
            case "companies" -> "company";
            case "inspection_items" -> "inspection_item";
            case "inspection_lists" -> "inspection_list";
            case "inspection_list_templates" -> "inspection_list_template";
            case "text_templates" -> "text_template";
            default -> {
                log.error("eloquentTypeToDocumentType - Unknown eloquent type: " + eloquentType);
                yield null;
            }
        };
    }

    /**
     * Loads the document for a type and ID from the matching repository, limited to the identity,
     * and returns null for unknown types. The caller must supply a non-null type, and the
     * team-scoped branches need identity.getTeam() to be non-null.
     */
    private Object getDocumentBasedOnTypeAndId(String documentType, String documentId, Identity identity) {
        Object parentDocument = null;

        switch (documentType) {
            case "inspection":
                parentDocument = inspectionRepo.getScopedRepo(identity).getSingle(documentId, identity.getTeam().getId());
                break;
            case "product":
                parentDocument = productRepo.getScopedRepo(identity).getSingle(documentId, identity.getTeam().getId());
                break;
            case "inventory_item":
                parentDocument = inventoryItemRepo.getScopedRepo(identity).getSingle(documentId, identity.getTeam().getId());
                break;
            case "company":
                // Companies are split across customer and contractor repositories. Customers are
                // tried first, and a hit is tagged CUSTOMER or CONTRACTOR by the repository it
                // came from; the casts require both repositories to return Company instances.
                parentDocument = customerRepo.getScopedRepo(identity).getSingle(documentId, identity.getTeam().getId());

                if (parentDocument == null) {
                    parentDocument = contractorRepo.getScopedRepo(identity).getSingle(documentId, identity.getTeam().getId());
                    if (parentDocument != null) {
                        ((Company) parentDocument).setType(Company.Type.CONTRACTOR);
                    }
                } else {
                    ((Company) parentDocument).setType(Company.Type.CUSTOMER);
                }
                break;
            case "inspection_item":
                // Inspection items, lists and text templates are looked up with the whole
                // identity, while the list-template lookup uses only the team ID and no scoped
                // repository.
                parentDocument = inspectionItemRepo.getSingle(documentId, identity);
                break;
            case "inspection_list":
                parentDocument = inspectionListRepo.getSingle(documentId, identity);
                break;
            case "inspection_list_template":
                parentDocument = inspectionListTemplateRepo.getSingle(documentId, identity.getTeam().getId());
                break;
            case "text_template":
                parentDocument = textTemplateRepository.getSingle(documentId, identity);
                break;
            default:
                log.error("getDocumentBasedOnTypeAndId - Unknown parent document type: " + documentId);
        }

        return parentDocument;
    }

    /**
     * Constructor-injected collaborators: the nine repositories are used only by
     * getDocumentBasedOnTypeAndId, and objectMapper only by parseHttpErrorBody.
     */
    protected final InspectionRepository inspectionRepo;
    protected final ProductRepository productRepo;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final CustomerRepository customerRepo;
    protected final ContractorRepository contractorRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final TextTemplateRepository textTemplateRepository;
    protected final ObjectMapper objectMapper;

    public SyncStatusResourceService(
        final InspectionRepository inspectionRepo,
        final ProductRepository productRepo,
        final InventoryItemRepository inventoryItemRepo,
        final CustomerRepository customerRepo,
        final ContractorRepository contractorRepo,
        final InspectionItemRepository inspectionItemRepo,
        final InspectionListRepository inspectionListRepo,
        final InspectionListTemplateRepository inspectionListTemplateRepo,
        final TextTemplateRepository textTemplateRepository,
        final ObjectMapper objectMapper
    ) {
        this.inspectionRepo = inspectionRepo;
        this.productRepo = productRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.customerRepo = customerRepo;
        this.contractorRepo = contractorRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.textTemplateRepository = textTemplateRepository;
        this.objectMapper = objectMapper;
    }
}
