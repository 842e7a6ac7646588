/*
 * Logo helpers where presence means a non-null logo, and removal clears it while returning the
 * previous value.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

public interface HasLogoAttachment {

	LogoAttachment getLogo();

	void setLogo(LogoAttachment logo);

	default boolean hasLogo() {
		return getLogo() != null;
	}

	default LogoAttachment removeLogo() {
		LogoAttachment logo = getLogo();
		setLogo(null);
		return logo;
	}

}
