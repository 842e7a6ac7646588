/*
 * Turns a stored inspection, or a batch of them, into an exchange bundle. Each inspection becomes
 * an XML document written with Jackson into a timestamped temp folder, and its signature, logo and
 * file attachments are copied into a subfolder beside it. A JSON info.cqs summary is added and the
 * folder is packed into a .pr.cqs archive. The public export methods put per-run state into
 * instance fields (progress emitter, event name, locale, folder, file name and inspection id),
 * which the private parse and copy methods then read, so that state must be set before any parsing
 * starts. Parsing walks the model top-down (inspection, items, lists, sections, points, label
 * values, contacts), copying attachments as it goes. Progress is pushed over an optional
 * server-sent-event emitter as translated percentage messages and ends with one completing event.
 */
package de.solretec.teamversion.edge.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.controller.rest.service.helper.CMUInspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.model.xml.XmlExportCustomerInfo;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInfoCqs;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspection;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspectionInfo;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspectionItem;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspectionList;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspectionPoint;
import de.solretec.teamversion.edge.data.model.xml.XmlExportInspectionSection;
import de.solretec.teamversion.edge.data.model.xml.XmlExportLabelValue;
import de.solretec.teamversion.edge.data.model.xml.XmlFileAttachment;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionContact;
import de.solretec.teamversion.edge.data.model.xml.XmlLogoAttachment;
import de.solretec.teamversion.edge.data.model.xml.XmlSignatureAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.response.XmlCmuExportRemoteResponse;
import de.solretec.teamversion.edge.service.response.XmlCmuExportSseProgressResponse;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Prototype scope makes the container build a new instance for each lookup. This matters because
 * both export methods keep their run's emitter, folder, file name and inspection id in instance
 * fields, and two exports sharing one instance would overwrite each other's values.
 */
@Component
@Scope("prototype")
public class XmlCmuExportHelper {

	private static final Logger log = LoggerFactory.getLogger(XmlCmuExportHelper.class);

	protected final InspectionListTemplateRepository inspectionListTemplateRepo;
	protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
	protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
	protected final StorageService storageService;
	protected final CMUInspectionListServiceHelper inspectionListServiceHelper;
	protected final LocaleHelper localeHelper;

	/**
	 * Root directory of stored uploads, read from app.storage.root_dir. The copy methods read
	 * source files from <root>/uploaded_files/<app type>/<remote path>.
	 */
	@Value("${app.storage.root_dir}")
	protected String storageRootDir;

	/**
	 * Starts as true only when an emitter was passed in. It is cleared after completion or after a
	 * serialize or send error, and from then on every progress call returns at once.
	 */
	private boolean sseEmitterActive;
	private SseEmitter sseEmitter;
	/**
	 * Used as the event name of each progress event, so a listener can pick out the events of this
	 * run by that name.
	 */
	private String guid;
	/**
	 * Fetched from the application context at the start of each export and used with userLocale to
	 * translate progress message keys.
	 */
	private I18nHelper i18n;
	private Locale userLocale;

	/**
	 * The folder for the whole run; xmlFileName (inspection_<uuid>) names both the XML file and
	 * the attachment subfolder. The copy methods build their paths from these fields instead of
	 * taking them as parameters.
	 */
	private String xmlFileName;
	private String xmlFolderName;
	/**
	 * Becomes the exported inspection id in the XML and in the single-inspection info.cqs.
	 */
	private String inspectionUuid;

	/**
	 * Progress band given to item parsing. parseInspectionItems splits 80 - 10 = 70 points across
	 * the items.
	 */
	private final int percentageStartParsingInspectionItems = 10;
	private final int percentageEndParsingInspectionItems = 80;

	/**
	 * Written as dbVersion on info.cqs and on the inspection, items, lists, sections, points,
	 * label values, contacts, logos and signatures.
	 */
	private final int valueForDbVersion = 23;

	/**
	 * Exports one inspection and returns a response carrying either the archive file name or the
	 * error message. Each of the three write steps (XML, info.cqs, zip) returns early on failure,
	 * with exportSuccessful false and a closing progress event without text. Exceptions thrown
	 * while parsing are not caught here and leave the method.
	 */
	public XmlCmuExportRemoteResponse.Export exportInspection(CMUInspection inspection, SseEmitter sseEmitter, String guid, Identity identity) {
		// Run state has to be set before the first progress call, because updateSseStatus reads
		// the emitter, guid, i18n and userLocale fields.
		this.sseEmitter = sseEmitter;
		this.guid = guid;
		this.sseEmitterActive = sseEmitter != null;
		this.i18n = AppContextHelper.getBean(I18nHelper.class);
		this.userLocale = localeHelper.getLocale(identity.getLocale());
		XmlCmuExportRemoteResponse.Export exportResponse = new XmlCmuExportRemoteResponse.Export();
		// Progress goes 0, 5, 10, then the item steps, then 80, 85 and 90, and finally 100 in
		// completeSse.
		updateSseStatus(0, true, "inspections.preparing_export");

		// The exported id prefers the stored cqsId. Otherwise it is the text after the last '::'
		// in the document id, e.g. 'inspection::abc' gives 'abc'. With no '::' in the id,
		// lastIndexOf gives -1, so substring(1) drops only the first character.
		inspectionUuid = inspection.getCqsId();
		if (StringHelper.isNullOrEmptyString(inspectionUuid)) {
			inspectionUuid = inspection.getId().substring(inspection.getId().lastIndexOf("::") + 2);
		}

		// The same name is used for the XML file and for the subfolder that the copy methods put
		// attachments into.
		xmlFileName = "inspection_" + inspectionUuid;

		// The folder name is the current local time to the second, in the pattern yyyyMMdd_HHmmss,
		// prefixed with inspection_.
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String strDate = dateFormat.format(date);
		xmlFolderName = "inspection_" + strDate;

		log.info("xmlFolderName: " + xmlFolderName);
		log.info("xmlFileName: " + xmlFileName);

		// The temp folder is created before parsing, because parsing already copies attachment
		// files beneath it.
		File theDir = new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName);

		if (!theDir.exists()) {
			theDir.mkdirs();
		}

		updateSseStatus(5, true, "inspections.parsing_inspection");
		// Builds the top-level XML object and copies signatures and contact logos. It reads
		// inspectionUuid, so the id resolution above has to come first.
		XmlExportInspection xmlInspection = parseInspection(inspection);

