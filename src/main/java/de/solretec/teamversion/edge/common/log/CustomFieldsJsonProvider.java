/*
 * Logstash Logback JSON provider that stamps every log event with app and device details plus,
 * when available, the current team and user. Device and app values are read once when the provider
 * is constructed and reused for every event. Team, user and the stored app version are looked up
 * from the Spring context on each event. Each context lookup is wrapped so that a failure leaves
 * the field out or keeps the packaged version instead of breaking logging.
 */
package de.solretec.teamversion.edge.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonGenerator;

import de.solretec.teamversion.edge.common.ApplicationContextProvider;
import de.solretec.teamversion.edge.common.NetworkUtils;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.IdentityService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.logstash.logback.composite.AbstractFieldJsonProvider;
import net.logstash.logback.composite.JsonWritingUtils;

public class CustomFieldsJsonProvider extends AbstractFieldJsonProvider<ILoggingEvent> {

    /**
     * Keys are matched as substrings of the lowercased os.name; Map.of gives no iteration order,
     * so which entry is returned is not fixed if several keys matched one name.
     */
    protected final Map<String, String> osMapping = Map.of(
            "mac", "macOS",
            "win", "Windows",
            "lin", "Linux"
    );

    /**
     * Field initialisers run in declaration order during construction, so osMapping must stay
     * declared above deviceOs, whose initialiser calls resolveOs.
     */
    protected final String appName = Utils.getAppProperty("app.name");
    protected final String appVersion = Utils.getAppProperty("app.version");
    protected final String appLanguage = System.getProperty("user.language");
    protected final String deviceOs = resolveOs(System.getProperty("os.name"));
    protected final String deviceOsVersion = System.getProperty("os.version");
    protected final String deviceOsArch = System.getProperty("os.arch");
    protected final String deviceMac = getLocalHostMAC();
    protected final String devicePlatform = "desktop";

    /**
     * Returns null for a null name or one matching no key, e.g. 'Mac OS X' lowercases to 'mac os
     * x', contains 'mac', and maps to 'macOS'.
     */
    protected String resolveOs(final String value) {
        return Optional.ofNullable(value)
                .map(String::toLowerCase)
                .map(v -> {
                    for (final var key : osMapping.keySet()) {
                        if (v.contains(key)) {
                            return osMapping.get(key);
                        }
                    }

                    return null;
                })
                .orElse(null);
    }

    /**
     * Any failure is printed to standard output and yields null, so building the provider does not
     * fail because of it.
     */
    protected String getLocalHostMAC() {
        try {
            return NetworkUtils.getAddress("mac");
        } catch (final Exception e) {
            System.out.println("Unable to resolve localhost MAC: " + e.getMessage());
        }

        return null;
    }

    @Override
    public void writeTo(final JsonGenerator generator, final ILoggingEvent event) throws IOException {
        final Map<String, String> properties = new HashMap<>();
        properties.put("app", this.appName);
        properties.put("app_version", this.appVersion);
        properties.put("app_language", this.appLanguage);
        properties.put("device_platform", this.devicePlatform);
        properties.put("device_os", this.deviceOs);
        properties.put("device_os_version", this.deviceOsVersion);
        properties.put("device_os_arch", this.deviceOsArch);
        properties.put("device_mac", this.deviceMac);

        // Skipped while no Spring context is available; team_id and event_user_email are each
        // added only when every link of their identity chain is non-null.
        try {
            if (ApplicationContextProvider.isContextAvailable()) {
                final IdentityService identityService = ApplicationContextProvider.getBean(IdentityService.class);
                if (identityService != null) {
                    final Identity identity = identityService.getCurrentIdentityWithoutLoading();

                    // team context
                    if (identity != null && identity.getTeam() != null && identity.getTeam().getId() != null) {
                        properties.put("team_id", identity.getTeam().getId().toString());
                    }

                    // user context (if possible)
                    if (identity != null && identity.getUser() != null && identity.getUser().getEmail() != null) {
                        properties.put("event_user_email", identity.getUser().getEmail());
                    }
                }
            }
        } catch (final Exception ignored) {
        }

        // Starts from the packaged version, so when no stored version can be read the earlier
        // app_version entry is overwritten with the same value.
        var appVersionValue = this.appVersion;
        try {
            final var preferencesHelper = ApplicationContextProvider.getBean(PreferencesHelper.class);
            if (preferencesHelper != null) {
                final var storedVersion = preferencesHelper.get(PreferencesHelper.PreferenceKey.APP_VERSION, String.class);
                if (storedVersion != null) {
                    // a stored version takes precedence over the packaged one
                    appVersionValue = storedVersion;
                }
            }
        } catch (final Exception ignored) {
        }
        properties.put("app_version", appVersionValue);

        // Log properties.
        JsonWritingUtils.writeMapEntries(generator, properties);
    }

}
