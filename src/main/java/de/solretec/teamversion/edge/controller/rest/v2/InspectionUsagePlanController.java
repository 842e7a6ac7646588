/*
 * Forwards GET /api/v2/inspection-usage-plans to the invoker inherited from
 * AbstractRestController, passing along the raw servlet request, its headers and its query
 * parameters. All response handling is left to that invoker.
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
public class InspectionUsagePlanController extends AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(InspectionUsagePlanController.class);

    @Authenticated
    @GetMapping("/inspection-usage-plans")
    public ResponseEntity<?> getPlans(final HttpServletRequest request, @RequestHeader final HttpHeaders headers, @RequestParam final MultiValueMap<String, String> params) {
        return getRestServiceInvoker().execute(request, headers, params);
    }
}
