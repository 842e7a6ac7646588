/*
 * Builds InspectionContact snapshots, either from a Company record or by copying another
 * InspectionContact, so that an inspection carries contact data of its own. Both paths give the
 * result a new id from Utils.getUniqueId. Both also deep-clone each label value through Java
 * serialization and give every clone a new _id, so later edits to the snapshot's label values
 * never reach the source's. Null input yields null in both methods.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.ContactPerson;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;

import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for InspectionContact.
 */
public final class InspectionContactMapper {

    /**
     * Maps to InspectionContact from Company.
     *
     * @param company subject company
     *
     * @return InspectionContact instance
     */
    public static InspectionContact makeFromCompany(Company company) {
        if (company == null) {
            return null;
        }
        // Wrapping the optional contact person lets each contact-person field below fall back to
        // null when the company has none, instead of throwing on a missing contact.
        Optional<ContactPerson> contactPerson = Optional.ofNullable(company.getContact());
        InspectionContact contact = new InspectionContact();
        contact.setId(Utils.getUniqueId());
        contact.setCompanyId(company.getId());
        // True only for the CUSTOMER type; any other type, or a null type, gives false.
        contact.setIsCustomer(company.getType() == Company.Type.CUSTOMER);
        contact.setNumber(company.getNumber());
        contact.setCompany(company.getName());
        contact.setDepartmentBranchOffice(company.getDepartmentBranchOffice());
        contact.setCostCenter(company.getCostCenter());
        contact.setStreet(company.getStreet());
        contact.setAddition(company.getAddition());
        contact.setZipCode(company.getZipCode());
        contact.setCity(company.getCity());
        contact.setState(company.getState());
        contact.setCountry(company.getCountry());
        contact.setTelephone(company.getTelephone());
        contact.setFax(company.getFax());
        contact.setWeb(company.getWeb());
        contact.setLogo(company.getLogo());
        contact.setGenderContactPerson(contactPerson.map(ContactPerson::getGender).orElse(null));
        contact.setNameContactPerson(contactPerson.map(ContactPerson::getName).orElse(null));
        contact.setTitleContactPerson(contactPerson.map(ContactPerson::getTitle).orElse(null));
        contact.setEmailContactPerson(contactPerson.map(ContactPerson::getEmail).orElse(null));
        contact.setPositionContactPerson(contactPerson.map(ContactPerson::getPosition).orElse(null));
        contact.setTelephoneContactPerson(contactPerson.map(ContactPerson::getTelephone).orElse(null));
        contact.setFaxContactPerson(contactPerson.map(ContactPerson::getFax).orElse(null));
        // When the company has no label values, the contact's list stays unset rather than empty;
        // a list built by Stream.toList() cannot be modified afterwards.
        if (company.getLabelValues() != null) {
            contact.setLabelValues(company.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }
        return contact;
    }

    /**
     * Copies from InspectionContact.
     *
     * @param contact subject InspectionContact
     *
     * @return copied InspectionContact instance
     */
    public static InspectionContact copy(InspectionContact contact) {
        if (contact == null) {
            return null;
        }
        InspectionContact copiedContact = new InspectionContact();
        // Spring's BeanUtils copies every other matching property by reference. Both ids are
        // skipped because a new id is set next. Label values are skipped so they can be
        // deep-cloned below instead of shared with the source contact.
        BeanUtils.copyProperties(contact, copiedContact, "_id", "id", "labelValues");
        copiedContact.setId(Utils.getUniqueId());
        if (contact.getLabelValues() != null) {
            copiedContact.setLabelValues(contact.getLabelValues().stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList());
        }
        return copiedContact;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private InspectionContactMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
