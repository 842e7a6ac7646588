/*
 * Spring MVC pre-handler check that rejects requests to UserAgentRestricted methods or controllers
 * unless the User-Agent header mentions Electron. The check is bypassed for non-controller
 * handlers, when the app.http.user_agent_restricted property is false, or when EnvironmentUtil
 * reports development. Rejection is signalled by throwing NotAuthorizedException rather than
 * returning false.
 */
package de.solretec.teamversion.edge.common.interceptor;

import de.solretec.teamversion.edge.common.EnvironmentUtil;
import de.solretec.teamversion.edge.common.exception.NotAuthorizedException;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
@RequiredArgsConstructor
public class UserAgentRestrictedInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(UserAgentRestrictedInterceptor.class);

    protected final EnvironmentUtil environmentUtil;

    /**
     * Resolved from configuration at bean creation; no default is given in the placeholder, so the
     * property must be defined for the bean to be created.
     */
    @Value("${app.http.user_agent_restricted}")
    protected boolean userAgentRestricted;

    @Override
    public boolean preHandle(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final Object handler
    ) {
        if (!(handler instanceof HandlerMethod) || !userAgentRestricted || environmentUtil.isDevelopment()) {
            return true;
        }

        final var controllerMethodAnnotation = ((HandlerMethod) handler).getMethodAnnotation(UserAgentRestricted.class);
        final var controllerClassAnnotation = ((HandlerMethod) handler)
                .getMethod()
                .getDeclaringClass()
                .getAnnotation(UserAgentRestricted.class);

        final var controllerMethodIsUserAgentRestricted = controllerMethodAnnotation != null;
        final var controllerClassIsUserAgentRestricted = controllerClassAnnotation != null;

        if (controllerMethodIsUserAgentRestricted || controllerClassIsUserAgentRestricted) {
            // A missing header becomes an empty string, so it is logged and rejected like any
            // other non-Electron agent.
            final var userAgent = Optional.ofNullable(request.getHeader("User-Agent")).orElse("");

            // Case-insensitive substring match, e.g. a value such as 'SomeApp Electron' passes.
            if (!userAgent.toLowerCase().contains("electron")) {
                log.warn("Detected access from non-electron client: {}", userAgent);

                throw new NotAuthorizedException();
            }
        }

        return true;
    }

}
