/*
 * Builds one pooled connection manager, one keep-alive strategy and four CloseableHttpClient
 * beans, which Spring wires so that all four share that single manager and strategy. The clients
 * differ only in their triple of pool-wait, connect and socket timeouts, taken from the three
 * enums. The pool limits therefore apply across all clients together, not to each one. A Runnable
 * bean with @Scheduled and @PreDestroy methods prunes stale pooled connections on a 10 s delay and
 * shuts the shared manager down when the context is destroyed.
 */
package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.mdc.MDCAware;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.http.HeaderElement;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
public class HttpClientConfig {
    private static final Logger log = LoggerFactory.getLogger(HttpClientConfig.class);

    // Idle connection timeout and cleanup task
    protected final static int MAX_TOTAL_CONNECTIONS = 50;
    /**
     * Fallback keep-alive of 20 000 ms, used when a response carries no Keep-Alive timeout.
     */
    protected final static int DEFAULT_KEEP_ALIVE_TIME_MILLIS = 20 * 1000;
    /**
     * Connections idle for longer than this many seconds are closed by the monitor, even if their
     * keep-alive has not expired.
     */
    protected final static int CLOSE_IDLE_CONNECTION_WAIT_TIME_SECS = 30;

    /**
     * Milliseconds allowed to establish the TCP connection, one value per client profile.
     */
    public enum ConnectTimeout {
        LONG(60000),
        MEDIUM(15000),
        SHORT(10000),
        FILE_UPLOAD(60000);

        public final int value;

        ConnectTimeout(final int value) {
            this.value = value;
        }
    }

    /**
     * Used as the connection request timeout, i.e. milliseconds to wait for a free connection from
     * the shared pool.
     */
    public enum RequestTimeout {
        LONG(30000),
        MEDIUM(15000),
        SHORT(10000),
        FILE_UPLOAD(30000);

        public final int value;

        RequestTimeout(final int value) {
            this.value = value;
        }
    }

    /**
     * Milliseconds of inactivity allowed while reading data; FILE_UPLOAD is 600 000 ms, i.e. 10
     * minutes, so slow transfers are not cut off.
     */
    public enum SocketTimeout {
        LONG(60000),
        MEDIUM(15000),
        SHORT(10000),
        FILE_UPLOAD(600000);

        public final int value;

        SocketTimeout(final int value) {
            this.value = value;
        }
    }

    @Bean
    public PoolingHttpClientConnectionManager poolingConnectionManager() {

        // No key or trust material is loaded into the builder before build().
        SSLContextBuilder builder = new SSLContextBuilder();

        SSLConnectionSocketFactory sslsf = null;
        try {
            sslsf = new SSLConnectionSocketFactory(builder.build());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            log.error("Pooling Connection Manager Initialisation failure because of " + e.getMessage(), e);
        }

        // The manager picks the socket factory by the scheme of each request's target.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslsf).register("http", new PlainConnectionSocketFactory()).build();

        PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        poolingConnectionManager.setMaxTotal(MAX_TOTAL_CONNECTIONS); // Set the Total Max Connections
        // 50 / 2.0 = 25.0, and its ceiling is 25, so one host can hold at most half of the pool;
        // an odd total such as 51 would give 26.
        int loopPoolConnectionNum = (int) Math.ceil(MAX_TOTAL_CONNECTIONS / 2.0);
        poolingConnectionManager.setDefaultMaxPerRoute(loopPoolConnectionNum); // Set the Max Connection for each Route

        return poolingConnectionManager;
    }

