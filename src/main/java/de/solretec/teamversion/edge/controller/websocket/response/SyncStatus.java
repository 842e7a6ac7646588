/*
 * A websocket payload for sync progress. Every field is boxed or a reference, so an unset field
 * stays null and is omitted. A sender can therefore fill only what changed. The state enum is
 * written by constant name.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Progress of a sync. Partial updates carry only the fields set, so unset fields are left out.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncStatus {

    SyncStatusState state;

    /**
     * An Integer, not a boolean, and no range is enforced here.
     */
    Integer running;

    @JsonProperty("helper_message")
    String helperMessage;

    @JsonProperty("sync_error")
    SyncError syncError;

    @JsonProperty("jobs_left")
    Integer jobsLeft;

    /**
     * Nothing checks that the current step stays at or below maxSteps; the same holds for the
     * progress pair.
     */
    @JsonProperty("current_step")
    Integer currentStep;

    @JsonProperty("max_steps")
    Integer maxSteps;

    @JsonProperty("current_progress")
    Long currentProgress;

    @JsonProperty("max_progress")
    Long maxProgress;

    @JsonProperty("couchbase_replicator_activity_level")
    String couchbaseReplicatorActivityLevel;

    @JsonProperty("processing_documents")
    Integer processingDocuments;

    /**
     * Only the day count travels here; the reminder decision is sent separately in
     * remindUserToSync.
     */
    @JsonProperty("days_since_last_sync")
    Integer daysSinceLastSync;

    @JsonProperty("remind_user_to_sync")
    Boolean remindUserToSync;

    /**
     * Constant names are the wire values.
     */
    public enum SyncStatusState {
        SYNCING_DOCUMENTS,
        SYNCING_DOCUMENTS_ABORTED_BY_USER,
        PROCESSING_DOCUMENTS,
        REMOTE_UPLOAD_FILES,
        REMOTE_UPLOAD_FILES_ABORTED_BY_USER,
        REMOTE_DELETE_FILES,
        REMOTE_DELETE_FILES_ABORTED_BY_USER,
        PRELOADING_FILES,
        PRELOADING_FILES_DONE,
        PRELOADING_FILES_ABORTED_BY_USER,
        IMPORTING_SAMPLE_DATA,
        SYNC_ABORTED
    }
}
