package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.CMUInspectionStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mapper for {@link CMUInspection} Couchbase model
 */
public final class CMUInspectionMapper {
    /**
     * One static instance is shared by every call, typed to CMUInspection.
     */
    private static final CouchbaseModelMapper<CMUInspection> cbModelMapper =
        new CouchbaseModelMapper<>(CMUInspection.class);

    /**
     * Maps a {@link CMUInspectionStoreRequest} to a {@link CMUInspection} Couchbase model.
     * Builds all relations and sets at the end the default report wordings according to the given userLocale
     *
     * @param request {@link CMUInspectionStoreRequest}
     * @param identity {@link Identity}
     * @param userLocale The {@link Locale} of expected user
     * @return Couchbase {@link CMUInspection}
     */
    public static CMUInspection toCouchbaseModel(final CMUInspectionStoreRequest request, final Identity identity, final Locale userLocale) {
        // Null throws NullPointerException.
        ObjectUtils.requireNonEmpty(request, "Missing request");

        final var model = cbModelMapper.toCouchbaseModel(request);
        // Every new inspection gets a fresh random cqsId, regardless of the request.
        model.setCqsId(UUID.randomUUID().toString());
        // The team always comes from the identity, never from the request.
        model.setTeamId(identity.getTeam().getId());

        if (model.getCustomerContact() != null) {
            // The flag separates the two contacts, which have the same type: customer is true and
            // contractor is false.
            model.getCustomerContact().setIsCustomer(true);
        }
        if (model.getContractorContact() != null) {
            model.getContractorContact().setIsCustomer(false);
        }

        // LabelValues
        if (request.getLabelValues() != null) {
            // Label values are owned by and editable from inspections.
            final var labelValues = request.getLabelValues()
                .stream()
                .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            model.setLabelValues(labelValues);
        } else {
            // Set explicitly so a missing list stores null, whatever the generic mapping produced.
            model.setLabelValues(null);
        }

        // LabelValues - Customer contact
        if (request.getCustomerContactLabelValues() != null && request.getCustomerContact() != null) {
            // Contact label values apply only when the request carries both the values and the
            // contact. If the contact exists without values, its label values are cleared.
            final var labelValues = request.getCustomerContactLabelValues()
                .stream()
                .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            model.getCustomerContact().setLabelValues(labelValues);
        } else if (model.getCustomerContact() != null) {
            model.getCustomerContact().setLabelValues(null);
        }

        // LabelValues - Contractor contact
        if (request.getContractorContactLabelValues() != null && request.getContractorContact() != null) {
            final var labelValues = request.getContractorContactLabelValues()
                .stream()
                .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            model.getContractorContact().setLabelValues(labelValues);
        } else if (model.getContractorContact() != null) {
            model.getContractorContact().setLabelValues(null);
        }

        // The request creator is kept when present. Otherwise the current user becomes the
        // creator.
        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        // Default report wordings
        final var i18n = AppContextHelper.getBean(I18nHelper.class);
        // The bean is looked up from the application context because this static method has no
        // injection. These wordings always replace any salutation or content from the request.
        model.setReportSalutation(i18n.translate("inspections.default_report_salutation", userLocale));
        model.setReportContent(i18n.translate("inspections.default_report_content", userLocale));

        // Computed value - always starts at zero
        model.setInspectionItemsCount(0);

        return model;
    }

