/*
 * Turns a JSON tree, as read from XML, into LabelValue objects for Jackson's converter hook. A
 * node with a non-empty id is read as one label value from its own fields. Any other node is
 * searched for the first labelvalue field, and each of its array elements, or the single object
 * itself, is read as one entry. Each entry gets a fresh id from Utils.getUniqueId and is kept only
 * if at least one of label, label_res, field_identifier, value or value_type is non-empty text.
 * Any failure is logged and the method returns null.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlLabelValuesConverter implements Converter<JsonNode, List<LabelValue>> {

    private static final Logger log = LoggerFactory.getLogger(XmlLabelValuesConverter.class);

    @Override
    public List<LabelValue> convert(JsonNode node) {
        List<LabelValue> labelValues = new ArrayList<>();
        try {
            // textValue is null for non-text nodes, so a numeric id, like a missing or empty one,
            // leads to the labelvalue search instead.
            if (node.get("id") != null && !StringHelper.isNullOrEmptyString(node.get("id").textValue())) {
                // The generated id does not count as a field; if nothing else is set, the entry is
                // dropped and an empty list is returned.
                boolean oneFieldSet = false;
                LabelValue temp = new LabelValue();
                temp.set_id(Utils.getUniqueId());
                if (node.get("value") != null && !StringHelper.isNullOrEmptyString(node.get("value").textValue())) {
                    temp.setValue(node.get("value").textValue());
                    oneFieldSet = true;
                }
                if (node.get("value_type") != null && !StringHelper.isNullOrEmptyString(node.get("value_type").textValue())) {
                    temp.setValueType(node.get("value_type").textValue());
                    oneFieldSet = true;
                }
                if (node.get("label") != null && !StringHelper.isNullOrEmptyString(node.get("label").textValue())) {
                    temp.setLabel(node.get("label").textValue());
                    oneFieldSet = true;
                }
                if (node.get("label_res") != null && !StringHelper.isNullOrEmptyString(node.get("label_res").textValue())) {
                    // Resource keys get a label_ prefix unless they already have one: name becomes
                    // label_name, while label_name is stored unchanged.
                    if (!node.get("label_res").textValue().startsWith("label_")) {
                        temp.setLabelRes("label_" + node.get("label_res").textValue());
                    } else {
                        temp.setLabelRes(node.get("label_res").textValue());
                    }
                    oneFieldSet = true;
                } else if (node.get("field_identifier") != null && !StringHelper.isNullOrEmptyString(node.get("field_identifier").textValue())) {
                    temp.setLabelRes(node.get("field_identifier").textValue());
                    oneFieldSet = true;
                }
                if (oneFieldSet) {
                    labelValues.add(temp);
                }
            } else {
                // If no labelvalue field exists anywhere, findValue returns null and the isArray
                // call below throws, so the method returns null.
                JsonNode labelValueNode = node.findValue("labelvalue");
                // A lone object must be wrapped, because iterating an ObjectNode directly would
                // visit its field values instead of treating it as one entry.
                Iterable<JsonNode> labelValueEntries = labelValueNode.isArray() ? labelValueNode : Collections.singletonList(labelValueNode);
                labelValueEntries.forEach(val -> {
                    LabelValue temp = new LabelValue();
                    temp.set_id(Utils.getUniqueId());
                    // Only entries from this branch are marked as non-templates with an OWNER
                    // parent; the id branch leaves both unset.
                    temp.setTemplate(false);
                    temp.setParentIs(LabelValue.Parent.OWNER);
                    boolean oneFieldSet = false;
                    if (val.get("label") != null && !StringHelper.isNullOrEmptyString(val.get("label").textValue())) {
                        temp.setLabel(val.get("label").textValue());
                        oneFieldSet = true;
                    }
                    if (val.get("label_res") != null && !StringHelper.isNullOrEmptyString(val.get("label_res").textValue())) {
                        if (!val.get("label_res").textValue().startsWith("label_")) {
                            temp.setLabelRes("label_" + val.get("label_res").textValue());
                        } else {
                            temp.setLabelRes(val.get("label_res").textValue());
                        }
                        oneFieldSet = true;
                    } else if (val.get("field_identifier") != null && !StringHelper.isNullOrEmptyString(val.get("field_identifier").textValue())) {
                        temp.setLabelRes(val.get("field_identifier").textValue());
                        oneFieldSet = true;
                    }
                    if (val.get("value") != null && !StringHelper.isNullOrEmptyString(val.get("value").textValue())) {
                        temp.setValue(val.get("value").textValue());
                        oneFieldSet = true;
                    }
                    if (val.get("value_type") != null && !StringHelper.isNullOrEmptyString(val.get("value_type").textValue())) {
                        temp.setValueType(val.get("value_type").textValue());
                        oneFieldSet = true;
                    }
                    if (oneFieldSet) {
                        labelValues.add(temp);
                    }
                });
            }
            return labelValues;
        } catch (Exception e) {
            // A node whose fields are all empty gives an empty list, but an exception discards
            // every entry read so far and yields null.
            log.warn("XmlLabelValuesConverter: error parsing labelValues ", e);
            return null;
        }
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(JsonNode.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(ArrayList.class);
    }
}
