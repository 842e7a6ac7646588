/*
 * Spring service that turns inspection items imported from mobile XML into stored inspection and
 * inventory data, and links them to inventory items. Import code first calls
 * prepareForInventoryItemMatching, which reads location, serial number, inspection date, comment,
 * inventory number and status out of the item's label values and lists. It then calls
 * findMatchingInventoryItems, and either connectToInventoryItem or
 * createNewInventoryItemBasedOnInspectionItem. Other methods copy dates, label values, location
 * and attachments between inspection items, inspection lists and inventory items through the
 * repositories, and queue remote upload jobs for attachments after a save. The only shared state
 * is the fixed serial-number label list and the injected collaborators.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemProductMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Has a single constructor, so Spring injects every collaborator through it; the fields are
 * assigned once there and never reassigned.
 */
@Service
public class XmlInspectionItemHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlInspectionItemHelper.class);
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final InventoryItemRepository inventoryItemRepo;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;
    protected final LocaleHelper localeHelper;
    protected final XmlInspectionListHelper xmlInspectionListHelper;
    // label texts that mark a label value as the serial number
    private final static List<String> possibleSerialNumberStrings = new ArrayList<>();

    static {
        // Labels are matched with List.contains, so a match must be exact and case-sensitive:
        // "Serial No." and "Serial no." count as different labels, which is why both spellings of
        // some entries are listed.
        possibleSerialNumberStrings.add("Serien-Nr.:");
        possibleSerialNumberStrings.add("Seriennummer");
        possibleSerialNumberStrings.add("Seriennr. / Ident.-Nr.");
        possibleSerialNumberStrings.add("Seriennr.");
        possibleSerialNumberStrings.add("Fabrik., Serien-Nr.");
        possibleSerialNumberStrings.add("Factory., serial No.");
        possibleSerialNumberStrings.add("Factory., serial no.");
        possibleSerialNumberStrings.add("Serien-Nr.");
        possibleSerialNumberStrings.add("Serien Nummer");
        possibleSerialNumberStrings.add("Seriennr.");
        possibleSerialNumberStrings.add("Serien No.");
        possibleSerialNumberStrings.add("Serienr.");
        possibleSerialNumberStrings.add("Ser. Nr.");
        possibleSerialNumberStrings.add("S/N");
        possibleSerialNumberStrings.add("Serial");
        possibleSerialNumberStrings.add("Serial number");
        possibleSerialNumberStrings.add("Serial No.");
        possibleSerialNumberStrings.add("Serial #.");
        possibleSerialNumberStrings.add("Serial Num.");
        possibleSerialNumberStrings.add("Ser. Number");
        possibleSerialNumberStrings.add("Ser. No.");
    }

    /**
     * Copies the inspection item's label values and location onto the inventory item with the
     * given id, then saves it. An empty id or an inventory item that is not found in the
     * identity's team scope ends the method without changes.
     */
    public void parseLabelValuesFromInspectionItemIntoInventoryItem(InspectionItem inspectionItem, String inventoryItemId, Identity identity) {
        if (StringHelper.isNullOrEmptyString(inventoryItemId)) { return; }
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inventoryItemId, identity.getTeam().getId());
        if (inventoryItem == null) { return; }
        // Null label values leave the inventory item's existing label values in place, but the
        // location is always overwritten, even with null.
        if (inspectionItem.getLabelValues() != null) {
            inventoryItem.setLabelValues(inspectionItem.getLabelValues());
        }
        inventoryItem.setLocation(inspectionItem.getLocation());
        inventoryItemRepo.getScopedRepo(identity).save(inventoryItem);
    }

    /**
     * Moves label values from the item's inspection lists onto the item. Location, the three
     * inspection dates and the serial number become fields of the item. Every other value is
     * turned into a text value and collected. Each list is then saved with no label values and
     * linked to the item, so the values are moved, not copied.
     */
    public void moveLabelvaluesFromNonRackInspectionListsIntoInspectionItem(InspectionItem inspectionItem, Identity identity) {
        List<LabelValue> labelValues = new ArrayList<>();
        // Uses the lists attached to the item. When that field is null, it loads the lists stored
        // for the item's id instead.
        List<InspectionList> inspectionLists = Optional.ofNullable(inspectionItem.getInspectionLists()).orElseGet(() -> inspectionListRepo.getByInspectionItemId(inspectionItem.getId()));
        for (InspectionList tempList : inspectionLists) {
            if (tempList == null) { continue; }
            // Each list is re-read by id under the identity, and lists that cannot be found are
            // skipped. The entries in the item's own list only supply the id.
            InspectionList inspectionList = inspectionListRepo.getSingle(tempList.getId(), identity);
            if (inspectionList == null) { continue; }
            // Works on a deep serialization copy, so the collected label values and the saved list
            // come from the copy rather than from the object the repository returned.
            InspectionList mergedInspectionList = SerializationUtils.clone(inspectionList);
            boolean foundLocationLabelValue = false;
            for (LabelValue listLabelValue : Optional.ofNullable(mergedInspectionList.getLabelValues()).orElse(List.of())) {
                if (listLabelValue == null) { continue; }
                // Only the first "Standort"/"Location" value of each list sets the location. A
                // second one falls through to the checks below and can end up collected as a text
                // value. A later list can still overwrite the location.
                if (!foundLocationLabelValue && !StringHelper.isNullOrEmptyString(listLabelValue.getLabel()) && (listLabelValue.getLabel().equals("Standort") || listLabelValue.getLabel().equals("Location"))) {
                    inspectionItem.setLocation(listLabelValue.getValue());
                    foundLocationLabelValue = true;
                    continue;
                }
                if (!StringHelper.isNullOrEmptyString(listLabelValue.getValueType()) && listLabelValue.getValueType().equals("date") && (listLabelValue.getLabel().equals("Datum letzte Prüfung") || listLabelValue.getLabel().equals("Date last inspection"))) {
                    if (!StringHelper.isNullOrEmptyString(listLabelValue.getValue())) {
                        try {
                            // The value is read as epoch milliseconds. A non-numeric value is
                            // logged and dropped, because the continue below still removes it from
                            // the collected values.
                            Instant dateLastInspection = Instant.ofEpochMilli(Long.parseLong(listLabelValue.getValue()));
                            inspectionItem.setLastInspectionDate(dateLastInspection);
                        } catch (NumberFormatException e) {
                            log.warn("failed parsing last inspection date label value into inspectionItem");
                        }
                    }
                    continue;
                }
                if (!StringHelper.isNullOrEmptyString(listLabelValue.getValueType()) && listLabelValue.getValueType().equals("date") && (listLabelValue.getLabel().equals("Datum nächste Prüfung") || listLabelValue.getLabel().equals("Date next inspection"))) {
                    if (!StringHelper.isNullOrEmptyString(listLabelValue.getValue())) {
                        try {
                            Instant dateNextInspection = Instant.ofEpochMilli(Long.parseLong(listLabelValue.getValue()));
                            inspectionItem.setNextInspectionDate(dateNextInspection);
                        } catch (NumberFormatException e) {
                            log.warn("failed parsing next inspection date label value into inspectionItem");
                        }
                    }
                    continue;
                }
                // Unlike the two date checks above, this one has no empty-value guard, so an empty
                // value goes straight to parsing and lands in the catch below.
                if (!StringHelper.isNullOrEmptyString(listLabelValue.getValueType()) && listLabelValue.getValueType().equals("date") && (listLabelValue.getLabel().equals("Datum Prüfung") || listLabelValue.getLabel().equals("Date inspection"))) {
                    try {
                        Instant inspectionDate = Instant.ofEpochMilli(Long.parseLong(listLabelValue.getValue()));
                        inspectionItem.setInspectionDate(inspectionDate);
                    } catch (NumberFormatException e) {
                        log.warn("failed parsing inspection date label value into inspectionItem");
                    }
                    continue;
                }
                // A serial-number label is always removed from the values, but it only sets the
                // serial number when it has a value, so an empty one never clears an existing
                // serial number.
                if (!StringHelper.isNullOrEmptyString(listLabelValue.getLabel()) && possibleSerialNumberStrings.contains(listLabelValue.getLabel())) {
                    if (!StringHelper.isNullOrEmptyString(listLabelValue.getValue())) {
                        inspectionItem.setSerialNumber(listLabelValue.getValue());
                    }
                    continue;
                }
                // Any value that reaches this point is forced to type "text", including date
                // values whose labels are not among the recognised inspection-date labels.
                listLabelValue.setValueType("text");
                labelValues.add(listLabelValue);
            }
            List<LabelValue> emptyLabelValues = new ArrayList<>();
            mergedInspectionList.setLabelValues(emptyLabelValues);
            mergedInspectionList.setInspectionItem(inspectionItem);
            inspectionListRepo.save(mergedInspectionList);
        }
        // Replaces the item's label values with the collected ones from all lists, in list order.
        // With no lists, or nothing collected, the item ends with an empty list.
        inspectionItem.setLabelValues(labelValues);
    }

    /**
     * Derives the inventory number and the status text from XML fields, with labels translated
     * into the user's locale.
     */
    public void parseXmlPropertiesIntoCouchbaseModelProperties(XmlInspectionItem inspectionItem, boolean isRacksInspection, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);

        Locale userLocale = localeHelper.getLocale(identity.getLocale());

        if (isRacksInspection) {
            // Racks inspections build the number from code and title. For example, code "R12" and
            // title "Hall A" give "R12 - Hall A", one of them alone is used as is, and neither
            // falls back to the translated "imported from mobile" label.
            if (!StringHelper.isNullOrEmptyString(inspectionItem.xmlTitle) && !StringHelper.isNullOrEmptyString(inspectionItem.xmlCode)) {
                inspectionItem.setInventoryNumber(inspectionItem.xmlCode + " - " + inspectionItem.xmlTitle);
            } else if (!StringHelper.isNullOrEmptyString(inspectionItem.xmlTitle)) {
                inspectionItem.setInventoryNumber(inspectionItem.xmlTitle);
            } else if (!StringHelper.isNullOrEmptyString(inspectionItem.xmlCode)) {
                inspectionItem.setInventoryNumber(inspectionItem.xmlCode);
            } else {
                inspectionItem.setInventoryNumber(i18n.translate("inspections.label_imported_from_mobile", userLocale));
            }
        } else {
            inspectionItem.setInventoryNumber(i18n.translate("inspections.label_imported_from_mobile", userLocale));
            // Every list overwrites the number, so the last list decides. With lists coded "A" and
            // then "", the result is "#". With no lists, the translated "imported from mobile"
            // label stays. findMatchingInventoryItems treats both "#" and that label as no usable
            // inventory number.
            for (XmlInspectionList xmlInspectionList : Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.of())) {
                if (!StringHelper.isNullOrEmptyString(xmlInspectionList.getCode())) {
                    inspectionItem.setInventoryNumber(xmlInspectionList.getCode());
                } else {
                    inspectionItem.setInventoryNumber("#");
                }
            }
        }

        // Null flags count as false. With both flags true, the two translated labels are joined
        // with " - ". With neither flag true, the status is left unchanged.
        if (inspectionItem.getMarkAsComplete() != null && inspectionItem.getMarkAsComplete() && inspectionItem.getReinspectionNecessary() != null && inspectionItem.getReinspectionNecessary()) {
            inspectionItem.setStatus(i18n.translate("inspections.label_completed", userLocale) + " - " + i18n.translate("inspections.label_reinspection_necessary", userLocale));
        } else if (inspectionItem.getMarkAsComplete() != null && inspectionItem.getMarkAsComplete()) {
            inspectionItem.setStatus(i18n.translate("inspections.label_completed", userLocale));
        } else if (inspectionItem.getReinspectionNecessary() != null && inspectionItem.getReinspectionNecessary()) {
            inspectionItem.setStatus(i18n.translate("inspections.label_reinspection_necessary", userLocale));
        }
    }

    /**
     * Overwrites both dates with the XML inspection's values, including nulls. A null inspection
     * leaves the item unchanged.
     */
    public void parseDateValuesFromInspectionIntoInspectionItem(InspectionItem inspectionItem, XmlInspection inspection) {
        if (inspection == null) { return; }
        inspectionItem.setLastInspectionDate(inspection.getLastInspectionDate());
        inspectionItem.setNextInspectionDate(inspection.getNextInspectionDate());
    }

    /**
     * Moves the inventory item's inspection dates forward only, and saves only when a date
     * changed. For example, a stored last date older than the inspection's performed date is
     * replaced, while a stored date that is newer or equal is kept.
     */
    public void updateInventoryItemBasedOnInspectionItem(InspectionItem inspectionItem, Inspection inspection, Identity identity) {
        if (inspectionItem == null || identity == null) {
            log.error("updateInventoryItemBasedOnInspectionItem - inspectionItem or identity is null");
            return;
        }
        // The inventory item is looked up in the identity's team scope, so an id belonging to
        // another team gives null and the method returns.
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inspectionItem.getInventoryItemId(), identity.getTeam().getId());
        if (inventoryItem == null) {
            log.error("updateInventoryItemBasedOnInspectionItem - inventoryItem is null");
            return;
        }
        boolean changed = false;
        if (inspection.getInspectionDatePerformed() != null && (inventoryItem.getLastInspectionDate() == null || inventoryItem.getLastInspectionDate().isBefore(inspection.getInspectionDatePerformed()))) {
            inventoryItem.setLastInspectionDate(inspection.getInspectionDatePerformed());
            changed = true;
        }
        if (inspectionItem.getNextInspectionDate() != null && (inventoryItem.getNextInspectionDate() == null || inventoryItem.getNextInspectionDate().isBefore(inspectionItem.getNextInspectionDate()))) {
            inventoryItem.setNextInspectionDate(inspectionItem.getNextInspectionDate());
            changed = true;
        }
        if (changed) {
            inventoryItemRepo.getScopedRepo(identity).save(inventoryItem);
        }
    }

    /**
     * Builds a new inventory item for the identity's team from the inspection item, saves it and
     * returns the saved id. The creator is the current user's email.
     */
    public String createNewInventoryItemBasedOnInspectionItem(InspectionItem inspectionItem, Identity identity) {
        InventoryItem inventoryItem = new InventoryItem();
        inventoryItem.setCustomerId(inspectionItem.getCustomerId());
        inventoryItem.setInventoryNumber(inspectionItem.getInventoryNumber());
        inventoryItem.setSerialNumber(inspectionItem.getSerialNumber());
        inventoryItem.setCreator(identity.getUser().getEmail());
        inventoryItem.setLocation(inspectionItem.getLocation());
        if (inspectionItem.getLabelValues() != null) {
            // Each label value is deep-cloned and given a fresh unique id, so the inventory item
            // never shares label value objects or ids with the inspection item. Stream.toList
            // makes this list unmodifiable.
            inventoryItem.setLabelValues(inspectionItem.getLabelValues().stream().map(SerializationUtils::clone).peek(lv -> lv.set_id(Utils.getUniqueId())).toList());
        }
        if (inspectionItem.hasLogo()) {
            try {
                // The logo and each file attachment are copied into new attachments owned by the
                // team. A copy that throws EntityNotFoundException is logged and skipped, and the
                // item is still created without it.
                LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(inspectionItem.getLogo(), Owner.from(identity.getTeam()));
                inventoryItem.setLogo(logoAttachmentCopy);
            } catch (EntityNotFoundException e) {
                log.error("createNewInventoryItemBasedOnInspectionItem - failed copying logo attachment: ", e);
            }
        }
        if (inspectionItem.hasFileAttachments()) {
            inspectionItem.getFileAttachments().forEach(fileAttachment -> {
                try {
                    FileAttachment fileAttachmentCopy = fileAttachmentServiceHelper.copyAttachment(fileAttachment, Owner.from(identity.getTeam()));
                    inventoryItem.addFileAttachment(fileAttachmentCopy);
                } catch (EntityNotFoundException e) {
                    log.error("createNewInventoryItemBasedOnInspectionItem - failed copying file attachment: ", e);
                }
            });
        }
        inventoryItem.setTeamId(identity.getTeam().getId());
        if (Objects.isNull(inventoryItem.getCreator())) {
            inventoryItem.setCreator(identity.getUser().getEmail());
        }
        // Upload jobs are scheduled only after the save and use the saved instance, which is the
        // one whose id is returned.
        InventoryItem savedInventoryitem = inventoryItemRepo.getScopedRepo(identity).save(inventoryItem);
        if (savedInventoryitem.getLogo() != null) {
            remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInventoryitem.getLogo(), savedInventoryitem);
        }
        if (savedInventoryitem.getFileAttachments() != null && savedInventoryitem.getFileAttachments().size() > 0) {
            for (FileAttachment fileAttachment : savedInventoryitem.getFileAttachments()) {
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInventoryitem, Attachment.Type.FILEATTACHMENT);
            }
        }
        return savedInventoryitem.getId();
    }

    /**
     * Queries the team's inventory items for the given customer, further filtered by inventory
     * number and/or serial number. Returns an empty list when the inventory number or customer id
     * is empty, or when neither filter is usable.
     */
    public List<InventoryItem> findMatchingInventoryItems(String inventoryNumber, String serialNumber, String customerId, Identity identity) {
        if (StringHelper.isNullOrEmptyString(inventoryNumber) || StringHelper.isNullOrEmptyString(customerId)) { return new ArrayList<>(); }
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        Expression additionalWheres = Aliased.Expression.property("customer_id").equalTo(Expression.string(customerId));
        boolean inventoryNumberAvailable = false;
        boolean serialNumberAvailable = false;
        // "#" and the translated "imported from mobile" label are the placeholders set by
        // parseXmlPropertiesIntoCouchbaseModelProperties, so they are not used as filters. For
        // example, inventory number "#" with serial "S-1" filters by customer and serial only. "#"
        // with no serial returns an empty list instead of every item of the customer.
        if (!inventoryNumber.equals("#") && !inventoryNumber.equals(i18n.translate("inspections.label_imported_from_mobile", userLocale))) {
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Aliased.Expression.property("inventory_number").equalTo(Expression.string(inventoryNumber)));
            inventoryNumberAvailable = true;
        }
        if (!StringHelper.isNullOrEmptyString(serialNumber)) {
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Aliased.Expression.property("serial_number").equalTo(Expression.string(serialNumber)));
            serialNumberAvailable = true;
        }
        if (!inventoryNumberAvailable && !serialNumberAvailable) {
            return new ArrayList<>();
        }
        // Where clauses are joined by CouchbaseUtils.conjunctWheres, so a match must satisfy the
        // customer condition and each added condition.
        return inventoryItemRepo.getAll(identity.getTeam().getId(), additionalWheres);
    }

    /**
     * Resolves the inventory item's relationships before its product is read. It then stores the
     * inventory item's id on the inspection item and sets the inspection item's product mapped
     * from that product.
     */
    public void connectToInventoryItem(InspectionItem inspectionItem, InventoryItem inventoryItem, Identity identity) {
        inventoryItemServiceHelper.resolveRelationships(inventoryItem, identity, false);
        inspectionItem.setInventoryItemId(inventoryItem.getId());
        inspectionItem.setProduct(InspectionItemProductMapper.makeFrom(inventoryItem.getProduct()));
    }

    /**
     * Runs before inventory matching. It first handles the item's own label values, then sets the
     * inventory number and status, and for non-racks inspections finally reads location and serial
     * number from each list. Values found in the lists are applied last, so they overwrite the
     * ones taken from the item's own labels.
     */
    public void prepareForInventoryItemMatching(XmlInspectionItem inspectionItem, boolean isRacksInspection, Identity identity) {
        parseLabelValuesAndAddSpecialFields(inspectionItem, identity);
        parseXmlPropertiesIntoCouchbaseModelProperties(inspectionItem, isRacksInspection, identity);
        if (isRacksInspection) { return; }
        for (XmlInspectionList inspectionList : Optional.ofNullable(inspectionItem.getInspectionLists()).orElse(List.of())) {
            // The list's label values are parsed first, which can rename or reformat them, and
            // only then are they scanned for location and serial number.
            xmlInspectionListHelper.parseLabelValuesAndAddSpecialFields(inspectionList, false, identity);
            boolean foundLocationLabelValue = false;
            for (LabelValue listLabelValue : Optional.ofNullable(inspectionList.getLabelValues()).orElse(List.of())) {
                if (listLabelValue == null || StringHelper.isNullOrEmptyString(listLabelValue.getLabel()) ) { continue; }
                // The found flag is reset for each list, so the last list that has a location
                // label decides the location.
                if (!foundLocationLabelValue && (listLabelValue.getLabel().equals("Standort") || listLabelValue.getLabel().equals("Location"))) {
                    inspectionItem.setLocation(listLabelValue.getValue());
                    foundLocationLabelValue = true;
                    continue;
                }
                // Serial labels here are not removed, and every non-empty match overwrites, so the
                // last one found across all lists wins.
                if (possibleSerialNumberStrings.contains(listLabelValue.getLabel()) && !StringHelper.isNullOrEmptyString(listLabelValue.getValue())) {
                    inspectionItem.setSerialNumber(listLabelValue.getValue());
                }
            }
        }
    }

    /**
     * Copies the inspection interval from the linked inventory item. The interval is copied only
     * when it is non-null, so an existing interval on the inspection item is never cleared.
     */
    public void parseSpecificFieldsFromInventoryItemIntoInspectionItem(InspectionItem inspectionItem, Identity identity) {
        if (inspectionItem == null || identity == null || StringHelper.isNullOrEmptyString(inspectionItem.getInventoryItemId())) {
            log.error("parseSpecificFieldsFromInventoryItemIntoInspectionItem - inspectionItem or identity or inventoryItemId is null");
            return;
        }
        InventoryItem inventoryItem = inventoryItemRepo.getScopedRepo(identity).getSingle(inspectionItem.getInventoryItemId(), identity.getTeam().getId());
        if (inventoryItem == null) {
            log.error("parseSpecificFieldsFromInventoryItemIntoInspectionItem - inventoryItem is null");
            return;
        }
        if (inventoryItem.getInspectionInterval() != null) {
            inspectionItem.setInspectionInterval(inventoryItem.getInspectionInterval());
        }
    }

    /**
     * Replaces the item's attachment metadata with real attachments built from files stored in
     * folderLocation/folderName. If that folder does not exist, the method returns and the
     * metadata is left untouched.
     */
    public void createFileAttachments(XmlInspectionItem inspectionItem, String folderLocation, String folderName, Identity identity) {
        File attachmentsFolder = new File(folderLocation, folderName);
        if (!attachmentsFolder.exists()) { return; }
        List<FileAttachment> finalFileAttachments = new ArrayList<>();
        for (FileAttachment fileAttachment : Optional.ofNullable(inspectionItem.getFileAttachments()).orElse(List.of())) {
            if (StringHelper.isNullOrEmptyString(fileAttachment.getOriginalFilename())) { continue; }
            // The file name is the original name plus "." plus the extension. For example, "photo"
            // and "jpg" give "photo.jpg" inside the attachments folder.
            File tempAttachment = new File(attachmentsFolder, fileAttachment.getOriginalFilename() + "." + fileAttachment.getExtension());
            // A name that resolves outside the attachments folder, such as one starting with
            // "../", is skipped with a warning.
            if (!isInsideFolder(attachmentsFolder, tempAttachment)) {
                log.warn("skipping file attachment outside of attachments folder");
                continue;
            }
            if (tempAttachment.exists()) {
                try (FileInputStream input = new FileInputStream(tempAttachment)) {
                    // The whole file is read into memory and wrapped as a MultipartFile, so the
                    // regular attachment factory can build the attachment under the
                    // "inspection_items" folder name. The attachment is then owned by the team.
                    MultipartFile result = new MockMultipartFile(tempAttachment.getName(), tempAttachment.getName(), fileAttachment.getMimetype(), IOUtils.toByteArray(input));
                    FileAttachment finalAttachment = fileAttachmentServiceHelper.makeAttachment(result, "inspection_items", identity, Attachment.Type.FILEATTACHMENT, null);
                    finalAttachment.setOwner(Owner.from(identity.getTeam()));
                    finalFileAttachments.add(finalAttachment);
                } catch (IOException e) {
                    log.error("failed creating MultipartFile: ", e);
                }
            }
        }
        // Missing files are skipped silently and read failures are logged. If no file could be
        // turned into an attachment, the field becomes null rather than an empty list.
        if (finalFileAttachments.size() > 0) {
            inspectionItem.setFileAttachments(finalFileAttachments);
        } else {
            inspectionItem.setFileAttachments(null);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Path.startsWith
     * compares whole name elements, so "/a/bc" is not counted as inside "/a/b". Any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the label is the user-locale translation of its labelRes and that labelRes
     * translates to the given German or English label.
     */
    private static boolean isTranslatedLabelOf(I18nHelper i18n, LabelValue labelValue, Locale userLocale, String germanLabel, String englishLabel) {
        // The caller must make sure the label is non-null. A null labelRes still builds a key with
        // "null" appended.
        String key = "inspections." + labelValue.getLabelRes();
        return labelValue.getLabel().equals(i18n.translate(key, userLocale))
                && (germanLabel.equals(i18n.translate(key, Locale.GERMAN)) || englishLabel.equals(i18n.translate(key, Locale.ENGLISH)));
    }

    /**
     * Rewrites the XML item's label values. Location, serial number and inspection date are moved
     * into fields of the item and dropped from the list. Other date values become readable text,
     * and a non-empty comment is appended as an extra label value.
     */
    public void parseLabelValuesAndAddSpecialFields(XmlInspectionItem inspectionItem, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        // Date values are epoch-millisecond strings and are shown as day.month.year hour:minute in
        // Berlin time.
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Berlin"));
        List<LabelValue> labelValues = Optional.ofNullable(inspectionItem.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> newLabelValues = new ArrayList<>();
        boolean foundLocationLabelValue = false;
        for(LabelValue labelValue : labelValues) {
            // Only an empty label is filled from its "label_" resource key. A label that is
            // already set is kept, unlike in the CMU variant below.
            if (StringHelper.isNullOrEmptyString(labelValue.getLabel()) && labelValue.getLabelRes() != null && !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) && labelValue.getLabelRes().startsWith("label_")) {
                labelValue.setLabel(i18n.translate("inspections." + labelValue.getLabelRes(), userLocale));
            }
            // A location label is recognised by its literal German or English text, or by being
            // the user-locale translation of a resource whose German or English text is
            // "Standort"/"Location". Only the first one counts.
            if (!foundLocationLabelValue && !StringHelper.isNullOrEmptyString(labelValue.getLabel()) && (labelValue.getLabel().equals("Standort") || labelValue.getLabel().equals("Location") || isTranslatedLabelOf(i18n, labelValue, userLocale, "Standort", "Location"))) {
                inspectionItem.setLocation(labelValue.getValue());
                foundLocationLabelValue = true;
                continue;
            }
            if (!StringHelper.isNullOrEmptyString(labelValue.getLabel()) && possibleSerialNumberStrings.contains(labelValue.getLabel())) {
                if (!StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                    inspectionItem.setSerialNumber(labelValue.getValue());
                }
                continue;
            }
            if (!StringHelper.isNullOrEmptyString(labelValue.getValueType()) && labelValue.getValueType().equals("date") && !StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                // The inspection date becomes the item's inspection date and is removed from the
                // list. This parse has no try/catch, so a non-numeric value here throws instead of
                // being logged.
                if (!StringHelper.isNullOrEmptyString(labelValue.getLabel()) && (labelValue.getLabel().equals("Datum Prüfung") || labelValue.getLabel().equals("Date inspection") || (!StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) && isTranslatedLabelOf(i18n, labelValue, userLocale, "Datum Prüfung", "Date inspection")))) {
                    inspectionItem.setInspectionDate(Instant.ofEpochMilli(Long.parseLong(labelValue.getValue())));
                    continue;
                } else {
                    // Any other date value is replaced by its formatted text and kept. If parsing
                    // fails, it is logged and the raw value is kept.
                    try {
                        Instant parseInstantIntoString = Instant.ofEpochMilli(Long.parseLong(labelValue.getValue()));
                        String dateAsString = dateTimeFormatter.format(parseInstantIntoString).replace(',',' ');
                        labelValue.setValue(dateAsString);
                    } catch (NumberFormatException e) {
                        log.warn("failed parsing inspection item date labelvalue");
                    }
                }
            }
            newLabelValues.add(labelValue);
        }
        // The comment value gets a fresh id, is marked as not a template and belongs to the owner.
        // Its label is the translated "comment" text.
        if (inspectionItem.getComment() != null && !StringHelper.isNullOrEmptyString(inspectionItem.getComment())) {
            LabelValue commentLV = new LabelValue();
            commentLV.set_id(Utils.getUniqueId());
            commentLV.setTemplate(false);
            commentLV.setParentIs(LabelValue.Parent.OWNER);
            commentLV.setLabel(i18n.translate("inspections.label_comment", userLocale));
            commentLV.setValue(inspectionItem.getComment());
            newLabelValues.add(commentLV);
        }
        inspectionItem.setLabelValues(newLabelValues);

    }

    /**
     * CMU variant. It always replaces the label with the user-locale translation of a "label_"
     * resource, even when a label is already set. It formats date values like the method above,
     * but keeps every value in the list and sets no item fields.
     */
    public void cmu_parseLabelValuesAndAddSpecialFields(XmlInspectionItem inspectionItem, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Berlin"));
        List<LabelValue> labelValues = Optional.ofNullable(inspectionItem.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> newLabelValues = new ArrayList<>();
        for(LabelValue labelValue : labelValues) {
            if (labelValue.getLabelRes() != null && !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) && labelValue.getLabelRes().startsWith("label_")) {
                labelValue.setLabel(i18n.translate("inspections." + labelValue.getLabelRes(), userLocale));
            }
            if (!StringHelper.isNullOrEmptyString(labelValue.getValueType()) && labelValue.getValueType().equals("date") && !StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                    try {
                        Instant parseInstantIntoString = Instant.ofEpochMilli(Long.parseLong(labelValue.getValue()));
                        String dateAsString = dateTimeFormatter.format(parseInstantIntoString).replace(',',' ');
                        labelValue.setValue(dateAsString);
                    } catch (NumberFormatException e) {
                        log.warn("failed parsing inspection item date labelvalue");
                    }
                }
            newLabelValues.add(labelValue);
        }
        inspectionItem.setLabelValues(newLabelValues);

    }

    /**
     * Call with the item as returned by the save. This schedules an upload job for its logo, its
     * product's logo and each file attachment, skipping whichever is null or empty.
     */
    public void updateFileWatchers(InspectionItem savedInspectionItem) {
        if (savedInspectionItem.getLogo() != null) {
            remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInspectionItem.getLogo(), savedInspectionItem);
        }
        if (savedInspectionItem.getProduct() != null && savedInspectionItem.getProduct().getLogo() != null) {
            remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInspectionItem.getProduct().getLogo(), savedInspectionItem, savedInspectionItem.getProduct());
        }
        if (savedInspectionItem.getFileAttachments() != null && !savedInspectionItem.getFileAttachments().isEmpty()) {
            for (FileAttachment fileAttachment : savedInspectionItem.getFileAttachments()) {
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspectionItem, Attachment.Type.FILEATTACHMENT);
            }
        }
    }

    /**
     * Same as updateFileWatchers but for CMU items, which have no product logo to schedule.
     */
    public void updateFileWatchersCMU(CMUInspectionItem savedInspectionItem) {
        if (savedInspectionItem.getLogo() != null) {
            remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedInspectionItem.getLogo(), savedInspectionItem);
        }
        if (savedInspectionItem.getFileAttachments() != null && !savedInspectionItem.getFileAttachments().isEmpty()) {
            for (FileAttachment fileAttachment : savedInspectionItem.getFileAttachments()) {
                remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachment, savedInspectionItem, Attachment.Type.FILEATTACHMENT);
            }
        }
    }

    public XmlInspectionItemHelper(
final FileAttachmentServiceHelper fileAttachmentServiceHelper, 
final InventoryItemRepository inventoryItemRepo, 
final LogoAttachmentServiceHelper logoAttachmentServiceHelper, 
final RemoteFileJobScheduler remoteFileJobScheduler, 
final InspectionListRepository inspectionListRepo, 
final InspectionListServiceHelper inspectionListServiceHelper, 
final InventoryItemServiceHelper inventoryItemServiceHelper, 
final LocaleHelper localeHelper, 
final XmlInspectionListHelper xmlInspectionListHelper) {
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.inventoryItemRepo = inventoryItemRepo;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.inventoryItemServiceHelper = inventoryItemServiceHelper;
        this.localeHelper = localeHelper;
        this.xmlInspectionListHelper = xmlInspectionListHelper;
    }
}
