/*
 * Performs the actual HTTP calls through a RestTemplate. It either replays an incoming servlet
 * request's path and method with the given headers, params and body, or issues a GET to an
 * explicit URI. Every response body is requested as raw bytes, which lets the caching handler
 * store it unchanged.
 */
package de.solretec.teamversion.edge.common.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class RestServiceInvokerImpl implements RestServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(RestServiceInvokerImpl.class);

    protected RestTemplate restTemplate;

    public RestServiceInvokerImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<?> execute(HttpServletRequest request, HttpHeaders headers, MultiValueMap<String, String> params) {
        // Passing a null body makes this form act the same as the four-argument one for GET and
        // DELETE, which never send a body.
        return execute(request, headers, params, null);
    }

    @Override
    public ResponseEntity<?> executeWithUri(String uri, HttpHeaders headers) {
        // Always a GET; the URI is used as given, with no path decoding and no extra params.
        RequestEntity<?> requestEntity = RequestEntity
                .get(uri)
                .headers(headers)
                .build();
        log.trace("Invoking Rest request with explicit URI: {}", requestEntity);
        return restTemplate.exchange(requestEntity, byte[].class);
    }

    @Override
    public ResponseEntity<?> execute(HttpServletRequest request, HttpHeaders headers, MultiValueMap<String, String> params, Map<String, Object> body) {
        // Only the path of the incoming request is taken. The query string comes solely from
        // params, so the incoming query is dropped unless params repeats it.
        // The incoming path is still percent-encoded; it is decoded first because the template
        // handler encodes it again.
        String uri = UriComponentsBuilder.fromPath(UriUtils.decode(request.getRequestURI(), StandardCharsets.UTF_8)).queryParams(params).build().toUriString();

        RequestEntity<?> requestEntity;
        String method = request.getMethod();
        // Method names are matched case-sensitively as the servlet reports them. PATCH, HEAD,
        // OPTIONS and any other method end in IllegalStateException before any call is made.
        switch (method) {
            case "GET":
                requestEntity = RequestEntity
                        .get(uri)
                        .headers(headers)
                        .build();
                break;
            case "POST":
                requestEntity = RequestEntity
                        .post(uri)
                        .headers(headers)
                        .body(body);
                break;
            case "PUT":
                requestEntity = RequestEntity
                        .put(uri)
                        .headers(headers)
                        .body(body);
                break;
            case "DELETE":
                requestEntity = RequestEntity
                        .delete(uri)
                        .headers(headers)
                        .build();
                break;
            default:
                throw new IllegalStateException("Invalid method: " + method);
        }
        log.trace("Invoking Rest request: {}", requestEntity);
        // Uses the same byte[] response type as executeWithUri, so both results can be cast and
        // cached the same way.
        return restTemplate.exchange(requestEntity, byte[].class);
    }
}
