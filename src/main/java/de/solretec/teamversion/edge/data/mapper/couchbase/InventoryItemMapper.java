/*
 * Builds and reshapes InventoryItem documents: new items from store or import requests, updates
 * merged onto a clone of a stored item, and duplicates with new ids and a derived inventory
 * number. Every creating path sets the team from the caller's Identity and fills the creator from
 * the user's email. Import also attaches an InspectionInterval, links the given Product and joins
 * its cloned label values with label values parsed from a flattened text field. Label values are
 * built through LabelValueMapper, which sets their parent role and editability, and the class
 * exposes only static methods.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.InspectionIntervalUnitEnumConverter;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InventoryItemStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.BeanUtils;

public final class InventoryItemMapper {

	/**
	 * Shared by both toCouchbaseModel overloads and copy to produce a fresh InventoryItem from a
	 * request or from an existing item.
	 */
	private static final CouchbaseModelMapper<InventoryItem> cbModelMapper
			= new CouchbaseModelMapper<>(InventoryItem.class);
	/**
	 * Turns the import record's interval unit into the unit type stored on InspectionInterval.
	 */
	private static final InspectionIntervalUnitEnumConverter inspectionIntervalUnitEnumConverter
			= new InspectionIntervalUnitEnumConverter();


	/**
	 * The team always comes from the identity and replaces whatever the mapping produced, while
	 * the creator is filled from the user's email only when the mapped model left it null.
	 */
	public static InventoryItem toCouchbaseModel(final InventoryItemStoreRequest request, final Identity identity) {

		// Fails fast with the given message when the request is null, before any mapping runs.
		ObjectUtils.requireNonEmpty(request, "Missing request");

		final InventoryItem model = InventoryItemMapper.cbModelMapper.toCouchbaseModel(request);

		model.setTeamId(identity.getTeam().getId());

		if (Objects.isNull(model.getCreator()))
			model.setCreator(identity.getUser().getEmail());

		return model;

	}


	/**
	 * Product label values are added before the parsed record values, so when both carry the same
	 * label, both entries are kept and the product's comes first. With a null product, productId
	 * and the inspection list template ids stay as mapped from the request.
	 */
	public static InventoryItem toCouchbaseModel(final InventoryItemImportRequest request, final String customerId,
			final Product product, final Identity identity) {

		ObjectUtils.requireNonEmpty(request, "Missing request");
		ObjectUtils.requireNonEmpty(request, "Missing customerId");
		ObjectUtils.requireNonEmpty(request, "Missing productId");

		final InventoryItem model = InventoryItemMapper.cbModelMapper.toCouchbaseModel(request);
		final InspectionInterval inspectionInterval = new InspectionInterval();
		// An InspectionInterval is always attached, even when the record carries no interval
		// columns; its unit and value come straight from the record.
		inspectionInterval.setUnit(InventoryItemMapper.inspectionIntervalUnitEnumConverter.convert(request.getInspectionIntervalUnit()));
		inspectionInterval.setValue(request.getInspectionIntervalValue());

		model.setTeamId(identity.getTeam().getId());
		model.setInspectionInterval(inspectionInterval);
		model.setCustomerId(customerId);

		// Note: Copying labelValues from product
		final List<LabelValue> productLabelValuesCopies = new ArrayList<>();

		// Each product label value goes through copyFrom with INVENTORY_ITEMS, so the item gets
		// new LabelValue instances whose parent role is judged from the inventory item's side
		// rather than sharing the product's objects.
		if(product != null) {
			model.setProductId(product.getId());

			if(product.getLabelValues() != null) {
				productLabelValuesCopies.addAll(
						Optional.of(product)
								.map(Product::getLabelValues).orElse(new ArrayList<>()).stream()
								// Note: Clone LabelValues
								.map(productLabelValue -> LabelValueMapper.copyFrom(productLabelValue, LabelValue.EditableBy.INVENTORY_ITEMS))
								.toList()
				);
			}

			// Note: Copy inspection list id from product
			model.setInspectionListTemplatesIds(product.getInspectionListTemplatesIds());

		}

		// Note: Add labelValues from importRequest (String)
		if(request.getLabelValuePairs() != null) {
			productLabelValuesCopies.addAll(
					InventoryItemMapper.parseStringToLabelValues(request.getLabelValuePairs()));
		}

		// The list is always set, possibly empty, and replaces any label values the mapping copied
		// from the request.
		model.setLabelValues(productLabelValuesCopies);

		if (Objects.isNull(model.getCreator()))
			model.setCreator(identity.getUser().getEmail());

		return model;

	}


	/**
	 * Parses a list printed in toString form. Example: "[LabelValuePairImportRequest(label=Color,
	 * value=Red), LabelValuePairImportRequest(label=Size, value=XL)]" loses the class names, then
	 * its brackets, and splits on "), " into "(label=Color, value=Red" and "(label=Size,
	 * value=XL)". The second loses its trailing ")", and each splits on ", " into a label and a
	 * value.
	 */
	private static List <LabelValue> parseStringToLabelValues(String labelValuePairs) {

		final List <LabelValue> list = new ArrayList <> ();

		// Removing every "[]" turns an empty printed list into "", which fails the bracket check
		// below and yields an empty result.
		labelValuePairs = labelValuePairs
			.replaceAll("LabelValuePairImportRequest", "")
			.replaceAll("\\[]", "");

		// Input not wrapped in square brackets yields an empty list instead of an error.
		if (labelValuePairs.startsWith("[") && labelValuePairs.endsWith("]")) {

			labelValuePairs = labelValuePairs.substring(1, labelValuePairs.length() - 1);

			final String[] pairs = labelValuePairs.split("\\), ");

			for (String pair : pairs) {

				// Only the last fragment still ends with ")", because split on "), " consumed the
				// others.
				if (pair.endsWith(")")) {
					pair = pair.substring(0, pair.length() - 1);
				}

				final String[] keyValue = pair.split(", ");

				// A pair that does not split into exactly two parts is dropped silently, for
				// example a value that itself contains ", ".
				if (keyValue.length == 2) {
					final LabelValue item = InventoryItemMapper.getLabelValue(keyValue);
					list.add(item);
				}
			}
		}

		return list;

	}

	/**
	 * Keeps the text after the first "=" of each part, so "(label=Color" gives "Color" and a value
	 * containing "=" keeps everything past the first one. A part without "=" is kept whole because
	 * indexOf returns -1. The result is a non-template text entry with a fresh _id, owned by the
	 * inventory item and editable there.
	 */
	private static LabelValue getLabelValue(String[] keyValue) {

		final String label = keyValue[0].substring(keyValue[0].indexOf("=") + 1);
		final String value = keyValue[1].substring(keyValue[1].indexOf("=") + 1);

		final LabelValue item = new LabelValue();
		item.setLabel(label);
		item.setValue(value);

		item.setValueType("text");

		item.setTemplate(false);
		item.set_id(Utils.getUniqueId());

		item.setLabelEditableBy(LabelValue.EditableBy.INVENTORY_ITEMS);
		item.setValueEditableBy(LabelValue.EditableBy.INVENTORY_ITEMS);

		item.setParentIs(LabelValue.Parent.OWNER);

		return item;
	}


	/**
	 * Works on a serialized clone, so the stored targetModel is left untouched and the caller
	 * receives a separate object.
	 */
	public static InventoryItem merge(final InventoryItemStoreRequest request, final InventoryItem targetModel) {

		ObjectUtils.requireNonEmpty(request, "Missing request");
		ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

		final InventoryItem mergedModel = SerializationUtils.clone(targetModel);

		// Spring copies every same-named readable property, nulls included, so a null in the
		// request clears the matching field on the clone.
		BeanUtils.copyProperties(request, mergedModel);

		// Label values are replaced as a whole, and a null list clears them; entries are never
		// merged one by one with the existing ones.
		if (request.getLabelValues() != null) {

			// Note: Map to list of LabelValue models
			final List<LabelValue> labelValues = request.getLabelValues().stream()
					.map(labelValueRequest -> LabelValueMapper.toCouchbaseModel(labelValueRequest, LabelValue.EditableBy.INVENTORY_ITEMS))
					.toList();

			mergedModel.setLabelValues(labelValues);

		} else {

			mergedModel.setLabelValues(null);

		}

		// With no template ids, both the templates and their ids are emptied together so the two
		// lists stay consistent.
		if (request.getInspectionListTemplatesIds() == null || request.getInspectionListTemplatesIds().isEmpty()) {
			mergedModel.setInspectionListTemplates(new ArrayList<>());
			mergedModel.setInspectionListTemplatesIds(new ArrayList<>());
		}

		return mergedModel;

	}


	public static InventoryItem copy(final InventoryItem model, final Identity identity) {

		ObjectUtils.requireNonEmpty(model, "Missing model");

		// Id, _id, timestamps, logo and attachments are cleared below, so the copy carries none of
		// the source's identity, timestamps, logo or attachments.
		final InventoryItem copiedModel = InventoryItemMapper.cbModelMapper.toCouchbaseModel(model);

		// Note: Unset main properties
		copiedModel.setId(null);
		copiedModel.set_id(null);
		copiedModel.setCreatedAt(null);
		copiedModel.setUpdatedAt(null);

		// Note: Unset optional properties
		copiedModel.setLogo(null);
		copiedModel.setFileAttachments(null);
		copiedModel.setLabelValues(null);

		// The copying user becomes the creator, whatever the source recorded.
		copiedModel.setCreator(identity.getUser().getEmail());

		// Each label value is deep-cloned and given a new _id, so the copy shares neither
		// instances nor ids with the source; a null list stays null.
		if (model.getLabelValues() != null) {

			// Note: Clone/copy list of LabelValue nested items
			final List<LabelValue> labelValues = model.getLabelValues().stream()
					.map(SerializationUtils::clone)
					.peek(lv -> lv.set_id(Utils.getUniqueId()))
					.toList();

			copiedModel.setLabelValues(labelValues);

		}

		return copiedModel;

	}


	/**
	 * With copyText "Copy": "INV-7" becomes "INV-7 - Copy", "INV-7 - Copy" becomes "INV-7 - Copy
	 * (2)" because a missing counter counts as 1, and "INV-7 - Copy (2)" becomes "INV-7 - Copy
	 * (3)". Pattern.quote makes copyText match literally, and the greedy first group binds to the
	 * last " - Copy" suffix. A null existing number makes the matcher throw NullPointerException.
	 */
	public static void setCopiedInventoryNumber(final InventoryItem copiedInventoryItem,
			final InventoryItem existingInventoryItem, final String copyText) {

		final String existingNumber = existingInventoryItem.getInventoryNumber();
		final String patternString = String.format("^(.*) - %s(?: \\((\\d+)\\))?$", Pattern.quote(copyText));
		final Pattern pattern = Pattern.compile(patternString);
		final Matcher matcher = pattern.matcher(existingNumber);

		final String newNumber;

		if (matcher.matches()) {

			final String baseNumber = matcher.group(1);
			final String copyNumberStr = matcher.group(2);
			final int copyNumber = (copyNumberStr != null) ? Integer.parseInt(copyNumberStr) : 1;

			newNumber = baseNumber + " - " + copyText + " (" + (copyNumber + 1) + ")";

		} else {

			newNumber = existingNumber + " - " + copyText;
		}

		copiedInventoryItem.setInventoryNumber(newNumber);

	}


	/**
	 * Record keys must match the import request's property names as the shared ObjectMapper
	 * resolves them.
	 */
	public static InventoryItemImportRequest toImportRequest(final Map<String, String> recordMap) {
		return Utils.getObjectMapper().convertValue(recordMap, InventoryItemImportRequest.class);
	}


	/**
	 * Throwing here stops instantiation even through reflection.
	 */
	private InventoryItemMapper() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
