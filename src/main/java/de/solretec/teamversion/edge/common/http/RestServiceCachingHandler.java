/*
 * Intercepts every RestServiceInvoker call to keep an offline cache of successful responses per
 * user and request path. invoke derives a cache key from the arguments and loads any stored entry.
 * It then answers from cache when connectivity is not ONLINE, or otherwise calls the real invoker.
 * A 200 response with a body is stored, and a lost connection or a 503 from the service falls back
 * to the stored entry. Cached answers are rebuilt from a string of Base64 headers and body, and
 * they carry marker headers naming the hit and its reason.
 */
package de.solretec.teamversion.edge.common.http;

import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.entity.CachedDataEntity;
import de.solretec.teamversion.edge.data.repository.CachedDataRepository;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.SerializationUtils;
import org.springframework.web.client.HttpServerErrorException;

public class RestServiceCachingHandler implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(RestServiceCachingHandler.class);

    /**
     * These headers are added to every answer served from cache, with HIT and the CacheReason name
     * as values; live responses do not get them.
     */
    protected static final String HTTP_HEADER_CACHED = "X-Edge-Cache";
    protected static final String HTTP_HEADER_CACHED_REASON = "X-Edge-Cache-Reason";

    protected enum CacheLookup {
        HIT, MISS
    }

    protected enum CacheReason {
        OFFLINE, MAINTENANCE
    }

    protected Identity identity;

    protected RestServiceInvoker restServiceInvoker;
    protected ConnectivityMonitor connectivityMonitor;
    protected CachedDataRepository cachedDataRepository;

    public RestServiceCachingHandler(Identity identity, RestServiceInvoker restServiceInvoker, ConnectivityMonitor connectivityMonitor, CachedDataRepository cachedDataRepository) {
        this.identity = identity;
        this.restServiceInvoker = restServiceInvoker;
        this.connectivityMonitor = connectivityMonitor;
        this.cachedDataRepository = cachedDataRepository;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String cacheKey = null;
        // Only the first HttpServletRequest or String argument is used, and the loop stops there,
        // so a String placed before the request wins.
        for (Object arg : args) {
            if (arg instanceof HttpServletRequest) {
                HttpServletRequest request = (HttpServletRequest) arg;
                String requestUriWithParams = Stream.of(request.getRequestURI(), request.getQueryString())
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining("?"));
                // stripEnd removes any trailing run of ? and / characters. For example,
                // /api/items/ with no query becomes /api/items, and /api/items with an empty query
                // is joined to /api/items? and then becomes /api/items. /api/items/?a=1 is kept as
                // is.
                cacheKey = StringUtils.stripEnd(requestUriWithParams, "?/");
                break;
            } else if (arg instanceof String && cacheKey == null) {
                cacheKey = StringUtils.stripEnd((String) arg, "/");
                break;
            }
        }
        if (cacheKey == null) {
            // A method with neither argument type cannot be keyed, so it fails here before any
            // network call.
            throw new IllegalStateException("Could not determine cache key");
        }

        CachedDataEntity cachedData = null;
        try {
            // The entry is read before the connectivity check so every fallback path below can use
            // it. A lookup error is logged at debug level and treated as a miss.
            cachedData = cachedDataRepository.findByUserIdAndCacheKey(identity.getUser().getId(), cacheKey).orElse(null);
        } catch (Exception e) {
            log.debug("Could not load cached entry (cacheKey='{}'): {}", cacheKey, e.getMessage());
        }

        // UNDETERMINED counts as offline too, so the real invoker is not called until the monitor
        // has been set ONLINE.
        if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
            // if we are offline we can only get stuff from cache (if any)
            if (cachedData != null) {
                // hit
                String cacheValue = cachedData.getCacheValue();
                // Only 200 responses are ever stored, so answering with OK restores the original
                // status.
                return new ResponseEntity<>(deserializeBody(cacheValue), deserializeHttpHeaders(cacheValue, CacheReason.OFFLINE), HttpStatus.OK);
            } else {
                // miss
                return new ResponseEntity<>("Not Found", HttpStatus.NOT_FOUND);
            }
        } else {
            // if we are online we can call the invoker
            try {
                ResponseEntity<?> responseEntity;
                try {
                    responseEntity = (ResponseEntity<?>) method.invoke(restServiceInvoker, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping the reflection wrapper lets the catch blocks below see
                    // HttpConnectivityException and HttpServerErrorException, and callers receive
                    // the invoker's own exception.
                    throw e.getCause();
                }
                if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody() != null) {
                    try {
                        // upsert
                        HttpHeaders headers = responseEntity.getHeaders();
                        // The cast relies on the wrapped invoker requesting byte[] bodies, as
                        // RestServiceInvokerImpl does.
                        byte[] body = (byte[]) responseEntity.getBody();
                        String cacheValue = getSerializedCacheValue(headers, body);
                        // The upsert overwrites any earlier entry for this user and key. If the
                        // write fails, the error is only logged and the live response is still
                        // returned.
                        cachedDataRepository.upsert(identity.getUser().getId(), cacheKey, cacheValue);
                    } catch (Exception e) {
                        log.warn("Could not persist response into cache (cacheKey='{}'): {}", cacheKey, e.getMessage());
                    }
                }
                return responseEntity;
            } catch (HttpConnectivityException e) {
                if (cachedData != null) {
                    // hit
                    // at this point we seem to have lost connectivity and will fetch from cache (if any)
                    // we do not change connectivityMonitor state in this case
                    String cacheValue = cachedData.getCacheValue();
                    return new ResponseEntity<>(deserializeBody(cacheValue), deserializeHttpHeaders(cacheValue, CacheReason.OFFLINE), HttpStatus.OK);
                } else {
                    // miss throw
                    throw e;
                }
            } catch (HttpServerErrorException e) {
                // maintenance
                if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE && cachedData != null) {
                    // hit
                    // at this point the respective service returned SERVICE_UNAVAILABLE indicating a planned maintenance
                    // in this case we see if we have cache for this service and use that instead
                    // we do not change any connectivityMonitor state in this case
                    String cacheValue = cachedData.getCacheValue();
                    // Any other server error, and a 503 with no cached entry, is rethrown. Client
                    // errors and all other exceptions are not caught here and reach the caller
                    // directly.
                    return new ResponseEntity<>(deserializeBody(cacheValue), deserializeHttpHeaders(cacheValue, CacheReason.MAINTENANCE), HttpStatus.OK);
                } else {
                    // miss: throw
                    // mind that this may be SERVICE_UNAVAILABLE, which we cannot map to some other state atm
                    throw e;
                }
            }
        }
    }

    protected String getSerializedCacheValue(HttpHeaders headers, byte[] body) {
        // Headers are Java-serialized, with a null result becoming an empty array, then
        // Base64-encoded like the body. The standard Base64 alphabet has no colon, so :: splits
        // the two parts unambiguously: headers encoding to AAA and a body encoding to BBB are
        // stored as AAA::BBB.
        String serializedHeaders = Base64Utils.encodeToString(Optional.ofNullable(SerializationUtils.serialize(headers)).orElse(new byte[0]));
        String serializedBody = Base64Utils.encodeToString(body);
        return String.format("%s::%s", serializedHeaders, serializedBody);
    }

    protected HttpHeaders deserializeHttpHeaders(String serializedCacheValue, CacheReason cacheReason) {
        String serializedHeaders = serializedCacheValue.split("::")[0];
        HttpHeaders deserializedHeaders = (HttpHeaders) SerializationUtils.deserialize(Base64Utils.decodeFromString(serializedHeaders));
        // writableHttpHeaders wraps read-only headers so the cache markers can be added. put
        // replaces any values already stored under those names.
        HttpHeaders writableHeaders = HttpHeaders.writableHttpHeaders(deserializedHeaders != null ? deserializedHeaders : new HttpHeaders());
        writableHeaders.put(HTTP_HEADER_CACHED, List.of(CacheLookup.HIT.name()));
        writableHeaders.put(HTTP_HEADER_CACHED_REASON, List.of(cacheReason.name()));
        return writableHeaders;
    }

    protected byte[] deserializeBody(String serializedCacheValue) {
        String serializedBody = serializedCacheValue.split("::")[1];
        // The body is the second part of the stored string, decoded back to the exact bytes that
        // were received.
        return Base64Utils.decodeFromString(serializedBody);
    }
}
