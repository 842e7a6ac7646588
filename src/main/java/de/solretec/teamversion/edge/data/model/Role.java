/*
 * Maps each role constant to a fixed string in its public value field, also returned by the
 * Lombok-generated getValue(); the constant name itself is not that string.
 */
package de.solretec.teamversion.edge.data.model;

import lombok.Getter;

@Getter
public enum Role {

    NO_ROLE(""),
    CURRENT_MOBILE_USER("current-mobile-user"),
    TEAM_CUSTOMER("team-customer"),
    TEAM_ADMIN("team-admin"),
    TEAM_LEADER("team-leader"),
    TEAM_INSPECTOR ("team-inspector"),
    TEAM_INSPECTOR_EXTENDED ("team-inspector-extended"),
    SUPPORT_USER("support-user");

    public final String value;

    Role(final String value) {
        this.value = value;
    }
}
