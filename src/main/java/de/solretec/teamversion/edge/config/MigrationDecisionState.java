package de.solretec.teamversion.edge.config;

/**
 * Holds whether the legacy single-db migration is currently pending user confirmation.
 * Volatile because the flag may be read and written from different threads.
 */
public class MigrationDecisionState {

    /** Routing key used while the decision is pending. */
    public static final String PENDING_ROUTING_KEY = "pending";

    /**
     * Starts false, so readers see "not pending" until setPending(true) is called.
     */
    private static volatile boolean pending = false;

    public static void setPending(boolean value) {
        pending = value;
    }

    /**
     * @return true while the legacy single-db migration is pending user confirmation.
     */
    public static boolean isPending() {
        return pending;
    }
}
