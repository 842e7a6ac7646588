/*
 * Builds per-identity REST invokers whose calls pass through the caching layer. create wraps a new
 * RestServiceInvokerImpl around the given RestTemplate. It returns a JDK dynamic proxy for the
 * RestServiceInvoker interface, so every interface method is routed through a
 * RestServiceCachingHandler that shares this factory's connectivity monitor and cache repository.
 */
package de.solretec.teamversion.edge.common.http;

import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.repository.CachedDataRepository;

import java.lang.reflect.Proxy;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RestServiceCacheableInvokerFactory {

    protected final ConnectivityMonitor connectivityMonitor;
    protected final CachedDataRepository cachedDataRepository;

    public RestServiceInvoker create(Identity identity, RestTemplate restTemplate) {
        RestServiceInvoker restServiceInvoker = new RestServiceInvokerImpl(restTemplate);
        // Each call returns a separate proxy and handler. The handler keys cache entries by the
        // identity's user id, so the same URI is cached separately for each user.
        return (RestServiceInvoker) Proxy.newProxyInstance(
                RestServiceInvoker.class.getClassLoader(),
                new Class[] {RestServiceInvoker.class},
                new RestServiceCachingHandler(identity, restServiceInvoker, connectivityMonitor, cachedDataRepository));
    }

    public RestServiceCacheableInvokerFactory(final ConnectivityMonitor connectivityMonitor, final CachedDataRepository cachedDataRepository) {
        this.connectivityMonitor = connectivityMonitor;
        this.cachedDataRepository = cachedDataRepository;
    }
}
