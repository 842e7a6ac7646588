/*
 * Prepares inspections parsed from XML for import, and decides which team users and companies they
 * link to. Signature files are wrapped as signature attachments, label values are localized,
 * epoch-millisecond dates become readable text, and the XML id is moved into the cqs id that the
 * duplicate checks and the delete query search by. Contacts are matched to stored customers or
 * contractors through an equality query, then narrowed by contact person and by empty fields.
 * Inspector lookup by full name, then by last name, feeds both setInspector and the quota checks.
 * After saving, the updateFileWatchers methods schedule one upload job per attachment or logo.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.couchbase.lite.Expression;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;
import de.solretec.teamversion.edge.service.response.XmlZipImportRemoteResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityNotFoundException;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring builds this service through its constructor. The class has only final fields and no
 * method writes a field, so each call works only on its arguments and on the injected repositories
 * and helpers.
 */
@Service
public class XmlInspectionHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlInspectionHelper.class);

    /**
     * Turns in-memory signature bytes into FileAttachment objects for the two create-signature
     * methods.
     */
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    /**
     * Performs contact work that is shared with the CMU path: localizing default company names,
     * attaching logos and creating companies from XML contacts.
     */
    protected final XmlInspectionContactHelper xmlInspectionContactHelper;
    /**
     * Queried together with contractorRepo in adjustContacts, scoped by team id and filtered by
     * the where clause built from the XML contact's address fields.
     */
    protected final CustomerRepository customerRepo;
    protected final ContractorRepository contractorRepo;
    /**
     * Used only by the two updateFileWatchers methods, to queue uploads of signatures,
     * attachments, reports and logos.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    /**
     * Copies an XML contact's logo attachment under the team's ownership in cmu_setContacts.
     */
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    /**
     * Searched by cqs_id through a repository scoped to the identity, to detect regular
     * inspections that were already imported.
     */
    protected final InspectionRepository inspectionRepo;
    /**
     * Searched by cqs_id through a repository scoped to the identity, to detect or delete CMU
     * inspections that were already imported.
     */
    protected final CMUInspectionRepository cmuInspectionRepo;
    protected final CMUInspectionServiceHelper cmuInspectionServiceHelper;
    /**
     * Loads the persisted user for an inspector id in setInspector; the stored entity is mapped to
     * the domain User before it is assigned.
     */
    protected final UserRepository userRepo;
    protected final LocaleHelper localeHelper;
    /**
     * Supplies the current number of inspections per inspector, or per unassigned bucket when the
     * inspector is null, for the quota comparisons.
     */
    private final InspectionServiceHelper inspectionServiceHelper;

    public XmlInspectionHelper(final FileAttachmentServiceHelper fileAttachmentServiceHelper,
                               final XmlInspectionContactHelper xmlInspectionContactHelper,
                               final CustomerRepository customerRepo, final ContractorRepository contractorRepo,
                               final RemoteFileJobScheduler remoteFileJobScheduler,
                               final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
                               final InspectionRepository inspectionRepo,
                               final CMUInspectionRepository cmuInspectionRepo,
                               final CMUInspectionServiceHelper cmuInspectionServiceHelper,
                               final UserRepository userRepo,
                               final LocaleHelper localeHelper,
                               final InspectionServiceHelper inspectionServiceHelper) {
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.xmlInspectionContactHelper = xmlInspectionContactHelper;
        this.customerRepo = customerRepo;
        this.contractorRepo = contractorRepo;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.inspectionRepo = inspectionRepo;
        this.cmuInspectionRepo = cmuInspectionRepo;
        this.cmuInspectionServiceHelper = cmuInspectionServiceHelper;
        this.userRepo = userRepo;
        this.localeHelper = localeHelper;
        this.inspectionServiceHelper = inspectionServiceHelper;
    }

    /**
     * Reads the whole signature file into memory and wraps it as a MockMultipartFile, using the
     * mimetype declared in the XML's inspector signature entry. That entry must be non-null,
     * because it is read before the file's existence is checked. The helper then builds a
     * FileAttachment of type SIGNATURE_INSPECTOR. A missing file or an IOException is only logged,
     * and the inspection keeps no inspector signature.
     */
    public void createInspectorSignatureAttachment(XmlInspection inspection, File signature, Identity identity) {
        String fileType = inspection.getXmlSignatureInspector().getMimetype();

        if(signature.exists()) {
            try {
                FileInputStream input = new FileInputStream(signature);
                // The file name serves as both the form field name and the original file name of
                // the in-memory multipart.
                MultipartFile multipartFile = new MockMultipartFile(signature.getName(), signature.getName(), fileType, org.apache.commons.io.IOUtils.toByteArray(input));
                // create a FileAttachment object out of the Multipart
                FileAttachment fileAttachment = fileAttachmentServiceHelper.makeAttachment(multipartFile, "inspections", identity, Attachment.Type.SIGNATURE_INSPECTOR, null);

                // Sets the owner of the attachment to the identity's team after the attachment has
                // been created.
                fileAttachment.setOwner(Owner.from(identity.getTeam()));
                // The cast requires makeAttachment to return a SignatureAttachment for this type.
                // A ClassCastException is not handled by the IOException catch below and would
                // leave this method.
                inspection.setSignatureInspector((SignatureAttachment) fileAttachment);

                input.close();
            } catch (IOException e) {
                // Only logs the error, so the import continues without this signature.
                log.error("failed creating MultipartFile: ", e);
            }


        } else {
            log.info("couldnt find inspectorSignature...");
        }
    }

    /**
     * Queues one remote upload job for each file the saved inspection holds: both signatures, each
     * file attachment, each report, and the contractor and customer logos. The inspection passed
     * in should be the saved one, because every job receives it together with the file. A null
     * signature, list, contact or logo simply schedules nothing.
     */
    public void updateFileWatchers(Inspection savedInspection) {
        if(savedInspection.getSignatureInspector() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getSignatureInspector(),
                    savedInspection,
                    Attachment.Type.SIGNATURE_INSPECTOR);
        }

        if(savedInspection.getSignatureCustomer() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getSignatureCustomer(),
                    savedInspection,
                    Attachment.Type.SIGNATURE_CUSTOMER);
        }

        // A null list or an empty list of file attachments schedules no jobs.
        if(savedInspection.getFileAttachments() != null && savedInspection.getFileAttachments().size() > 0) {
            for (FileAttachment fileAttachment : savedInspection.getFileAttachments()) {
                this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        fileAttachment,
                        savedInspection,
                        Attachment.Type.FILEATTACHMENT);
            }
        }

        // Reports are checked only for null; an empty list simply runs no iterations.
        if(savedInspection.getReports() != null) {
            for (FileAttachment fileAttachment : savedInspection.getReports()) {
                this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        fileAttachment,
                        savedInspection,
                        Attachment.Type.REPORT);
            }
        }

        // Logo jobs pass the owning contact instead of an Attachment.Type, so a different overload
        // of scheduleRemoteUploadFileJob is used.
        if(savedInspection.getContractorContact() != null && savedInspection.getContractorContact().getLogo() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getContractorContact().getLogo(),
                    savedInspection,
                    savedInspection.getContractorContact());
        }

        if(savedInspection.getCustomerContact() != null && savedInspection.getCustomerContact().getLogo() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getCustomerContact().getLogo(),
                    savedInspection,
                    savedInspection.getCustomerContact());
        }
    }

    /**
     * CMU variant of updateFileWatchers. It has no general file attachments, schedules the logos
     * before the reports, and stamps each contact with its side before its logo job is queued.
     */
    public void updateFileWatchersCMU(CMUInspection savedInspection) {
        if (savedInspection.getSignatureInspector() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getSignatureInspector(),
                    savedInspection,
                    Attachment.Type.SIGNATURE_INSPECTOR);
        }

        if (savedInspection.getSignatureCustomer() != null) {
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getSignatureCustomer(),
                    savedInspection,
                    Attachment.Type.SIGNATURE_CUSTOMER);
        }

        if(savedInspection.getContractorContact() != null && savedInspection.getContractorContact().getLogo() != null) {
            // The flag comes from the slot the contact sits in: false for the contractor slot and
            // true for the customer slot. It overwrites whatever value the contact carried, and it
            // is set before the contact reaches the scheduler.
            savedInspection.getContractorContact().setIsCustomer(false);
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getContractorContact().getLogo(),
                    savedInspection,
                    savedInspection.getContractorContact());
        }

        // A contact without a logo is not re-flagged here, because the flag is only written inside
        // this guarded block.
        if(savedInspection.getCustomerContact() != null && savedInspection.getCustomerContact().getLogo() != null) {
            savedInspection.getCustomerContact().setIsCustomer(true);
            this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    savedInspection.getCustomerContact().getLogo(),
                    savedInspection,
                    savedInspection.getCustomerContact());
        }

        if(savedInspection.getReports() != null) {
            for (FileAttachment fileAttachment : savedInspection.getReports()) {
                this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        fileAttachment,
                        savedInspection,
                        Attachment.Type.REPORT);
            }
        }
    }

    /**
     * Customer counterpart of createInspectorSignatureAttachment. It reads the mimetype from the
     * XML customer signature entry, which must therefore be non-null, and creates an attachment of
     * type SIGNATURE_CUSTOMER. A missing file or an IOException is only logged.
     */
    public void createCustomerSignatureAttachment(XmlInspection inspection, File signature, Identity identity) {
        String fileType = inspection.getXmlSignatureCustomer().getMimetype();

        if(signature.exists()) {
            try {
                FileInputStream input = new FileInputStream(signature);
                MultipartFile multipartFile = new MockMultipartFile(signature.getName(), signature.getName(), fileType, org.apache.commons.io.IOUtils.toByteArray(input));
                // create a FileAttachment object out of the Multipart
                FileAttachment fileAttachment = fileAttachmentServiceHelper.makeAttachment(multipartFile, "inspections", identity, Attachment.Type.SIGNATURE_CUSTOMER, null);

                // Sets the owner of the attachment to the identity's team.
                fileAttachment.setOwner(Owner.from(identity.getTeam()));
                // As with the inspector signature, makeAttachment must return a
                // SignatureAttachment for SIGNATURE_CUSTOMER, or the cast fails.
                inspection.setSignatureCustomer((SignatureAttachment) fileAttachment);

                input.close();
            } catch (IOException e) {
                log.error("failed creating MultipartFile: ", e);
            }


        } else {
            log.info("couldnt find customerSignature...");
        }
    }

    /**
     * Normalizes a regular XML inspection in place before it is mapped and saved. It fills missing
     * labels from translations, rewrites numeric date values as text, moves the start date into
     * the performed date, copies the XML report names, and moves the XML id into cqsId. This
     * should run once per inspection: a second call would copy the now-null start date over the
     * performed date.
     */
    public void parseLabelValuesAndAddSpecialFieldsAndParseId(XmlInspection inspection, Identity identity) {
        // The translation helper is fetched from the application context on each call rather than
        // injected.
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        // The user's locale picks the language for the label translations; it does not affect the
        // date format.
        java.util.Locale userLocale = localeHelper.getLocale(identity.getLocale());
        // The date format and the Berlin time zone are fixed, whatever the user's locale.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                .ofPattern("dd.MM.yyyy HH:mm")
                .withZone(ZoneId.of("Europe/Berlin"));

        //parse label values (customfields)
        List<LabelValue> labelValues = Optional.ofNullable(inspection.getLabelValues()).orElse(new ArrayList<>());
        // Entries are changed in place, so the same objects end up in the list stored back below.
        for (LabelValue labelValue : labelValues) {
            // Only resource keys that start with "label_" are translated, and only when no label
            // is present. A key of label_x, for example, is looked up as "inspections.label_x".
            if(labelValue.getLabelRes() != null && !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) && labelValue.getLabelRes().startsWith("label_")) {
                if(labelValue.getLabel() == null || StringHelper.isNullOrEmptyString(labelValue.getLabel())) {
                    String translatedName = i18n.translate("inspections." + labelValue.getLabelRes(), userLocale);
                    labelValue.setLabel(translatedName);
                }
            }

            // Only entries whose value type is exactly "date" are converted; every other type
            // keeps its raw value.
            if(!StringHelper.isNullOrEmptyString(labelValue.getValueType()) && labelValue.getValueType().equals("date")) {
                if(!StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                    //parse date value if string is a number (otherwise skip this step)
                    try {
                        // A whole-number string such as 1000 is read as milliseconds since the
                        // epoch and rewritten as day.month.year hour:minute in Berlin time. Text
                        // that is not a whole number, or that is too large for a long, throws
                        // NumberFormatException and is left untouched.
                        Instant parseInstantIntoString = Instant.ofEpochMilli(Long.parseLong(labelValue.getValue()));
                        String dateAsString = dateTimeFormatter.format(parseInstantIntoString).replace(',', ' ');
                        labelValue.setValue(dateAsString);
                    } catch(NumberFormatException e) {
                        //could not parse value, keep it as it is
                        log.warn("failed parsing inspection date labelvalue");
                    }
                }
            }
        }

        // Stored back even when it was null, so after this call the inspection always holds a
        // list, possibly empty.
        inspection.setLabelValues(labelValues);

        // The start date becomes the performed date and the start date is cleared.
        inspection.setInspectionDatePerformed(inspection.getInspectionDateStart());
        inspection.setInspectionDateStart(null);

        // checkIfInspectorIsValid, checkIfInspectorReachedQuota and setInspector read the
        // inspector name set here, so they depend on this step having run.
        inspection.setReportInspectorName(inspection.getXmlReportInspectorName());
        inspection.setReportCustomerName(inspection.getXmlReportCustomerName());

        // The XML id becomes cqsId and the id is cleared, so that storage can assign its own id.
        // checkIfInspectionAlreadyExists queries by this cqsId. When the XML has no id, cqsId is
        // left as it is.
        if(inspection.getId() != null) {
            inspection.setCqsId(inspection.getId());
            inspection.setId(null);
        }
    }

    /**
     * CMU counterpart of the method above. It applies the same label translation, the same numeric
     * date rewriting and the same move of the id into cqsId, but it leaves the inspection dates
     * and the report names unchanged.
     */
    public void cmu_parseLabelValuesAndAddSpecialFields(XmlInspection inspection, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        java.util.Locale userLocale = localeHelper.getLocale(identity.getLocale());
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                .ofPattern("dd.MM.yyyy HH:mm")
                .withZone(ZoneId.of("Europe/Berlin"));

        //parse label values (customfields)
        List<LabelValue> labelValues = Optional.ofNullable(inspection.getLabelValues()).orElse(new ArrayList<>());
        // Like the regular variant, fills labels only for "label_" keys with no label, and turns
        // epoch-millisecond "date" values into Berlin-time text.
        for (LabelValue labelValue : labelValues) {
            if(labelValue.getLabelRes() != null && !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) && labelValue.getLabelRes().startsWith("label_")) {
                if(labelValue.getLabel() == null || StringHelper.isNullOrEmptyString(labelValue.getLabel())) {
                    String translatedName = i18n.translate("inspections." + labelValue.getLabelRes(), userLocale);
                    labelValue.setLabel(translatedName);
                }
            }

            if(!StringHelper.isNullOrEmptyString(labelValue.getValueType()) && labelValue.getValueType().equals("date")) {
                if(!StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                    //parse date value if string is a number (otherwise skip this step)
                    try {
                        Instant parseInstantIntoString = Instant.ofEpochMilli(Long.parseLong(labelValue.getValue()));
                        String dateAsString = dateTimeFormatter.format(parseInstantIntoString).replace(',', ' ');
                        labelValue.setValue(dateAsString);
                    } catch(NumberFormatException e) {
                        //could not parse value, keep it as it is
                        log.warn("failed parsing inspection date labelvalue");
                    }
                }
            }
        }

        // Also written back when null, so a CMU inspection without label values ends up with an
        // empty list.
        inspection.setLabelValues(labelValues);

        // The cqsId set here is the value that cmu_checkIfInspectionAlreadyExists and
        // cmu_deleteInspectionByCqsId search for.
        if(inspection.getId() != null) {
            inspection.setCqsId(inspection.getId());
            inspection.setId(null);
        }
    }

    /**
     * For each XML contact of a CMU inspection, replaces a default company name with its localized
     * form and loads its logo from the unpacked attachments folder. A null contact list does
     * nothing.
     */
    public void cmu_adjustContacts(XmlInspection inspection, File attachmentsFolder, Identity identity) {
        for (XmlInspectionContact xmlContact : Optional.ofNullable(inspection.getContacts()).orElse(List.of())) {
            this.xmlInspectionContactHelper.localiceCompanyNameIfDefaultValueUsed(xmlContact, identity);
            this.xmlInspectionContactHelper.setLogoFromXmlLogoAttachments(xmlContact, attachmentsFolder, identity, true);
        }
    }

    /**
     * Converts each XML contact into a CMUInspectionContact and places it in the customer or
     * contractor slot of the CMU inspection.
     */
    public void cmu_setContacts(XmlInspection xmlInspection, CMUInspection inspection, Identity identity) {
        // A new mapper with java.time support is built on every call and used only for the
        // field-by-field conversion below.
        ObjectMapper omXML = new ObjectMapper().registerModule(new JavaTimeModule());


        for (XmlInspectionContact xmlContact : Optional.ofNullable(xmlInspection.getContacts()).orElse(List.of())) {
            // A null or false flag counts as contractor; only an explicit TRUE makes the contact a
            // customer.
            boolean isCustomer = Boolean.TRUE.equals(xmlContact.getIsCustomer());
            CMUInspectionContact parsedContact = omXML.convertValue(xmlContact, CMUInspectionContact.class);
            // These three values are copied explicitly after the conversion, so they come straight
            // from the XML contact's getters.
            parsedContact.setTelephone(xmlContact.getTelephone());
            parsedContact.setTitleContactPerson(xmlContact.getTitleContactPerson());
            parsedContact.setTelephoneContactPerson(xmlContact.getTelephoneContactPerson());

            if(xmlContact.getLogo() != null) {
                try {
                    // The logo is copied under the team's ownership. When the source attachment is
                    // not found, the warning is logged and the contact is kept without a logo.
                    LogoAttachment logoAttachmentCopy = this.logoAttachmentServiceHelper.copyAttachment(xmlContact.getLogo(), Owner.from(identity.getTeam()));
                    parsedContact.setLogo(logoAttachmentCopy);
                } catch(EntityNotFoundException e) {
                    log.warn("cmu_setContacts - couldnt find logo attachment for contact", e);
                }
            }

            // With several contacts on the same side, the last one processed fills the slot.
            if(isCustomer) {
                inspection.setCustomerContact(parsedContact);
            } else {
                inspection.setContractorContact(parsedContact);
            }

        }
    }

    /**
     * Returns true when the XML names no inspector, so the inspection stays unassigned. Otherwise
     * it returns true only when getInspectorIdBasedOnInspectorName resolves exactly one user; an
     * unknown or ambiguous name gives false.
     */
    public boolean checkIfInspectorIsValid(XmlInspection inspection, Identity identity) {
        // no inspector specified results in true - we attach inspections to non-existant users if no user is specified
        String inspectorName = inspection.getReportInspectorName();
        if(inspectorName == null || StringHelper.isNullOrEmptyString(inspectorName)) {
            return true;
        } else {
            Long inspectorId = this.getInspectorIdBasedOnInspectorName(inspectorName, identity);
            if(inspectorId == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when the target inspector, or the unassigned bucket, already has at least as
     * many inspections as its quota. For example, a quota of 5 with 5 existing inspections returns
     * true. The quotas come from the team's remote response and are unboxed in the comparisons, so
     * they must be present.
     */
    public boolean checkIfInspectorReachedQuota(XmlInspection inspection, Identity identity,
                                                boolean userSelectedInspector, Long selectedInspectorId) {
        // When the user chose the inspector manually, a null id means that an unassigned
        // inspection is requested.
        if(userSelectedInspector) {
            // this means, either a user was selected, or an unassigned inspection should be created
            if(selectedInspectorId == null) {
                // theres no inspector selected, this means, we add an unassigned inspection - check if we have the quota for that
                return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, null) >=
                        identity.getTeam().getOriginalRemoteResponse().getData().getUnassignedInspectionsQuota();
            } else {
                // theres a user selected - we have to check if the quota has already been reached
                TeamRemoteResponse.Team.User inspectorData = identity.getTeam().getOriginalRemoteResponse().getData().getUsers()
                        .stream().filter(user -> user.getId().equals(selectedInspectorId))
                        .findFirst()
                        .orElse(null);
                // In this manual branch, an inspector missing from the remote user list is
                // reported as having reached the quota.
                if(inspectorData == null) {
                    // quota check shouldnt work here because the inspector wasnt found
                    return true;
                }
                // The quota comes from the remote user data, but the count needs the local User
                // object, so a second lookup by the same id follows.
                Integer inspectorQuota = inspectorData.getInspectionsQuota();
                User inspector = this.getInspectorById(selectedInspectorId, identity);
                if(inspector == null) {
                    // quota check shouldnt work here because the inspector wasnt found
                    // TODO notify cqs backend team that a quota check wasnt working because of the inspector wasnt available in the edge server user list
                    return true;
                }

                // The count covers inspections already assigned to this inspector; the comparison
                // is greater-than-or-equal.
                return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, inspector) >= inspectorQuota;
            }
        } else {
            // this means we have to check if the inspector already reached the quota
            String inspectorName = inspection.getReportInspectorName();
            // Read once and reused by every fallback in this automatic branch.
            Long unassignedQuota = identity.getTeam().getOriginalRemoteResponse().getData().getUnassignedInspectionsQuota();
            if(inspectorName == null || StringHelper.isNullOrEmptyString(inspectorName)) {
                // this means we have an unassigned inspection - we check if we have the quota for unassigned inspections

                return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, null) >= unassignedQuota;
            } else {
                // Resolves the inspector from the name on the XML, exactly as setInspector will do
                // for the automatic case.
                Long inspectorId = this.getInspectorIdBasedOnInspectorName(inspectorName, identity);
                // An unresolved or ambiguous name falls back to the unassigned quota, because
                // setInspector then leaves the inspector unset.
                if(inspectorId == null) {
                    // quota check shouldnt work here because the inspector wasnt found
                    return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, null) >= unassignedQuota;
                }
                // Same search as getInspectorById, written inline.
                User inspector = identity.getTeam().getUsers().stream()
                        .filter(user -> user.getId().equals(inspectorId))
                        .findFirst()
                        .orElse(null);
                if(inspector == null) {
                    // quota check shouldnt work here because the inspector wasnt found
                    // TODO notify cqs backend team that a quota check wasnt working because of the inspector wasnt available in the edge server user list
                    return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, null) >= unassignedQuota;
                }

                // The quota is matched in the remote list by the same id that was resolved from
                // the local team list.
                TeamRemoteResponse.Team.User inspectorData = identity.getTeam().getOriginalRemoteResponse().getData().getUsers()
                        .stream().filter(user -> user.getId().equals(inspectorId))
                        .findFirst()
                        .orElse(null);
                // A user who exists locally but is missing from the remote data is also measured
                // against the unassigned quota.
                if(inspectorData == null) {
                    // quota check shouldnt work here because the inspector wasnt found
                    return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, null) >= unassignedQuota;
                }
                Integer inspectorQuota = inspectorData.getInspectionsQuota();

                return this.inspectionServiceHelper.getCountInspectionsByInspector(identity, inspector) >= inspectorQuota;
            }
        }
    }

    /**
     * Linear search through the team's local users. It returns the first user whose id equals
     * inspectorId, or null when none does; a null inspectorId never matches.
     */
    public User getInspectorById(Long inspectorId, Identity identity) {
        return identity.getTeam().getUsers().stream()
                .filter(user -> user.getId().equals(inspectorId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Resolves an inspector id in two passes over the team's users, skipping null entries and
     * team-customer users. The first pass requires an exact, case-sensitive full-name match: one
     * match returns that id, and two or more return null at once without trying the second pass.
     * The second pass accepts a user whose last name occurs anywhere in inspectorName, and it
     * succeeds only when exactly one user matches.
     */
    public Long getInspectorIdBasedOnInspectorName(String inspectorName, Identity identity) {
        if(inspectorName == null || StringHelper.isNullOrEmptyString(inspectorName)) {
            //theres no inspector name set on the xml so we return null inspector without error (inspection is created for unassigned user)
            return null;
        }

        List<User> allTeamUsers = identity.getTeam().getUsers();
        // Atomic holders are used because the forEach lambda can only capture effectively final
        // locals; they are not used here for concurrency.
        AtomicInteger foundInspectorsCount = new AtomicInteger(0);
        // The value -1 is never returned, because an id is only returned when the count is 1, and
        // in that case the matching user's id has overwritten it.
        AtomicLong foundInspectorId = new AtomicLong(-1L);
        allTeamUsers.forEach(user -> {
            if(user == null) {
                return;
            }

            // Users flagged as team customers can never be resolved as inspectors.
            if(user.isTeamCustomer()) {
                return;
            }

            if (user.getName() != null && user.getName().equals(inspectorName)) {
                //we found one user that matches the name - this is exactly the one where the inspection belongs to
                foundInspectorsCount.set(foundInspectorsCount.get() + 1);
                foundInspectorId.set(user.getId());
            }
        });

        // Ambiguity on the full name ends the search; a last-name match is only tried when no user
        // had the exact full name.
        if(foundInspectorsCount.get() == 1) {
            return foundInspectorId.get();
        } else if(foundInspectorsCount.get() > 1) {
            //theres more than one user found with the exact same name - we cant specify one inspector
            return null;
        }


        //if we reach this position, then no inspector was found with the exact same name
        //now we try to find the last name in this string, attention: we may find more than one user - then the inspection is not connected to an inspector
        //inspector shouldnt be required, unassigned users can be a thing
        foundInspectorsCount.set(0);
        // Both holders are reset so that the counts from the first pass do not carry over.
        foundInspectorId.set(-1L);
        allTeamUsers.forEach(user -> {
            if(user == null) {
                return;
            }

            if(user.isTeamCustomer()) {
                return;
            }

            if (user.getLastName() != null) {
                // This is a substring test. A last name of X matches "Dr. X" as well as longer
                // words that contain X, and an empty last name is contained in every name.
                if(inspectorName.contains(user.getLastName())) {
                    foundInspectorsCount.set(foundInspectorsCount.get() + 1);
                    foundInspectorId.set(user.getId());
                }
            }
        });

        // If two users share the matched last name, both are counted, so the result is null and
        // the inspection stays unassigned.
        if(foundInspectorsCount.get() == 1) {
            return foundInspectorId.get();
        } else {
            //no user found with last name or more than one user found
            return null;
        }
    }

    /**
     * Chooses the inspector automatically from the XML name when the user made no selection, or
     * when automatic assignment is forced. Otherwise it uses the selected id. Ids are loaded from
     * userRepo and mapped to the domain User. An unresolved automatic lookup clears the inspector
     * id, while a manual id that is not found in the repository leaves the inspection unchanged.
     */
    public void setInspector(Inspection newInspection, XmlInspection xmlInspection, XmlInspectionParseRequest parseRequest, Identity identity) {
        // check if we want to set the inspector based on the inspector name or manually set from the user
        if(!parseRequest.getUserSelectedInspector() || parseRequest.getAlwaysSetInspectorAutomatically()) {
            // Name resolution follows the same two-pass rules as the validity and quota checks, so
            // all three agree on which user is meant.
            Long inspectorId = this.getInspectorIdBasedOnInspectorName(xmlInspection.getReportInspectorName(), identity);
            if(inspectorId != null) {
                // The id comes from the team's user list, but the assigned object is loaded from
                // the user repository; if the repository does not have it, the inspection gets no
                // inspector.
                User inspector = Optional.of(inspectorId)
                        .flatMap(id -> this.userRepo.findById(id)
                                .map(UserMapper::toDomain))
                        .orElse(null);
                if(inspector != null) {
                    newInspection.setInspector(inspector);
                } else {
                    newInspection.setInspectorId(null);
                }
            } else {
                newInspection.setInspectorId(null);
            }
        } else {
            // we set the inspector manually

            if(parseRequest.getSelectedInspectorId() != null) {
                // A manually selected id is not checked against the team list; it only has to
                // exist in the user repository.
                User inspector = Optional.of(parseRequest.getSelectedInspectorId())
                        .flatMap(id -> this.userRepo.findById(id)
                                .map(UserMapper::toDomain))
                        .orElse(null);
                if(inspector != null) {
                    newInspection.setInspector(inspector);
                }
            } else {
                // Without a selected id, the manual choice means an unassigned inspection.
                newInspection.setInspectorId(null);
            }
        }
    }

    /**
     * Normalizes each XML contact and gives it a companyId. The id comes from a newly created
     * company, from the user's selection, or from a unique automatic match against stored
     * customers or contractors. It returns false when any contact could not be resolved, and it
     * then sets the matching needs-select-or-create flag on importResponse so that the user is
     * asked. Contacts are changed in place.
     */
    public boolean adjustContacts(XmlInspection inspection, XmlInspectionParseRequest parseRequest, XmlZipImportRemoteResponse.XmlInspectionImportResult importResponse, File attachmentsFolder, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        java.util.Locale userLocale = localeHelper.getLocale(identity.getLocale());
        // Translated placeholder company name; a contact carrying it is not matched by name.
        String importedFromMobile = i18n.translate("inspections.label_imported_from_mobile", userLocale);

        boolean contactsValid = true; //true, as long as contacts are okay - when the user wants to select or create a new one, this turns into false

        for (XmlInspectionContact xmlContact : Optional.ofNullable(inspection.getContacts()).orElse(List.of())) {
            // first, prepare xmlContact
            xmlContact.parseXmlPropertiesIntoCouchbaseModelProperties();
            // Fields are trimmed before matching, so stray whitespace in the XML does not break
            // the equality queries below.
            xmlContact.trimAllFields();
            this.xmlInspectionContactHelper.localiceCompanyNameIfDefaultValueUsed(xmlContact, identity);
            // Each contact gets a fresh unique id on every import.
            xmlContact.set_id(Utils.getUniqueId());

            // adjust contact structure
            boolean isCustomer = Boolean.TRUE.equals(xmlContact.getIsCustomer());



            // A create request applies only to the side it names: createNewContractor affects
            // non-customer contacts and createNewCustomer affects customer contacts.
            if((!isCustomer && parseRequest.getCreateNewContractor()) ||
                    (isCustomer && parseRequest.getCreateNewCustomer())) {
                // this is for create new command from the user - we create the company
                Company newlyCreated = this.xmlInspectionContactHelper.createCompanyFromXmlInspectionContact(xmlContact, attachmentsFolder, identity);
                // Failure leaves companyId unset and makes the whole result false, but it does not
                // set the needs-select flags.
                if (newlyCreated != null) {
                    xmlContact.setCompanyId(newlyCreated.getId());
                } else {
                    log.warn("creating new company failed");
                    //when creating new customer/contractor fails -> we just dont have a companyId set
                    contactsValid = false;
                }
            } else {
                // this is for non-create new commands

                if(isCustomer && !StringHelper.isNullOrEmptyString(parseRequest.getSelectedCustomerId())) {
                    // this is for Customer select
                    xmlContact.setCompanyId(parseRequest.getSelectedCustomerId());
                } else if(!isCustomer && !StringHelper.isNullOrEmptyString(parseRequest.getSelectedContractorId())) {
                    // this is for contractor select
                    xmlContact.setCompanyId(parseRequest.getSelectedContractorId());
                } else {
                    // if no "create new contractor/customer" command from the user was provided and also not a specific
                    //      select contractor/customer command
                    //      we check if a similar existing contractor/customer exists in order to link it without
                    //      creating a new one or requesting the user

                    Expression additionalWheres = null;
                    // The where clause starts as null and grows by conjunction. The company name
                    // is included only when it is set and differs from the translated import
                    // placeholder.
                    if(!StringHelper.isNullOrEmptyString(xmlContact.getCompany()) && !xmlContact.getCompany().equals(importedFromMobile)) {
                        additionalWheres = Aliased.Expression.property("name").equalTo(Expression.string(xmlContact.getCompany()));
                    }

                    // Each non-empty address field adds one equality condition on the stored
                    // property name, so a stored company must match every field the XML provides.
                    if(!StringHelper.isNullOrEmptyString(xmlContact.getStreet())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("street").equalTo(Expression.string(xmlContact.getStreet()))
                        );
                    }

                    if(!StringHelper.isNullOrEmptyString(xmlContact.getAddition())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("addition").equalTo(Expression.string(xmlContact.getAddition()))
                        );
                    }

                    // The XML zip code is compared with the snake-case property zip_code;
                    // department and branch office map to department_branchoffice in the same way.
                    if(!StringHelper.isNullOrEmptyString(xmlContact.getZipCode())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("zip_code").equalTo(Expression.string(xmlContact.getZipCode()))
                        );
                    }

                    if(!StringHelper.isNullOrEmptyString(xmlContact.getCountry())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("country").equalTo(Expression.string(xmlContact.getCountry()))
                        );
                    }


                    if(!StringHelper.isNullOrEmptyString(xmlContact.getCity())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("city").equalTo(Expression.string(xmlContact.getCity()))
                        );
                    }

                    if(!StringHelper.isNullOrEmptyString(xmlContact.getDepartmentBranchOffice())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("department_branchoffice").equalTo(Expression.string(xmlContact.getDepartmentBranchOffice()))
                        );
                    }

                    if(!StringHelper.isNullOrEmptyString(xmlContact.getWeb())) {
                        additionalWheres = CouchbaseUtils.conjunctWheres(
                                additionalWheres,
                                Aliased.Expression.property("web").equalTo(Expression.string(xmlContact.getWeb()))
                        );
                    }


                    // Customers and contractors are stored in separate repositories, and both are
                    // searched within the identity's team only.
                    List<Company> companies;
                    if(isCustomer) {
                        companies = this.customerRepo.getAll(identity.getTeam().getId(), additionalWheres);
                    } else {
                        companies = this.contractorRepo.getAll(identity.getTeam().getId(), additionalWheres);
                    }

                    List<Company> possibleCompanies = new ArrayList<>();

                    // Second filter: the query matched on address, so the contact persons are
                    // compared next.
                    if(companies.size() >= 1) {
                        //we possibly found a similar company - check for equality of contactperson
                        for (Company company : companies) {
                            // True when any of the five contact-person fields on the XML contact
                            // is non-empty. The value depends only on xmlContact, so it is the
                            // same for every company.
                            boolean xmlContactHasContactPerson = false;
                            if(!StringHelper.isNullOrEmptyString(xmlContact.getTitleContactPerson()) ||
                                    !StringHelper.isNullOrEmptyString(xmlContact.getNameContactPerson()) ||
                                    !StringHelper.isNullOrEmptyString(xmlContact.getTelephoneContactPerson()) ||
                                    !StringHelper.isNullOrEmptyString(xmlContact.getFaxContactPerson()) ||
                                    !StringHelper.isNullOrEmptyString(xmlContact.getEmailContactPerson())) {
                                xmlContactHasContactPerson = true;
                            }

                            // When neither side has a contact person, the company counts as a
                            // candidate without further checks.
                            if(!xmlContactHasContactPerson && (company.getContact() == null || !company.checkIfValidContactPerson())) {
                                //neither of both has a contact person -> the company matches
                                possibleCompanies.add(company);
                                continue;
                            }

                            // When exactly one side has a contact person, the company is rejected.
                            if((xmlContactHasContactPerson && (company.getContact() == null || !company.checkIfValidContactPerson())) ||
                                    (!xmlContactHasContactPerson && company.getContact() != null && company.checkIfValidContactPerson())) {
                                //one of both has a contact person -> therefore theyre not equal
                                continue;
                            } else {
                                // When both sides have a contact person, each of the five fields
                                // must agree. A non-empty XML value must equal the stored one, and
                                // an empty XML value requires an empty stored one. For example,
                                // matching names but an empty XML email against a stored email
                                // rejects the company.
                                if( (!StringHelper.isNullOrEmptyString(xmlContact.getTitleContactPerson()) &&
                                        !xmlContact.getTitleContactPerson().equals(company.getContact().getTitle())) ||

                                        (StringHelper.isNullOrEmptyString(xmlContact.getTitleContactPerson()) &&
                                                !StringHelper.isNullOrEmptyString(company.getContact().getTitle())) ||


                                        (!StringHelper.isNullOrEmptyString(xmlContact.getNameContactPerson()) &&
                                                !xmlContact.getNameContactPerson().equals(company.getContact().getName())) ||

                                        (StringHelper.isNullOrEmptyString(xmlContact.getNameContactPerson()) &&
                                                !StringHelper.isNullOrEmptyString(company.getContact().getName())) ||


                                        (!StringHelper.isNullOrEmptyString(xmlContact.getTelephoneContactPerson()) &&
                                                !xmlContact.getTelephoneContactPerson().equals(company.getContact().getTelephone())) ||

                                        (StringHelper.isNullOrEmptyString(xmlContact.getTelephoneContactPerson()) &&
                                                !StringHelper.isNullOrEmptyString(company.getContact().getTelephone())) ||


                                        (!StringHelper.isNullOrEmptyString(xmlContact.getFaxContactPerson()) &&
                                                !xmlContact.getFaxContactPerson().equals(company.getContact().getFax())) ||

                                        (StringHelper.isNullOrEmptyString(xmlContact.getFaxContactPerson()) &&
                                                !StringHelper.isNullOrEmptyString(company.getContact().getFax())) ||


                                        (!StringHelper.isNullOrEmptyString(xmlContact.getEmailContactPerson()) &&
                                                !xmlContact.getEmailContactPerson().equals(company.getContact().getEmail())) ||

                                        (StringHelper.isNullOrEmptyString(xmlContact.getEmailContactPerson()) &&
                                                !StringHelper.isNullOrEmptyString(company.getContact().getEmail()))
                                ) {

                                    continue;
                                }
                                // Only companies that passed every contact-person comparison reach
                                // this point.
                                possibleCompanies.add(company);
                            }
                        }

                        //* if more than one possible company is left, we drop those that have a value set
                        //* in a field that is empty in the xmlInspectionContact
                        //* - if exactly one company remains, that one is used
                        if(possibleCompanies.size() > 1) {
                            // Tie-breaker for several candidates: a company is dropped when it has
                            // a value in a field that the XML contact leaves empty.
                            List<Company> tempCompanies = new ArrayList<>();
                            for (Company company : possibleCompanies) {
                                // The eight fields checked here are the same ones used in the
                                // query; the query only compares the fields the XML sets, so this
                                // step handles the ones it leaves empty.
                                if((StringHelper.isNullOrEmptyString(xmlContact.getCompany()) && !StringHelper.isNullOrEmptyString(company.getName())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getStreet()) && !StringHelper.isNullOrEmptyString(company.getStreet())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getAddition()) && !StringHelper.isNullOrEmptyString(company.getAddition())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getZipCode()) && !StringHelper.isNullOrEmptyString(company.getZipCode())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getCity()) && !StringHelper.isNullOrEmptyString(company.getCity())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getCountry()) && !StringHelper.isNullOrEmptyString(company.getCountry())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getDepartmentBranchOffice()) && !StringHelper.isNullOrEmptyString(company.getDepartmentBranchOffice())) ||
                                        (StringHelper.isNullOrEmptyString(xmlContact.getWeb()) && !StringHelper.isNullOrEmptyString(company.getWeb()))
                                ) {
                                    continue;
                                }
                                tempCompanies.add(company);
                            }

                            // The narrowed list is adopted only when exactly one company remains.
                            // With three candidates of which two survive, all three are kept, and
                            // the user is then asked to choose.
                            if(tempCompanies.size() == 1) {
                                possibleCompanies = tempCompanies;
                            }
                        }
                    }

                    //if there is exactly one possible company that matches, then we set it
                    if(possibleCompanies.size() == 1) {
                        // A unique match links the contact to that stored company without asking
                        // the user.
                        xmlContact.setCompanyId(possibleCompanies.get(0).getId());
                    } else {
                        // else - theres no suitable one, the user has to select or create a customer/contractor
                        contactsValid = false;
                        // Zero or several matches: the contact gets a placeholder unique id, so
                        // that companyId is still set while the user chooses or creates a company.
                        xmlContact.setCompanyId(Utils.getUniqueId());
                        // The flag is read again from the contact, so a null value raises the
                        // contractor flag.
                        if(Boolean.TRUE.equals(xmlContact.getIsCustomer())) {
                            importResponse.setNeedsToSelectOrCreateCustomer(true);
                        } else {
                            importResponse.setNeedsToSelectOrCreateContractor(true);
                        }
                    }
                }
            }
        }

        // True only when every contact was resolved, either by creation, by selection or by a
        // unique automatic match.
        return contactsValid;
    }

    /**
     * Finds CMU inspections in the identity's team whose cqs_id matches, and removes the first
     * result together with its attachments. When nothing matches, nothing happens; any further
     * matches are not touched.
     */
    public void cmu_deleteInspectionByCqsId(String cqs_id, Identity identity) {
        Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(cqs_id));
        List<CMUInspection> inspections = this.cmuInspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId(), additionalWheres);
        if(inspections.size() > 0) {
            this.cmuInspectionServiceHelper.destroyWithAttachments(inspections.get(0), identity);
        }
    }

    /**
     * Returns true when at least one CMU inspection in the team already has this cqsId, and logs
     * the first such record.
     */
    public boolean cmu_checkIfInspectionAlreadyExists(CMUInspection inspection, Identity identity) {
        //check if an inspection with the same cqs_id already exists

        boolean inspectionAlreadyExists = false;
        Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(inspection.getCqsId()));
        List<CMUInspection> inspections = this.cmuInspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId(), additionalWheres);
        if(inspections.size() > 0) {
            log.info("cmu_checkIfInspectionAlreadyExists - inspection with same cqs_id exists: {}", inspections.get(0).toString());
            inspectionAlreadyExists = true;
        }

        return inspectionAlreadyExists;
    }

    /**
     * Returns true when the team already has a regular inspection with the same cqsId. The XML
     * inspection's cqsId is normally filled by parseLabelValuesAndAddSpecialFieldsAndParseId.
     */
    public boolean checkIfInspectionAlreadyExists(XmlInspection inspection, Identity identity) {
        //check if an inspection with the same cqs_id already exists

        boolean inspectionAlreadyExists = false;
        Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(inspection.getCqsId()));
        List<Inspection> inspections = this.inspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId(), additionalWheres);
        if(inspections.size() > 0) {
            log.info("checkIfInspectionAlreadyExists - inspection with same cqs_id exists");
            inspectionAlreadyExists = true;
        }

        return inspectionAlreadyExists;
    }

    /**
     * Translates the XML status value. "true", in any letter case, becomes the localized completed
     * label, and any other value leaves the inspection's status unchanged. If any argument is
     * null, the method does nothing.
     */
    public void parseSomeValues(Inspection inspection, XmlInspection xmlInspection, Identity identity) {
        if(inspection == null || xmlInspection == null || identity == null) return;

        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());

        if(!StringHelper.isNullOrEmptyString(xmlInspection.getStatus())) {
            if(xmlInspection.getStatus().equalsIgnoreCase("true")) {
                inspection.setStatus(i18n.translate("inspections.label_completed", userLocale));
            }
        }
    }

}
