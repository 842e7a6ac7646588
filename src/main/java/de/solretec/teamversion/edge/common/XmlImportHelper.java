/*
 * Imports inspections from an unzipped export folder and stores them as Couchbase models.
 * validateInspectionXMLImportFiles checks the folder for an info.cqs file and for blocked file
 * types, getListOfXmlFiles lists the inspection XML files, and createInspectionFromXmlImport turns
 * one XML file per call into a saved Inspection with its items, lists, sections, points and
 * attachments. The import works in rounds: a call either returns a response that asks for
 * decisions (duplicate id, inspector, contacts, quota, inventory mapping), which the caller can
 * send back in a later request, or it completes the import. The request carries the folder path,
 * the file to parse and a count of inspections left, and the folder is deleted when the last one
 * is done. XML is read with Jackson's XmlMapper, info.cqs with a plain JSON ObjectMapper, and an
 * ObjectMapper with JavaTimeModule converts the XML models into the stored models.
 */
package de.solretec.teamversion.edge.common;

import com.couchbase.lite.Expression;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.controller.rest.request.XmlImportMappingInspectionInventoryItemsTemplatesResultRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionListAssessmentListMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.xml.XmlCqsInfo;
import de.solretec.teamversion.edge.data.model.xml.XmlInspection;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionContact;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionContactHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItem;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItemHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionList;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionListHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionPoint;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionPointHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionSection;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.response.XmlImportMappingInventoryItemsTemplatesResponse;
import de.solretec.teamversion.edge.service.response.XmlZipImportRemoteResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.apache.commons.io.FilenameUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable state of its own: every collaborator is a final field filled through the
 * Lombok-generated constructor, and each method builds its own Jackson mappers. Shared state lives
 * only in the unzipped folder on disk and in the repositories.
 */
@Component
@RequiredArgsConstructor
public class XmlImportHelper {

    private final static Logger log = LoggerFactory.getLogger(XmlImportHelper.class);

    /**
     * All of these are injected once by Spring through the generated constructor, and they stay
     * fixed for the life of the component.
     */
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final IdentityService identityService;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final XmlInspectionHelper xmlInspectionHelper;
    protected final XmlInspectionItemHelper xmlInspectionItemHelper;
    protected final XmlImportInventoryMappingHelper xmlImportInventoryMappingHelper;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final XmlInspectionListHelper xmlInspectionListHelper;
    protected final XmlInspectionPointHelper xmlInspectionPointHelper;
    protected final AssessmentListRepository assessmentListRepo;
    protected final XmlInspectionContactHelper xmlInspectionContactHelper;
    protected final RemoteFileJobScheduler remoteFileJobScheduler;


    /**
     * Returns null when the folder passes every check. Otherwise it returns a localized error
     * response, so callers must treat any non-null result as a rejection. Only top-level entries
     * and the direct children of each top-level subdirectory are checked against the blocked
     * extensions.
     */
    public ResponseEntity<?> validateInspectionXMLImportFiles(String folderLocation, Identity identity) {
        // listFiles returns null when the path does not exist or is not a directory, and both
        // cases are reported as an invalid zip.
        File[] folder = new File(folderLocation).listFiles();
        if (folder == null) {
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }
        // Set when any top-level entry is named exactly info.cqs. A package without that file is
        // rejected after the scan, even when nothing in it is blocked.
        boolean foundInfoCqs = false;
        for (File file : folder) {
            // Entries that vanished after listing, or that have an empty name, are skipped without
            // being checked.
            if (file.exists() && !StringHelper.isNullOrEmptyString(file.getName())) {
                if (file.getName().equals("info.cqs")) {
                    foundInfoCqs = true;
                }
                if (file.isDirectory()) {
                    //go through folder
                    File[] directoryFiles = file.listFiles();
                    if (directoryFiles != null) {
                        for (File subFile : directoryFiles) {
                            // The extension is compared as FilenameUtils returns it, without a
                            // leading dot, so BLACKLISTED_FILETYPES has to hold bare extensions. A
                            // file named x.exe gives "exe".
                            if (Arrays.asList(AppConstants.BLACKLISTED_FILETYPES).contains(FilenameUtils.getExtension(subFile.getName()))) {
                                File folderLocationFile = new File(folderLocation);
                                // The whole unzipped folder is removed before returning, not just
                                // the subdirectory, so a later call on the same path finds
                                // nothing.
                                deleteDirectory(folderLocationFile);
                                return InspectionResponseFactory.getTeamInspectionZipContainsBlacklistedFile(identity.getLocale());
                            }
                        }
                    }
                } else {
                    //compare file extension with blacklisted filetypes
                    if (Arrays.asList(AppConstants.BLACKLISTED_FILETYPES).contains(FilenameUtils.getExtension(file.getName()))) {
                        File folderLocationFile = new File(folderLocation);
                        // Same clean-up as for a blocked file in a subdirectory: the entire import
                        // folder is deleted on the first hit.
                        deleteDirectory(folderLocationFile);
                        return InspectionResponseFactory.getTeamInspectionZipContainsBlacklistedFile(identity.getLocale());
                    }
                }
            }
        }
        // This check runs only after the full scan, so a blocked file reports its own error even
        // when info.cqs is missing.
        if (!foundInfoCqs) {
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }
        return null;
    }

