/*
 * Spring converter that yields a null MultipartFile for a null or zero-length string; any other
 * text throws IllegalStateException.
 */
package de.solretec.teamversion.edge.common.converter;

import org.springframework.core.convert.converter.Converter;
import org.springframework.web.multipart.MultipartFile;
import org.thymeleaf.util.StringUtils;

public class EmptyStringToMultipartFileConverter implements Converter<String, MultipartFile> {

    @Override
    public MultipartFile convert(String source) {
        // The literal four-letter text null also counts as empty here and gives null rather than
        // an exception.
        if (StringUtils.isEmpty(source) || source.equals("null")) {
            return null;
        }
        throw new IllegalStateException("Custom converter not implemented for non-empty source String: " + source);
    }
}
