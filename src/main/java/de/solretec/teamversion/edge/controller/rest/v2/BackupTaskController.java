/*
 * Exposes POST /api/v2/own-backup-tasks for any authenticated caller and hands the whole request
 * to the no-argument invoker inherited from AbstractRestController. No identity or template is
 * supplied, unlike the help-links endpoint.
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2")
public class BackupTaskController extends AbstractRestController {

    private static final Logger log = LoggerFactory.getLogger(BackupTaskController.class);

    @Authenticated
    @PostMapping("/own-backup-tasks")
    public ResponseEntity<?> getPlans(
            HttpServletRequest request,
            @RequestHeader HttpHeaders headers,
            @RequestParam MultiValueMap<String, String> params
    ) {
        // The request, headers and all query parameters are passed through unchanged, and the
        // invoker's response is returned as is.
        return getRestServiceInvoker().execute(request, headers, params);
    }

}
