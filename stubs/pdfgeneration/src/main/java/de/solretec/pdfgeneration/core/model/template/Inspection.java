// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.model.template;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * The inspection a report is made of, read leniently from its JSON (unknown keys are kept and ignored).
 */
public class Inspection {
    private static final JsonMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .build();

    private final JsonNode root;

    private Inspection(JsonNode root) {
        this.root = root;
    }

    /**
     * The inspection, or null when the JSON can't be read as an object.
     */
    public static Inspection fromJson(String json) {
        try {
            JsonNode root = json == null ? null : MAPPER.readTree(json);
            return root != null && root.isObject() ? new Inspection(root) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JsonNode getRoot() {
        return root;
    }
}
