/*
 * Holds one contact read from XML with Jackson under the root element "contact", mapping
 * snake_case element names to camelCase fields and skipping unknown elements. After reading,
 * callers can merge department and branch office into one field and strip surrounding whitespace
 * from most text fields. Lombok supplies accessors, equals and hashCode.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.solretec.teamversion.edge.common.converter.XmlFileattachmentsToFileattachmentConverter;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.hibernate.validator.internal.util.StringHelper;

@RequiredArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonRootName(value = "contact")
@Data
@EqualsAndHashCode
public class XmlInspectionContact{

   /**
    * Can be filled either through the Lombok setter as "id" or through set_id below as "_id".
    */
   String id;

   @JsonInclude
   @JsonProperty("company_id")
   protected String companyId;

   /**
    * A primitive, so it reads as 0 when the element is absent.
    */
   @JsonProperty("db_version")
   int dbVersion;

   // "Imported from mobile" is a placeholder value
   @JsonInclude
   protected String company = "Imported from mobile";

   @JsonInclude
   protected String branchoffice; //Niederlassung

   @JsonInclude
   protected String department; //Abteilung

   @JsonInclude
   @JsonProperty("department_branchoffice")
   protected String departmentBranchOffice;

   @JsonInclude
   @JsonProperty("phone")
   protected String telephone;

   @JsonInclude
   protected String fax;

   @JsonInclude
   protected String street;

   @JsonInclude
   protected String addition;

   @JsonInclude
   @JsonProperty("zip_code")
   protected String zipCode;

   @JsonInclude
   protected String city;

   @JsonInclude
   protected String country;

   @JsonInclude
   protected String web;

   @JsonInclude
   @JsonProperty("title")
   protected String titleContactPerson;

   @JsonInclude
   @JsonProperty("name_contactperson")
   protected String nameContactPerson;

   @JsonInclude
   @JsonProperty("phone_contactperson")
   protected String telephoneContactPerson;

   @JsonInclude
   @JsonProperty("fax_contactperson")
   protected String faxContactPerson;

   @JsonInclude
   @JsonProperty("email_contactperson")
   protected String emailContactPerson;

   /**
    * A Boolean rather than boolean, so a missing value stays null instead of becoming false.
    */
   @JsonInclude
   @JsonProperty("is_customer")
   protected Boolean isCustomer;

   @JacksonXmlElementWrapper(localName = "labelvalues")
   @JacksonXmlProperty(localName = "labelvalue")
   @JsonProperty(value = "labelvalues")
   protected List<XmlExportLabelValue> labelValues;

   /**
    * Attachments pass through the named converter while being read, instead of being bound
    * directly.
    */
   @JsonInclude
   @JsonProperty("fileattachments")
   @JacksonXmlElementWrapper(localName = "fileattachments")
   @JacksonXmlProperty(localName = "fileattachment")
   @JsonDeserialize(converter = XmlFileattachmentsToFileattachmentConverter.class)
   protected List<XmlLogoAttachment> xmlLogo;

   protected LogoAttachment logo;

   /**
    * Gives Jackson a "_id" property name that writes into id.
    */
   public void set_id(String _id) {
      this.id = _id;
   }

   // Combines department and branch office into departmentBranchOffice
   public void parseXmlPropertiesIntoCouchbaseModelProperties(){
      // Each part is trimmed and the two are joined by a single space, e.g. " Sales " and "Berlin
      // " give "Sales Berlin"; with only one non-empty part that part alone is used, and when both
      // are null or empty the existing departmentBranchOffice is kept.
      if(!StringHelper.isNullOrEmptyString(department)){
         departmentBranchOffice = department.trim();

         if(!StringHelper.isNullOrEmptyString(branchoffice)){
            departmentBranchOffice += " " + branchoffice.trim();
         }
      }else if(!StringHelper.isNullOrEmptyString(branchoffice)){
         departmentBranchOffice = branchoffice.trim();
      }
   }

   /**
    * Leaves id, companyId, department and branchoffice untouched; a whitespace-only value becomes
    * an empty string, not null.
    */
   public void trimAllFields(){
      company = company != null ? company.trim() : null;
      departmentBranchOffice = departmentBranchOffice != null ? departmentBranchOffice.trim() : null;
      telephone = telephone != null ? telephone.trim() : null;
      fax = fax != null ? fax.trim() :  null;
      street = street != null ? street.trim() : null;
      addition = addition != null ? addition.trim() : null;
      zipCode = zipCode != null ? zipCode.trim() : null;
      city = city != null ? city.trim() : null;
      country = country != null ? country.trim() : null;
      web = web != null ? web.trim() : null;
      titleContactPerson = titleContactPerson != null ? titleContactPerson.trim() : null;
      nameContactPerson = nameContactPerson != null ? nameContactPerson.trim() : null;
      telephoneContactPerson = telephoneContactPerson != null ? telephoneContactPerson.trim() : null;
      faxContactPerson = faxContactPerson != null ? faxContactPerson.trim() : null;
      emailContactPerson = emailContactPerson != null ? emailContactPerson.trim() : null;
   }
}
