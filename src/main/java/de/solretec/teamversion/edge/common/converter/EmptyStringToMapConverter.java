/*
 * Spring converter mapping a null or zero-length string to a null map; non-empty input is rejected
 * with an IllegalStateException that includes the text.
 */
package de.solretec.teamversion.edge.common.converter;

import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.thymeleaf.util.StringUtils;

public class EmptyStringToMapConverter implements Converter<String, Map<String, Object>> {

    @Override
    public Map<String, Object> convert(String source) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        throw new IllegalStateException("Custom converter not implemented for non-empty source String: " + source);
    }
}
