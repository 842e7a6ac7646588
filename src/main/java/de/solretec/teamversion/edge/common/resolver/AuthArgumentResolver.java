/*
 * Spring MVC argument resolver for parameters marked with Auth. It takes the access token from the
 * Authorization header, or else from the access_token request parameter. It then fetches the
 * current Identity from IdentityService and sets that identity's locale from the request. The
 * identity is returned only if it matches the token; in every other case the parameter receives
 * null.
 */
package de.solretec.teamversion.edge.common.resolver;

import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.IdentityService;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

@Component
public class AuthArgumentResolver implements HandlerMethodArgumentResolver {

  private static final Logger log = LoggerFactory.getLogger(AuthArgumentResolver.class);
  protected final IdentityService identityService;
  protected final LocaleHelper localeHelper;

  @Override
  public boolean supportsParameter(MethodParameter methodParameter) {
    return methodParameter.getParameterAnnotation(Auth.class) != null;
  }

  @Override
  public Object resolveArgument(MethodParameter methodParameter,
      ModelAndViewContainer modelAndViewContainer, NativeWebRequest nativeWebRequest,
      WebDataBinderFactory webDataBinderFactory) throws Exception {

    HttpServletRequest request = (HttpServletRequest) nativeWebRequest.getNativeRequest();

    // A header of "Bearer abc " yields "abc". A present but empty header yields "" and does not
    // fall back to the parameter. replaceAll treats "Bearer " as a regex and removes every
    // occurrence of it, not just a leading one.
    final String requestAccessToken = Optional
        .ofNullable(request.getHeader(HttpHeaders.AUTHORIZATION))
        .map(value -> value.replaceAll("Bearer ", "").trim())
        .or(() -> Optional.ofNullable(request.getParameter("access_token")).map(String::trim))
        .orElse(null);

    // The identity is fetched independently of the token; the token is checked only afterwards.
    final Identity identity = this.identityService.getIdentity();

    // The locale is set on the identity even when the token later fails to match.
    Optional.ofNullable(identity)
        .ifPresent(i -> i.setLocale(this.localeHelper.getLocale(request.getLocale())));

    // If neither the header nor the parameter is present, matchesAccessToken receives null.
    return identity != null && identity.matchesAccessToken(requestAccessToken) ? identity : null;
  }

  public AuthArgumentResolver(final IdentityService identityService,
      final LocaleHelper localeHelper) {
    this.identityService = identityService;
    this.localeHelper = localeHelper;
  }
}
