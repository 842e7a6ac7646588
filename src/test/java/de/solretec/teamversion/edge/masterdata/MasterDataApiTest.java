/*
 * Gives the master-data test classes one admin token per class, plus wrappers over the base's
 * call, download and ok helpers that send it. token() fetches the token lazily on first use, and
 * every later call in the class reuses it. forgetToken clears it before each class, so the first
 * call of a new class signs in again. Subclasses build requests only through these wrappers and
 * never handle the token themselves.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Helpers of the master-data tests: the admin's token and the base's calls made with it.
 */
abstract class MasterDataApiTest extends AbstractApiTest {

    /**
     * Static, so every test method of the running class shares it. Null means no sign-in has
     * happened since the class started.
     */
    private static String token;

    /** Each class signs in afresh: a class run between may have switched the identity and back. */
    @BeforeAll
    static void forgetToken() {
        token = null;
    }

    protected String token() throws Exception {
        // Signs in only when no token is held, so all tests of one class share a single sign-in.
        if (token == null) {
            token = signInAdmin();
        }
        return token;
    }

    /** Like the base's call, as the admin. */
    protected ResponseEntity<String> call(HttpMethod method, String path, Object body) throws Exception {
        return call(method, path, token(), body);
    }

    protected byte[] bytes(String path) throws Exception {
        ResponseEntity<byte[]> answer = download(path, token());
        // Fails the test unless the download answers 200 OK, so callers only ever see the body
        // bytes of a successful answer.
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        return answer.getBody();
    }

    protected HttpStatus status(HttpMethod method, String path, Object body) throws Exception {
        return call(method, path, body).getStatusCode();
    }

    /** Posts a multipart form and returns the stored document's id. */
    protected String create(String path, Object... pairs) throws Exception {
        // The reply of ok is a JsonNode, and the new record's id is read from its id field as
        // text.
        return ok(HttpMethod.POST, path, form(pairs)).get("id").asText();
    }

    /** Like the base's ok, as the admin. */
    protected JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        return ok(method, path, token(), body);
    }
}
