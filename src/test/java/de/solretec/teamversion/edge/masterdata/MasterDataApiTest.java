package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Helpers of the master-data tests: the admin's token, multipart forms and the "data" of a success answer.
 */
abstract class MasterDataApiTest extends AbstractApiTest {

    private static String token;

    /** Each class signs in afresh: a class run between may have switched the identity and back. */
    @BeforeAll
    static void forgetToken() {
        token = null;
    }

    protected String token() throws Exception {
        if (token == null) {
            token = signInAdmin();
        }
        return token;
    }

    /** A multipart form of name/value pairs; values may be {@link #file} parts. */
    protected static MultiValueMap<String, Object> form(Object... pairs) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add((String) pairs[i], pairs[i + 1]);
        }
        return form;
    }

    protected static ByteArrayResource file(String filename, byte[] content) {
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /** Like the base's call, as the admin; a form goes as multipart even without a file part. */
    protected ResponseEntity<String> call(HttpMethod method, String path, Object body) throws Exception {
        if (!(body instanceof MultiValueMap)) {
            return call(method, path, token(), body);
        }
        return rest.exchange("http://127.0.0.1:" + port + path, method, new HttpEntity<>(body, headers(MediaType.MULTIPART_FORM_DATA)), String.class);
    }

    protected HttpHeaders headers(MediaType contentType) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, USER_AGENT);
        headers.setBearerAuth(token());
        headers.setContentType(contentType);
        return headers;
    }

    protected byte[] bytes(String path) throws Exception {
        ResponseEntity<byte[]> answer = rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.GET,
                new HttpEntity<>(headers(null)), byte[].class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        return answer.getBody();
    }

    protected HttpStatus status(HttpMethod method, String path, Object body) throws Exception {
        return call(method, path, body).getStatusCode();
    }

    /** Posts a multipart form and returns the stored document's id. */
    protected String create(String path, Object... pairs) throws Exception {
        return ok(HttpMethod.POST, path, form(pairs)).get("id").asText();
    }

    /** Calls the program and returns the "data" of its answer, which must be 200. */
    protected JsonNode ok(HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> answer = call(method, path, body);
        assertThat(answer.getStatusCode()).as(answer.getBody()).isEqualTo(HttpStatus.OK);
        return json(answer).get("data");
    }

    protected static byte[] png() {
        // 1x1 PNG
        return java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    }
}
