/*
 * Maps inspection requests onto inspection documents: creating one, merging edits or report data
 * into a stored one, and copying one. Creation and both general merges rebuild label values from
 * the request, tagged as editable by INSPECTIONS, and clear them when the request sends none.
 * Every merge works on a serialized deep clone of the stored inspection, so the caller's object
 * stays untouched. The inspector-aware merge also records the outgoing inspector when the
 * inspector id changes.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.InspectionReportStoreRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public final class InspectionMapper {

    private static final Logger log = LoggerFactory.getLogger(InspectionMapper.class);
    private static final CouchbaseModelMapper<Inspection> cbModelMapper = new CouchbaseModelMapper<>(Inspection.class);

    public static Inspection toCouchbaseModel(InspectionStoreRequest request, Identity identity, Locale userLocale) {
        ObjectUtils.requireNonEmpty(request, "Missing request");

        final Inspection model = cbModelMapper.toCouchbaseModel(request);
        model.setTeamId(identity.getTeam().getId());

        if (request.getLabelValues() != null) {
            final List<LabelValue> labelValues = request.getLabelValues()
                    .stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                    .toList();

            model.setLabelValues(labelValues);
        } else {
            // A null list in the request leaves the model without label values, whatever the
            // converter produced.
            model.setLabelValues(null);
        }

        if (Objects.isNull(model.getCreator())) {
            model.setCreator(identity.getUser().getEmail());
        }

        // The default report salutation and content are translated for the user's locale and
        // overwrite any values the request supplied.
        final I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        model.setReportSalutation(i18n.translate("inspections.default_report_salutation", userLocale));
        model.setReportContent(i18n.translate("inspections.default_report_content", userLocale));

        return model;
    }

    public static Inspection merge(InspectionStoreRequest request, User newInspector, Inspection targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final Inspection mergedModel = SerializationUtils.clone(targetModel);
        // inspectorId is left out of the bean copy, and the check below reads it directly from the
        // request and the target instead.
        BeanUtils.copyProperties(request, mergedModel, "inspectorId");

        if (!Objects.equals(request.getInspectorId(), targetModel.getInspectorId())) {
            // Hint: If the inspectorId has changed, the current inspector (if any) is kept as previousInspector
            // before the new inspector object is assigned.
            if (targetModel.getInspector() != null) {
                // The outgoing inspector is stamped with the current instant.
                mergedModel.setPreviousInspector(PreviousInspectorMapper.from(targetModel.getInspector(), new Date().toInstant()));
            }

            // newInspector is assigned as given, so passing null clears the inspector.
            mergedModel.setInspector(newInspector);
        }

        if (request.getLabelValues() != null) {
            final List<LabelValue> labelValues = request.getLabelValues()
                    .stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                    .toList();

            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        return mergedModel;
    }

    /**
     * This merge behaves like the inspector-aware one, but the inspector fields are never touched
     * and any inspectorId in the request is ignored.
     */
    public static Inspection merge(InspectionStoreRequest request, Inspection targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final Inspection mergedModel = SerializationUtils.clone(targetModel);
        BeanUtils.copyProperties(request, mergedModel, "inspectorId");

        if (request.getLabelValues() != null) {
            final List<LabelValue> labelValues = request.getLabelValues()
                    .stream()
                    .map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INSPECTIONS))
                    .toList();

            mergedModel.setLabelValues(labelValues);
        } else {
            mergedModel.setLabelValues(null);
        }

        return mergedModel;
    }

    public static Inspection merge(InspectionReportStoreRequest request, Inspection targetModel) {
        ObjectUtils.requireNonEmpty(request, "Missing request");
        ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

        final Inspection mergedModel = SerializationUtils.clone(targetModel);
        // Nothing is excluded, so every matching request property, null ones included, overwrites
        // the clone.
        BeanUtils.copyProperties(request, mergedModel);

        return mergedModel;
    }

    public static Inspection copy(Inspection model, boolean exactCopy, Identity identity) {
        ObjectUtils.requireNonEmpty(model, "Missing model");

        final Inspection copiedModel = new Inspection();
        // The bean copy is shallow, so properties not reset below still share references with the
        // source.
        BeanUtils.copyProperties(model, copiedModel);

        copiedModel.setId(null);
        copiedModel.set_id(null);
        copiedModel.setCreatedAt(null);
        copiedModel.setUpdatedAt(null);
        copiedModel.setIsSampleDocument(null);
        copiedModel.setFileAttachments(null);
        copiedModel.setContacts(null);
        copiedModel.setReports(null);
        copiedModel.setSignatureCustomer(null);
        copiedModel.setSignatureInspector(null);
        copiedModel.setLabelValues(null);

        copiedModel.setCreator(identity.getUser().getEmail());

        // A non-exact copy also drops the report names and, below, the values of labels editable
        // by INSPECTIONS. Example: a label editable by INSPECTIONS with value x comes back null,
        // while one editable by another owner keeps x. With exactCopy true, both keep x.
        if (!exactCopy) {
            copiedModel.setReportCustomerName(null);
            copiedModel.setReportInspectorName(null);
        }

        // Labels are cloned before being changed, and each gets a new _id, so the source's labels
        // stay intact.
        if (model.getLabelValues() != null) {
            copiedModel.setLabelValues(model.getLabelValues()
                    .stream()
                    .map(SerializationUtils::clone)
                    .peek(lv -> {
                        lv.set_id(Utils.getUniqueId());

                        if (!exactCopy && lv.getValueEditableBy() == LabelValue.EditableBy.INSPECTIONS) {
                            lv.setValue(null);
                        }
                    })
                    .toList());
        }

        return copiedModel;
    }

    private InspectionMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