    /**
     * Merge properties from the {@link CMUInspectionStoreRequest} into the target {@link CMUInspection}
     *
     * @param request {@link CMUInspectionStoreRequest}
     * @param targetModel {@link CMUInspection} to update
     * @return Target {@link CMUInspection} with merged properties
     */
    public static CMUInspection merge(final CMUInspectionStoreRequest request, final CMUInspection targetModel) {
        // Both null checks throw NullPointerException before any copying happens.
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        // Deep copy, so targetModel is never modified.
        final var mergedModel = SerializationUtils.clone(targetModel);
        // inspectorId is excluded, so this request can never change the inspector. Every other
        // matching property is copied, nulls included.
        BeanUtils.copyProperties(request, mergedModel, "inspectorId");

        // CustomerContact
        if (request.getCustomerContact() != null) {
            final var customerContact = request.getCustomerContact();
            // The request's contact fields are laid over a clone of the stored contact, so stored
            // fields absent from the request type survive. Without a stored contact a new one is mapped.
            final var originalCustomerContact = targetModel.getCustomerContact() != null
                ? SerializationUtils.clone(targetModel.getCustomerContact())
                : cbModelMapper.toCouchbaseModel(request).getCustomerContact();
            BeanUtils.copyProperties(customerContact, originalCustomerContact);
            originalCustomerContact.setIsCustomer(true);
            mergedModel.setCustomerContact(originalCustomerContact);
        }

        // ContractorContact
        if (request.getContractorContact() != null) {
            final var contractorContact = request.getContractorContact();
            final var originalContractorContact = targetModel.getContractorContact() != null
                ? SerializationUtils.clone(targetModel.getContractorContact())
                : cbModelMapper.toCouchbaseModel(request).getContractorContact();
            BeanUtils.copyProperties(contractorContact, originalContractorContact);
            originalContractorContact.setIsCustomer(false);
            mergedModel.setContractorContact(originalContractorContact);
        }

        // LabelValues
        if (request.getLabelValues() != null) {
            // An omitted list (null) clears the stored label values. It does not keep them.
            final var labelValues = request.getLabelValues()
                .stream()
                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        // CustomerContact - LabelValues
        if (request.getCustomerContactLabelValues() != null && mergedModel.getCustomerContact() != null) {
            // This runs after the contact replacement above, so the values land on the merged
            // contact. If the contact exists without values, its label values are cleared.
            final var labelValues = request.getCustomerContactLabelValues()
                .stream()
                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            mergedModel.getCustomerContact().setLabelValues(labelValues);
        } else if (mergedModel.getCustomerContact() != null) {
            mergedModel.getCustomerContact().setLabelValues(null);
        }

        // ContractorContact - LabelValues
        if (request.getContractorContactLabelValues() != null && mergedModel.getContractorContact() != null) {
            final var labelValues = request.getContractorContactLabelValues()
                .stream()
                .map(labelValueStoreRequest -> LabelValueMapper.toCouchbaseModel(labelValueStoreRequest, LabelValue.EditableBy.INSPECTIONS))
                .toList();

            mergedModel.getContractorContact().setLabelValues(labelValues);
        } else if (mergedModel.getContractorContact() != null) {
            mergedModel.getContractorContact().setLabelValues(null);
        }

        return mergedModel;
    }

    /**
     * Merge properties from the {@link CMUInspectionReportStoreRequest} into the target {@link CMUInspection}
     *
     * @param request {@link CMUInspectionReportStoreRequest}
     * @param targetModel {@link CMUInspection} to update
     * @return Target {@link CMUInspection} with merged properties
     */
    public static CMUInspection merge(final CMUInspectionReportStoreRequest request, final CMUInspection targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final var mergedModel = SerializationUtils.clone(targetModel);
        // Every matching property is copied, nulls included, so a null field in the report request
        // clears the stored value.
        BeanUtils.copyProperties(request, mergedModel);

        return mergedModel;
    }

    /**
     * Copy the given {@link CMUInspection} <b>model</b> and resets the properties which are not allowed to be copied
     *
     * @param model {@link CMUInspection}
     * @param exactCopy If <code>false</code> the report customer, the inspector and the values of inspection editable LabelValues will be reset
     * @param identity {@link Identity}
     * @return Copied and new {@link CMUInspection} from the given {@link CMUInspection} <b>model</b>
     */
    public static CMUInspection copy(final CMUInspection model, final boolean exactCopy, final Identity identity) {
        // Null throws NullPointerException.
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final var copiedModel = new CMUInspection();
        // This copy is shallow, so nested references are shared until they are reset below.
        BeanUtils.copyProperties(model, copiedModel);

        // Reset specific properties
        copiedModel.setId(null); // A new automatically id is required
        copiedModel.set_id(null);
        // The copy gets a fresh cqsId, just like a newly created inspection.
        copiedModel.setCqsId(UUID.randomUUID().toString());
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setIsSampleDocument(null); // Reset isSampleDocument

        // Contacts, reports, signatures and label values are never carried over. Only label values
        // are rebuilt, from clones.
        copiedModel.setContractorContact(null);
        copiedModel.setCustomerContact(null);
        copiedModel.setReports(null);
        copiedModel.setSignatureCustomer(null);
        copiedModel.setSignatureInspector(null);
        copiedModel.setLabelValues(null);

        copiedModel.setCreator(identity.getUser().getEmail());

        // When exactCopy is false, the report customer and the inspector are cleared.
        if (! exactCopy) {
            copiedModel.setReportCustomer(null);
            copiedModel.setInspector(null);
        }

        // LabelValues
        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(
                model
                    .getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());

                        // Only inspection-editable values are cleared. Values owned by other
                        // levels are always kept.
                        if (! exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTIONS) {
                            lv.setValue(null);
                        }
                    })
                    .toList()
            );
        }

        return copiedModel;
    }

    /**
     * Utility class - Prevent instantiation.
     */
    private CMUInspectionMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
