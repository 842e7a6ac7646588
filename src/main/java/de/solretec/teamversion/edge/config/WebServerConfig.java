/*
 * Provides the primary ServerProperties bean with an SSL section whose key password comes from a
 * constant, and publishes the same constant as the key store password through a JVM system
 * property.
 */
package de.solretec.teamversion.edge.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.server.Ssl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class WebServerConfig {

    private static final Logger log = LoggerFactory.getLogger(WebServerConfig.class);

    protected static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";

    @Bean
    @Primary
    public ServerProperties serverProperties() {
        ServerProperties serverProperties = new ServerProperties();

        // the key password and the key store password are set to the same value
        Ssl ssl = new Ssl();
        ssl.setKeyPassword(KEYSTORE_PASSWORD);
        // The key store password is set as a JVM-wide system property, so every later property
        // lookup in the process can see it, not only this bean.
        System.setProperty("server.ssl.key-store-password",KEYSTORE_PASSWORD);
        serverProperties.setSsl(ssl);

        return serverProperties;
    }
}
