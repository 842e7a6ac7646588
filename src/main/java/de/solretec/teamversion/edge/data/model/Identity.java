/*
 * Holds the credentials and context of one signed-in user: an access token, a team and a user,
 * which are required at construction and then fixed, and a locale that stays null until setLocale
 * is called. getUserDefaultLocale derives a locale from the user's language setting and falls back
 * to a default unless the app supports that language. matchesAccessToken compares an incoming
 * token string with the held token.
 */
package de.solretec.teamversion.edge.data.model;

import de.solretec.teamversion.edge.common.AppConstants;

import java.io.Serializable;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.util.Strings;

@Getter
@ToString
public class Identity implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected OAuthAccessToken oAuthAccessToken;
    protected Team team;
    protected User user;
    protected Locale locale;

    /**
     * Rejects a null for any argument, so later methods can dereference the token, team and user
     * without checks.
     */
    public Identity(OAuthAccessToken oAuthAccessToken,
                    Team team,
                    User user) {
        if (oAuthAccessToken == null ||
                team == null ||
                user == null) {
            throw new IllegalArgumentException("Missing required params");
        }
        this.oAuthAccessToken = oAuthAccessToken;
        this.team = team;
        this.user = user;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getUserDefaultLocale() {

        return getUserDefaultLocale(Locale.forLanguageTag("en"));
    }

    /**
     * Example: user language "de-DE" gives language "de", returned only if
     * AppConstants.APP_SUPPORTED_LOCALES contains "de". Otherwise, and for a blank tag,
     * defaultLocale is returned.
     */
    public Locale getUserDefaultLocale(Locale defaultLocale) {

        String userLanguageTag = Optional.ofNullable(user)
                .map(User::getLanguage)
                .orElse(null);

        // Strings.isBlank treats null, empty and whitespace-only tags alike.
        if (Strings.isBlank(userLanguageTag))
            return defaultLocale;

        Locale userLocale = Locale.forLanguageTag(userLanguageTag);

        return AppConstants.APP_SUPPORTED_LOCALES.contains(userLocale.getLanguage())
                ? userLocale
                : defaultLocale;
    }

    /**
     * Exact, case-sensitive match; a null argument always gives false.
     */
    public boolean matchesAccessToken(String accessToken) {

        return accessToken != null &&
                accessToken.equals(oAuthAccessToken.getAccessToken());
    }

}
