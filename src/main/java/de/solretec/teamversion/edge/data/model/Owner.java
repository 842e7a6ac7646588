/*
 * Names the owner of an uploaded file as an id, a display name and a kind, built through the two
 * from factories. With an inspector, the user's id and joined first and last name are used;
 * otherwise the team's id and name are used. The kind's value gives "team" or "user" as text.
 */
package de.solretec.teamversion.edge.data.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Who owns an uploaded file: the inspector when there is one, otherwise the team.
 */
@Getter
@ToString
@AllArgsConstructor
public class Owner {

    protected final Long id;
    protected final String name;
    protected final Type type;

    public static Owner from(final Team team) {
        return new Owner(team.getId(), team.getName(), Type.TEAM);
    }

    /**
     * A null inspector gives the team as owner.
     */
    public static Owner from(final User inspector, final Team team) {
        if (inspector == null) {
            return from(team);
        }
        return new Owner(inspector.getId(), inspector.getName(), Type.USER);
    }

    public enum Type {
        TEAM("team"),
        USER("user");

        public final String value;

        public String getValue() {
            return value;
        }

        Type(final String value) {
            this.value = value;
        }
    }
}
