/*
 * Serves GET /api/v2/team-member-statistics for any authenticated caller, with no specific
 * permission required. The request, headers and query parameters are handed to the base class's
 * cacheable rest service invoker. The caller's identity and the short-timeout template are passed
 * along with them.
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
@RequestMapping(value = {"/api/v2/team-member-statistics"})
public class TeamMemberStatisticsController extends AbstractRestController {

  private static final Logger log = LoggerFactory.getLogger(TeamMemberStatisticsController.class);

  // @Authenticated without a permission: any logged-in identity may read these statistics, unlike
  // /api/v2/team-statistics, which needs TEAM_STATISTICS_VIEW.
  @Authenticated
  @GetMapping
  public ResponseEntity<?> getStatistics(
      @Auth final Identity identity,
      final HttpServletRequest request,
      final @RequestHeader HttpHeaders headers,
      final @RequestParam MultiValueMap<String, String> params) {
    // The cacheable invoker receives the caller's identity, which the plain invoker used by other
    // endpoints does not get.
    return this.getRestServiceCacheableInvoker(identity, this.shortTimeoutRestTemplate)
        .execute(request, headers, params);
  }

  // Has no dependencies of its own; the templates and invoker factories it uses come from
  // AbstractRestController.
  public TeamMemberStatisticsController() {}
}
