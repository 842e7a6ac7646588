/*
 * Returns the app version, preferring a non-blank value stored in preferences and otherwise
 * falling back to the app.version application property. A failure while reading the preference is
 * logged at debug level and handled like a missing value.
 */
package de.solretec.teamversion.edge.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AppVersionProvider {

    private static final Logger log = LoggerFactory.getLogger(AppVersionProvider.class);

    protected final PreferencesHelper preferencesHelper;

    public String getAppVersion() {
        try {
            String storedVersion = preferencesHelper.get(PreferencesHelper.PreferenceKey.APP_VERSION, String.class);
            if (storedVersion != null && !storedVersion.isBlank()) {
                return storedVersion;
            }
        } catch (Exception e) {
            log.debug("Could not read the stored app version: {}", e.getMessage());
        }
        return Utils.getAppProperty("app.version");
    }

    public AppVersionProvider(final PreferencesHelper preferencesHelper) {
        this.preferencesHelper = preferencesHelper;
    }
}