    @Bean
    public ConnectionKeepAliveStrategy connectionKeepAliveStrategy() {
        // Reads the Keep-Alive response header, e.g. "timeout=5, max=100" yields the element
        // timeout=5 and so 5 000 ms; without a timeout parameter it falls back to 20 000 ms. A
        // non-numeric timeout value makes Long.parseLong throw NumberFormatException.
        return (response, context) -> {
            BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                final String param = he.getName();
                final String value = he.getValue();
                // The parameter name is compared case-insensitively, and a bare "timeout" without
                // a value is skipped.
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    return Long.parseLong(value) * 1000;
                }
            }
            return DEFAULT_KEEP_ALIVE_TIME_MILLIS; // Default idle set to 20s
        };
    }

    /**
     * Longest profile: 60 s to connect, 30 s to wait for a pooled connection and 60 s of socket
     * inactivity. The bean name is the qualifier the matching RestTemplate injects.
     */
    @Bean("longTimeoutHttpClient")
    public CloseableHttpClient longTimeoutHttpClient(PoolingHttpClientConnectionManager connectionManager, ConnectionKeepAliveStrategy keepAliveStrategy) {
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(RequestTimeout.LONG.value).setConnectTimeout(ConnectTimeout.LONG.value).setSocketTimeout(SocketTimeout.LONG.value).build();
        // LaxRedirectStrategy follows redirects for more methods than the default strategy,
        // turning them into GET where the status requires it.
        return HttpClients.custom()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setKeepAliveStrategy(keepAliveStrategy)
                .setRedirectStrategy(new LaxRedirectStrategy()) // Support GET method when redirected
                .build();
    }

    /**
     * Medium profile: 15 s for all three timeouts.
     */
    @Bean("mediumTimeoutHttpClient")
    public CloseableHttpClient mediumTimeoutHttpClient(PoolingHttpClientConnectionManager connectionManager, ConnectionKeepAliveStrategy keepAliveStrategy) {
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(RequestTimeout.MEDIUM.value).setConnectTimeout(ConnectTimeout.MEDIUM.value).setSocketTimeout(SocketTimeout.MEDIUM.value).build();
        return HttpClients.custom()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setKeepAliveStrategy(keepAliveStrategy)
                .setRedirectStrategy(new LaxRedirectStrategy()) // Support GET method when redirected
                .build();
    }

    /**
     * Short profile: 10 s for all three timeouts.
     */
    @Bean("shortTimeoutHttpClient")
    public CloseableHttpClient shortTimeoutHttpClient(PoolingHttpClientConnectionManager connectionManager, ConnectionKeepAliveStrategy keepAliveStrategy) {
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(RequestTimeout.SHORT.value).setConnectTimeout(ConnectTimeout.SHORT.value).setSocketTimeout(SocketTimeout.SHORT.value).build();
        return HttpClients.custom()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setKeepAliveStrategy(keepAliveStrategy)
                .setRedirectStrategy(new LaxRedirectStrategy()) // Support GET method when redirected
                .build();
    }

    /**
     * Upload profile: the 10 minute socket timeout keeps large transfers alive, while connecting
     * still may take up to 60 s.
     */
    @Bean("fileUploadHttpClient")
    public CloseableHttpClient fileUploadHttpClient(PoolingHttpClientConnectionManager connectionManager, ConnectionKeepAliveStrategy keepAliveStrategy) {
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(RequestTimeout.FILE_UPLOAD.value).setConnectTimeout(ConnectTimeout.FILE_UPLOAD.value).setSocketTimeout(SocketTimeout.FILE_UPLOAD.value).build();
        return HttpClients.custom()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setKeepAliveStrategy(keepAliveStrategy)
                .setRedirectStrategy(new LaxRedirectStrategy()) // Support GET method when redirected
                .build();
    }

    @Bean
    public Runnable idleConnectionMonitor(final PoolingHttpClientConnectionManager connectionManager) {
        return new Runnable() {
            // Shutting down the shared manager closes the pooled connections of all four clients
            // at once.
            @PreDestroy
            public void deinit() {
                log.debug("IdleConnectionMonitor - shutting down PoolingHttpClientConnectionManager...");
                connectionManager.shutdown();
            }

            @MDCAware
            @Override
            @Scheduled(fixedDelay = 10000)
            public void run() {
                try {
                    // Check, if pooling connection manager been initialised or not
                    if (connectionManager != null) {
                        log.trace("IdleConnectionMonitor - Closing expired and idle connections...");
                        // Expired connections are those past the keep-alive duration returned by
                        // the strategy above; the next call also drops any connection left unused
                        // for 30 s.
                        connectionManager.closeExpiredConnections();
                        connectionManager.closeIdleConnections(CLOSE_IDLE_CONNECTION_WAIT_TIME_SECS, TimeUnit.SECONDS);
                    } else {
                        log.debug("IdleConnectionMonitor - Http Client Connection manager is not initialised");
                    }
                } catch (Exception e) {
                    log.error("IdleConnectionMonitor - Exception occurred. msg={}, e={}", e.getMessage(), e);
                }
            }
        };
    }

}
