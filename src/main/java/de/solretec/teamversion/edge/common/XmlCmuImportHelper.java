/*
 * Imports one inspection XML file from an already unzipped archive folder into Couchbase as a CMU
 * inspection with its items and inspection lists. The single public method parses the file and
 * converts each XML level into its stored model with a Jackson ObjectMapper. It saves the
 * inspection, then for each item it saves the item, builds each list's sections and points, maps
 * point assessment references from cqs ids to stored ids, saves the list, and saves the item
 * again. A first call without a user decision returns early if the cqs id already exists; a repeat
 * call says whether to overwrite or keep both. The unzipped folder is deleted only after the last
 * inspection of the archive imports successfully.
 */
package de.solretec.teamversion.edge.common;

import com.couchbase.lite.Expression;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionListAssessmentListMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.AssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.xml.XmlInspection;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItem;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItemHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionList;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionListHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionPoint;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionPointHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionSection;
import de.solretec.teamversion.edge.data.repository.couchbase.AssessmentListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.response.XmlZipCmuImportRemoteResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
 * Spring component whose final fields are all filled through the constructor that Lombok generates
 * for them.
 */
@RequiredArgsConstructor
@Component
public class XmlCmuImportHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlCmuImportHelper.class);

    /**
     * The helpers and repositories below are grouped by the model level they serve: inspection,
     * item, list, point and assessment list.
     */
    protected final XmlImportHelper xmlImportHelper;
    protected final XmlInspectionHelper xmlInspectionHelper;

    protected final CMUInspectionRepository cmuInspectionRepo;
    protected final CMUInspectionServiceHelper cmuInspectionServiceHelper;

    protected final XmlInspectionItemHelper xmlInspectionItemHelper;
    protected final CMUInspectionItemServiceHelper cmuInspectionItemServiceHelper;
    protected final CMUInspectionItemRepository cmuInspectionItemRepo;

    protected final XmlInspectionListHelper xmlInspectionListHelper;

    protected final XmlInspectionPointHelper xmlInspectionPointHelper;

    protected final AssessmentListRepository assessmentListRepo;

    protected final CMUInspectionListServiceHelper inspectionListServiceHelper;
    protected final CMUInspectionListRepository inspectionListRepo;

    protected final RemoteFileJobScheduler remoteFileJobScheduler;

    /**
     * Read on every save step to decide whether upload sync work runs; the flag defaults to false
     * when unset.
     */
    protected final PreferencesHelper preferencesHelper;

    /**
     * Returns a localized response entity for every outcome: zip not valid, parsing failed, a cqs
     * id conflict that needs a user decision, or success with a filled import result. The caller
     * drives several calls over one unzipped folder, and the count of inspections left tells this
     * call whether it is the last one.
     */
    public ResponseEntity<?> createInspectionFromXmlImport(XmlInspectionParseRequest parseRequest, Identity identity) {
        XmlZipCmuImportRemoteResponse.XmlInspectionImportResult importResponse = new XmlZipCmuImportRemoteResponse.XmlInspectionImportResult();
        // Place where to unzip the archive
        log.info("createInspectionFromXmlImport");
        String folderLocation = parseRequest.getZipFileLocation();
        String inspectionFileName = parseRequest.getInspectionToParse(); //MAYBE change, if we upload multiple inspection with one unzip??
        // Read before the folder is checked, and used later only as a fallback package name for
        // inspection lists that carry none.
        String infoCqsPackageType = xmlImportHelper.getPackageFromInfoCqs(folderLocation);
        // A value of 1 marks this call as the last one for the archive, which allows the cleanup
        // at the end.
        int countInspectionsLeft = parseRequest.getCountInspectionsLeft();

        // listFiles returns null when the path is not a directory or cannot be read, so null and
        // an empty array are both treated as an invalid zip.
        File[] folder = new File(folderLocation).listFiles();

        // Check if there are any files in the folder
        if (folder == null || Arrays.stream(folder).findAny().isEmpty()) {
            log.warn("folder null");
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }

        // getName strips any directory part from the requested name, so "sub/insp1.xml" is looked
        // up as "insp1.xml" directly inside the folder.
        File file = new File(folderLocation, FilenameUtils.getName(inspectionFileName));
        // The extension check is case sensitive, so "INSP1.XML" is rejected and falls to the
        // zip-not-valid response in the else branch.
        if (file.exists() && FilenameUtils.getExtension(file.getName()).equals("xml")) {
            log.info("about to map import: {}", inspectionFileName);
            XmlInspection xmlInspection = xmlImportHelper.mapXmlFileToXmlInspection(file);
            // A file that could not be mapped ends the import before anything is stored.
            if (xmlInspection == null) {
                return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
            }

            // The JavaTimeModule lets convertValue carry java.time fields from the XML models into
            // the Couchbase models; one mapper is reused for every level.
            ObjectMapper omXML = new ObjectMapper().registerModule(new JavaTimeModule());
            // The extension check above guarantees a dot, so indexOf never returns -1 here; the
            // first dot is used, so "a.b.xml" gives the attachments folder "a".
            int pointPos = file.getName().indexOf(".");
            String attachmentsFolderName = file.getName().substring(0, pointPos);
            File attachmentsFolder = new File(folderLocation, attachmentsFolderName);
            // These steps change the XML model in place, so they must run before the conversion
            // below for attachments, parsed labels and contacts to reach the stored inspection.
            xmlImportHelper.createFileAttachmentsForXmlInspection(xmlInspection, folderLocation, attachmentsFolderName, identity);
            xmlInspectionHelper.cmu_parseLabelValuesAndAddSpecialFields(xmlInspection, identity);
            xmlInspectionHelper.cmu_adjustContacts(xmlInspection, attachmentsFolder, identity);

            // Declared outside the try so that the counts and the saved inspection can be put into
            // the response after the import finishes.
            int counterNoAssessmentListFound = 0;
            int counterNoAssessmentFound = 0;
            boolean isRacksInspection = false;
            boolean isTwoLevelInspection = false;
            CMUInspection savedInspection = null;
            try {

                /* CREATE CMUINSPECTION */
                CMUInspection newInspection = omXML.convertValue(xmlInspection, CMUInspection.class);
                // Clears any id that the conversion copied over from the XML object.
                newInspection.setId(null);
                newInspection.setTeamId(identity.getTeam().getId());
                newInspection.setCreator(identity.getUser().getEmail());
                xmlInspectionHelper.cmu_setContacts(xmlInspection, newInspection, identity);
                String packageType = parseRequest.getXmlPackageType();
                // Package types starting with the racks prefix give a racks inspection; anything
                // else, including a missing type, gives a two-level inspection. Exactly one of the
                // two flags ends up true.
                if (!StringHelper.isNullOrEmptyString(packageType) && packageType.startsWith("com.solretec.racks")) {
                    newInspection.setInspectionType("racks");
                    isRacksInspection = true;
                } else {
                    newInspection.setInspectionType("two-level");
                    isTwoLevelInspection = true;
                }
                // Channels are refreshed only after team and type are set, since they are the last
                // fields filled before saving.
                newInspection.refreshChannels();

                // With a decision, overwrite deletes the stored inspection with the same cqs id
                // before saving, and keep both gives this copy a random cqs id so the two no
                // longer clash.
                if (parseRequest.getUserDecidedOverwriteOrKeepBoth()) {
                    // user has chosen to overwrite or keep both
                    if (parseRequest.getOverwriteInspection()) {
                        // user has chosen to overwrite
                        xmlInspectionHelper.cmu_deleteInspectionByCqsId(newInspection.getCqsId(), identity);
                    } else {
                        // user has chosen to keep both
                        // force new cqsid
                        newInspection.setCqsId(UUID.randomUUID().toString());
                    }
                } else {
                    // user has not chosen another option yet
                    boolean inspectionAlreadyExists = xmlInspectionHelper.cmu_checkIfInspectionAlreadyExists(newInspection, identity);
                    // Returns before anything is saved, handing the unsaved inspection back so the
                    // caller can ask the user and call again with a decision.
                    if (inspectionAlreadyExists) {
                        importResponse.setInspectionCqsidAlreadyExists(true);
                        importResponse.setInspection(newInspection);
                        return InspectionResponseFactory.getTeamInspectionZipImportNeedsToSelectCompany(importResponse, identity.getLocale());
                    }
                }
                // The saved instance, not the new one, is linked to every item and list created
                // below.
                savedInspection = cmuInspectionRepo.save(newInspection);
                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                    xmlInspectionHelper.updateFileWatchersCMU(savedInspection);
                }

                /* CREATE CMU INSPECTIONITEMS */
                for (XmlInspectionItem xmlInspectionItem : Optional.ofNullable(xmlInspection.getXmlInspectionItems()).orElse(List.of())) {

                    try {

                        // As on the inspection level, attachments and labels are prepared on the
                        // XML item before it is converted.
                        xmlInspectionItemHelper.createFileAttachments(xmlInspectionItem, folderLocation, attachmentsFolderName, identity);
                        xmlInspectionItemHelper.cmu_parseLabelValuesAndAddSpecialFields(xmlInspectionItem, identity);

                        CMUInspectionItem newInspectionItem = omXML.convertValue(xmlInspectionItem, CMUInspectionItem.class);
                        newInspectionItem.setInspection(savedInspection);
                        // Attachments are copied from the XML item explicitly instead of through
                        // the conversion.
                        newInspectionItem.setFileAttachments(xmlInspectionItem.getFileAttachments());
                        newInspectionItem.setCreator(identity.getUser().getEmail());

                        // Every item takes the type of its parent inspection.
                        newInspectionItem.setInspectionType(savedInspection.getInspectionType());

                        newInspectionItem.refreshChannels();
                        // The item is saved once here so its lists can reference it, and again
                        // after all its lists are built.
                        CMUInspectionItem savedInspectionItem = cmuInspectionItemRepo.save(newInspectionItem);
                        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                            xmlInspectionItemHelper.updateFileWatchersCMU(savedInspectionItem);
                        }

                        /* CREATE CMUINSPECTIONLISTS */
                        for (XmlInspectionList xmlInspectionList : Optional.ofNullable(xmlInspectionItem.getInspectionLists()).orElse(List.of())) {

                            /*
                             * collected inspectionlist assessmentLists to check later,
                             *  if the list/point assessmentId is in the assessmentLists of the current inspectionList
                             */
                            List<InspectionListAssessmentList> inspectionListAssessmentLists = new ArrayList<>();

                            try {
                                // The template is fetched from the raw XML list; its values are
                                // applied only after conversion and id clearing.
                                InspectionListTemplate connectedTemplate = xmlInspectionListHelper.getInspectionListTemplate(xmlInspectionList, identity);

                                // The racks flag changes how XML properties and labels are read,
                                // so it is passed on.
                                xmlInspectionListHelper.cmu_parseXmlPropertiesIntoCouchbaseModelProperties(xmlInspectionList, isRacksInspection);
                                xmlInspectionListHelper.cmu_parseLabelValuesAndAddSpecialFields(xmlInspectionList, isRacksInspection, identity);

                                CMUInspectionList newInspectionList = omXML.convertValue(xmlInspectionList, CMUInspectionList.class);

                                // set ids required
                                newInspectionList.setId(null);
                                // Both id fields are cleared so the imported list does not carry
                                // identifiers from the XML.
                                newInspectionList.set_id(null);
                                newInspectionList.setCreator(identity.getUser().getEmail());

                                xmlInspectionListHelper.cmu_parseTemplateValuesIntoInspectionList(newInspectionList, connectedTemplate, identity);

                                // collect sections
                                List<InspectionSection> inspectionSections = new ArrayList<>();
                                /* CREATE CMUINSPECTIONSECTIONS */
                                for (XmlInspectionSection xmlInspectionSection : Optional.ofNullable(xmlInspectionList.getInspectionSections()).orElse(List.of())) {
                                    InspectionSection newInspectionSection = omXML.convertValue(xmlInspectionSection, InspectionSection.class);
                                    // Each section and each point gets a fresh unique id, whatever
                                    // the XML supplied.
                                    newInspectionSection.set_id(Utils.getUniqueId());

                                    // collect inspectionpoints
                                    List<InspectionPoint> inspectionPoints = new ArrayList<>();
                                    /* CREATE CMUINSPECTIONPOINTS */
                                    for (XmlInspectionPoint xmlInspectionPoint : Optional.ofNullable(xmlInspectionSection.getInspectionPoints()).orElse(List.of())) {
                                        xmlInspectionPointHelper.createFileAttachments(xmlInspectionPoint, folderLocation, attachmentsFolderName, identity);
                                        xmlInspectionPointHelper.parseLabelValuesAndAddSpecialFields(xmlInspectionPoint, identity);

                                        InspectionPoint newInspectionPoint = omXML.convertValue(xmlInspectionPoint, InspectionPoint.class);
                                        newInspectionPoint.set_id(Utils.getUniqueId());

                                        // find correct assessmentList
                                        String inspectionPointAssessmentList_cqsid = newInspectionPoint.getAssessmentListId();
                                        // The repository is queried only when the point names an
                                        // assessment-list cqs id that is not already in this
                                        // list's collection. Failed lookups are not cached, so
                                        // three points naming the same missing id query three
                                        // times and add 3 to the counter.
                                        if (!StringHelper.isNullOrEmptyString(inspectionPointAssessmentList_cqsid) && inspectionListAssessmentLists.stream().noneMatch(
                                                assessmentList ->
                                                        !StringHelper.isNullOrEmptyString(assessmentList.getCqsId()) && assessmentList.getCqsId().equals(inspectionPointAssessmentList_cqsid))) {

                                            // The filter matches the cqs id, excludes lists marked
                                            // as user templates (a missing flag counts as not a
                                            // template), and requires the assessment list type
                                            // derived below.
                                            Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(inspectionPointAssessmentList_cqsid));

                                            Expression checkForUserTemplate = Aliased.Expression.property("is_user_template").isNotValued().or(Aliased.Expression.property("is_user_template").notEqualTo(Expression.booleanValue(true)));
                                            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, checkForUserTemplate);

                                            // Two-level inspections look up "two-layer" lists;
                                            // racks inspections look up "three-layer" lists.
                                            String assessmentType = isTwoLevelInspection ? "two-layer" : "three-layer";
                                            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Aliased.Expression.property("assessment_list_type").equalTo(Expression.string(assessmentType)));

                                            // find assessmentList
                                            List<AssessmentList> assessmentLists = assessmentListRepo.getAll(identity.getTeam().getId(), additionalWheres);

                                            if (assessmentLists.size() > 0) {
                                                // Only the first match is used, mapped into the form
                                                // stored inside the inspection list.
                                                inspectionListAssessmentLists.add(InspectionListAssessmentListMapper.makeFrom(assessmentLists.get(0)));
                                            } else {
                                                log.warn("Couldnt find assessmentList: {}", inspectionPointAssessmentList_cqsid);
                                                counterNoAssessmentListFound++;
                                            }
                                        }

                                        InspectionListAssessmentList tempAssessmentList = null;
                                        if (!StringHelper.isNullOrEmptyString(inspectionPointAssessmentList_cqsid)) {
                                            // Finds the entry in this list's collection for the
                                            // point's cqs id, whether it was just added or was
                                            // found for an earlier point.
                                            tempAssessmentList = inspectionListAssessmentLists.stream().filter(
                                                    assessmentList ->
                                                            !StringHelper.isNullOrEmptyString(assessmentList.getCqsId()) && assessmentList.getCqsId().equals(inspectionPointAssessmentList_cqsid)).findAny().orElse(null);
                                        }

                                        // replace pointAssessmentListId
                                        if (tempAssessmentList != null) {
                                            // The point then references the stored assessment
                                            // list's _id instead of the cqs id from the XML.
                                            newInspectionPoint.setAssessmentListId(tempAssessmentList.get_id());
                                        }

                                        // An assessment id is resolved only inside a matched
                                        // assessment list. When the list matched but no assessment
                                        // has that cqs id, the point keeps the value it had and
                                        // only the counter records the miss.
                                        if (tempAssessmentList != null && !StringHelper.isNullOrEmptyString(newInspectionPoint.getAssessmentId())) {
                                            String inspectionPointAssessment_cqsid = newInspectionPoint.getAssessmentId();
                                            // find correct assessment
                                            Assessment correctAssessment = tempAssessmentList.getAssessments().stream().filter(
                                                    assessment -> !StringHelper.isNullOrEmptyString(assessment.getCqsId()) && assessment.getCqsId().equals(inspectionPointAssessment_cqsid)).findAny().orElse(null);

                                            // replace assessmentId
                                            if (correctAssessment != null) {
                                                newInspectionPoint.setAssessmentId(correctAssessment.get_id());
                                            } else {
                                                counterNoAssessmentFound++;
                                            }
                                        } else {
                                            // Without a matched assessment list the assessment id
                                            // is cleared, even if the XML gave one.
                                            newInspectionPoint.setAssessmentId(null);
                                        }

                                        inspectionPoints.add(newInspectionPoint);
                                    }
                                    newInspectionSection.setInspectionPoints(inspectionPoints);
                                    inspectionSections.add(newInspectionSection);
                                }

                                // Only assessment lists that some point of this list referenced
                                // are attached to the list.
                                newInspectionList.setAssessmentLists(inspectionListAssessmentLists);
                                newInspectionList.setInspectionSections(inspectionSections);
                                savedInspectionItem.setInspection(savedInspection); // to save the inspectionId in the inspectionList
                                newInspectionList.setInspectionItem(savedInspectionItem); // to save the inspectionItemId in the inspectionList

                                // These derived values are computed only after sections and
                                // assessment lists are attached to the list they are given.
                                newInspectionList.setEarliestDeadline(inspectionListServiceHelper.getEarliestDeadline(newInspectionList));
                                newInspectionList.setMostDangerousAssessment(inspectionListServiceHelper.getMostDangerousUsedAssessment(newInspectionList));
                                newInspectionList.setDangerousAssessmentsCount(inspectionListServiceHelper.getDangerousAssessmentsCount(newInspectionList));

                                // A list without its own package name takes the package read from
                                // the folder's info file.
                                if (newInspectionList.getPackageName() == null || StringHelper.isNullOrEmptyString(newInspectionList.getPackageName())) {
                                    newInspectionList.setPackageName(infoCqsPackageType);
                                }

                                newInspectionList.refreshChannels();
                                newInspectionList.setInspectionType(savedInspection.getInspectionType());

                                // add Date labelValues to inspectionLists
                                newInspectionList = inspectionListServiceHelper.addDateLabelValuesToInspectionListIfNotExisting(newInspectionList, false);

                                CMUInspectionList savedInspectionList = inspectionListRepo.save(newInspectionList);

                                // For two-level inspections the item takes the code and title of
                                // its list; with several lists, the last saved list wins.
                                if (isTwoLevelInspection) {
                                    savedInspectionItem.setCode(savedInspectionList.getCode());
                                    savedInspectionItem.setTitle(savedInspectionList.getTitle());
                                }

                                // Upload jobs are scheduled from the saved list: its logo first,
                                // then each point attachment in section and point order, each job
                                // given the section and point it belongs to.
                                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                                    List<Runnable> schedules = new ArrayList<>();

                                    if (savedInspectionList.getLogo() != null) {
                                        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInspectionList.getLogo(), savedInspectionList));
                                    }
                                    for (InspectionSection insSec : Optional.ofNullable(savedInspectionList.getInspectionSections()).orElse(List.of())) {
                                        for (InspectionPoint point : Optional.ofNullable(insSec.getInspectionPoints()).orElse(List.of())) {
                                            for (FileAttachment fileAtt : Optional.ofNullable(point.getFileAttachments()).orElse(List.of())) {
                                                schedules.add(() -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAtt, savedInspectionList, insSec, point));
                                            }
                                        }
                                    }
                                    if (!schedules.isEmpty()) {
                                        schedules.forEach(Runnable::run);
                                    }
                                }

                            } catch (Exception e) {
                                log.warn("creating inspectionList failed", e);
                                // Rethrown so that one failed list also fails its item and,
                                // through the item catch, the whole import.
                                throw e;
                            }

                        }

                        // Run after all lists are saved, then the item is saved again with its
                        // final code, title and derived values.
                        savedInspectionItem.setMostDangerousAssessment(cmuInspectionItemServiceHelper.getMostDangerousAssessment(savedInspectionItem));
                        cmuInspectionItemServiceHelper.resolveInspection(savedInspectionItem, identity);
                        savedInspectionItem.refreshChannels();
                        cmuInspectionItemRepo.save(savedInspectionItem);

                    } catch (Exception e) {
                        log.warn("creating inspectionItems failed", e);
                        return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
                    }
                }

                // Runs only after every item succeeded.
                cmuInspectionServiceHelper.updateInspectionItemsCount(savedInspection);

            } catch (Exception e) {
                log.warn("inspection mapping failed...", e);
                return InspectionResponseFactory.getTeamInspectionXmlImportParsingFailed(identity.getLocale());
            }

            // fill response with success (before returning every response)
            importResponse.setZipFileLocation(folderLocation);
            importResponse.setInspectionToParse(inspectionFileName);
            importResponse.setInspection(savedInspection);
            importResponse.setInspectionSuccessfullyCreated(true);
            importResponse.setCounterNoAssessmentListFound(counterNoAssessmentListFound);
            importResponse.setCounterNoAssessmentFound(counterNoAssessmentFound);

            //only if all inspections were parsed (in order to finish the cleanup)
            if (countInspectionsLeft == 1) {
                File folderLocationFile = new File(folderLocation);
                boolean deletedFolder = xmlImportHelper.deleteDirectory(folderLocationFile);
                // A failed delete is only logged; the import still counts as successful.
                if (!deletedFolder) {
                    log.warn("import helper done but failed to delete unzipped files");
                }
            }

            // and return successful xml parsing
            return InspectionResponseFactory.getTeamInspectionXmlInspectionSuccessfullyParsedResponse(importResponse, identity.getLocale());
        } else {
            // Reached when the requested file does not exist in the folder or does not have the
            // "xml" extension.
            return InspectionResponseFactory.getTeamInspectionXmlZipFileNotValid(identity.getLocale());
        }
    }
}
