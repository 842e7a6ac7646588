/*
 * Passes GET /api/v2/storage-usage-plans straight through the plain invoker inherited from
 * AbstractRestController. The incoming request, headers and query parameters are handed on, and
 * the invoker's response is returned.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;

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
public class StorageUsagePlanController extends AbstractRestController {

    private final static Logger log = LoggerFactory.getLogger(StorageUsagePlanController.class);

    @Authenticated
    @GetMapping("/storage-usage-plans")
    public ResponseEntity<?> getPlans(HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        // Uses the non-cacheable invoker with no identity, unlike the usage endpoint.
        return getRestServiceInvoker().execute(request, headers, params);
    }
}
