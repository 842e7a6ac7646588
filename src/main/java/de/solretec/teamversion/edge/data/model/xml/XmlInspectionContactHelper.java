/*
 * Turns contacts parsed from an inspection XML import into stored data: it localizes a default
 * company name, attaches a logo file from the unpacked attachments folder, swaps inspection
 * contacts for copies of their linked team companies, and saves new customer or contractor
 * companies. Both logo paths read only the first logo entry and check that the resolved file stays
 * inside the attachments folder. Customer and contractor repositories are picked by the contact's
 * customer flag, and lookups are scoped by the caller's team. Failures are logged and leave the
 * contact or company without a logo, or return null for a company, rather than throwing.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionContactMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.ContactPerson;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.persistence.EntityNotFoundException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class XmlInspectionContactHelper {

  /**
   * Used both to look up customers by team in the contact replacement and to save new customer
   * companies through a scope built from the caller's identity.
   */
  protected final CustomerRepository customerRepo;

  protected final ContractorRepository contractorRepo;

  protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

  protected final RemoteFileJobScheduler remoteFileJobScheduler;

  protected final LocaleHelper localeHelper;

  /**
   * Verwendet Übersetzungstext für company name statt "Imported from mobile", wenn Standardwert verwendet.
   */
  public void localiceCompanyNameIfDefaultValueUsed(XmlInspectionContact xmlContact, Identity identity) {
    // Only the exact English default text is replaced; any other company name, including one with
    // different case or spacing, is kept unchanged.
    if (!StringHelper.isNullOrEmptyString(xmlContact.getCompany())) {
      if (xmlContact.getCompany().equals("Imported from mobile")) {
        // The translator is fetched from the application context on each call instead of being
        // held as a field, and the locale comes from the identity's stored locale setting.
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        xmlContact.setCompany(i18n.translate("inspections.label_imported_from_mobile", userLocale));
      }
    }
  }

  /**
   * Sets the logo of the XmlInspectionContact from its first logo attachment found in the attachments folder.
   */
  public void setLogoFromXmlLogoAttachments(XmlInspectionContact xmlContact, File attachmentsFolder, Identity identity) {
    setLogoFromXmlLogoAttachments(xmlContact, attachmentsFolder, identity, false);
  }

  /**
   * Sets the logo of the XmlInspectionContact from its first logo attachment found in the attachments folder.
   *
   * Das "isCMU" Flag bestimmt, ob das Logo als "inspections" oder als "companies" Anhang angelegt wird.
   */
  public void setLogoFromXmlLogoAttachments(XmlInspectionContact xmlContact,
                                            File attachmentsFolder,
                                            Identity identity,
                                            boolean isCMU) {

    // A logo is attached only if the list has a first entry with a non-empty attachment id and a
    // folder is given; later entries are ignored.
    if (xmlContact.getXmlLogo() != null
        && attachmentsFolder != null
        && !xmlContact.getXmlLogo().isEmpty()
        && !StringHelper.isNullOrEmptyString(xmlContact.getXmlLogo().get(0).getFileattachmentLogoId())) {

      String logoType = xmlContact.getXmlLogo().get(0).getMimetype();
      // The file name joins id and extension with a dot, so id "a1" and extension "png" look up
      // "a1.png" in the folder.
      String filePathLogo = xmlContact.getXmlLogo().get(0).getFileattachmentLogoId() + "." + xmlContact.getXmlLogo().get(0).getExtension();  // Dateiname für Logo

      File companyLogo = new File(attachmentsFolder, filePathLogo);

      // A name such as "../x.png" exists but resolves outside the folder, so it is skipped and the
      // contact keeps no logo.
      if (companyLogo.exists() && isInsideFolder(attachmentsFolder, companyLogo)) {
        try {
          FileInputStream input = new FileInputStream(companyLogo);

          // The file bytes are wrapped as an in-memory upload so the same attachment helper used
          // for uploaded files can store them under the entry's mime type.
          MultipartFile result = new MockMultipartFile(companyLogo.getName(), companyLogo.getName(), logoType, IOUtils.toByteArray(input));

          String eloquentType = isCMU ? "inspections" : "companies";
          LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(result, eloquentType, identity);
          xmlContact.setLogo(logoAttachment);

          input.close();
        } catch (IOException e) {
          log.error("failed creating MultipartFile for company logo: ", e);
        }
      }
    }
  }

  /**
   * Replaces each inspection contact that belongs to a selected contractor or customer with a new inspection contact
   * made from the connected company, including a copy of the company logo.
   * Contacts without a connected company are kept as they are.
   */
  public void createInspectionContactFromXmlContactAndConnectedCompany(Inspection inspection,
                                                                       XmlInspectionParseRequest parseRequest,
                                                                       Identity identity) {
    // A new list is built in the original order and replaces the inspection's contacts at the end;
    // a null contact list becomes an empty one.
    var inspectionContacts = new ArrayList<InspectionContact>();

    for (var contact : Optional.ofNullable(inspection.getContacts()).orElse(List.of())) {

      // A contact is replaced only if it is a contractor with a company id while a contractor is
      // selected, or a customer while a customer is selected; every other contact is copied
      // through unchanged.
      if ((!StringHelper.isNullOrEmptyString(contact.getCompanyId()) && !contact.getIsCustomer() && !StringHelper.isNullOrEmptyString(parseRequest.getSelectedContractorId())) ||
          (contact.getIsCustomer() && !StringHelper.isNullOrEmptyString(parseRequest.getSelectedCustomerId()))) {
        // do nothing
      } else {
        inspectionContacts.add(contact);
        continue;
      }

      Company connectedCompany = null;
      if (contact.getIsCustomer()) {
        // The stored company is looked up by the contact's company id within the caller's team, so
        // companies of other teams are not found.
        connectedCompany = customerRepo.getSingle(contact.getCompanyId(), identity.getTeam().getId());
      } else {
        connectedCompany = contractorRepo.getSingle(contact.getCompanyId(), identity.getTeam().getId());
      }

      // When no company is found the original contact is kept, so an unknown id never drops a
      // contact.
      if (connectedCompany == null) {
        inspectionContacts.add(contact);
        continue;
      }

      var inspectionContact = InspectionContactMapper.makeFromCompany(connectedCompany);

      if (connectedCompany.hasLogo()) {
        try {
          // The logo is copied with the team as owner rather than shared; if the source attachment
          // is missing, the new contact is still added without a logo.
          LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(connectedCompany.getLogo(), Owner.from(identity.getTeam()));
          inspectionContact.setLogo(logoAttachmentCopy);
        } catch (EntityNotFoundException e) {
          log.error("createInspectionContactFromXmlContactAndConnectedCompany - failed copying logo attachment: ", e);
        }
      }

      inspectionContacts.add(inspectionContact);
    }

    inspection.setContacts(inspectionContacts);
  }

  /**
   * XmlInspectionContact gets converted to Company and saved as customer or contractor.
   *
   * If XmlInspectionContact has a logoAttachment, the logo file from the attachments folder is attached to the Company.
   *
   * @return the saved Company, or null if creating it failed
   */
  public Company createCompanyFromXmlInspectionContact(XmlInspectionContact xmlContact, File attachmentsFolder, Identity identity) {
    // Runs first so the XML-only values are moved into the model properties that the conversion
    // below reads.
    xmlContact.parseXmlPropertiesIntoCouchbaseModelProperties();

    // The time module lets java.time values in the contact convert into the company instead of
    // failing the conversion.
    var omXML = new ObjectMapper().registerModule(new JavaTimeModule());

    try {
      var company = omXML.convertValue(xmlContact, Company.class);

      // reassign company type
      if (Boolean.TRUE.equals(xmlContact.isCustomer)) {
        // A null or false customer flag falls to the contractor branch.
        company.setType(Company.Type.CUSTOMER);
      } else {
        // default to contractor
        company.setType(Company.Type.CONTRACTOR);
      }

      // Team and creator come from the caller's identity, not from the XML data.
      company.setName((xmlContact.getCompany() != null ? xmlContact.getCompany().trim() : null));
      company.setTeamId(identity.getTeam().getId());
      company.setCreator(identity.getUser().getEmail());

      // When all five contact-person values are null or empty the company gets no contact person;
      // otherwise each present value is trimmed and missing ones stay null.
      if (StringHelper.isNullOrEmptyString(xmlContact.getNameContactPerson()) && StringHelper.isNullOrEmptyString(xmlContact.getEmailContactPerson())
          && StringHelper.isNullOrEmptyString(xmlContact.getFaxContactPerson()) && StringHelper.isNullOrEmptyString(xmlContact.getTelephoneContactPerson())
          && StringHelper.isNullOrEmptyString(xmlContact.getTitleContactPerson())) {
        company.setContact(null);
      } else {
        var contactPerson = new ContactPerson();
        contactPerson.setTitle((xmlContact.getTitleContactPerson() != null ? xmlContact.getTitleContactPerson().trim() : null));
        contactPerson.setName((xmlContact.getNameContactPerson() != null ? xmlContact.getNameContactPerson().trim() : null));
        contactPerson.setEmail((xmlContact.getEmailContactPerson() != null ? xmlContact.getEmailContactPerson().trim() : null));
        contactPerson.setFax((xmlContact.getFaxContactPerson() != null ? xmlContact.getFaxContactPerson().trim() : null));
        contactPerson.setTelephone((xmlContact.getTelephoneContactPerson() != null ? xmlContact.getTelephoneContactPerson().trim() : null));
        
        company.setContact(contactPerson);
      }

      // handle company logo
      if (xmlContact.getXmlLogo() != null
          && attachmentsFolder != null
          && xmlContact.getXmlLogo().size() > 0
          && !StringHelper.isNullOrEmptyString(xmlContact.getXmlLogo().get(0).getFileattachmentLogoId())) {

        String logoType = xmlContact.getXmlLogo().get(0).getMimetype();
        String filePathLogo = xmlContact.getXmlLogo().get(0).getFileattachmentLogoId() + "." + xmlContact.getXmlLogo().get(0).getExtension();  // Dateiname für Logo

        File companyLogo = new File(attachmentsFolder, filePathLogo);

        if (companyLogo.exists() && isInsideFolder(attachmentsFolder, companyLogo)) {
          try {
            FileInputStream input = new FileInputStream(companyLogo);

            MultipartFile result = new MockMultipartFile(companyLogo.getName(), companyLogo.getName(), logoType, IOUtils.toByteArray(input));
            // Unlike the contact logo path, the attachment is made with the company itself rather
            // than a type name.
            LogoAttachment logoAttachment = logoAttachmentServiceHelper.makeAttachment(result, company, identity);
            company.setLogo(logoAttachment);

            input.close();
          } catch (IOException e) {
            log.error("failed creating MultipartFile for company logo: ", e);
          }
        }
      }

      // force couchbase to create new document ID
      company.setId(null);
      company.set_id(null);
      // The team customer id and timestamps are cleared along with the ids so no values copied
      // from the XML carry over into the new document.
      company.setTeamCustomerId(null);
      company.setCreatedAt(null);
      company.setUpdatedAt(null);

      Company savedCompany = null;

      if (Boolean.TRUE.equals(xmlContact.isCustomer)) {
        // Customers are saved through a repository scope built from the identity, contractors
        // through the plain repository, matching the type set above.
        savedCompany = customerRepo.getScopedRepo(identity).save(company);
      } else {
        savedCompany = contractorRepo.save(company);
      }

      // The upload job gets the saved company, which carries the id assigned by the save.
      if (savedCompany.getLogo() != null) {
        // schedule job uploading the logo
        remoteFileJobScheduler.scheduleRemoteUploadFileJob(savedCompany.getLogo(), savedCompany);
      }

      log.info("created new company: {}", savedCompany.getId());

      return savedCompany;
    } catch (Exception e) {
      log.warn("failed creating company: ", e);
      return null;
    }
  }

  /**
   * Compares canonical paths, so links and ".." segments are resolved first; Path.startsWith
   * matches whole name elements, so "/data/att2/x.png" is not inside "/data/att". An IOException
   * while resolving returns false, which skips the file.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    } catch (IOException e) {
      return false;
    }
  }
}
