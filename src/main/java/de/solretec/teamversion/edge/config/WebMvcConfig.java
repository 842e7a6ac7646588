/*
 * Customizes Spring MVC for the application: it adds an argument resolver, two interceptors and
 * several converters to request handling. It also serves classpath static resources, but only when
 * there is no active profile or the first active profile is development. Spring calls each
 * override once while building the MVC infrastructure and passes in the matching registry. The
 * injected collaborators are only handed over at that point, so this class keeps no per-request
 * state.
 */
package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.converter.EmptyStringToListOfMapsConverter;
import de.solretec.teamversion.edge.common.converter.EmptyStringToMapConverter;
import de.solretec.teamversion.edge.common.converter.EmptyStringToMultipartFileConverter;
import de.solretec.teamversion.edge.common.converter.PaginatorDirectionEnumConverter;
import de.solretec.teamversion.edge.common.converter.SizeVariantEnumConverter;
import de.solretec.teamversion.edge.common.interceptor.AuthenticatedRequestInterceptor;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestrictedInterceptor;
import de.solretec.teamversion.edge.common.resolver.AuthArgumentResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.CacheControl;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebMvcConfig.class);

    protected final AuthArgumentResolver authArgumentResolver;

    protected final AuthenticatedRequestInterceptor authenticatedRequestInterceptor;

    protected final UserAgentRestrictedInterceptor userAgentRestrictedInterceptor;

    @Autowired
    private Environment environment;

    @Override
    public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Custom resolvers are consulted after Spring's built-in ones, so this one only sees
        // handler parameters that the built-ins do not claim.
        argumentResolvers.add(authArgumentResolver);
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry.addInterceptor(authenticatedRequestInterceptor)
            .addPathPatterns("/api/**");
        registry.addInterceptor(userAgentRestrictedInterceptor)
            .addPathPatterns("/**");
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Each converter goes into the shared conversion service used for request parameter and
        // form binding; creating a new instance here is all that is needed for it to take effect.
        registry.addConverter(new PaginatorDirectionEnumConverter());
        registry.addConverter(new SizeVariantEnumConverter());
        registry.addConverter(new EmptyStringToMapConverter());
        registry.addConverter(new EmptyStringToListOfMapsConverter());
        registry.addConverter(new EmptyStringToMultipartFileConverter());
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Files from the static and public classpath folders are served with no-store caching only
        // in development-like runs; for any other first profile no handler is added here.
        String[] activeProfiles = environment.getActiveProfiles();
        if (activeProfiles == null || activeProfiles.length == 0) {
            // no active profile is treated like development
            registry.addResourceHandler("/**")
                .addResourceLocations("classpath:/static/", "classpath:/public/")
                .setCacheControl(CacheControl.noStore());
        } else {
            // Only the first active profile decides: with profiles development,test the handler is
            // added, with test,development it is not.
            String activeProfile = environment.getActiveProfiles()[0];
            if ("development".equals(activeProfile)) {
                registry.addResourceHandler("/**")
                    .addResourceLocations("classpath:/static/", "classpath:/public/")
                    .setCacheControl(CacheControl.noStore());
            }
        }
    }

    public WebMvcConfig(
        final AuthArgumentResolver authArgumentResolver,
        final AuthenticatedRequestInterceptor authenticatedRequestInterceptor,
        final UserAgentRestrictedInterceptor userAgentRestrictedInterceptor
    ) {
        this.authArgumentResolver = authArgumentResolver;
        this.authenticatedRequestInterceptor = authenticatedRequestInterceptor;
        this.userAgentRestrictedInterceptor = userAgentRestrictedInterceptor;
    }
}
