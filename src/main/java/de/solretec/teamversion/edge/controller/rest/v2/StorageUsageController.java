/*
 * Passes GET /api/v2/storage/usage through to the invoker inherited from AbstractRestController.
 * It builds the cacheable variant from the caller's identity and the inherited short-timeout
 * RestTemplate, then executes it with the incoming request, headers and query parameters.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.data.model.Identity;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2")
public class StorageUsageController extends AbstractRestController {

    private final static Logger log = LoggerFactory.getLogger(StorageUsageController.class);

    @Authenticated
    @GetMapping("/storage/usage")
    public ResponseEntity<?> getUsage(@Auth Identity identity, HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        // The caller's identity and the short-timeout template are passed into the cacheable
        // invoker, whereas StorageUsagePlanController uses the plain invoker without identity.
        return getRestServiceCacheableInvoker(identity, shortTimeoutRestTemplate).execute(request, headers, params);
    }
}
