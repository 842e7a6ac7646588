/*
 * Converts label value requests into LabelValue models and clones existing label values for
 * another kind of owner. Both take an EditableBy naming the kind of record the label belongs to.
 * toCouchbaseModel fills in a default parent, editability and type, while copyFrom reclassifies
 * the copy's parent role by comparing its editability with that kind.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.controller.rest.request.LabelValueStoreRequest;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;

public final class LabelValueMapper {

	/**
	 * A null request maps to null, which leaves a null entry in a mapped list. Template entries
	 * drop their value. A missing parent defaults to OWNER, missing editability to the given kind
	 * and a missing type to "text".
	 */
	public static LabelValue toCouchbaseModel(final LabelValueStoreRequest request,
			final LabelValue.EditableBy editableBy) {

		if (request == null)
			return null;

		ObjectUtils.requireNonEmpty(editableBy, "Missing editableBy");

		final LabelValue labelValue = new LabelValue();

		labelValue.set_id(request.get_id());
		labelValue.setTemplate(request.isTemplate());
		labelValue.setParentIs(request.getParentIs() != null ? request.getParentIs() : LabelValue.Parent.OWNER);
		labelValue.setLabel(request.getLabel());
		labelValue.setValue( ! request.isTemplate()
			? request.getValue() : null);
		labelValue.setLabelEditableBy(
			request.getLabelEditableBy() != null ? request.getLabelEditableBy() : editableBy);
		labelValue.setValueEditableBy(
			request.getValueEditableBy() != null ? request.getValueEditableBy() : editableBy);
		labelValue.setValueType(request.getValueType() != null ? request.getValueType() : "text");

		return labelValue;

	}


	/**
	 * Roles for the copy: a template editable by the kind in neither label nor value becomes
	 * PROXY. A template whose value alone is editable becomes USER and stops being a template. A
	 * non-template editable in neither becomes VIEWER. Every other combination keeps the source's
	 * parentIs.
	 */
	public static LabelValue copyFrom(final LabelValue sourceModel, final LabelValue.EditableBy editableBy) {

		if (sourceModel == null)
			return null;

		ObjectUtils.requireNonEmpty(editableBy, "Missing editableBy");

		final LabelValue labelValue = new LabelValue();

		BeanUtils.copyProperties(sourceModel, labelValue);

		if (labelValue.isTemplate()
				&& labelValue.getLabelEditableBy() != editableBy
				&& labelValue.getValueEditableBy() != editableBy)
			labelValue.setParentIs(LabelValue.Parent.PROXY);

		if (labelValue.isTemplate()
				&& labelValue.getLabelEditableBy() != editableBy
				&& labelValue.getValueEditableBy() == editableBy)
			labelValue.setParentIs(LabelValue.Parent.USER);

		if ( ! labelValue.isTemplate()
				&& labelValue.getLabelEditableBy() != editableBy
				&& labelValue.getValueEditableBy() != editableBy)
			labelValue.setParentIs(LabelValue.Parent.VIEWER);

		// Must follow the USER assignment above, because it keys on the parent just set; for
		// example, a product template with valueEditableBy INVENTORY_ITEMS ends as a USER
		// non-template.
		if (labelValue.isTemplate()
				&& labelValue.getParentIs() == LabelValue.Parent.USER)
			labelValue.setTemplate(false);

		return labelValue;

	}


	private LabelValueMapper() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
