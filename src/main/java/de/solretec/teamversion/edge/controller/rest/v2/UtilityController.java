/*
 * Exposes utility endpoints under /api/v2. One unauthenticated GET is handed to the base
 * controller's invoker. The others require an authenticated caller and delegate with that identity
 * to UtilityResourceService, returning its response as is. They run synchronous syncing, set an
 * initial-replication-completed flag, or start the file job dispatcher, all through GET requests.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.resolver.Auth;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.service.UtilityResourceService;
import de.solretec.teamversion.edge.data.model.Identity;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2")
@RequiredArgsConstructor
public class UtilityController extends AbstractRestController {

  private static final Logger log = LoggerFactory.getLogger(UtilityController.class);
  protected final UtilityResourceService utilityResourceService;

  /**
   * Needs no authentication; the request goes to the invoker as received, and the handler adds
   * nothing.
   */
  @GetMapping(path = "/support_activity")
  public ResponseEntity<?> isNativeIOSRegistrationEnabled(
      final HttpServletRequest request,
      @RequestHeader final HttpHeaders headers,
      @RequestParam final MultiValueMap<String, String> params) {
    return getRestServiceInvoker().execute(request, headers, params);
  }

  /**
   * The mapped path ends in a slash, so it is declared as "/synchronousSyncing/" and not the bare
   * form.
   */
  @Authenticated
  @GetMapping(path = "/synchronousSyncing/")
  public ResponseEntity<?> runSynchronousCouchbaseReplicator(@Auth final Identity identity) {
    return utilityResourceService.runSynchronousSync(identity);
  }

  /**
   * Spring converts the last path segment to Boolean, e.g. "true" or "false". A segment it cannot
   * convert fails binding before the service is called.
   */
  @Authenticated
  @GetMapping(path = "/setInitialReplicationCompleted/{replicationCompletedValue}")
  public ResponseEntity<?> setInitialReplicationCompleted(
      @Auth final Identity identity, @PathVariable final Boolean replicationCompletedValue) {
    return utilityResourceService.setInitialReplicationCompleted(replicationCompletedValue,
        identity);
  }

  /**
   * Like the sync endpoint, this starts work from a GET and passes the caller's identity on to the
   * service.
   */
  @Authenticated
  @GetMapping(path = "/run-file-job-dispatcher/")
  public ResponseEntity<?> runFileJobDispatcherService(@Auth final Identity identity) {
    return utilityResourceService.runFileJobDispatcherService(identity);
  }

}
