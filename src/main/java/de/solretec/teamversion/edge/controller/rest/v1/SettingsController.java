/*
 * Exposes GET /api/v1/settings/help-links, which requires the SETTINGS_HELP permission, and hands
 * the whole call to a request invoker from AbstractRestController. The controller does no work of
 * its own: the returned ResponseEntity is whatever that invoker produces.
 */
package de.solretec.teamversion.edge.controller.rest.v1;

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
@RequestMapping("/api/v1")
public class SettingsController extends AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(SettingsController.class);

    /**
     * Unlike the no-argument invoker used by other controllers, this one is built from the
     * resolved caller identity and the inherited shortTimeoutRestTemplate. The raw servlet
     * request, all headers and every query parameter are passed on unchanged, so multi-valued
     * parameters survive.
     */
    @Authenticated(permission = Permission.SETTINGS_HELP)
    @GetMapping("/settings/help-links")
    public ResponseEntity<?> getHelpLinks(
            @Auth Identity identity,
            HttpServletRequest request,
            @RequestHeader HttpHeaders headers,
            @RequestParam MultiValueMap<String, String> params
    ) {
        // The controller adds no status or body handling, so any error from the invoker reaches
        // the client as the invoker reports it.
        return getRestServiceCacheableInvoker(identity, this.shortTimeoutRestTemplate).execute(request, headers, params);
    }

}