    /**
     * Reads the package type from info.cqs, which is parsed as JSON by a plain ObjectMapper even
     * though the inspections themselves are XML. Returns null when the folder cannot be listed,
     * when info.cqs is absent, or when parsing fails.
     */
    public String getPackageFromInfoCqs(String folderLocation) {
        File[] folder = new File(folderLocation).listFiles();
        if (folder == null) {
            return null;
        }
        String packageType = null;
        for (File file : folder) {
            if (file.exists()) {
                //get the package type from the info.cqs file
                if (file.getName().equals("info.cqs")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // readValue maps the whole file onto XmlCqsInfo, and only its package type
                        // is kept.
                        var temp = mapper.readValue(file, XmlCqsInfo.class);
                        packageType = temp.getXmlPackageType();
                    } catch (IOException e) {
                        log.error("IOException reading XmlCqsInfo", e);
                    }
                    // The loop stops at the first info.cqs, even when reading it failed.
                    break;
                }
            }
        }
        return packageType;
    }

    /**
     * Returns null on any IOException, including malformed XML. Callers check for null and answer
     * with a parsing-failed response.
     */
    public XmlInspection mapXmlFileToXmlInspection(File file) {
        XmlMapper xmlMapper = new XmlMapper();
        try {
            return xmlMapper.readValue(file, XmlInspection.class);
        } catch (IOException e) {
            log.error("IOException reading xml file", e);
            return null;
        }
    }

    /**
     * Reads info.cqs the same way getPackageFromInfoCqs does and gives the same result for the
     * same folder.
     */
    public String getPackageTypeFromInfoCqs(String folderLocation) {
        File[] folder = new File(folderLocation).listFiles();
        if (folder == null) {
            return null;
        }
        String packageType = null;
        for (File file : folder) {
            if (file.exists()) {
                if (file.getName().equals("info.cqs")) {
                    //get the package type from the info.cqs
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        var temp = mapper.readValue(file, XmlCqsInfo.class);
                        packageType = temp.getXmlPackageType();
                    } catch (IOException e) {
                        log.error("IOException reading XmlCqsInfo", e);
                    }
                    // Like the other reader, this stops at the first info.cqs, whether or not it
                    // parsed.
                    break;
                }
            }
        }
        return packageType;
    }


    /**
     * This creates the FileAttachments for the inspections, it does NOT create FileAttachments for Inspectionitems,
     * Inspections point or anything else. Items, Points or other stuff is instead parsed in the methods which might
     * handle this things
     */
    public void createFileAttachmentsForXmlInspection(XmlInspection inspection, String folderLocation, String folderName, Identity identity) {
        // The attachments live in a sibling folder named after the XML file without its extension,
        // and createInspectionFromXmlImport passes that name in as folderName.
        File attachmentsFolder = new File(folderLocation, folderName);
        // With no attachments folder, the signature attachments are skipped without any error.
        if (!attachmentsFolder.exists()) {
            return;
        }
        if (!StringHelper.isNullOrEmptyString(inspection.getInspectorSignatureAttachmentName())) {
            // FilenameUtils.getName keeps only the last path segment, so a name such as
            // "sub/dir/sig.png" resolves to attachmentsFolder/sig.png and cannot point outside the
            // attachments folder.
            File inspectorSignature = new File(attachmentsFolder, FilenameUtils.getName(inspection.getInspectorSignatureAttachmentName()));
            xmlInspectionHelper.createInspectorSignatureAttachment(inspection, inspectorSignature, identity);
        }
        if (!StringHelper.isNullOrEmptyString(inspection.getCustomerSignatureAttachmentName())) {
            // The customer signature is resolved the same way as the inspector signature, and each
            // one is created only when its name is set in the XML.
            File customerSignature = new File(attachmentsFolder, FilenameUtils.getName(inspection.getCustomerSignatureAttachmentName()));
            xmlInspectionHelper.createCustomerSignatureAttachment(inspection, customerSignature, identity);
        }
    }


    // returns the names of all xml files directly inside the given folder
    public List<String> getListOfXmlFiles(String folderLocation) {
        // An unlistable folder gives an empty list, not null.
        List<String> listOfXmlFiles = new ArrayList<>();
        File[] folder = new File(folderLocation).listFiles();
        if (folder == null) {
            return listOfXmlFiles;
        }
        for (File file : folder) {
            if (file.exists()) {
                // The comparison is case-sensitive, so "report.XML" is not listed, while
                // "report.xml" is.
                if (FilenameUtils.getExtension(file.getName()).equals("xml")) {
                    listOfXmlFiles.add(file.getName());
                }
            }
        }
        return listOfXmlFiles;
    }

    /**
     * Each call imports exactly one inspection XML file from the unzipped folder. It runs in three
     * stages: parse and check the XML, return early with a decision request when anything is
     * unresolved, and otherwise save the inspection and then, item by item, the items, lists,
     * points and inventory links. Any return before the save stage leaves the store untouched, so
     * the caller can repeat the call with the user's answers in parseRequest.
     */
    public ResponseEntity<?> createInspectionFromXmlImport(XmlInspectionParseRequest parseRequest, Identity identity) {
        XmlZipImportRemoteResponse.XmlInspectionImportResult importResponse = new XmlZipImportRemoteResponse.XmlInspectionImportResult();
        String folderLocation = parseRequest.getZipFileLocation();
        String inspectionFileName = parseRequest.getInspectionToParse();

        //get the package type from the info.cqs
        String infoCqsPackageType = getPackageFromInfoCqs(folderLocation);

        // Read before anything else so that, after a successful import, the last file in the
        // package can trigger deletion of the folder.
        int countInspectionsLeft = parseRequest.getCountInspectionsLeft();
        File[] folder = new File(folderLocation).listFiles();
        // findAny().isEmpty() catches an empty folder as well as one that cannot be listed.
        if (folder == null || Arrays.stream(folder).findAny().isEmpty()) {
            log.warn("folder null");
            //return error message
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }
        // we can do this without a loop, we just need to parse correctly the inspectionFileName and go for it
        // no need to loop through again
        File file = new File(folderLocation, FilenameUtils.getName(inspectionFileName));
        // Only an existing file with a lower-case xml extension is imported. Any other name is
        // reported as an invalid zip, not as a parsing failure.
        if (!file.exists() || !FilenameUtils.getExtension(file.getName()).equals("xml")) {
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }
        // now we are sure to have a f***ing xml file...i hope
        Inspection savedInspection = null;
        log.info("about to map import: {}", inspectionFileName);
        // A null result means the XML could not be read, which is reported as a parsing failure
        // rather than an invalid zip.
        XmlInspection xmlInspection = mapXmlFileToXmlInspection(file);
        if (xmlInspection == null) {
            return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
        }
        // convertValue moves data between the XML models and the stored models through Jackson's
        // tree form. The JavaTimeModule lets java.time values in those models convert without an
        // error.
        ObjectMapper omXML = new ObjectMapper().registerModule(new JavaTimeModule());

        // The first dot in the name ends the attachments folder name. For "insp_01.xml" the folder
        // is "insp_01", and for "a.b.xml" it is only "a".
        int pointPos = file.getName().indexOf(".");
        String attachmentsFolderName = file.getName().substring(0, pointPos);

        //parse the whole inspection
        xmlInspectionHelper.parseLabelValuesAndAddSpecialFieldsAndParseId(xmlInspection, identity);
        // The duplicate check runs after the helper above has parsed the id out of the XML, so
        // this order must be kept.
        boolean inspectionExists = xmlInspectionHelper.checkIfInspectionAlreadyExists(xmlInspection, identity);

        // A duplicate id stops the import until the user has chosen. Once
        // getUserDecidedOverwriteOrKeepBoth is true, the else branch gives the inspection a new
        // random cqsId, so it is stored next to the existing one.
        if (inspectionExists && !parseRequest.getUserDecidedOverwriteOrKeepBoth()) {
            //alert we already have a inspection with same id, ask if we wanna overwrite / or keep both
            try {
                // The unsaved inspection is converted only so the client can show it in the
                // prompt. A conversion error sends the prompt without it instead of failing the
                // import.
                Inspection tempInspection = omXML.convertValue(xmlInspection, Inspection.class);
                importResponse.setInspection(tempInspection);
            } catch (Exception e) {
                importResponse.setInspection(null);
            }
            importResponse.setInspectionSuccessfullyCreated(false);
            importResponse.setInspectionCqsidAlreadyExists(true);
            return InspectionResponseFactory.getTeamInspectionZipImportNeedsToSelectCompany(importResponse,
                    identity.getLocale());
        } else if (inspectionExists) {
            //set new cqsid
            xmlInspection.setCqsId(UUID.randomUUID().toString());
        }

        File attachmentsFolder = new File(folderLocation, attachmentsFolderName);
        // adjustContacts can record contact problems in importResponse as well as return false. A
        // false result blocks the save below and also skips the inventory mapping preview.
        boolean contactsValid = xmlInspectionHelper.adjustContacts(xmlInspection, parseRequest, importResponse, attachmentsFolder, identity);
        // Short-circuits: when the user picked an inspector, or automatic assignment is on, the
        // XML inspector is never checked.
        boolean inspectorValid = parseRequest.getUserSelectedInspector() || parseRequest.getAlwaysSetInspectorAutomatically()
                || xmlInspectionHelper.checkIfInspectorIsValid(xmlInspection, identity);
        // A first request with both flags false always ends in a prompt asking whether to skip the
        // inspection. The import goes ahead only once one of the flags comes back true.
        boolean askedIfWannaSkipInspection = parseRequest.getUserDecidedOverwriteOrKeepBoth() || parseRequest.getAskedIfWannaSkipInspection();
        // The user-selected inspector id is passed along, so the quota is checked against whoever
        // will actually be assigned.
        boolean inspectorReachedQuotaLimit = xmlInspectionHelper.checkIfInspectorReachedQuota(xmlInspection, identity,
                parseRequest.getUserSelectedInspector(), parseRequest.getSelectedInspectorId());

        String packageType = parseRequest.getXmlPackageType();
        // A null or empty package type counts as not racks. Racks inspections get their own type,
        // a suffixed assessment list id and a different label value handling below.
        boolean isRacksInspection = !StringHelper.isNullOrEmptyString(packageType) && packageType.startsWith("com.solretec.racks");

        // company id of the customer contact, used for the inventory template mapping step
        String customerId = getCompanyIdOfContact(xmlInspection, true);

        // Inventory template mapping. Runs *before* the inspection is created. If any item still needs a
        // decision, we return the importResponse now (inspectionSuccessfullyCreated=false, needsInventoryMapping=true)
        // so the user can fill in the mapping decisions.
        XmlImportMappingInventoryItemsTemplatesResponse.Preview inventoryMapping = null;
        // Both counters stay 0 when the preview is skipped, so needsInventoryMapping is false and
        // the mapping step does not block the import.
        int counterInspectionItemsWithAmbiguousInventoryItems = 0;
        int counterInspectionItemsWithoutInventoryTemplates = 0;
        // The preview runs only when contacts are valid, since it needs the customer company id,
        // and only until the request says the mapping was decided.
        if (contactsValid && !Boolean.TRUE.equals(parseRequest.getInventoryMappingDecided())) {
            // The file is read a second time so that the preview is built from the file contents
            // rather than from xmlInspection, which the helper calls above have already been
            // given.
            XmlInspection xmlInspectionForPreview = mapXmlFileToXmlInspection(file);
            if (xmlInspectionForPreview != null) {
                try {
                    inventoryMapping = xmlImportInventoryMappingHelper.buildPreview(xmlInspectionForPreview, isRacksInspection, customerId, identity);
                    counterInspectionItemsWithAmbiguousInventoryItems = xmlImportInventoryMappingHelper.countItemsWithAmbiguousInventoryItems(inventoryMapping);
                    counterInspectionItemsWithoutInventoryTemplates = xmlImportInventoryMappingHelper.countItemsWithoutInventoryTemplates(inventoryMapping);
                } catch (Exception e) {
                    // the mapping step must never block a import because of its own internal issue
                    log.warn("building inventory mapping preview failed, importing without asking", e);
                    // All three values are reset so that a half-built preview cannot set
                    // needsInventoryMapping.
                    inventoryMapping = null;
                    counterInspectionItemsWithAmbiguousInventoryItems = 0;
                    counterInspectionItemsWithoutInventoryTemplates = 0;
                }
            }
        }
        // Two ambiguous items and zero items without templates give true, so the user is asked.
        // Zero and zero give false.
        boolean needsInventoryMapping = counterInspectionItemsWithAmbiguousInventoryItems > 0 || counterInspectionItemsWithoutInventoryTemplates > 0;

        // Any single unresolved condition returns the prompt response. The response flags set
        // below tell the client which questions to ask, and several can be set in the same round.
        if (!contactsValid || !inspectorValid || !askedIfWannaSkipInspection || inspectorReachedQuotaLimit || needsInventoryMapping) {
            try {
                Inspection tempInspection = omXML.convertValue(xmlInspection, Inspection.class);
                importResponse.setInspection(tempInspection);
            } catch (Exception e) {
                importResponse.setInspection(null);
            }
            importResponse.setInspectionSuccessfullyCreated(false);
            if (!inspectorValid) {
                importResponse.setNeedsToSelectInspector(true);
                // The inspector name from the XML is returned so the client can show which
                // inspector could not be matched.
                importResponse.setNotFoundInspectorName(xmlInspection.getReportInspectorName());
            }
            if (!askedIfWannaSkipInspection) {
                importResponse.setAskUserIfWannaSkipInspection(true);
            }
            if (needsInventoryMapping) {
                importResponse.setNeedsInventoryMapping(true);
                // The preview object is returned with its two counters so the client can show the
                // per-item choices.
                importResponse.setInventoryMapping(inventoryMapping);
                importResponse.setCounterInspectionItemsWithAmbiguousInventoryItems(counterInspectionItemsWithAmbiguousInventoryItems);
                importResponse.setCounterInspectionItemsWithoutInventoryTemplates(counterInspectionItemsWithoutInventoryTemplates);
            }
            // The resolved company ids are sent only when contacts are valid, because they come
            // from the contacts that adjustContacts checked.
            if (contactsValid) {
                importResponse.setResolvedCustomerId(customerId);
                importResponse.setResolvedContractorId(getCompanyIdOfContact(xmlInspection, false));
            }
            if (inspectorReachedQuotaLimit) {
                importResponse.setInspectorReachedQuota(inspectorReachedQuotaLimit);
                // The assigned inspector reported with the quota warning is the one the user
                // selected when there is one, looked up by id, and otherwise the inspector name
                // from the XML. An unknown selected id reports null.
                if (parseRequest.getUserSelectedInspector()) {
                    User inspector = xmlInspectionHelper.getInspectorById(parseRequest.getSelectedInspectorId(), identity);
                    if (inspector == null) {
                        importResponse.setAssignedInspector(null);
                    } else {
                        importResponse.setAssignedInspector(inspector.getName());
                    }
                } else {
                    importResponse.setAssignedInspector(xmlInspection.getReportInspectorName());
                }
            }
            return InspectionResponseFactory.getTeamInspectionZipImportNeedsToSelectCompany(importResponse,
                    identity.getLocale());
        } else {
            //for contacts without a selected company, take the logo from the xml logo attachments
            for (XmlInspectionContact xmlContact : Optional.ofNullable(xmlInspection.getContacts()).orElse(List.of())) {
                // A customer contact takes its logo from the XML attachments only when no customer
                // company was selected, and any other contact only when no contractor company was
                // selected.
                if ((Boolean.TRUE.equals(xmlContact.getIsCustomer()) && StringHelper.isNullOrEmptyString(parseRequest.getSelectedCustomerId()))
                        || (!Boolean.TRUE.equals(xmlContact.getIsCustomer()) && StringHelper.isNullOrEmptyString(parseRequest.getSelectedContractorId()))) {
                    xmlInspectionContactHelper.setLogoFromXmlLogoAttachments(xmlContact, attachmentsFolder, identity);
                }
            }
            //get fileAttachments
            createFileAttachmentsForXmlInspection(xmlInspection, folderLocation, attachmentsFolderName, identity);
            // These count points whose assessment list or assessment could not be matched, across
            // every item, list and point. They are returned with a successful result rather than
            // failing the import.
            int counterNoAssessmentListFound = 0;
            int counterNoAssessmentFound = 0;

            // index the user's per-item inventory/template decisions by item position so the per-item loop
            // below can look them up in O(1)
            Map<Integer, XmlImportMappingInspectionInventoryItemsTemplatesResultRequest.MappingResult> inventoryMappingResults = new HashMap<>();
            // Null entries and entries without an index are dropped. When two results share an
            // index, HashMap.put keeps the later one.
            Optional.ofNullable(parseRequest.getInventoryMappingResults()).orElse(List.of()).stream()
                    .filter(mappingResult -> mappingResult != null && mappingResult.getItemIndex() != null)
                    .forEach(mappingResult -> inventoryMappingResults.put(mappingResult.getItemIndex(), mappingResult));
            //do the couchbase mapping for the inspection
            try {
                Inspection newInspection = omXML.convertValue(xmlInspection, Inspection.class);
                // The id is cleared so the repository stores a new document instead of writing to
                // an id carried over from the XML.
                newInspection.setId(null);
                // The team and creator always come from the importing identity, not from the XML.
                newInspection.setTeamId(identity.getTeam().getId());
                newInspection.setCreator(identity.getUser().getEmail());
                xmlInspectionHelper.setInspector(newInspection, xmlInspection, parseRequest, identity);
                xmlInspectionHelper.parseSomeValues(newInspection, xmlInspection, identity);
                // Racks packages force the inspection type to "racks", whatever the conversion
                // produced.
                if (isRacksInspection) {
                    newInspection.setInspectionType("racks");
                }
                //create the InspectionContacts for the new inspection
                xmlInspectionContactHelper.createInspectionContactFromXmlContactAndConnectedCompany(newInspection, parseRequest, identity);
                //now we have a full inspection, save it! do the save...
                savedInspection = inspectionRepo.save(newInspection);
                // Called after the save, and again after all items are done, so cached identity
                // user data reflects the new inspection.
                identityService.refreshIdentityUserDataIfPossible(true);
                //call inspectionResolves
                inspectionServiceHelper.resolveInspector(savedInspection, identity);
                //add addFileWatches if there are some
                xmlInspectionHelper.updateFileWatchers(savedInspection);

                //now for every inspectionItem, do the mapping
                List<XmlInspectionItem> xmlInspectionItems = Optional.ofNullable(xmlInspection.getXmlInspectionItems()).orElse(List.of());
                //we do NOT use a ForEach here, because for every exception returned we want to stop
                for (int itemIndex = 0; itemIndex < xmlInspectionItems.size(); itemIndex++) {
                    // itemIndex is also the key into inventoryMappingResults, so decisions are
                    // matched to items only by their position in getXmlInspectionItems. The
                    // preview has to come from the same file for the positions to line up.
                    XmlInspectionItem xmlInspectionItem = xmlInspectionItems.get(itemIndex);
                    // An exception anywhere in this item, including from a failing inspection
                    // list, returns a parsing-failed response at once. Items that come later are
                    // not processed.
                    try {
                        // Item attachments are created before conversion so that convertValue and
                        // the setter below carry them onto the stored item.
                        xmlInspectionItemHelper.createFileAttachments(xmlInspectionItem, folderLocation, attachmentsFolderName, identity);
                        //for every basic property, its labelValue, an enum value etc we add a auto generated specialField labelValue
                        xmlInspectionItemHelper.parseLabelValuesAndAddSpecialFields(xmlInspectionItem, identity);
                        //for every basic property as longs we parse as dates, etc...
                        xmlInspectionItemHelper.parseXmlPropertiesIntoCouchbaseModelProperties(xmlInspectionItem,
                                isRacksInspection, identity);
                        //now do the mapping itself
                        InspectionItem newInspectionItem = omXML.convertValue(xmlInspectionItem, InspectionItem.class);
                        // The serial number and inspection date are copied directly onto the
                        // converted item, after convertValue.
                        newInspectionItem.setSerialNumber(xmlInspectionItem.getSerialNumber());
                        // Item date values are taken from the inspection before the item is saved.
                        newInspectionItem.setInspectionDate(xmlInspectionItem.getInspectionDate());
                        //take over the date values from the inspection into the new item
                        xmlInspectionItemHelper.parseDateValuesFromInspectionIntoInspectionItem(newInspectionItem, xmlInspection);
                        // The saved inspection is linked, not the unsaved model, because the item
                        // needs the stored id.
                        newInspectionItem.setInspection(savedInspection);
                        newInspectionItem.setFileAttachments(xmlInspectionItem.getFileAttachments());
                        // The creator is the importing user, the same as on the inspection.
                        newInspectionItem.setCreator(identity.getUser().getEmail());

                        //save the inspectionitem - we need a saved entity for relationship building
                        newInspectionItem = inspectionItemRepo.save(newInspectionItem);

                        //process the list
                        for (XmlInspectionList xmlInspectionList : Optional.ofNullable(xmlInspectionItem.getInspectionLists()).orElse(List.of())) {
                            //list of assessments
                            List<InspectionListAssessmentList> inspectionListAssessmentLists = new ArrayList<>();
                            // Exceptions here are logged and rethrown, so a single failing list
                            // fails the whole item.
                            try {
                                //now i need to get the corresponding template with the id of the DB to connect them
                                xmlInspectionListHelper.getInspectionListTemplate(xmlInspectionList, identity);
                                //now, since the inspection list can be not filled exactly as the template/rack, we need to do some stiching here
                                xmlInspectionListHelper.parseXmlPropertiesIntoCouchbaseModelProperties(xmlInspectionList, isRacksInspection);
                                //parseTheLabelValues
                                xmlInspectionListHelper.parseLabelValuesAndAddSpecialFields(xmlInspectionList, isRacksInspection, identity);
                                //do the mapping ffs
                                InspectionList newInspectionList = omXML.convertValue(xmlInspectionList, InspectionList.class);
                                //RESET THE IDS, WE ARE CREATING A NEW DOCUMENT
                                newInspectionList.setId(null);
                                // Both id fields are cleared, as the existing upper-case comment
                                // asks, so the save creates a new list.
                                newInspectionList.set_id(null);
                                // The list creator is also the importing user.
                                newInspectionList.setCreator(identity.getUser().getEmail());
                                //list of sections
                                List<InspectionSection> inspectionSections = new ArrayList<>();
                                // A null section list gives a list with no sections, not an error.
                                for (XmlInspectionSection xmlInspectionSection : Optional.ofNullable(xmlInspectionList.getInspectionSections()).orElse(List.of())) {
                                    // Each section gets a new unique _id right after conversion,
                                    // so ids in the XML are never reused.
                                    InspectionSection newInspectionSection = omXML.convertValue(xmlInspectionSection, InspectionSection.class);
                                    //NEW UNIQUE ID, WE ARE CREATING A NEW SECTION
                                    newInspectionSection.set_id(Utils.getUniqueId());
                                    //list of inspection points
                                    List<InspectionPoint> inspectionPoints = new ArrayList<>();
                                    // Each point goes through the same order as an item:
                                    // attachments, label values, conversion, then a new _id.
                                    for (XmlInspectionPoint xmlInspectionPoint : Optional.ofNullable(xmlInspectionSection.getInspectionPoints()).orElse(List.of())) {
                                        //create the fileattachments
                                        xmlInspectionPointHelper.createFileAttachments(xmlInspectionPoint, folderLocation, attachmentsFolderName, identity);
                                        // Label values are parsed before the point is converted,
                                        // so the converted point includes them.
                                        xmlInspectionPointHelper.parseLabelValuesAndAddSpecialFields(xmlInspectionPoint,
                                                identity);
                                        // After conversion, assessmentListId and assessmentId
                                        // still hold cqs ids from the XML. The code below swaps
                                        // them for database ids when it finds a match.
                                        InspectionPoint newInspectionPoint = omXML.convertValue(xmlInspectionPoint, InspectionPoint.class);
                                        //NEW UNIQUE ID, WE ARE CREATING A NEW POINT
                                        newInspectionPoint.set_id(Utils.getUniqueId());
                                        //now comes the part when we use the labelValues etc to create a correct assessment
                                        //get assessment and assessmentList by CQSID
                                        //rack corrector
                                        String inspectionPointAssessmentList_cqsid = newInspectionPoint.getAssessmentListId();
                                        // For racks packages the cqs id gets a "-R" suffix, so
                                        // "AL1" is looked up as "AL1-R".
                                        if (!StringHelper.isNullOrEmptyString(inspectionPointAssessmentList_cqsid) && !StringHelper.isNullOrEmptyString(packageType) && packageType.startsWith("com.solretec.racks")) {
                                            inspectionPointAssessmentList_cqsid = inspectionPointAssessmentList_cqsid + "-R";
                                        }
                                        //cant use inspectionpoint assessmentlist id because its the cqs id
                                        //do we have the assessmentlist in the inspectionlist?
                                        String finalInspectionPointAssessmentList_cqsid = inspectionPointAssessmentList_cqsid;
                                        // inspectionListAssessmentLists works as a cache for each
                                        // list. The repository is queried only for a cqs id the
                                        // cache does not hold yet, and each found list is queried
                                        // once per inspection list.
                                        if (!StringHelper.isNullOrEmptyString(finalInspectionPointAssessmentList_cqsid) &&
                                                inspectionListAssessmentLists.stream().noneMatch(assessmentList ->
                                                        !StringHelper.isNullOrEmptyString(assessmentList.getCqsId())
                                                                && assessmentList.getCqsId().equals(finalInspectionPointAssessmentList_cqsid))
                                        ) {
                                            //add the assessmentlist
                                            Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(finalInspectionPointAssessmentList_cqsid));
                                            //check also that it is no user template
                                            Expression checkForUserTemplate = Aliased.Expression.property("is_user_template").isNotValued().or(Aliased.Expression.property("is_user_template").notEqualTo(Expression.booleanValue(true)));
                                            //conjunct these wheres
                                            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, checkForUserTemplate);
                                            // The query is scoped to the current team and keeps
                                            // only lists whose is_user_template is missing or not
                                            // true, so user templates never match.
                                            List<AssessmentList> assessmentLists = assessmentListRepo.getAll(identity.getTeam().getId(), additionalWheres);
                                            //assessmentLists was found, lets add it to the inspection list
                                            if (assessmentLists.size() > 0) {
                                                // When several stored lists share the cqs id, only
                                                // the first one returned is used.
                                                inspectionListAssessmentLists.add(InspectionListAssessmentListMapper.makeFrom(assessmentLists.get(0)));
                                            } else {
                                                //cant find assessmentList
                                                log.warn("Couldnt find assessmentList: {}", finalInspectionPointAssessmentList_cqsid);
                                                // A missing list is not cached, so each later point
                                                // with the same cqs id queries again and counts
                                                // again. Three points naming one missing list add 3.
                                                ++counterNoAssessmentListFound;
                                            }
                                        }
                                        //now check if we have the assessmentsList/assessment
                                        InspectionListAssessmentList tempAssessmentList = null;
                                        // A point without an assessment list cqs id matches no
                                        // list and falls through to the branch that clears its
                                        // assessment id.
                                        if (!StringHelper.isNullOrEmptyString(finalInspectionPointAssessmentList_cqsid)) {
                                            tempAssessmentList = inspectionListAssessmentLists.stream().filter(assessmentList ->
                                                    !StringHelper.isNullOrEmptyString(assessmentList.getCqsId())
                                                            && assessmentList.getCqsId().equals(finalInspectionPointAssessmentList_cqsid)).findAny().orElse(null);
                                        }
                                        if (tempAssessmentList != null) {
                                            // The point now refers to the stored assessment list
                                            // by its database _id instead of its cqs id.
                                            newInspectionPoint.setAssessmentListId(tempAssessmentList.get_id());
                                        }
                                        //now look for the correct assessment inside the assessment list
                                        if (tempAssessmentList != null && !StringHelper.isNullOrEmptyString(newInspectionPoint.getAssessmentId())) {
                                            // The assessment is matched by cqs id inside the
                                            // cached list, and the first match wins.
                                            Assessment correctAssessment = tempAssessmentList.getAssessments().stream().filter(assessment ->
                                                    !StringHelper.isNullOrEmptyString(assessment.getCqsId()) && assessment.getCqsId().equals(newInspectionPoint.getAssessmentId()))
                                                    .findAny().orElse(null);
                                            if (correctAssessment != null) {
                                                // On a match the point's assessment id becomes the
                                                // database _id of that assessment.
                                                newInspectionPoint.setAssessmentId(correctAssessment.get_id());
                                            } else {
                                                // When no assessment matches, only the counter
                                                // changes and the assessment id is left as it is.
                                                ++counterNoAssessmentFound;
                                            }
                                        } else {
                                            //assessment list might be null
                                            newInspectionPoint.setAssessmentId(null);
                                        }
                                        // The point is added whether or not its assessment list
                                        // and assessment were resolved.
                                        inspectionPoints.add(newInspectionPoint);
                                    }
                                    newInspectionSection.setInspectionPoints(inspectionPoints);
                                    // The section is added with all of its points, including
                                    // points that could not be matched.
                                    inspectionSections.add(newInspectionSection);
                                }
                                //do the relationship building
                                newInspectionList.setAssessmentLists(inspectionListAssessmentLists);
                                // Only the assessment lists that points actually referenced, and
                                // that were found, are attached to the list.
                                newInspectionList.setInspectionSections(inspectionSections);
                                // The inspection is set on the item again here, before the list
                                // links to it.
                                newInspectionItem.setInspection(savedInspection);
                                newInspectionList.setInspectionItem(newInspectionItem);
                                //set the metadata stuff for most dangerous assessment and etc...
                                newInspectionList.setEarliestDeadline(inspectionListServiceHelper.getEarliestDeadline(newInspectionList));
                                newInspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(newInspectionList));
                                newInspectionList.setDangerousAssessmentsCount(inspectionListServiceHelper.getDangerousAssessmentsCount(newInspectionList));
                                //set package name if dont have one
                                if (newInspectionList.getPackageName() == null || StringHelper.isNullOrEmptyString(newInspectionList.getPackageName())) {
                                    // A list without a package name takes the package type read
                                    // from info.cqs at the start, which is null when that file
                                    // could not be read.
                                    newInspectionList.setPackageName(infoCqsPackageType);
                                }

                                //save the list now
                                InspectionList savedInspectionList = inspectionListRepo.save(newInspectionList);

                                //do final resolves
                                inspectionListServiceHelper.resolveRelationships(savedInspectionList, identity);
                                // The upload jobs use the sections and points of the saved list,
                                // so each job refers to the stored entities and one job is added
                                // per file attachment on each point.
                                List<Runnable> schedules = new ArrayList<>();
                                for (InspectionSection insSec :
                                        Optional.ofNullable(savedInspectionList.getInspectionSections()).orElse(List.of())) {
                                    for (InspectionPoint point :
                                            Optional.ofNullable(insSec.getInspectionPoints()).orElse(List.of())) {
                                        for (FileAttachment fileAtt :
                                                Optional.ofNullable(point.getFileAttachments()).orElse(List.of())) {
                                            schedules.add(() -> {
                                                remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAtt, savedInspectionList, insSec, point);
                                            });
                                        }
                                    }
                                }
                                if (schedules.size() > 0) {
                                    // Runnable.run executes each job on this thread, one after
                                    // another, before the next list is processed.
                                    schedules.forEach(Runnable::run);
                                }
                            } catch (Exception e) {
                                log.warn("creating inspectionList failed", e);
                                // Rethrowing sends the failure to the item-level catch, which ends
                                // the whole import.
                                throw e;
                            }
                        }
                        //for non racks inspections move all labelvalues from the inspectionLists into the inspectionItem
                        if (!isRacksInspection) {
                            // Done only after every list of the item is saved, so label values
                            // from all of its lists are moved.
                            xmlInspectionItemHelper.moveLabelvaluesFromNonRackInspectionListsIntoInspectionItem(newInspectionItem, identity);
                        }

                        //set the customer_id for item
                        String customerCompanyId = savedInspection.getCustomerContact().getCompanyId();
                        // The company id comes from the saved inspection's customer contact. A
                        // failure to read it is caught by the item-level catch like any other
                        // error in this item.
                        newInspectionItem.setCustomerId(customerCompanyId);

                        // ====================================================================================
                        // inventory mapping result for this item, if the user already made a decision
                        // ====================================================================================
                        XmlImportMappingInspectionInventoryItemsTemplatesResultRequest.MappingResult mappingResult = inventoryMappingResults.get(itemIndex);

                        // Stays null when nothing suitable is found, and a null value leads to a
                        // new inventory item being created below.
                        InventoryItem inventoryItemToConnect = null;
                        // A stored decision wins over automatic matching. A decision that sets
                        // createNewInventoryItem, or that names no inventory item id, also ends
                        // with a new inventory item.
                        if (mappingResult != null) {
                            // the user explicitly decided for this item (either an inventory item id was picked
                            // or createNewInventoryItem was set)
                            if (!mappingResult.isCreateNewInventoryItem() && !StringHelper.isNullOrEmptyString(mappingResult.getInventoryItemId())) {
                                // The lookup is scoped to the identity and the team, so an id from
                                // another team resolves to nothing.
                                inventoryItemToConnect = inventoryItemRepo.getScopedRepo(identity).getSingle(mappingResult.getInventoryItemId(), identity.getTeam().getId());
                                // safety net: the picked inventory item has to belong to the items customer
                                if (inventoryItemToConnect != null && !Objects.equals(inventoryItemToConnect.getCustomerId(), customerCompanyId)) {
                                    log.warn("inventory item {} picked for import does not belong to customer {}", mappingResult.getInventoryItemId(), customerCompanyId);
                                    // A picked item that belongs to another customer is dropped,
                                    // and a new inventory item is created instead.
                                    inventoryItemToConnect = null;
                                }
                            }
                        } else {
                            // no explicit decision: fall back to an unambiguous exact inventory number/serial match, if any.
                            List<InventoryItem> matchingInventoryItems = xmlInspectionItemHelper.findMatchingInventoryItems(
                                    newInspectionItem.getInventoryNumber(), newInspectionItem.getSerialNumber(), customerCompanyId, identity);
                            // Only a unique match is used. Zero matches, or two or more, lead to a
                            // new inventory item, so an ambiguous match never picks one of them.
                            if (matchingInventoryItems.size() == 1) {
                                inventoryItemToConnect = matchingInventoryItems.get(0);
                            }
                        }
                        if (inventoryItemToConnect == null) {
                            //create new inventoryItem for this
                            String newInventoryItemId = xmlInspectionItemHelper.createNewInventoryItemBasedOnInspectionItem(newInspectionItem, identity);
                            // The new inventory item id is stored on the item before the label
                            // values are copied, because that copy uses the id.
                            newInspectionItem.setInventoryItemId(newInventoryItemId);
                            //now parse all other stuff from the newInspectionItem into the new inventory item
                            xmlInspectionItemHelper.parseLabelValuesFromInspectionItemIntoInventoryItem(newInspectionItem, newInventoryItemId, identity);
                        } else {
                            // A connected item takes specific fields back from the existing
                            // inventory item instead of creating a new one.
                            xmlInspectionItemHelper.connectToInventoryItem(newInspectionItem, inventoryItemToConnect, identity);
                            xmlInspectionItemHelper.parseSpecificFieldsFromInventoryItemIntoInspectionItem(newInspectionItem, identity);
                        }

                        // ====================================================================================
                        // apply the user (or prefilled) inventory product template, but *only* for inventory
                        // items which are not yet product assigned - no bulk overwrite of existing templates
                        // ====================================================================================
                        if (mappingResult != null && !StringHelper.isNullOrEmptyString(mappingResult.getProductId())) {
                            // The inventory item is reloaded by the id now stored on the item,
                            // whether it was just created or connected.
                            InventoryItem connectedInventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(newInspectionItem.getInventoryItemId(), identity.getTeam().getId());
                            // A template is applied only when the inventory item has no product
                            // yet, so an existing product assignment is never replaced.
                            if (connectedInventoryItem != null && connectedInventoryItem.getProductId() == null) {
                                xmlImportInventoryMappingHelper.applyInventoryTemplate(newInspectionItem, connectedInventoryItem, mappingResult.getProductId(), identity);
                            }
                        }

                        //inspection item update file watchers
                        xmlInspectionItemHelper.updateFileWatchers(newInspectionItem);
                        //update the inventory item from the inspection item
                        xmlInspectionItemHelper.updateInventoryItemBasedOnInspectionItem(newInspectionItem, savedInspection, identity);
                        //do final resolves also for the inspection Item
                        inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(newInspectionItem.getId(), identity);
                        // These metadata updates work by item id and need the item that was saved
                        // earlier, but the in-memory item is saved again only after
                        // resolveInspection.
                        inspectionItemServiceHelper.updateLastWholeInspectionItemUpdatedAt(newInspectionItem.getId());
                        //necessary for the above updates to the item success
                        inspectionItemServiceHelper.resolveInspection(newInspectionItem, identity);
                        // The final save writes the inventory link, customer id and other changes
                        // made to this item since its first save.
                        inspectionItemRepo.save(newInspectionItem);
                    } catch (Exception e) {
                        log.warn("creating inspectionItems failed", e);
                        // Returns at the first failing item. Items and lists saved before the
                        // failure stay in the repositories.
                        return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
                    }
                }
                //now call inspectionServiceHelper to resolve relationships
                inspectionServiceHelper.resolveRelationships(savedInspection, identity, true, false);
                identityService.refreshIdentityUserDataIfPossible(true);
                // The item count is updated only after every item has been processed.
                inspectionServiceHelper.updateInspectionItemsCountMetadata(savedInspection);
                inspectionServiceHelper.updateLastWholeInspectionUpdatedAt(savedInspection.getId());

            } catch (Exception e) {
                log.warn("inspection mapping failed...", e);
                // Failures while saving the inspection itself, or after the item loop, give the
                // same parsing-failed response.
                return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
            }

            //return success response
            importResponse.setZipFileLocation(folderLocation);
            importResponse.setInspectionToParse(inspectionFileName);
            // The response carries the saved inspection, which was linked while the items were
            // resolved.
            importResponse.setInspection(savedInspection);
            importResponse.setInspectionSuccessfullyCreated(true);
            // Both counters are reported together with the success flag, so the client can warn
            // about unmatched assessment lists and assessments.
            importResponse.setCounterNoAssessmentListFound(counterNoAssessmentListFound);
            importResponse.setCounterNoAssessmentFound(counterNoAssessmentFound);
            //if this is the last inspection from the zip import, delete the unzipped directory
            if (countInspectionsLeft == 1) {
                // Only the call for the last remaining inspection removes the unzipped folder.
                // Every earlier call leaves it in place for the files still to be imported.
                File folderLocationFile = new File(folderLocation);
                // A failed deletion is only logged, and the import still reports success.
                if (!deleteDirectory(folderLocationFile)) {
                    log.warn("import helper done but failed to delete unzipped files");
                }
            }
            return InspectionResponseFactory.getTeamInspectionXmlInspectionSuccessfullyParsedResponse(importResponse, identity.getLocale());
        }
    }

    /**
     * Resolves the company id of the first xml contact with the same role as {@code isCustomer}, or null.
     */
    private String getCompanyIdOfContact(XmlInspection xmlInspection, boolean isCustomer) {
        // A contact whose isCustomer is null counts as a contractor, because only Boolean.TRUE
        // compares as true. A null contact list gives null.
        return Optional.ofNullable(xmlInspection.getContacts()).orElse(List.of()).stream()
                .filter(xmlContact -> Boolean.TRUE.equals(xmlContact.getIsCustomer()) == isCustomer)
                .map(XmlInspectionContact::getCompanyId)
                .findFirst()
                .orElse(null);
    }


    /**
     * Deletes depth-first. Children are removed before their parent because File.delete does not
     * remove a non-empty directory. The result reflects only the top-level entry, so failures on
     * children show up only as that entry failing too.
     */
    public boolean deleteDirectory(File directoryToBeDeleted) {
        // Plain files return null here and so are deleted without recursing.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        boolean deleted = false;
        try {
            deleted = directoryToBeDeleted.delete();
        } catch (SecurityException e) {
            log.info("deletion failed: ", e);
        }
        return deleted;
    }


}
