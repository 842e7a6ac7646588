/*
 * Reads the fileattachment child directly under the given node into a one-element list of
 * XmlLogoAttachment. Unlike the list converter, it does not search deeper and reads exactly one
 * attachment. On any failure it returns an empty list instead of null.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.xml.XmlLogoAttachment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmlFileattachmentsToFileattachmentConverter implements Converter<JsonNode, List<XmlLogoAttachment>> {

    private static final Logger log = LoggerFactory.getLogger(XmlFileattachmentsToFileattachmentConverter.class);

    @Override
    public List<XmlLogoAttachment> convert(JsonNode node) {
        List<XmlLogoAttachment> result = new ArrayList<>();
        try {
            // The attachment is added only after all three reads succeed. A null node or a missing
            // child throws, the failure is logged without the exception, and the list stays empty.
            XmlLogoAttachment temp = new XmlLogoAttachment();
            temp.setMimetype(node.get("fileattachment").get("mimetype").textValue());
            temp.setExtension(node.get("fileattachment").get("extension").textValue());
            temp.setFileattachmentLogoId(node.get("fileattachment").get("id").textValue());
            result.add(temp);
        } catch (Exception e) {
            log.error("XmlFileattachmentsToFileattachmentConverter: failed parsing logo fileattachment");
        }
        return result;
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(JsonNode.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        // Declared as raw List, so no element type is reported.
        return typeFactory.constructType(List.class);
    }
}
