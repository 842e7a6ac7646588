/*
 * Reads a contact sent either as a single JSON object or wrapped in an array, and returns one
 * ContactPerson. An empty array and any other token, including JSON null, give null, and an array
 * with more than one element fails with an IOException.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import de.solretec.teamversion.edge.data.model.couchbase.ContactPerson;

import java.io.IOException;

public class ContactPersonDeserializer extends JsonDeserializer<ContactPerson> {

    @Override
    public ContactPerson deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonToken currentToken = parser.currentToken();

        if (currentToken == JsonToken.START_ARRAY) {
            if (parser.nextToken() == JsonToken.END_ARRAY) {
                return null;
            }
            // readValueAs binds the whole first element and leaves the parser on its closing
            // token, so for a one-element array the next token must be END_ARRAY.
            ContactPerson contactPerson = parser.readValueAs(ContactPerson.class);

            if (parser.nextToken() != JsonToken.END_ARRAY) {
                throw new IOException("contact array contains more than one element");
            }

            return contactPerson;

        } else if (currentToken == JsonToken.START_OBJECT) {
            return parser.readValueAs(ContactPerson.class);
        }

        return null;
    }
}