		updateSseStatus(percentageStartParsingInspectionItems, true, "inspections.parsing_inspection_item");
		// Item parsing sends its own progress events from 10 up to at most 80 and copies the item
		// logos and attachments.
		List<XmlExportInspectionItem> xmlInspectionItems = parseInspectionItems(inspection, identity);
		xmlInspection.setXmlInspectionItems(xmlInspectionItems);

		updateSseStatus(percentageEndParsingInspectionItems, true, "inspections.writing_xml_file");
		// Jackson XML mapper with the Java time module, compact output and an XML declaration at
		// the top.
		XmlMapper xmlMapper = new XmlMapper();
		JavaTimeModule module = new JavaTimeModule();
		xmlMapper.registerModule(module);
		xmlMapper.disable(SerializationFeature.INDENT_OUTPUT);
		xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);

		try {
			// Writes <temp>/<folder>/inspection_<uuid>.xml. Any exception ends the export with its
			// message in the response.
			xmlMapper.writeValue(new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/" + xmlFileName + ".xml"), xmlInspection);
		} catch (Exception e) {
			log.error("error writing xmlFile: " + e.getMessage());
			exportResponse.setExportSuccessful(false);
			exportResponse.setExportErrorMsg(e.getMessage());
			// Sends the final 100 event with no message text and closes the stream.
			completeSse(null);
			return exportResponse;
		}

		updateSseStatus(85, true, "inspections.writing_xml_file");
		// info.cqs is written as indented JSON next to the XML file.
		XmlExportInfoCqs exportInfo = generateInfoCqs(inspection);
		JsonMapper jsonMapper = new JsonMapper();
		jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);

		try {
			jsonMapper.writeValue(new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/info.cqs"), exportInfo);
		} catch (Exception e) {
			log.error("error writing json info.cqs: " + e.getMessage());
			exportResponse.setExportSuccessful(false);
			exportResponse.setExportErrorMsg(e.getMessage());
			completeSse(null);
			return exportResponse;
		}

		updateSseStatus(90, true, "inspections.generating_export_folder");
		// Path of the folder to pack. The archive takes the .pr.cqs suffix, and the response
		// reports the folder name plus that suffix.
		String sourceFile = storageService.getLocalAppdataPath() + "tmp\\" + xmlFolderName;
		log.info("sourceFile: " + sourceFile);

		try {
			// Both IO failures and IllegalArgumentException from the packer turn into a failed
			// response.
			StorageService.packSourceDirectoryIntoZip(sourceFile, ".pr.cqs");
		} catch (IOException | IllegalArgumentException e) {
			log.error("error generating zip file: " + e.getMessage());
			exportResponse.setExportSuccessful(false);
			exportResponse.setExportErrorMsg(e.getMessage());
			completeSse(null);
			return exportResponse;
		}

		// Only the success path sends the translated finish message with the final event.
		completeSse(i18n.translate("inspections.export_finished", userLocale));

		exportResponse.setFileName(xmlFolderName + ".pr.cqs");
		exportResponse.setExportSuccessful(true);

		return exportResponse;
	}

	/**
	 * Exports multiple inspections into a single .pr.cqs bundle.
	 * Each inspection gets its own XML file; all XMLs are collected in one temp folder
	 * together with a single consolidated info.cqs, then zipped into one .pr.cqs file.
	 */
	public XmlCmuExportRemoteResponse.MultiExport exportMultipleInspections(
			List<CMUInspection> inspections, SseEmitter sseEmitter, String guid, Identity identity) {
		// Same run state as in exportInspection. xmlFileName and inspectionUuid are reassigned for
		// each inspection inside the loop below.
		this.sseEmitter = sseEmitter;
		this.guid = guid;
		this.sseEmitterActive = sseEmitter != null;
		this.i18n = AppContextHelper.getBean(I18nHelper.class);
		this.userLocale = localeHelper.getLocale(identity.getLocale());

		XmlCmuExportRemoteResponse.MultiExport multiExportResponse = new XmlCmuExportRemoteResponse.MultiExport();
		updateSseStatus(0, true, "inspections.preparing_export");

		// An empty list skips the loop and makes failedCount equal total (0 == 0), so the method
		// returns the all-failed response.
		int total = inspections.size();
		int failedCount = 0;

		// Single bundle folder for all inspections
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// One export_multi_<timestamp> folder holds the XML file and attachment subfolder of every
		// inspection, each named inspection_<uuid>.
		xmlFolderName = "export_multi_" + dateFormat.format(Calendar.getInstance().getTime());
		File bundleDir = new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName);
		if (!bundleDir.exists()) {
			bundleDir.mkdirs();
		}

		log.info("multi-export: bundle folder: {}", xmlFolderName);

		// One mapper is reused for all inspections and is configured like the one in the single
		// export.
		XmlMapper xmlMapper = new XmlMapper();
		xmlMapper.registerModule(new JavaTimeModule());
		xmlMapper.disable(SerializationFeature.INDENT_OUTPUT);
		xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);

		// UUIDs in loop order, index-aligned with the inspections so generateInfoCqsForMultiple
		// can pair them. Each UUID is added before its XML is written, so an inspection whose
		// write fails still appears in info.cqs.
		List<String> resolvedUuids = new ArrayList<>();

		for (int i = 0; i < total; i++) {
			CMUInspection inspection = inspections.get(i);
			// Each inspection gets an equal slice of 0 to 85 by integer division. For example,
			// total 3 and i 1 give 85/3 = 28 to 170/3 = 56. The item-level events from
			// parseInspectionItems use their own fixed 10 to 80 range, not this slice.
			int percentStart = i * 85 / total;
			int percentEnd   = (i + 1) * 85 / total;

			// The display title is the inspection name, or its id when the name is null.
			updateSseStatus(percentStart, true, "inspections.parsing_inspection",
					inspection.getName() != null ? inspection.getName() : inspection.getId());

			// Resolve UUID for this inspection
			inspectionUuid = inspection.getCqsId();
			// Same id rule as in exportInspection: the cqsId, else the text after the last '::' of
			// the document id. It is stored in the field because parseInspection reads it from
			// there.
			if (StringHelper.isNullOrEmptyString(inspectionUuid)) {
				inspectionUuid = inspection.getId().substring(inspection.getId().lastIndexOf("::") + 2);
			}
			resolvedUuids.add(inspectionUuid);
			xmlFileName = "inspection_" + inspectionUuid;

			log.info("multi-export [{}/{}] xmlFileName: {}", i + 1, total, xmlFileName);

			// Only the XML write below is guarded. An exception thrown while parsing or copying
			// attachments leaves the whole method.
			XmlExportInspection xmlInspection = parseInspection(inspection);

			updateSseStatus(percentStart + 1, true, "inspections.parsing_inspection_item",
					inspection.getName() != null ? inspection.getName() : inspection.getId());
			List<XmlExportInspectionItem> xmlInspectionItems = parseInspectionItems(inspection, identity);
			xmlInspection.setXmlInspectionItems(xmlInspectionItems);

			updateSseStatus(percentEnd - 1, true, "inspections.writing_xml_file");
			// A failed write is counted and the loop goes on with the next inspection. Attachments
			// already copied for that inspection stay in the folder.
			try {
				xmlMapper.writeValue(
						new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/" + xmlFileName + ".xml"),
						xmlInspection);
			} catch (Exception e) {
				log.error("multi-export: error writing XML for inspection {}: {}", inspection.getId(), e.getMessage());
				failedCount++;
			}

			updateSseStatus(percentEnd, true, "inspections.parsing_inspection");
		}

		// The bundle is abandoned only when every write failed. With at least one XML written, the
		// export continues and reports the failures through failedCount.
		if (failedCount == total) {
			multiExportResponse.setExportSuccessful(false);
			multiExportResponse.setExportErrorMsg("All inspections failed to export");
			multiExportResponse.setFailedCount(failedCount);
			completeSse(null);
			return multiExportResponse;
		}

		// Generate single consolidated info.cqs
		updateSseStatus(85, true, "inspections.writing_xml_file");
		XmlExportInfoCqs combinedInfo = generateInfoCqsForMultiple(inspections, resolvedUuids);
		JsonMapper jsonMapper = new JsonMapper();
		jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			jsonMapper.writeValue(
					new File(storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/info.cqs"),
					combinedInfo);
		} catch (Exception e) {
			log.error("multi-export: error writing info.cqs: {}", e.getMessage());
			multiExportResponse.setExportSuccessful(false);
			multiExportResponse.setExportErrorMsg(e.getMessage());
			completeSse(null);
			return multiExportResponse;
		}

		updateSseStatus(90, true, "inspections.generating_export_folder");
		// Packs the bundle folder the same way as the single export does.
		String sourceFile = storageService.getLocalAppdataPath() + "tmp\\" + xmlFolderName;
		log.info("multi-export: sourceFile: {}", sourceFile);
		try {
			StorageService.packSourceDirectoryIntoZip(sourceFile, ".pr.cqs");
		} catch (IOException | IllegalArgumentException e) {
			log.error("multi-export: error generating .pr.cqs: {}", e.getMessage());
			multiExportResponse.setExportSuccessful(false);
			multiExportResponse.setExportErrorMsg(e.getMessage());
			completeSse(null);
			return multiExportResponse;
		}

		completeSse(i18n.translate("inspections.export_finished", userLocale));

		multiExportResponse.setFileName(xmlFolderName + ".pr.cqs");
		multiExportResponse.setExportSuccessful(true);
		// exportedCount counts successful XML writes; e.g. 5 inspections with 2 failed writes give
		// 3 exported and 2 failed.
		multiExportResponse.setExportedCount(total - failedCount);
		multiExportResponse.setFailedCount(failedCount);
		return multiExportResponse;
	}

	/**
	 * Generates a single info.cqs listing all exported inspections.
	 * Package name is resolved from all inspections combined.
	 */
	private XmlExportInfoCqs generateInfoCqsForMultiple(List<CMUInspection> inspections, List<String> resolvedUuids) {
		XmlExportInfoCqs exportInfo = new XmlExportInfoCqs();
		exportInfo.setDbVersion(valueForDbVersion);

		// Determine package name: racks only if every inspection is of type racks
		boolean allRacks = inspections.stream().allMatch(
				ins -> "racks".equals(ins.getInspectionType()));

		// allMatch on an empty list is true, so an empty list would also get the racks package. A
		// null inspection type never matches.
		if (allRacks) {
			exportInfo.setPackageName("com.solretec.racks");
		} else {
			// Collect unique packages from all inspections; use if unanimous else default
			List<String> allPackageNames = new ArrayList<>();
			// Package names are gathered over all lists of all items across all inspections,
			// skipping names that are null, empty or already seen. Inspections without items add
			// no names.
			for (CMUInspection ins : inspections) {
				if (ins.getInspectionItems() == null || ins.getInspectionItems().isEmpty()) continue;
				ins.getInspectionItems().stream()
						.filter(item -> item.getInspectionLists() != null && !item.getInspectionLists().isEmpty())
						.flatMap(item -> item.getInspectionLists().stream())
						.filter(list -> list.getPackageName() != null && !list.getPackageName().isEmpty())
						.map(CMUInspectionList::getPackageName)
						.filter(pkg -> !allPackageNames.contains(pkg))
						.forEach(allPackageNames::add);
			}
			// Exactly one name is used as it is. Zero or several names fall back to the default,
			// so here the package name is always set, unlike in generateInfoCqs.
			List<String> uniquePackages = allPackageNames.stream().distinct().toList();
			if (uniquePackages.size() == 1) {
				exportInfo.setPackageName(uniquePackages.get(0));
			} else {
				exportInfo.setPackageName("com.solretec.workequipment");
			}
		}

		List<XmlExportInspectionInfo> inspectionInfoList = new ArrayList<>();
		for (int i = 0; i < inspections.size(); i++) {
			CMUInspection inspection = inspections.get(i);
			// Falls back to the raw document id when no resolved UUID exists at index i. When the
			// lists come from the export loop, both have the same length.
			String uuid = i < resolvedUuids.size() ? resolvedUuids.get(i) : inspection.getId();
			XmlExportInspectionInfo inspectionInfo = new XmlExportInspectionInfo();
			inspectionInfo.setId(uuid);
			inspectionInfo.setName(inspection.getName());
			inspectionInfo.setCode(inspection.getCode());

			// The start date is rendered as dd.MM.yyyy in Berlin time, so an instant late in the
			// UTC evening can show the next day.
			if (inspection.getInspectionDateStart() != null) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
						.withZone(ZoneId.of("Europe/Berlin"));
				inspectionInfo.setDate(formatter.format(inspection.getInspectionDateStart()));
			}

			// The customer block carries only company, branch office and department, and is left
			// out when there is no customer contact.
			if (inspection.getCustomerContact() != null) {
				XmlExportCustomerInfo customerInfo = new XmlExportCustomerInfo();
				customerInfo.setBranchoffice(inspection.getCustomerContact().getBranchoffice());
				customerInfo.setCompany(inspection.getCustomerContact().getCompany());
				customerInfo.setDepartment(inspection.getCustomerContact().getDepartment());
				inspectionInfo.setCustomer(customerInfo);
			}

			inspectionInfoList.add(inspectionInfo);
		}
		exportInfo.setInspections(inspectionInfoList);
		return exportInfo;
	}

	/**
	 * Builds the info.cqs for one inspection. It holds a dbVersion, a package name picked from the
	 * inspection type or from the package names on its lists, and a single entry with the resolved
	 * id, name, code, start date and customer summary.
	 */
	private XmlExportInfoCqs generateInfoCqs(CMUInspection inspection) {

		XmlExportInfoCqs exportInfo = new XmlExportInfoCqs();
		exportInfo.setDbVersion(valueForDbVersion);

		// Racks inspections take the racks package regardless of their lists.
		if (inspection.getInspectionType() != null && inspection.getInspectionType().equals("racks")) {
			exportInfo.setPackageName("com.solretec.racks");
		} else if (inspection.getInspectionItems() != null && !inspection.getInspectionItems().isEmpty()) {

			// Keep only inspection items with at least one inspection list
			List<CMUInspectionItem> inspectionItemsWithLists = inspection.getInspectionItems().stream()
					.filter(item -> item.getInspectionLists() != null && !item.getInspectionLists().isEmpty())
					.toList();

			// Flatten and collect all inspection lists that have a package name
			List<CMUInspectionList> allListsWithPackages = inspectionItemsWithLists.stream()
					.map(item -> item.getInspectionLists().stream()
							.filter(list -> list.getPackageName() != null && !list.getPackageName().isEmpty())
							.toList())
					.flatMap(List::stream)
					.toList();

			// Extract unique package names
			List<String> uniquePackages = allListsWithPackages.stream()
					.map(CMUInspectionList::getPackageName)
					.distinct()
					.toList();

			// Check if there is exactly one unique package name
			if (uniquePackages.size() == 1) {
				// Zero unique names (no list carries a package name, or no item has a list) sets
				// no package name at all, unlike the branch below for inspections without items.
				exportInfo.setPackageName(uniquePackages.get(0));
			} else if (uniquePackages.size() > 1) {
				// Handle case where there are multiple unique package names
				exportInfo.setPackageName("com.solretec.workequipment"); // TODO how to handle?
			}

		} else {
			// Handle case where there are no inspection items or inspection items are empty
			exportInfo.setPackageName("com.solretec.workequipment"); // TODO how to handle?
		}

		XmlExportInspectionInfo inspectionInfo = new XmlExportInspectionInfo();
		// Uses the inspectionUuid field set by exportInspection, so this must run after the id
		// resolution there.
		inspectionInfo.setId(inspectionUuid);
		inspectionInfo.setName(inspection.getName());
		inspectionInfo.setCode(inspection.getCode());

		// Define a formatter with the desired pattern and timezone
		if (inspection.getInspectionDateStart() != null) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.of("Europe/Berlin"));
			// Format the Instant
			String formattedInstant = formatter.format(inspection.getInspectionDateStart());
			inspectionInfo.setDate(formattedInstant);
		}

		if (inspection.getCustomerContact() != null) {
			XmlExportCustomerInfo customerInfo = new XmlExportCustomerInfo();
			customerInfo.setBranchoffice(inspection.getCustomerContact().getBranchoffice());
			customerInfo.setCompany(inspection.getCustomerContact().getCompany());
			customerInfo.setDepartment(inspection.getCustomerContact().getDepartment());

			inspectionInfo.setCustomer(customerInfo);
		}

		exportInfo.setInspections(List.of(inspectionInfo));

		return exportInfo;
	}

	/**
	 * Copies one signature file from <root>/uploaded_files/<app type>/<remote path> into
	 * <temp>/<folder>/<xmlFileName>/<signatureId>.<ext>. The app type comes from
	 * AppTypeContextHolder. Returns true when FileUtils.copyFile hands back a file.
	 */
	private boolean copySignatureAttachments(SignatureAttachment fileAttachment, String signatureId) {

		String fileName = signatureId + "." + fileAttachment.getExtension();
		String destinationPath = storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/" + xmlFileName + "/" + fileName;

		String namespacePath = "uploaded_files";
		String remotePath = fileAttachment.getRemotePath();
		String fullPathOriginalFile = storageRootDir + "/" + namespacePath + "/" + AppTypeContextHolder.getAppType() + "/" + remotePath;

		File file = FileUtils.copyFile(fullPathOriginalFile, destinationPath);
		return file != null;
	}

	/**
	 * Same copy rule as for signatures, applied to a logo. The callers add the logo to the XML
	 * only when this returns true.
	 */
	private boolean copyLogoAttachments(LogoAttachment fileAttachment, String logoId) {

		String fileName = logoId + "." + fileAttachment.getExtension();
		String destinationPath = storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/" + xmlFileName + "/" + fileName;

		String namespacePath = "uploaded_files";
		String remotePath = fileAttachment.getRemotePath();
		String fullPathOriginalFile = storageRootDir + "/" + namespacePath + "/" + AppTypeContextHolder.getAppType() + "/" + remotePath;

		File file = FileUtils.copyFile(fullPathOriginalFile, destinationPath);
		return file != null;
	}

	/**
	 * Same copy rule, applied to a general file attachment. The id parameter becomes both the
	 * copied file's base name and the fileattachmentId written into the XML, which links the two.
	 */
	private boolean copyFileAttachments(FileAttachment fileAttachment, String logoId) {

		String fileName = logoId + "." + fileAttachment.getExtension();
		String destinationPath = storageService.getLocalAppdataPath() + "tmp/" + xmlFolderName + "/" + xmlFileName + "/" + fileName;

		String namespacePath = "uploaded_files";
		String remotePath = fileAttachment.getRemotePath();
		String fullPathOriginalFile = storageRootDir + "/" + namespacePath + "/" + AppTypeContextHolder.getAppType() + "/" + remotePath;

		File file = FileUtils.copyFile(fullPathOriginalFile, destinationPath);
		return file != null;
	}

	/**
	 * Maps each label value to an export entry with a new random id. The value type defaults to
	 * 'text' when it is null or empty.
	 */
	private List<XmlExportLabelValue> parseLabelvalues(List<LabelValue> labelValues) {

		return labelValues.stream()
				.map(labelValue -> {
					XmlExportLabelValue xmlLabelValue = new XmlExportLabelValue();

					xmlLabelValue.setId(UUID.randomUUID().toString());
					xmlLabelValue.setLabel(labelValue.getLabel());
					xmlLabelValue.setLabelRes(labelValue.getLabelRes());
					xmlLabelValue.setValue(labelValue.getValue());

					if (labelValue.getValueType() != null && !StringHelper.isNullOrEmptyString(labelValue.getValueType())) {
						xmlLabelValue.setValueType(labelValue.getValueType());
					} else {
						xmlLabelValue.setValueType("text");
					}

					// Date values are stored as epoch seconds. They are shifted by the Berlin UTC
					// offset at that instant and written as milliseconds, e.g. value 7200 at an
					// offset of +3600 becomes 3600 and is written as 3600000. A value that is not
					// a whole number keeps the original string set above.
					if (labelValue.getValueType() != null && labelValue.getValueType().equals("date")) {
						if (labelValue.getValue() != null) {
							try {
								long tempTimestamp = Long.parseLong(labelValue.getValue());

								// Convert timestamp to Instant
								Instant instant = Instant.ofEpochSecond(tempTimestamp);

								// Define the desired time zone
								ZonedDateTime test = ZonedDateTime.ofInstant(instant, ZoneId.of("Europe/Berlin"));
								ZoneOffset temp = test.getOffset();

								// handle offset between Berlin and UTC
								tempTimestamp = tempTimestamp - temp.getTotalSeconds();
								xmlLabelValue.setValue(String.valueOf(tempTimestamp * 1000));
							} catch (NumberFormatException e) {
								// Do nothing if the value is not a valid number
							}
						}
					}

					// fieldIdentifier is set only when labelRes parses as an int: '12' sets it to
					// '12', while 'title' leaves it unset.
					if (labelValue.getLabelRes() != null) {
						try {
							Integer.parseInt(labelValue.getLabelRes());
							xmlLabelValue.setFieldIdentifier(labelValue.getLabelRes());
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
					xmlLabelValue.setDbVersion(valueForDbVersion);

					return xmlLabelValue;
				})
				.toList();
	}

	/**
	 * Maps the inspection points of one list. Stored assessment list ids and assessment ids are
	 * translated into their cqsIds through the two lookup maps built by parseInspectionlists.
	 */
	private List<XmlExportInspectionPoint> parseInspectionPoints(
			List<InspectionPoint> inspectionPoints,
			Map<String, String> assessmentListIdsWithCqsIds,
			Map<String, Map<String, Assessment>> assessmentListIdsWithAssessments,
			Identity identity) {

		return inspectionPoints.stream()
				.map(inspectionPoint -> {
					XmlExportInspectionPoint xmlInspectionPoint = new XmlExportInspectionPoint();

					xmlInspectionPoint.setId(UUID.randomUUID().toString());
					xmlInspectionPoint.setTitle(inspectionPoint.getTitle());
					xmlInspectionPoint.setDescription(inspectionPoint.getDescription());
					// A known assessment list id is replaced by that list's cqsId. An unknown or
					// null id is written unchanged.
					if (inspectionPoint.getAssessmentListId() != null && assessmentListIdsWithCqsIds.containsKey(inspectionPoint.getAssessmentListId())) {
						xmlInspectionPoint.setAssessmentListId(assessmentListIdsWithCqsIds.get(inspectionPoint.getAssessmentListId()));

					} else {
						xmlInspectionPoint.setAssessmentListId(inspectionPoint.getAssessmentListId());
					}
					xmlInspectionPoint.setType(inspectionPoint.getType());
					xmlInspectionPoint.setMeasure(inspectionPoint.getMeasure());
					xmlInspectionPoint.setComment(inspectionPoint.getComment());
					if (inspectionPoint.getDeadline() != null) {
						xmlInspectionPoint.setDeadline(inspectionPoint.getDeadline().toEpochMilli());
					}
					xmlInspectionPoint.setResponsible(inspectionPoint.getResponsible());
					xmlInspectionPoint.setDbVersion(valueForDbVersion);

					// When the point's list is in the map, the assessment id is replaced by the
					// matching assessment's cqsId, and stays unset if that assessment is not in
					// the list. When the list is unknown, the raw id is written.
					if (inspectionPoint.getAssessmentId() != null && assessmentListIdsWithAssessments.containsKey(inspectionPoint.getAssessmentListId())) {
						Optional.ofNullable(assessmentListIdsWithAssessments.get(inspectionPoint.getAssessmentListId()))
								.flatMap(assessmentMap -> Optional.ofNullable(assessmentMap.get(inspectionPoint.getAssessmentId())))
								.ifPresent(activeAssessment -> xmlInspectionPoint.setAssessmentId(activeAssessment.getCqsId()));
					} else {
						xmlInspectionPoint.setAssessmentId(inspectionPoint.getAssessmentId());
					}

					// Each attachment gets a fresh id that also names its copied file, and
					// attachments whose copy fails are left out. The title is the user-defined
					// file name when present, else the original file name. An empty list is still
					// set when every copy failed.
					if (inspectionPoint.getFileAttachments() != null && inspectionPoint.getFileAttachments().size() > 0) {
						List<XmlFileAttachment> fileAttachments = new ArrayList<>();
						inspectionPoint.getFileAttachments()
								.forEach(fileAttachment -> {
									String fileId = UUID.randomUUID().toString();
									if (copyFileAttachments(fileAttachment, fileId)) {

										XmlFileAttachment xmlFileAttachment = new XmlFileAttachment();
										xmlFileAttachment.setFileattachmentId(fileId);
										xmlFileAttachment.setExtension(fileAttachment.getExtension());
										xmlFileAttachment.setMimetype(fileAttachment.getMimetype());
										if (fileAttachment.getUserDefinedFilename() != null && !StringHelper.isNullOrEmptyString(fileAttachment.getUserDefinedFilename())) {
											xmlFileAttachment.setTitle(fileAttachment.getUserDefinedFilename());
										} else {
											xmlFileAttachment.setTitle(fileAttachment.getOriginalFilename());
										}

										fileAttachments.add(xmlFileAttachment);
									}
								});
						xmlInspectionPoint.setFileAttachments(fileAttachments);
					}

					return xmlInspectionPoint;
				})
				.toList();
	}

	/**
	 * Maps sections with fresh ids and passes the list's lookup maps down to
	 * parseInspectionPoints. A section without points gets no points element.
	 */
	private List<XmlExportInspectionSection> parseInspectionSections(
			List<InspectionSection> inspectionSections,
			Map<String, String> assessmentListIdsWithCqsIds,
			Map<String, Map<String, Assessment>> assessmentListIdsWithAssessments,
			Identity identity) {

		return inspectionSections.stream()
				.map(inspectionSection -> {
					XmlExportInspectionSection xmlInspectionSection = new XmlExportInspectionSection();

					xmlInspectionSection.setId(UUID.randomUUID().toString());
					xmlInspectionSection.setTitle(inspectionSection.getTitle());
					xmlInspectionSection.setDescription(inspectionSection.getDescription());
					xmlInspectionSection.setDbVersion(valueForDbVersion);

					if (inspectionSection.getInspectionPoints() != null && inspectionSection.getInspectionPoints().size() > 0) {
						xmlInspectionSection.setInspectionPoints(parseInspectionPoints(inspectionSection.getInspectionPoints(), assessmentListIdsWithCqsIds, assessmentListIdsWithAssessments, identity));
					}

					return xmlInspectionSection;
				})
				.toList();
	}

	/**
	 * For each inspection list, first builds two lookups from its assessment lists: list id to a
	 * map of assessment id to assessment, and list id to cqsId. Null assessment lists or null
	 * assessments count as empty.
	 */
	private List<XmlExportInspectionList> parseInspectionlists(List<CMUInspectionList> inspectionLists, Identity identity) {

		return inspectionLists.stream()
				.map(inspectionList -> {

					Map<String, Map<String, Assessment>> assessmentListIdsWithAssessments = new HashMap<>();
					Optional.ofNullable(inspectionList.getAssessmentLists())
							.orElse(List.of())
							.forEach(assessmentList ->
									Optional.ofNullable(assessmentList.getAssessments())
											.orElse(List.of())
											.forEach(assessment -> {
												// computeIfAbsent creates the inner map on the first
												// assessment of a list. An assessment list with no
												// assessments gets no entry here, but still gets a
												// cqsId entry below.
												Map<String, Assessment> assessmentMap = assessmentListIdsWithAssessments.computeIfAbsent(assessmentList.get_id(), key -> new HashMap<>());
												assessmentMap.put(assessment.get_id(), assessment);
											})
							);
					Map<String, String> assessmentListIdsWithCqsIds = new HashMap<>();
					Optional.ofNullable(inspectionList.getAssessmentLists())
							.orElse(List.of())
							.forEach(assessmentList ->
									assessmentListIdsWithCqsIds.put(assessmentList.get_id(), assessmentList.getCqsId())
							);

					XmlExportInspectionList xmlInspectionList = new XmlExportInspectionList();

					xmlInspectionList.setId(UUID.randomUUID().toString());
					xmlInspectionList.setTitle(inspectionList.getTitle());
					xmlInspectionList.setCode(inspectionList.getCode());
					xmlInspectionList.setDescription(inspectionList.getDescription());
					xmlInspectionList.setPackageName(inspectionList.getPackageName());
					xmlInspectionList.setLanguage(inspectionList.getLanguage());
					xmlInspectionList.setGroup(inspectionList.getGroup());
					// A fixed title for the label value block, and lists are always exported as
					// non-templates.
					xmlInspectionList.setTitleLabelValues("ATTRIBUTES");
					if (inspectionList.getEarliestDeadline() != null) {
						xmlInspectionList.setEarliestDeadline(inspectionList.getEarliestDeadline().toEpochMilli());
					}
					if (inspectionList.getMostDangerousAssessment() != null) {
						xmlInspectionList.setMostDangerousAssessment(inspectionList.getMostDangerousAssessment().getCqsId());
					}
					if (inspectionList.getInstancesNotEditable() != null) {
						xmlInspectionList.setInstancesNotEditable(inspectionList.getInstancesNotEditable());
					}
					xmlInspectionList.setIsTemplate(false);

					xmlInspectionList.setDbVersion(valueForDbVersion);

					// The template is looked up by the list's template id within the user's team.
					// When it is found, its cqsId in lower case becomes idTemplate; otherwise
					// idTemplate and isUserTemplate stay unset.
					InspectionListTemplate inspectionListTemplate = inspectionListTemplateRepo.getSingle(inspectionList.getIdTemplate(), identity.getTeam().getId());
					if (inspectionListTemplate != null) {
						xmlInspectionList.setIdTemplate(inspectionListTemplate.getCqsId().toLowerCase());
						xmlInspectionList.setIsUserTemplate(inspectionListTemplate.getIsUserTemplate());
					}

					// The helper's returned list replaces the local reference. The label values of
					// that returned list are what get exported, not those of the incoming list.
					inspectionList = inspectionListServiceHelper.addDateLabelValuesToInspectionListIfNotExisting(inspectionList, false);
					if (inspectionList.getLabelValues() != null && !inspectionList.getLabelValues().isEmpty()) {
						xmlInspectionList.setLabelValues(parseLabelvalues(inspectionList.getLabelValues()));
					}

					if (inspectionList.getInspectionSections() != null && !inspectionList.getInspectionSections().isEmpty()) {
						xmlInspectionList.setInspectionSections(parseInspectionSections(inspectionList.getInspectionSections(), assessmentListIdsWithCqsIds, assessmentListIdsWithAssessments, identity));
					}

					return xmlInspectionList;
				})
				.toList();
	}

	/**
	 * Maps the inspection's items and sends one progress event per item, each advancing by (80 -
	 * 10) / count. For example, 3 items give 23 each, so events come at 33, 56 and 79. With more
	 * than 70 items the step is 0 and every event stays at 10. No items returns an empty list
	 * without sending events.
	 */
	private List<XmlExportInspectionItem> parseInspectionItems(CMUInspection inspection, Identity identity) {

		List<XmlExportInspectionItem> result = new ArrayList<>();

		int countInspectionItems = (inspection.getInspectionItems() != null) ? inspection.getInspectionItems().size() : 0;
		if (countInspectionItems == 0) {
			return result;
		}

		int percentagePerItem = (percentageEndParsingInspectionItems - percentageStartParsingInspectionItems) / countInspectionItems;
		AtomicInteger currentPercentage = new AtomicInteger(percentageStartParsingInspectionItems);

		Optional.of(inspection.getInspectionItems())
				.orElse(List.of())
				.forEach(inspectionItem -> {

					currentPercentage.addAndGet(percentagePerItem);
					updateSseStatus(currentPercentage.get(), true, "inspections.parsing_inspection_item", inspectionItem.getCode() + " - " + inspectionItem.getTitle());

					XmlExportInspectionItem xmlInspectionItem = new XmlExportInspectionItem();

					xmlInspectionItem.setId(UUID.randomUUID().toString());
					xmlInspectionItem.setTitle(inspectionItem.getTitle());
					xmlInspectionItem.setCode(inspectionItem.getCode());
					xmlInspectionItem.setComment(inspectionItem.getComment());
					xmlInspectionItem.setReinspectionNecessary(inspectionItem.getReinspectionNecessary());
					xmlInspectionItem.setMarkAsComplete(inspectionItem.getMarkAsComplete());
					xmlInspectionItem.setDbVersion(valueForDbVersion);

					if (inspectionItem.getLabelValues() != null && !inspectionItem.getLabelValues().isEmpty()) {
						xmlInspectionItem.setLabelValues(parseLabelvalues(inspectionItem.getLabelValues()));
					}

					if (inspectionItem.getInspectionLists() != null && !inspectionItem.getInspectionLists().isEmpty()) {
						xmlInspectionItem.setInspectionLists(parseInspectionlists(inspectionItem.getInspectionLists(), identity));
					}

					List<XmlFileAttachment> fileAttachments = new ArrayList<>();
					// The item logo, when copied, goes first into the same attachment list as the
					// files and is marked by the description 'logo'.
					if (inspectionItem.getLogo() != null) {
						String logoId = UUID.randomUUID().toString();
						if (copyLogoAttachments(inspectionItem.getLogo(), logoId)) {
							XmlFileAttachment logo = new XmlFileAttachment();
							logo.setFileattachmentId(logoId);
							logo.setExtension(inspectionItem.getLogo().getExtension());
							logo.setMimetype(inspectionItem.getLogo().getMimetype());
							logo.setDescription("logo");
							fileAttachments.add(logo);
						}
					}

					if (inspectionItem.getFileAttachments() != null && !inspectionItem.getFileAttachments().isEmpty()) {
						inspectionItem.getFileAttachments()
								.forEach(fileAttachment -> {
									String fileId = UUID.randomUUID().toString();
									if (copyFileAttachments(fileAttachment, fileId)) {

										XmlFileAttachment xmlFileAttachment = new XmlFileAttachment();
										xmlFileAttachment.setFileattachmentId(fileId);
										xmlFileAttachment.setExtension(fileAttachment.getExtension());
										xmlFileAttachment.setMimetype(fileAttachment.getMimetype());
										if (fileAttachment.getUserDefinedFilename() != null && !StringHelper.isNullOrEmptyString(fileAttachment.getUserDefinedFilename())) {
											xmlFileAttachment.setTitle(fileAttachment.getUserDefinedFilename());
										} else {
											xmlFileAttachment.setTitle(fileAttachment.getOriginalFilename());
										}

										fileAttachments.add(xmlFileAttachment);
									}
								});
					}

					// The attachments element is left out when nothing was copied.
					if (!fileAttachments.isEmpty()) {
						xmlInspectionItem.setFileAttachments(fileAttachments);
					}

					result.add(xmlInspectionItem);
				});

		return result;
	}

	/**
	 * Builds the top-level XML object from the inspection's scalar fields, with dates as epoch
	 * milliseconds, plus signatures, contacts and label values. Its id is the inspectionUuid
	 * field.
	 */
	private XmlExportInspection parseInspection(CMUInspection inspection) {

		XmlExportInspection xmlInspection = new XmlExportInspection();

		xmlInspection.setId(inspectionUuid);
		xmlInspection.setName(inspection.getName());
		xmlInspection.setCode(inspection.getCode());
		if (inspection.getInspectionDateStart() != null) {
			xmlInspection.setInspectionDateStart(inspection.getInspectionDateStart().toEpochMilli());
		}
		if (inspection.getNextInspectionDate() != null) {
			xmlInspection.setNextInspectionDate(inspection.getNextInspectionDate().toEpochMilli());
		}
		if (inspection.getLastInspectionDate() != null) {
			xmlInspection.setLastInspectionDate(inspection.getLastInspectionDate().toEpochMilli());
		}
		xmlInspection.setInspector(inspection.getInspector());
		xmlInspection.setReportCustomer(inspection.getReportCustomer());
		xmlInspection.setCompleted(inspection.getCompleted());
		xmlInspection.setReinspectionNecessary(inspection.getReinspectionNecessary());
		if (inspection.getReportDate() != null) {
			xmlInspection.setReportDate(inspection.getReportDate().toEpochMilli());
		}
		xmlInspection.setReportSalutation(inspection.getReportSalutation());
		xmlInspection.setReportContent(inspection.getReportContent());
		xmlInspection.setComment(inspection.getComment());

		// Only a successful copy adds the signature object together with the matching sign id, so
		// a failed copy leaves both unset.
		if (inspection.getSignatureInspector() != null) {
			String signatureId = UUID.randomUUID().toString();
			if (copySignatureAttachments(inspection.getSignatureInspector(), signatureId)) {
				XmlSignatureAttachment signature = new XmlSignatureAttachment();
				signature.setExtension(inspection.getSignatureInspector().getExtension());
				signature.setMimetype(inspection.getSignatureInspector().getMimetype());
				signature.setFileattachmentSignId(signatureId);
				signature.setDbVersion(valueForDbVersion);

				xmlInspection.setXmlSignatureInspector(signature);
				xmlInspection.setSign(signature.getFileattachmentSignId());
			}
		}

		if (inspection.getSignatureCustomer() != null) {
			String signatureId = UUID.randomUUID().toString();
			if (copySignatureAttachments(inspection.getSignatureCustomer(), signatureId)) {
				XmlSignatureAttachment signature = new XmlSignatureAttachment();
				signature.setExtension(inspection.getSignatureCustomer().getExtension());
				signature.setMimetype(inspection.getSignatureCustomer().getMimetype());
				signature.setFileattachmentSignId(signatureId);
				signature.setDbVersion(valueForDbVersion);

				xmlInspection.setXmlSignatureCustomer(signature);
				xmlInspection.setCustomerSign(signature.getFileattachmentSignId());
			}
		}

		// The customer contact comes before the contractor. The contacts list is always set, and
		// is empty when neither contact exists.
		List<XmlInspectionContact> contacts = new ArrayList<>();
		if (inspection.getCustomerContact() != null) {
			contacts.add(parseInspectionContact(inspection.getCustomerContact(), true));
		}

		if (inspection.getContractorContact() != null) {
			contacts.add(parseInspectionContact(inspection.getContractorContact(), false));
		}
		xmlInspection.setContacts(contacts);

		if (inspection.getLabelValues() != null && !inspection.getLabelValues().isEmpty()) {
			xmlInspection.setLabelValues(parseLabelvalues(inspection.getLabelValues()));
		}

		xmlInspection.setDbVersion(valueForDbVersion);

		return xmlInspection;
	}

	/**
	 * Maps a contact with a fresh id and its address and contact-person fields. isCustomer marks
	 * which side the contact belongs to.
	 */
	private XmlInspectionContact parseInspectionContact(CMUInspectionContact inspectionContact, boolean isCustomer) {

		XmlInspectionContact contact = new XmlInspectionContact();
		contact.setId(UUID.randomUUID().toString());
		contact.setDbVersion(valueForDbVersion);
		contact.setCompany(inspectionContact.getCompany());
		contact.setBranchoffice(inspectionContact.getBranchoffice());
		contact.setDepartment(inspectionContact.getDepartment());
		contact.setTelephone(inspectionContact.getTelephone());
		contact.setFax(inspectionContact.getFax());
		contact.setStreet(inspectionContact.getStreet());
		contact.setAddition(inspectionContact.getAddition());
		contact.setZipCode(inspectionContact.getZipCode());
		contact.setCity(inspectionContact.getCity());
		contact.setCountry(inspectionContact.getCountry());
		contact.setWeb(inspectionContact.getWeb());
		contact.setTitleContactPerson(inspectionContact.getTitleContactPerson());
		contact.setNameContactPerson(inspectionContact.getNameContactPerson());
		contact.setTelephoneContactPerson(inspectionContact.getTelephoneContactPerson());
		contact.setFaxContactPerson(inspectionContact.getFaxContactPerson());
		contact.setEmailContactPerson(inspectionContact.getEmailContactPerson());

		// A copied logo is exported as a one-element list. No logo, or a failed copy, leaves
		// xmlLogo unset.
		if (inspectionContact.hasLogo()) {
			String logoId = UUID.randomUUID().toString();
			if (copyLogoAttachments(inspectionContact.getLogo(), logoId)) {
				List<XmlLogoAttachment> list = new ArrayList<>();
				XmlLogoAttachment logo = new XmlLogoAttachment();
				logo.setFileattachmentLogoId(logoId);
				logo.setExtension(inspectionContact.getLogo().getExtension());
				logo.setMimetype(inspectionContact.getLogo().getMimetype());
				logo.setDbVersion(valueForDbVersion);
				list.add(logo);
				contact.setXmlLogo(list);
			}
		}

		contact.setIsCustomer(isCustomer);

		if (inspectionContact.getLabelValues() != null && !inspectionContact.getLabelValues().isEmpty()) {
			contact.setLabelValues(parseLabelvalues(inspectionContact.getLabelValues()));
		}

		return contact;
	}

	/**
	 * Sends the last event at 100 with running false and the given message (null sends no message
	 * text), then completes the emitter. After that, or when no emitter was given, calls do
	 * nothing.
	 */
	private void completeSse(String message) {
		if (!sseEmitterActive) return;

		updateSseStatus(100, false, message);
		sseEmitter.complete();
		sseEmitterActive = false;
	}

	private void updateSseStatus(Integer percentage, boolean running, String i18nMessage) {
		updateSseStatus(percentage, running, i18nMessage, null);
	}

	/**
	 * Serializes a progress object (percentage, running flag, translated message key, optional
	 * object title) to JSON and sends it as an event named by guid. A serialization or send error
	 * completes the emitter with that error and clears the active flag, so later calls return at
	 * once.
	 */
	private void updateSseStatus(Integer percentage, boolean running, String i18nMessage, String objectName) {
		if (!sseEmitterActive) {
			return;
		}

		ObjectMapper om = new ObjectMapper();
		XmlCmuExportSseProgressResponse sseResponse = new XmlCmuExportSseProgressResponse();
		sseResponse.setPercentage(percentage);
		sseResponse.setRunning(running);
		if (i18nMessage != null) {
			sseResponse.setCurrentObject(i18n.translate(i18nMessage, userLocale));
		}
		if (objectName != null) {
			sseResponse.setCurrentObjectTitle(objectName);
		}

		String response = "";

		try {
			response = om.writeValueAsString(sseResponse);
		} catch (JsonProcessingException e) {
			log.error("Error while serializing sseResponse", e);
			sseEmitter.completeWithError(e);
			sseEmitterActive = false;
		}

		try {
			sseEmitter.send(SseEmitter.event().name(guid).data(response));
		} catch (IOException e) {
			log.error("Error while sending sseResponse", e);
			sseEmitter.completeWithError(e);
			sseEmitterActive = false;
		}
	}

	/**
	 * Constructor injection of the collaborators. storageRootDir is filled from its property
	 * separately, after construction.
	 */
	public XmlCmuExportHelper(
			final InspectionListTemplateRepository inspectionListTemplateRepo,
			final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
			final FileAttachmentServiceHelper fileAttachmentServiceHelper,
			final StorageService storageService,
			final CMUInspectionListServiceHelper inspectionListServiceHelper,
			final LocaleHelper localeHelper
	) {
		this.inspectionListTemplateRepo = inspectionListTemplateRepo;
		this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
		this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
		this.storageService = storageService;
		this.inspectionListServiceHelper = inspectionListServiceHelper;
		this.localeHelper = localeHelper;
	}
}
