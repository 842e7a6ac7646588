package de.solretec.teamversion.edge.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder for the current appType, shared by all threads.
 * Must be set before any JPA/DataSource operations are attempted.
 */
public class AppTypeContextHolder {

    private static final Logger log = LoggerFactory.getLogger(AppTypeContextHolder.class);

    /** Fallback appType used when no valid appType can be resolved (null or blank). */
    public static final String FALLBACK_APP_TYPE = "team";

    /**
     * volatile makes a value set by one thread visible to all others without locking. It starts at
     * the fallback, so routing never reads null.
     */
    private static volatile String currentAppType = FALLBACK_APP_TYPE;

    public static void setAppType(String appType) {
        if (appType == null || appType.isBlank()) {
            log.warn("AppTypeContextHolder: attempted to set null/blank appType, keeping current value '{}'", currentAppType);
            return;
        }
        log.info("AppTypeContextHolder: setting appType to '{}'", appType);
        // Stored lower-cased and trimmed, so " Team " becomes "team" and matches the routing key
        // and folder name. The log line above prints the raw input.
        currentAppType = appType.toLowerCase().trim();
    }

    public static String getAppType() {
        return currentAppType;
    }

    public static String getRoutingKey() {
        // The appType is also the name of its folder in the h2 path
        return currentAppType;
    }

}
