package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CompanyImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.CompanyStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for {@link Company} Couchbase model
 */
public final class CompanyMapper {
    private static final Logger log = LoggerFactory.getLogger(CompanyMapper.class);
    private static final CouchbaseModelMapper<Company> cbModelMapper = new CouchbaseModelMapper<>(Company.class);

    /**
     * Maps a {@link CompanyStoreRequest} to the {@link Company} Couchbase model.
     *
     * @param request {@link CompanyStoreRequest}
     * @param companyType {@link Company.Type}
     * @param identity {@link Identity}
     * @return Couchbase {@link Company}
     */
    public static Company toCouchbaseModel(
        final CompanyStoreRequest request,
        final Company.Type companyType,
        final Identity identity
    ) {
        // Null request or type throws NullPointerException.
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(companyType, "Missing companyType");

        final var model = cbModelMapper.toCouchbaseModel(request);

        // Team and type always come from the arguments, overriding anything the request carried.
        model.setTeamId(identity.getTeam().getId());
        model.setType(companyType);

        // The request creator is kept when present. Otherwise the current user becomes the
        // creator.
        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        return model;
    }

    /**
     * Maps a {@link CompanyImportRequest} to a {@link Company} Couchbase model.
     *
     * @param request {@link CompanyImportRequest}
     * @param companyType {@link Company.Type}
     * @param identity {@link Identity}
     * @return Couchbase {@link Company}
     */
    public static Company toCouchbaseModel(
        final CompanyImportRequest request,
        final Company.Type companyType,
        final Identity identity
    ) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(companyType, "Missing companyType");

        final var model = cbModelMapper.toCouchbaseModel(request);
        // The import format is flat, so the contact is assembled from the request's contact*
        // fields.
        model.setContact(ContactPersonMapper.toCouchbaseModel(request));
        model.setTeamId(identity.getTeam().getId());
        model.setType(companyType);

        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        return model;
    }

    /**
     * Merge properties from the {@link CompanyStoreRequest} into the target {@link Company}
     *
     * @param request {@link CompanyStoreRequest}
     * @param targetModel {@link Company} to update
     * @return Target {@link Company} with merged properties
     */
    public static Company merge(final CompanyStoreRequest request, final Company targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final var mergedModel = SerializationUtils.clone(targetModel);
        // Every matching property is copied, nulls included.
        BeanUtils.copyProperties(request, mergedModel);

        // Reset contact if null given
        if (request.getContact() != null) {
            final var contact = ContactPersonMapper.toCouchbaseModel(request.getContact());
            mergedModel.setContact(contact);
        } else {
            mergedModel.setContact(null);
        }

        // A null list removes all stored label values, and a non-null list replaces them
        // completely.
        if (request.getLabelValues() != null) {
            final var labelValues = request.getLabelValues()
                .stream()
                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.COMPANIES))
                .toList();

            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        return mergedModel;
    }

    /**
     * Copy the given {@link Company} <b>model</b> and resets the properties which are not allowed to be copied
     *
     * @param model {@link Company}
     * @param identity {@link Identity}
     * @return Copied and new {@link Company} from the given {@link Company} <b>model</b>
     */
    public static Company copy(final Company model, final Identity identity) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        // This is built through the generic mapper instead of being cloned. Label values are
        // replaced below in any case.
        final var copiedModel = cbModelMapper.toCouchbaseModel(model);

        // Reset specific properties
        copiedModel.setId(null); // A new id is required
        copiedModel.set_id(null);
        // teamCustomerId, the timestamps and the logo are tied to the original, so they are
        // cleared.
        copiedModel.setTeamCustomerId(null);
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setLogo(null); // Reset logo
        copiedModel.setCreator(identity.getUser().getEmail());

        copiedModel.setLabelValues(null); // Clear label values before adding copied values
        if (model.getLabelValues() != null) {
            // Each label value is cloned and given a new _id, so nothing is shared with the
            // source.
            copiedModel.setLabelValues(
                model
                    .getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> lv.set_id(Utils.getUniqueId()))
                    .toList()
            );
        }

        return copiedModel;
    }

    /**
     * Builds a {@link CompanyImportRequest} from the given <b>recordMap</b> of field-name's as keys and field-value's as values.
     *
     * @param recordMap {@link Map} that contains the fields
     * @return Single built {@link CompanyImportRequest}
     */
    public static CompanyImportRequest toImportRequest(final Map<String, String> recordMap) {
        // Jackson binds each map key to the property of the same name and converts the string
        // values to the property types.
        return Utils.getObjectMapper().convertValue(recordMap, CompanyImportRequest.class);
    }

    /**
     * Utility class - Prevent instantiation.
     */
    private CompanyMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
