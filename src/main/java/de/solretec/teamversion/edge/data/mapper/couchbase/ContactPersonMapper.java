package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.converter.GenderEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.CompanyImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.ContactPersonStoreRequest;
import de.solretec.teamversion.edge.data.model.couchbase.ContactPerson;

import org.springframework.beans.BeanUtils;

/**
 * Mapper for {@link ContactPerson} Couchbase model
 */
public final class ContactPersonMapper {
    private static final GenderEnumConverter genderEnumConverter = new GenderEnumConverter();

    /**
     * Maps a {@link ContactPersonStoreRequest} to the {@link ContactPerson} Couchbase model.
     *
     * @param request {@link ContactPersonStoreRequest}
     * @return Couchbase {@link ContactPerson}
     */
    public static ContactPerson toCouchbaseModel(final ContactPersonStoreRequest request) {
        // Null in gives null out, so callers can pass an absent contact directly.
        if (request == null) {
            return null;
        }

        final var contactPerson = new ContactPerson();
        // Spring copies every matching property, nulls included.
        BeanUtils.copyProperties(request, contactPerson);

        return contactPerson;
    }

    /**
     * Maps a {@link CompanyImportRequest} to a {@link ContactPerson} Couchbase model.
     *
     * @param request {@link CompanyImportRequest}
     * @return Couchbase {@link ContactPerson}
     */
    public static ContactPerson toCouchbaseModel(final CompanyImportRequest request) {
        // Null in gives null out.
        if (request == null) {
            return null;
        }

        final var contactPerson = new ContactPerson();
        contactPerson.setName(request.getContactName());
        contactPerson.setTitle(request.getContactTitle());
        contactPerson.setEmail(request.getContactEmail());
        contactPerson.setPosition(request.getContactPosition());
        contactPerson.setFax(request.getContactFax());
        contactPerson.setTelephone(request.getContactTelephone());

        // Convert the gender string to its enum value
        contactPerson.setGender(genderEnumConverter.convert(request.getContactGender()));

        return contactPerson;
    }

    /**
     * Utility class - Prevent instantiation.
     */
    private ContactPersonMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
