/*
 * Reports whether spring.profiles.active is exactly "development"; a list such as
 * "development,local" does not match.
 */
package de.solretec.teamversion.edge.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentUtil {

    @Value("${spring.profiles.active}")
    private String profile;

    public boolean isDevelopment() {
        return "development".equals(profile);
    }
}
