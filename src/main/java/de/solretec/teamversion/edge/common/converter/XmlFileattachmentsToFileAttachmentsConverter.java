/*
 * Maps a JSON tree, as read from XML, to a list of FileAttachment objects for Jackson's converter
 * hook. The first field named fileattachment anywhere in the tree is used. If that field has a
 * non-empty id, it counts as one attachment; otherwise each of its elements is read as one. Null
 * input, a tree without that field, or any read error yields null rather than an empty list.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlFileattachmentsToFileAttachmentsConverter implements Converter<JsonNode, List<FileAttachment>> {

    private static final Logger log = LoggerFactory.getLogger(XmlFileattachmentsToFileAttachmentsConverter.class);

    @Override
    public List<FileAttachment> convert(JsonNode node) {
        // findValue searches the node and all its descendants and returns the first match, so a
        // fileattachment field nested deeper is picked up when the top level has none.
        if (node != null && !StringHelper.isNullOrEmptyString(node.toString()) && node.findValue("fileattachment") != null) {
            List<FileAttachment> fileAttachments = new ArrayList<>();
            try {
                // A lone element arrives as an object with its own id, and repeated elements
                // arrive as a container without one. textValue is null for non-text nodes, so a
                // numeric id also sends control to the loop.
                if (node.findValue("fileattachment").get("id") != null && !StringHelper.isNullOrEmptyString(node.findValue("fileattachment").get("id").textValue())) {
                    FileAttachment temp = new FileAttachment();
                    temp.setMimetype(node.findValue("fileattachment").get("mimetype").textValue());
                    temp.setExtension(node.findValue("fileattachment").get("extension").textValue());
                    // The id text is stored as the original filename; no separate id field is set.
                    temp.setOriginalFilename(node.findValue("fileattachment").get("id").textValue());
                    fileAttachments.add(temp);
                } else {
                    node.findValue("fileattachment").forEach(val -> {
                        FileAttachment temp = new FileAttachment();
                        temp.setMimetype(val.get("mimetype").textValue());
                        temp.setExtension(val.get("extension").textValue());
                        temp.setOriginalFilename(val.get("id").textValue());
                        fileAttachments.add(temp);
                    });
                }
                return fileAttachments;
            } catch (Exception e) {
                // A missing mimetype, extension or id makes get return null, and the textValue
                // call after it throws, so one incomplete entry discards the whole list.
                log.warn("XmlFileattachmentsToFileAttachmentsConverter: error collecting fileAttachments ", e);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(JsonNode.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        // Only the raw ArrayList type is reported; the element type is not part of it.
        return typeFactory.constructType(ArrayList.class);
    }
}
