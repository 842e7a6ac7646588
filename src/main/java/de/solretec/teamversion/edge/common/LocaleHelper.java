/*
 * Looks up the APP_LOCALE preference as a Locale through PreferencesHelper, passing the caller's
 * locale as the default.
 */
package de.solretec.teamversion.edge.common;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LocaleHelper {
    
    private final static Logger log = LoggerFactory.getLogger(LocaleHelper.class);

    protected final PreferencesHelper preferencesHelper;

    public Locale getLocale(final Locale locale) {
        return preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_LOCALE, Locale.class, locale);
    }

    public LocaleHelper(final PreferencesHelper preferencesHelper) {
        this.preferencesHelper = preferencesHelper;
    }
}
