/*
 * Describes one dispatched background job as a JSON payload: its name, total and processed
 * document counts, and a completion flag. Jackson binds each one to a snake_case key on both the
 * field and the setter. Lombok generates toString and equals/hashCode over all four fields.
 */
package de.solretec.teamversion.edge.controller.websocket.response.backgroundjob;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class BackgroundLastDispatchedJob {

    @JsonProperty("name")
    private String name;

    @JsonProperty("total_documents")
    private Integer totalDocuments;

    @JsonProperty("processed_documents")
    private Integer processedDocuments;

    @JsonProperty("completed")
    private Boolean completed;

    public String getName() {
        return name;
    }

    public Integer getTotalDocuments() {
        return totalDocuments;
    }

    public Integer getProcessedDocuments() {
        return processedDocuments;
    }

    public Boolean getCompleted() {
        return completed;
    }

    @JsonProperty("name")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("total_documents")
    public void setTotalDocuments(final Integer totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    @JsonProperty("processed_documents")
    public void setProcessedDocuments(final Integer processedDocuments) {
        this.processedDocuments = processedDocuments;
    }

    @JsonProperty("completed")
    public void setCompleted(final Boolean completed) {
        this.completed = completed;
    }
}
