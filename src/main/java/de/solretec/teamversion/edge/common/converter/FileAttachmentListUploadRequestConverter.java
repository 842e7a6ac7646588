/*
 * Jackson Converter that builds a FileAttachmentListUploadRequest from a list of maps by pulling
 * the uploaded file out of each map and wrapping it in a FileAttachmentUploadRequest.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentListUploadRequest;
import de.solretec.teamversion.edge.controller.rest.request.FileAttachmentUploadRequest;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.multipart.MultipartFile;

public class FileAttachmentListUploadRequestConverter implements Converter<List<Map<String, Object>>, FileAttachmentListUploadRequest> {

    @Override
    public FileAttachmentListUploadRequest convert(List<Map<String, Object>> source) {
        // Maps lacking a "file" key or holding null there are skipped. The rest are cast to
        // MultipartFile, so any other value type throws ClassCastException. For example, three
        // maps where one has no file give two requests, kept in list order.
        List<FileAttachmentUploadRequest> requests = source.stream().map(map -> map.get("file"))
                .filter(Objects::nonNull)
                .map(object -> (MultipartFile) object)
                .map(FileAttachmentUploadRequest::new)
                .toList();

        return new FileAttachmentListUploadRequest(requests);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(List.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(FileAttachmentListUploadRequest.class);
    }
}
