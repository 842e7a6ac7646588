/*
 * Records a user's id, name and email together with the moment they were detached as an inspector,
 * producing a PreviousInspector entry.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.PreviousInspector;

import java.time.Instant;

public final class PreviousInspectorMapper {

	/**
	 * The user must be non-null; detachedAt is stored as given, including null.
	 */
	public static PreviousInspector from(final User user, final Instant detachedAt) {

		final PreviousInspector previousInspector = new PreviousInspector();

		previousInspector.setId(user.getId());
		previousInspector.setFirstName(user.getFirstName());
		previousInspector.setLastName(user.getLastName());
		previousInspector.setEmail(user.getEmail());
		previousInspector.setDetachedAt(detachedAt);

		return previousInspector;

	}

	private PreviousInspectorMapper() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
