/*
 * Reads a JSON property that arrives either as a plain string or as an array of at most one
 * element, and returns that single value as a String. An empty array, JSON null and any other
 * token kind give null, and an array with two or more elements fails with an IOException.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class AssessmentListIdDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonToken currentToken = parser.currentToken();

        if (currentToken == JsonToken.START_ARRAY) {
            String firstValue = null;
            int elementCount = 0;

            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (elementCount == 0) {
                    // Only the first element's text is kept, whatever its token type, so [5]
                    // yields "5".
                    firstValue = parser.getText();
                }
                elementCount++;
                if (elementCount > 1) {
                    throw new IOException("assessmentlist_id array contains multiple elements. Cannot deserialize to type String");
                }
            }
            return firstValue;
        } else if (currentToken == JsonToken.VALUE_STRING) {
            return parser.getText();
        }

        return null;
    }
}
