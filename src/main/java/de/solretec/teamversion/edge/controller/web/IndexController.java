/*
 * Serves the start page and acts as the application's error fallback. index builds the "index"
 * view, picking a two-letter language from the locale query parameter or, failing that, from the
 * browser locale via LocaleHelper, and records the chosen locale and any appVersion parameter
 * through PreferencesHelper. handleError receives requests routed to /error, logs the URI that
 * failed and forwards to / so the user lands on the index page rather than an error page. The
 * static-file routes come from AbstractWebController.
 */
package de.solretec.teamversion.edge.controller.web;

import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.web.base.AbstractWebController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@MDCAware
@Controller
@UserAgentRestricted
public class IndexController extends AbstractWebController implements ErrorController {

    private final static Logger log = LoggerFactory.getLogger(IndexController.class);

    protected final PreferencesHelper preferencesHelper;
    protected final LocaleHelper localeHelper;


    @RequestMapping("/")
    public ModelAndView index(HttpServletRequest request, @RequestParam Map<String, String> params) {
        ModelAndView mv = new ModelAndView("index");

        // Starts empty so that the check below can fall back to "en" when neither the query parameter nor
        // the browser locale yields a language.
        String locale = "";

        // Only a well-formed query value is written to APP_LOCALE; the browser-locale fallbacks
        // below leave the stored preference untouched.
        if (params != null && !params.isEmpty() && params.containsKey("locale")) {
            String rawLocale = params.get("locale");
            // Valid locale = at least 2 leading letters. Trailing characters are tolerated
            // by taking only the first two.
            if (rawLocale != null && rawLocale.length() >= 2
                    && Character.isLetter(rawLocale.charAt(0))
                    && Character.isLetter(rawLocale.charAt(1))) {
                // Example: 'DE' gives 'de', and 'deappVersion=2' gives 'de' and triggers the
                // warning below.
                locale = rawLocale.substring(0, 2).toLowerCase();
                if (rawLocale.length() > 2) {
                    log.warn("Locale query param '{}' has trailing characters; using '{}'. "
                            + "Likely a missing '&' separator in the caller's URL.", rawLocale, locale);
                }
                preferencesHelper.set(PreferencesHelper.PreferenceKey.APP_LOCALE, locale);
            } else {
                log.warn("Locale query param '{}' is malformed; falling back to browser locale", rawLocale);
                locale = localeHelper.getLocale(request.getLocale()).getLanguage();
            }
        } else {
            locale = localeHelper.getLocale(request.getLocale()).getLanguage();
        }

        mv.addObject("locale", !locale.isEmpty() ? locale : "en");

        if (params != null && !params.isEmpty() && params.containsKey("appVersion")) {
            // The value is stored as received, without any check, and only when the key is present
            // in the query.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.APP_VERSION, params.get("appVersion"));
        }

        return mv;
    }

    @RequestMapping("/error")
    public String handleError(HttpServletRequest request) {
        // The servlet container sets this attribute when it dispatches an error; when /error is
        // requested directly it can be null, which the log then shows.
        Object uri = request.getAttribute("javax.servlet.error.request_uri");
        log.warn("Could not serve path: {} - redirecting to index...", uri);
        // A forward rather than a redirect keeps the original URL in the browser while index
        // renders the page.
        return "forward:/";
    }

    public IndexController(final PreferencesHelper preferencesHelper, final LocaleHelper localeHelper) {
        this.preferencesHelper = preferencesHelper;
        this.localeHelper = localeHelper;
    }
}
