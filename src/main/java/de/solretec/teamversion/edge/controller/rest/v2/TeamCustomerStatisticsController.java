/*
 * Passes GET /api/v2/team-customer-statistics through the cacheable invoker inherited from
 * AbstractRestController. The invoker is built from the caller's identity and the short-timeout
 * RestTemplate and executed with the incoming request, headers and query parameters. The handler
 * adds nothing to the response.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;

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
@RequestMapping("/api/v2/team-customer-statistics")
public class TeamCustomerStatisticsController extends AbstractRestController {

    private final static Logger log = LoggerFactory.getLogger(TeamCustomerStatisticsController.class);

    /**
     * Callers need TEAM_CUSTOMER_STATISTICS_VIEW, and the resolved identity is passed on to build
     * the invoker.
     */
    @Authenticated(permission = Permission.TEAM_CUSTOMER_STATISTICS_VIEW)
    @GetMapping
    public ResponseEntity<?> getStatistics(@Auth Identity identity, HttpServletRequest request, @RequestHeader HttpHeaders headers, @RequestParam MultiValueMap<String, String> params) {

        // The same cacheable, short-timeout invoker setup as the storage usage endpoint, with the
        // request, headers and query parameters forwarded as received.
        return getRestServiceCacheableInvoker(identity, shortTimeoutRestTemplate).execute(request, headers, params);
    }
}
