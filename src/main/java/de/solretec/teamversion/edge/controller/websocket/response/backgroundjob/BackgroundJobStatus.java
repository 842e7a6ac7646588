/*
 * Holds a background-job status that is read or written as JSON, mapping the snake_case keys
 * active_jobs and last_dispatched_job to a Boolean flag and a nested BackgroundLastDispatchedJob;
 * Lombok supplies toString and field-based equals and hashCode.
 */
package de.solretec.teamversion.edge.controller.websocket.response.backgroundjob;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class BackgroundJobStatus {

    @JsonProperty("active_jobs")
    private Boolean activeJobs;

    @JsonProperty("last_dispatched_job")
    private BackgroundLastDispatchedJob lastDispatchedJob;

    public Boolean getActiveJobs() {
        return activeJobs;
    }

    public BackgroundLastDispatchedJob getLastDispatchedJob() {
        return lastDispatchedJob;
    }

    @JsonProperty("active_jobs")
    public void setActiveJobs(final Boolean activeJobs) {
        this.activeJobs = activeJobs;
    }

    @JsonProperty("last_dispatched_job")
    public void setLastDispatchedJob(final BackgroundLastDispatchedJob lastDispatchedJob) {
        this.lastDispatchedJob = lastDispatchedJob;
    }
}
