/*
 * Base class that hands subclasses `RestServiceInvoker` objects built on one of three
 * field-injected `RestTemplate` beans. The no-argument variants use the long-timeout template, and
 * the others take any template the caller passes. Plain invokers are created fresh on each call,
 * while cacheable ones are built by the factory for a given `Identity`.
 */
package de.solretec.teamversion.edge.controller.rest.base;

import de.solretec.teamversion.edge.common.http.RestServiceCacheableInvokerFactory;
import de.solretec.teamversion.edge.common.http.RestServiceInvoker;
import de.solretec.teamversion.edge.common.http.RestServiceInvokerImpl;
import de.solretec.teamversion.edge.data.model.Identity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(AbstractRestController.class);

    /**
     * Field injection means these templates and the factory are only set after construction, so
     * they cannot be used from a subclass constructor.
     */
    @Autowired
    protected RestTemplate longTimeoutRestTemplate;

    @Autowired
    protected RestTemplate mediumTimeoutRestTemplate;

    @Autowired
    protected RestTemplate shortTimeoutRestTemplate;

    @Autowired
    protected RestServiceCacheableInvokerFactory restServiceCacheableInvokerFactory;

    protected RestServiceInvoker getRestServiceInvoker() {
        return getRestServiceInvoker(longTimeoutRestTemplate);
    }

    /**
     * Returns a new `RestServiceInvokerImpl` per call; nothing is cached or shared between calls.
     */
    protected RestServiceInvoker getRestServiceInvoker(RestTemplate restTemplate) {
        return new RestServiceInvokerImpl(restTemplate);
    }

    /**
     * Delegates to the factory with the identity and the long-timeout template; whether a cached
     * invoker is reused is left to the factory.
     */
    protected RestServiceInvoker getRestServiceCacheableInvoker(Identity identity) {
        return restServiceCacheableInvokerFactory.create(identity, longTimeoutRestTemplate);
    }

    protected RestServiceInvoker getRestServiceCacheableInvoker(Identity identity, RestTemplate restTemplate) {
        return restServiceCacheableInvokerFactory.create(identity, restTemplate);
    }
}
