/*
 * Jackson Converter that maps a raw string onto the RemoteUploadFileParams.AttachmentPropertyName
 * constant whose value field equals it. getInputType and getOutputType tell Jackson the String and
 * enum types on either side of the conversion.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentPropertyNameEnumConverter implements Converter<String, RemoteUploadFileParams.AttachmentPropertyName> {

    private static final Logger log = LoggerFactory.getLogger(AttachmentPropertyNameEnumConverter.class);

    @Override
    public RemoteUploadFileParams.AttachmentPropertyName convert(String source) {
        // Constants are tried in declaration order and the first exact, case-sensitive match wins.
        // An unmatched string is logged as a warning and becomes null instead of failing the whole
        // read.
        return Arrays.stream(RemoteUploadFileParams.AttachmentPropertyName.values())
            .filter(v -> v.value.equals(source))
            .findFirst()
            .orElseGet(() -> {
                log.warn("Unknown RemoteUploadFileParams.AttachmentPropertyName value: {}", source);
                 return null;
            });
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(RemoteUploadFileParams.AttachmentPropertyName.class);
    }
}
