/*
 * Provides one POST endpoint under /api/v2/reports that starts report generation for an
 * inspection. The endpoint passes the identity, the inspection id from the path and the JSON
 * settings body to ReportResourceService and returns its response as is.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.request.ReportGenerateRequest;
import de.solretec.teamversion.edge.controller.rest.service.ReportResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2/reports")
@RequiredArgsConstructor
public class ReportController {

    private final static Logger log = LoggerFactory.getLogger(ReportController.class);
    protected final ReportResourceService reportResourceService;

    @Authenticated(anyPermission = {Permission.TEAM_INSPECTIONS_VIEW_SCOPED, Permission.TEAM_INSPECTIONS_VIEW, Permission.TEAM_INSPECTIONS_FILES_DOWNLOAD, Permission.TEAM_INSPECTIONS_REPORTS_UPLOAD})
    @PostMapping("/generate/{inspectionId}")
    public ResponseEntity<?> generate(@Auth Identity identity, @PathVariable String inspectionId, @RequestBody ReportGenerateRequest settings) {

        return reportResourceService.generate(identity, inspectionId, settings);
    }
}
