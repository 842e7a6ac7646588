/*
 * Spring converter that accepts only a null or zero-length string and turns it into a null list of
 * maps; any other text raises IllegalStateException naming the input.
 */
package de.solretec.teamversion.edge.common.converter;

import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.thymeleaf.util.StringUtils;

public class EmptyStringToListOfMapsConverter implements Converter<String, List<Map<String, Object>>> {

    @Override
    public List<Map<String, Object>> convert(String source) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        throw new IllegalStateException("Custom converter not implemented for non-empty source String: " + source);
    }
}
