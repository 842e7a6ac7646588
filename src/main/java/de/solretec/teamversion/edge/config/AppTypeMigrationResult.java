package de.solretec.teamversion.edge.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result object describing the outcome of the automatic appType structure migration at startup.
 *
 * <p>{@link #toGraylogMessage()} builds the Graylog message map ({@code message},
 * {@code level}, {@code content}) for the outcome.</p>
 */
public class AppTypeMigrationResult {

    /**
     * The status decides the log level in toGraylogMessage: only PENDING_DECISION is reported as a
     * warning.
     */
    public enum Status {
        /** Structure was migrated. */
        MIGRATED,
        /** No migration was needed. */
        NOT_NEEDED,
        /** Migration needs an administrator decision. */
        PENDING_DECISION
    }

    private final Status status;
    private final String appType;
    private final String reason;
    private final String errorMessage;
    /**
     * The only mutable field. It stays 0 until withDurationMs is called.
     */
    private long durationMs;

    private AppTypeMigrationResult(Status status, String appType, String reason, String errorMessage) {
        this.status = status;
        this.appType = appType;
        this.reason = reason;
        this.errorMessage = errorMessage;
    }

    /** Structure migrated successfully. */
    public static AppTypeMigrationResult migrated(String appType, String reason) {
        return new AppTypeMigrationResult(Status.MIGRATED, appType, reason, null);
    }

    /** No migration needed. */
    public static AppTypeMigrationResult notNeeded(String reason) {
        // These outcomes carry no appType, so the map omits the appType entry and the message text
        // shows "appType=null".
        return new AppTypeMigrationResult(Status.NOT_NEEDED, null, reason, null);
    }

    /** Administrator decision required. */
    public static AppTypeMigrationResult pendingDecision(String reason) {
        return new AppTypeMigrationResult(Status.PENDING_DECISION, null, reason, null);
    }

    /** Administrator decision required, with the error that caused it. */
    public static AppTypeMigrationResult pendingDecision(String reason, String errorMessage) {
        return new AppTypeMigrationResult(Status.PENDING_DECISION, null, reason, errorMessage);
    }

    /**
     * Mutates this instance and returns it for chaining. It does not create a copy.
     */
    public AppTypeMigrationResult withDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public Status getStatus() { return status; }
    public String getAppType() { return appType; }
    public String getReason() { return reason; }
    public String getErrorMessage() { return errorMessage; }
    public long getDurationMs() { return durationMs; }

    /**
     * Builds the Graylog message map for a migration outcome.
     *
     * @return a map with the entries {@code message}, {@code level} and {@code content}
     */
    public Map<String, Object> toGraylogMessage() {
        // LinkedHashMap keeps insertion order: feature, status and durationMs always come first,
        // and optional entries follow only when non-null.
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("feature", "appTypeMigration");
        content.put("status", status.name());
        content.put("durationMs", durationMs);
        if (appType != null) {
            content.put("appType", appType);
        }
        if (reason != null) {
            content.put("reason", reason);
        }
        if (errorMessage != null) {
            content.put("error", errorMessage);
        }

        Map<String, Object> message = new LinkedHashMap<>();
        message.put("message", String.format("AppType structure migration outcome: %s (appType=%s)", status, appType));
        // Pending decisions are reported as warnings, all other outcomes as info.
        message.put("level", status == Status.PENDING_DECISION ? "warning" : "info");
        message.put("content", content);
        return message;
    }

    @Override
    public String toString() {
        return "AppTypeMigrationResult{"
            + status
            + (appType != null ? ", appType=" + appType : "")
            + (reason != null ? ", reason=" + reason : "")
            + (errorMessage != null ? ", error=" + errorMessage : "")
            + ", durationMs=" + durationMs
            + "}";
    }
}
