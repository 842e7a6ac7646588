/*
 * Spring MVC pre-handler check that enforces the Authenticated annotation before a controller
 * method runs. It reads the annotation from both the handler method and its declaring class and
 * gathers their permission values. If either annotation is present, it matches the request's
 * access token against the identity held by IdentityService. Failures are thrown out of preHandle
 * as NotAuthenticatedException or NotAuthorizedException instead of returning false, which aborts
 * the request before the controller is invoked.
 */
package de.solretec.teamversion.edge.common.interceptor;

import de.solretec.teamversion.edge.common.exception.NotAuthenticatedException;
import de.solretec.teamversion.edge.common.exception.NotAuthorizedException;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.service.IdentityService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
@RequiredArgsConstructor
public class AuthenticatedRequestInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticatedRequestInterceptor.class);

    protected final IdentityService identityService;

    @Override
    public boolean preHandle(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final Object handler
    ) {
        // Only controller handler methods are checked; other handler kinds, such as static
        // resource handlers, pass through untouched.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        // The method and class annotations are looked up separately, so a class-level annotation
        // protects every method of that controller even when the method itself carries none.
        final var controllerMethodAnnotation = ((HandlerMethod) handler).getMethodAnnotation(Authenticated.class);
        final var controllerClassAnnotation = ((HandlerMethod) handler)
                .getMethod()
                .getDeclaringClass()
                .getAnnotation(Authenticated.class);

        final var controllerMethodRequiresAuthentication = controllerMethodAnnotation != null;
        final var controllerClassRequiresAuthentication = controllerClassAnnotation != null;

        // Collects at most two required permissions, one per annotation; values that trim to null
        // are dropped, so a permission whose value is blank adds no requirement.
        final List<String> requiredPermissions = Stream.of(
                        Optional.ofNullable(controllerMethodAnnotation)
                                .map(a -> Strings.trimToNull(a.permission().getValue()))
                                .orElse(null),
                        Optional.ofNullable(controllerClassAnnotation)
                                .map(a -> Strings.trimToNull(a.permission().getValue()))
                                .orElse(null)
                )
                .filter(Objects::nonNull)
                .toList();

        // Flattens the anyPermission arrays of both annotations into one list, e.g. method {A, B}
        // and class {C} give [A, B, C], again dropping blank values.
        final List<String> anyPermissions = Stream.of(
                        Optional.ofNullable(controllerMethodAnnotation)
                                .map(a -> Stream.of(a.anyPermission())
                                        .map(Permission::getValue)
                                        .map(Strings::trimToNull)
                                        .toList())
                                .orElse(List.of()),
                        Optional.ofNullable(controllerClassAnnotation)
                                .map(a -> Stream.of(a.anyPermission())
                                        .map(Permission::getValue)
                                        .map(Strings::trimToNull)
                                        .toList())
                                .orElse(List.of())
                )
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .toList();

        if (controllerMethodRequiresAuthentication || controllerClassRequiresAuthentication) {
            // The token comes from the Authorization header with every occurrence of the text
            // 'Bearer ' removed and then trimmed. The access_token query parameter is used only
            // when the header is absent entirely, so an empty header still wins over the
            // parameter.
            final var requestAccessToken = Optional.ofNullable(request.getHeader("Authorization"))
                    .map(v -> v.replaceAll("Bearer ", "").trim())
                    .or(() -> Optional.ofNullable(request.getParameter("access_token")).map(String::trim))
                    .orElse(null);
            // A null identity counts as unauthenticated, which also keeps the later
            // identity.getUser() calls from seeing null.
            final Identity identity = identityService.getIdentity();
            final var isAuthenticated = Optional.ofNullable(identity)
                    .map(i -> i.matchesAccessToken(requestAccessToken))
                    .orElse(false);

            if (!isAuthenticated) {
                throw new NotAuthenticatedException();
            }

            // Team customers are refused on every annotated endpoint, before and regardless of any
            // permission check.
            if (identity.getUser().isTeamCustomer()) {
                throw new NotAuthorizedException();
            }

            var isAuthorized = true;
            // Required permissions take precedence: if any exist, the anyPermission list is
            // ignored entirely, e.g. method permission A with class anyPermission {B} checks only
            // A. When both lists are empty, being authenticated is enough.
            if (!requiredPermissions.isEmpty()) {
                isAuthorized = identity.getUser().hasAllPermissions(requiredPermissions);
            } else if (!anyPermissions.isEmpty()) {
                isAuthorized = identity.getUser().hasAnyPermissions(anyPermissions);
            }

            if (!isAuthorized) {
                throw new NotAuthorizedException();
            }
        }

        return true;
    }

}
