/*
 * Around advice for join points inside types annotated with MDCAware. It finds the caller's
 * Identity, first among the method arguments and otherwise from IdentityService, and puts that
 * user's email into the SLF4J MDC for the duration of the call. The entry is removed in a finally
 * block, so it is not left behind for later work on the same thread.
 */
package de.solretec.teamversion.edge.common.mdc;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.IdentityService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Aspect
@Component
@SuppressWarnings("unused")
public class MDCAwareAspect {

  private static final Logger log = LoggerFactory.getLogger(MDCAwareAspect.class);

  protected final IdentityService identityService;

  @Around("(within(@de.solretec.teamversion.edge.common.mdc.MDCAware *))")
  public Object injectMDC(final ProceedingJoinPoint jp) throws Throwable {
    jp.getSignature().toShortString();

    final Object[] args = jp.getArgs();

    Identity identity = null;
    // The first argument that is an Identity wins, and any later ones are ignored.
    for (final Object arg : args) {
      if (arg instanceof Identity) {
        identity = (Identity) arg;
        break;
      }
    }

    if (identity == null) {
      identity = this.identityService.getIdentity();
    }

    if (identity != null) {
      // Identity.getUser() must be non-null here, or the call throws before proceeding.
      MDC.put(MDCHelper.MDC_ENTRY_EVENT_USER_EMAIL, identity.getUser().getEmail());
    }

    try {
      return jp.proceed();
    } finally {
      // Only the email key is removed, so request entries set by RequestMdcFilter stay in place.
      clearMDC();
    }
  }

  protected void clearMDC() {
    MDC.remove(MDCHelper.MDC_ENTRY_EVENT_USER_EMAIL);
  }

  public MDCAwareAspect(final IdentityService identityService) {
    this.identityService = identityService;
  }
}
