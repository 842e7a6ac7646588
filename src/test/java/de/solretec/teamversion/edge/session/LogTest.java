/*
 * Verifies log handling end to end. Client entries are posted singly or in bulk, and warnings the
 * program logs itself are stored as logging events. The transport service then ships these events
 * and removes them locally. Shipped entries are read back from logs.jsonl under CLOUD_DIR. find
 * searches every stored payload for a marker text, and shipUntilGone drives the transport directly
 * instead of waiting for its schedule.
 */
package de.solretec.teamversion.edge.session;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.data.model.entity.LoggingEventEntity;
import de.solretec.teamversion.edge.data.repository.LoggingEventRepository;
import de.solretec.teamversion.edge.service.LogTransportService;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Client logs are stored, the program's own warnings land in logging_events, and both are shipped. */
class LogTest extends AbstractApiTest {

    @Autowired
    LoggingEventRepository loggingEventRepository;

    @Autowired
    LogTransportService logTransportService;

    private Optional<LoggingEventEntity> find(String text) {
        // Scans all stored events and returns the first whose payload contains the text, or empty
        // when none does.
        return loggingEventRepository.findAll().stream().filter(e -> e.getPayload().contains(text)).findFirst();
    }

    /** Runs the scheduled transport until the event is gone locally (each run ships the oldest batch). */
    private void shipUntilGone(String text) {
        // At most 500 runs, so the loop ends even if the event is never shipped; the assertion
        // below then fails the test.
        for (int i = 0; i < 500 && find(text).isPresent(); i++) {
            logTransportService.run();
        }
        assertThat(find(text)).isEmpty();
    }

    private String shippedLogs() throws Exception {
        Path logs = CLOUD_DIR.resolve("logs.jsonl");
        // Empty when nothing has been shipped yet, so the contains checks fail instead of
        // throwing.
        return Files.exists(logs) ? Files.readString(logs) : "";
    }

    @Test
    void clientLogsAreStoredAndShipped() throws Exception {
        signInAdmin();
        assertThat(call(HttpMethod.POST, "/api/v2/log", null,
                Map.of("level", "error", "message", "client-single-error", "content", Map.of("type", "UI")))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, "/api/v2/log-bulk", null, Map.of("messages", List.of(
                Map.of("level", "warning", "message", "client-bulk-warning", "content", Map.of("type", "UI")),
                Map.of("level", "info", "message", "client-bulk-info", "content", Map.of("type", "UI")))))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(find("client-single-error")).isPresent();
        assertThat(find("client-bulk-info")).isPresent();

        shipUntilGone("client-bulk-info");
        // The single error was stored before the bulk entries, so it is gone once the later info
        // entry is.
        assertThat(find("client-single-error")).isEmpty();
        // The error and the warning reach logs.jsonl, while the info entry does not, although it
        // was removed locally.
        assertThat(shippedLogs()).contains("client-single-error", "client-bulk-warning").doesNotContain("client-bulk-info");
    }

    @Test
    void programWarningLandsInLoggingEventsWithContentAndIsShipped() throws Exception {
        signInAdmin();
        // IndexController warns about a malformed locale
        call(HttpMethod.GET, "/?locale=1x-warning-marker", null, null);
        // The marker only reaches the logs through the program's own warning, so finding it proves
        // the warning was stored.
        LoggingEventEntity event = find("1x-warning-marker").orElseThrow();
        // The payload is JSON text with a level field and an object-valued content field.
        JsonNode payload = JSON.readTree(event.getPayload());
        assertThat(payload.get("level").asText()).isEqualTo("warning");
        assertThat(payload.get("content").isObject()).isTrue();

        shipUntilGone("1x-warning-marker");
        assertThat(shippedLogs()).contains("1x-warning-marker");
    }
}
