package de.solretec.teamversion.edge.common.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * Calls normally arrive through RestServiceCachingHandler's proxy, which derives the cache key
 * from the first HttpServletRequest or String argument. A new method without one of these makes
 * the proxy throw IllegalStateException.
 */
public interface RestServiceInvoker {

    /**
     * Invokes the original {@code request} with {@code headers} and {@code params}
     * @return the response
     */
    ResponseEntity<?> execute(HttpServletRequest request, @RequestHeader HttpHeaders headers, MultiValueMap<String, String> params);

    /**
     * Invokes the original {@code request} with {@code headers}, {@code params} and the {@code body}
     * @return the response
     */
    ResponseEntity<?> execute(HttpServletRequest request, @RequestHeader HttpHeaders headers, MultiValueMap<String, String> params, @RequestBody Map<String, Object> body);

    /**
     * With this method, the uri itself, minus trailing '/', serves as the cache key.
     */
    ResponseEntity<?> executeWithUri(String uri, @RequestHeader HttpHeaders headers);
}
