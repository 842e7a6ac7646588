/*
 * Builds four RestTemplate beans, each wrapping one of the timeout-specific HttpClients, all
 * rooted at app.backend.base_url and each given its own new set of the same three interceptors.
 * RequestInterceptor strips the Host header. PlatformHeaderInterceptor tags requests bound for the
 * backend with platform and version headers. ResponseInterceptor reports each call's outcome to
 * the shared ConnectivityMonitor and maps network exceptions to HttpConnectivityException. A
 * 50-thread TaskScheduler bean is also defined here.
 */
package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.AppVersionProvider;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;
import java.util.function.Supplier;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Configuration
public class RestTemplateConfig {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateConfig.class);

    /**
     * Switched online or offline by ResponseInterceptor on every call made through any of the four
     * templates.
     */
    protected final ConnectivityMonitor connectivityMonitor;
    protected final AppVersionProvider appVersionProvider;

    private List<ClientHttpRequestInterceptor> interceptors(String baseUrl) {
        return List.of(
                new RequestInterceptor(),
                // The base URL lets the interceptor add the platform headers only to calls to the
                // backend; the version is read lazily on each request.
                new PlatformHeaderInterceptor(baseUrl, appVersionProvider::getAppVersion),
                new ResponseInterceptor()
        );
    }

    /**
     * DefaultUriBuilderFactory resolves relative URI templates against baseUrl, so callers pass
     * only paths such as "/items/{id}".
     */
    @Bean("longTimeoutRestTemplate")
    public RestTemplate longTimeoutRestTemplate(@Value("${app.backend.base_url}") String baseUrl, @Qualifier("longTimeoutHttpClient") CloseableHttpClient longTimeoutHttpClient) {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        clientHttpRequestFactory.setHttpClient(longTimeoutHttpClient);
        RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
        restTemplate.setInterceptors(interceptors(baseUrl));
        return restTemplate;
    }

    @Bean("mediumTimeoutRestTemplate")
    public RestTemplate mediumTimeoutRestTemplate(@Value("${app.backend.base_url}") String baseUrl, @Qualifier("mediumTimeoutHttpClient") CloseableHttpClient mediumTimeoutHttpClient) {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        clientHttpRequestFactory.setHttpClient(mediumTimeoutHttpClient);
        RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
        restTemplate.setInterceptors(interceptors(baseUrl));
        return restTemplate;
    }

    @Bean("shortTimeoutRestTemplate")
    public RestTemplate shortTimeoutRestTemplate(@Value("${app.backend.base_url}") String baseUrl, @Qualifier("shortTimeoutHttpClient") CloseableHttpClient shortTimeoutHttpClient) {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        clientHttpRequestFactory.setHttpClient(shortTimeoutHttpClient);
        RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
        restTemplate.setInterceptors(interceptors(baseUrl));
        return restTemplate;
    }

    @Bean("fileUploadRestTemplate")
    public RestTemplate fileUploadRestTemplate(@Value("${app.backend.base_url}") String baseUrl, @Qualifier("fileUploadHttpClient") CloseableHttpClient fileUploadHttpClient) {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        clientHttpRequestFactory.setHttpClient(fileUploadHttpClient);
        // Turns off the factory's own request body buffering; the interceptor chain still hands
        // the body on as a byte array.
        clientHttpRequestFactory.setBufferRequestBody(false);
        RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
        restTemplate.setInterceptors(interceptors(baseUrl));
        return restTemplate;
    }

    /**
     * Pool of 50 threads whose names start with poolScheduler.
     */
    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("poolScheduler");
        scheduler.setPoolSize(50);
        return scheduler;
    }

    public RestTemplateConfig(final ConnectivityMonitor connectivityMonitor, final AppVersionProvider appVersionProvider) {
        this.connectivityMonitor = connectivityMonitor;
        this.appVersionProvider = appVersionProvider;
    }

    /**
     * The lowest order value, so this interceptor runs before the other two.
     */
    @Order(1)
    public static class RequestInterceptor implements ClientHttpRequestInterceptor {

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            HttpHeaders headers = request.getHeaders();
            // HttpHeaders is case-insensitive, so this also removes "Host"; the HTTP client then
            // sets the header from the target URI.
            headers.remove("host"); // Work to avoid inappropriate Host header is set to resouces URL.
            return execution.execute(request, body);
        }
    }

    /**
     * Adds the platform and app version headers to outgoing requests whose authority
     * matches the backend base URL.
     */
    public static class PlatformHeaderInterceptor implements ClientHttpRequestInterceptor {

        public static final String HEADER_PLATFORM = "X-Solretec-Platform";
        public static final String HEADER_APP_VERSION = "X-Solretec-App-Version";

        /**
         * Host and optional port of the base URL, e.g. "host:8443"; null disables the headers for
         * every request.
         */
        protected final String backendAuthority;
        protected final Supplier<String> appVersion;

        /**
         * The authority is worked out once here, while the version supplier is asked again on
         * every matching request.
         */
        public PlatformHeaderInterceptor(String baseUrl, Supplier<String> appVersion) {
            this.backendAuthority = authorityOf(baseUrl);
            this.appVersion = appVersion;

            if (backendAuthority == null) {
                log.warn("Cannot read the backend host from '{}', platform headers will not be sent", baseUrl);
            }
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            // Exact raw authority match: for a base URL with ":8443", a request to the same host
            // without a port does not match. A request URI without an authority never matches.
            if (backendAuthority != null && backendAuthority.equalsIgnoreCase(request.getURI().getRawAuthority())) {
                request.getHeaders().set(HEADER_PLATFORM, "Desktop");
                String version = appVersion.get();
                // Without a version, only the platform header is sent.
                if (version != null) {
                    request.getHeaders().set(HEADER_APP_VERSION, version);
                }
            }
            return execution.execute(request, body);
        }

        private static String authorityOf(String url) {
            try {
                // URI.create throws IllegalArgumentException on bad syntax, which becomes null
                // here; a relative URL parses but has no authority, which also gives null.
                return URI.create(url).getRawAuthority();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Non-static so it can reach the outer class's connectivityMonitor.
     */
    @Order(2)
    public class ResponseInterceptor implements ClientHttpRequestInterceptor {

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            // ConnectionPoolTimeoutException is a subclass of ConnectTimeoutException, so it is
            // caught first and pool exhaustion does not mark the backend offline.
            // HttpHostConnectException is a SocketException, so it has to come before the
            // SocketException catch.
            try {
                // Any response counts as online, 4xx and 5xx included, because status errors are
                // raised only later, by the template's error handler.
                ClientHttpResponse response = execution.execute(request, body);
                connectivityMonitor.setStatusOnline();
                return response;
            } catch (ConnectionPoolTimeoutException e) {
                // No free connection from the pool — not treated as a connectivity problem.
                throw new HttpConnectivityException("No free connections for route: " + request.getURI(), e);
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                log.info("ConnectTimeoutException");
                connectivityMonitor.setStatusOffline();
                throw new HttpConnectivityException("Request timeout for route: " + request.getURI(), e);
            } catch (HttpHostConnectException e) {
                log.info("HttpHostConnectException");
                connectivityMonitor.setStatusOffline();
                throw new HttpConnectivityException("Connection refused for route: " + request.getURI(), e);
            } catch (ResourceAccessException | ClientProtocolException | SocketException e) {
                log.info("ResourceAccessException");
                // Each of these network failure branches marks the backend offline and rethrows
                // with the request URI.
                connectivityMonitor.setStatusOffline();
                throw new HttpConnectivityException("Client connection error for route: " + request.getURI(), e);
            }
        }
    }
}
