package de.solretec.teamversion.edge.service.sync;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.data.model.Identity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Persistent marker covering the lifetime of a document replication.
 *
 * <h3>How it works</h3>
 * {@link #markReplicationRunning(Identity)} persists this process's token into {@link PreferencesHelper}
 * ({@link PreferencesHelper.PreferenceKey#REPLICATION_IN_PROGRESS_TOKEN}) right before a replication is
 * started.
 * {@link #markReplicationFinished()} removes it again when the replication is done.
 * If the replication is instead interrupted (e.g. the process dies) the token stays behind in preferences.
 * On the next {@link #handleMarkerFromPreviousRun(Identity)} call such a leftover token from another
 * process raises the "run full metadata recalculation" flag
 * ({@link PreferencesHelper.PreferenceKey#FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION}) again.
 */
@Service
@RequiredArgsConstructor
public class ReplicationInterruptionMarker {

	/**
	 * All state lives in preferences plus one in-memory set. The stored token is one preference
	 * value, while the set tracks routing keys.
	 */
	private static final Logger log = LoggerFactory.getLogger(ReplicationInterruptionMarker.class);

	/**
	 * Unique to this process start. A stored token that <i>isn't</i> ours must have been written by
	 * a previous process that did not finish its replication.
	 */
	protected static final String PROCESS_TOKEN = UUID.randomUUID().toString();

	/**
	 * Routing keys this process start has marked but not yet finished, so that marking the same
	 * routing key again is a no-op.
	 */
	private final Set<String> markedRoutingKeys = ConcurrentHashMap.newKeySet();

	protected final PreferencesHelper preferencesHelper;


	/**
	 * Call right before starting a document replication. Never marks for cmu users.
	 */
	public synchronized void markReplicationRunning(final Identity identity) {
		if (identity == null || identity.getUser() == null || identity.getUser().isCmuUser()) {
			return;
		}
		// A second mark for the same routing key before markReplicationFinished skips the leftover
		// check and the write. So a token stored by this process is never mistaken for a leftover.
		if (markedRoutingKeys.contains(routingKey())) {
			return;
		}

		// Before overwriting the stored token, look at what (if anything) is already there -
		// it can only have come from a run that did not clean up.
		handleMarkerFromPreviousRun(identity);

		// Written only after the leftover check, because overwriting first would erase the
		// evidence of an interrupted run.
		preferencesHelper.set(PreferencesHelper.PreferenceKey.REPLICATION_IN_PROGRESS_TOKEN, PROCESS_TOKEN);
		markedRoutingKeys.add(routingKey());
	}


	/**
	 * Call once a replication finished. Only removes the stored token if it is actually this
	 * process's own token.
	 */
	public synchronized void markReplicationFinished() {
		final String storedToken = preferencesHelper.get(PreferencesHelper.PreferenceKey.REPLICATION_IN_PROGRESS_TOKEN, String.class);
		if (PROCESS_TOKEN.equals(storedToken)) {
			preferencesHelper.unset(PreferencesHelper.PreferenceKey.REPLICATION_IN_PROGRESS_TOKEN);
		}
		// The routing key is released even when the stored token was not ours, so the next mark
		// for this key runs the leftover check again.
		markedRoutingKeys.remove(routingKey());
	}


	/**
	 * Checks whether a token from a previous process is still stored in preferences. If so, removes
	 * it and, for a non-cmu user whose initial sync is already done, raises the "recalculate all
	 * metadata" flag.
	 *
	 * @return true if a leftover token from a previous run was detected (and removed).
	 */
	public synchronized boolean handleMarkerFromPreviousRun(final Identity identity) {
		final String storedToken = preferencesHelper.get(PreferencesHelper.PreferenceKey.REPLICATION_IN_PROGRESS_TOKEN, String.class);
		// A blank value or our own token means there is no leftover. Both return false without
		// touching preferences.
		if (storedToken == null || storedToken.isBlank() || PROCESS_TOKEN.equals(storedToken)) {
			return false;
		}

		// A missing identity or user is treated like a cmu user: no flag is raised
		final boolean isCmuUser = identity == null || identity.getUser() == null || identity.getUser().isCmuUser();

		// Skipped for the first sync of a user, where INITIAL_SYNC_FOR_CURRENT_USER is still set
		final boolean isFirstSync = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class, true);
		// A missing INITIAL_SYNC_FOR_CURRENT_USER counts as a first sync through the default of
		// true, so no flag is raised then.
		if (!isCmuUser && !isFirstSync) {
			log.info("Previous replication was interrupted before completion - requesting full metadata recalculation");
			preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, true);
		}

		// Removed whether or not the flag was raised, so one leftover token is acted on at most
		// once.
		preferencesHelper.unset(PreferencesHelper.PreferenceKey.REPLICATION_IN_PROGRESS_TOKEN);

		return true;
	}


	/**
	 * Null is mapped to "" because a ConcurrentHashMap key set rejects null keys. All contexts
	 * without a routing key therefore share one entry.
	 */
	private static String routingKey() {
		final String routingKey = AppTypeContextHolder.getRoutingKey();
		return routingKey == null ? "" : routingKey;
	}
}
