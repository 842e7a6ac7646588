/*
 * Servlet filter, ordered first and run once per request, that records the HTTP method and request
 * URI in the MDC so that all logging further down the chain carries them. Both keys are removed in
 * a finally block, even when a later filter or handler throws.
 */
package de.solretec.teamversion.edge.common.mdc;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RequestMdcFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {
    // A null method or URI is skipped by MDCHelper.put rather than stored.
    MDCHelper.put(MDCHelper.MDC_ENTRY_REQUEST_METHOD, request.getMethod());
    MDCHelper.put(MDCHelper.MDC_ENTRY_REQUEST_URI, request.getRequestURI());

    try {
      filterChain.doFilter(request, response);
    } finally {
      // Only these two keys are removed, so entries added elsewhere persist on the thread.
      MDC.remove(MDCHelper.MDC_ENTRY_REQUEST_METHOD);
      MDC.remove(MDCHelper.MDC_ENTRY_REQUEST_URI);
    }
  }

}
