/*
 * Ships buffered log events from a local repository to the backend's bulk log endpoint. Each
 * scheduled run calls transport, which proceeds only while the connectivity monitor reports
 * ONLINE. It reads the oldest batch of events by eventId and posts the payloads that parse as JSON
 * and pass the level filter. The whole batch is deleted only when the post reports success.
 * forwardSingleMessage sends one already-built message to the same endpoint, bypassing the
 * repository and the filter.
 */
package de.solretec.teamversion.edge.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.data.model.entity.LoggingEventEntity;
import de.solretec.teamversion.edge.data.repository.LoggingEventRepository;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@MDCAware
public class LogTransportService {

    private static final Logger log = LoggerFactory.getLogger(LogTransportService.class);
    /**
     * Sorting ascending on this field makes each run take the oldest stored events first.
     */
    protected static final String SORT_BY_FIELD = "eventId";

    protected final LoggingEventRepository loggingEventRepository;
    protected final RestTemplate shortTimeoutRestTemplate;
    protected final ConnectivityMonitor connectivityMonitor;
    /**
     * One shared mapper is used both to parse stored payload strings and to coerce individual
     * fields in isValidPayload.
     */
    protected final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The maximum number of events read, posted and deleted per run.
     */
    @Value("${app.log.transport.bulk_size}")
    protected int bulkSize;
    @Value("${app.backend.log_bulk_url}")
    protected String logBulkUrl;


    /**
     * With a fixed delay, the next run starts the configured interval after the previous one
     * finishes, so the rate-limit sleep in postLoggingEvents pushes the following run back.
     */
    @MDCAware
    @Scheduled(fixedDelayString = "${app.log.transport.interval_ms}")
    public void run() {
        transport();
    }

    protected void transport() {
        if (connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
            return;
        }
        final List<LoggingEventEntity> loggingEvents = getLoggingEvents();
        if (loggingEvents.isEmpty()) {
            return;
        }
        // Deletion depends on success; on failure the same events stay stored and are read again
        // on the next run.
        if (postLoggingEvents(loggingEvents)) {
            removeLoggingEvents(loggingEvents);
        }
    }

    /**
     * The first page is always read because sent events are deleted, which moves the next oldest
     * to the front. With bulkSize 100 and 250 stored events, three successful runs empty the store
     * (100, 100, 50).
     */
    protected List<LoggingEventEntity> getLoggingEvents() {
        final Page<LoggingEventEntity> page = loggingEventRepository.findAll(PageRequest.of(
                0,
                bulkSize,
                Sort.by(SORT_BY_FIELD).ascending()
        ));
        return page.toList();
    }

    /**
     * Deletes every event in the batch, including those filtered out of the post, so payloads that
     * fail parsing or the filter are discarded rather than retried.
     */
    protected void removeLoggingEvents(final List<LoggingEventEntity> loggingEvents) {
        loggingEventRepository.deleteAll(loggingEvents);
    }

    protected boolean postLoggingEvents(final List<LoggingEventEntity> loggingEvents) {
        try {
            final List<Map<String, Object>> messages = loggingEvents.stream()
                    .map(LoggingEventEntity::getPayload)
                    .map(this::toMap)
                    .filter(Objects::nonNull)
                    .filter(this::isValidPayload)
                    .toList();
            // A batch with no sendable payload counts as success, so it is deleted and does not
            // hold up later events.
            if (messages.isEmpty()) {
                return true;
            }
            final HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            final RequestEntity<?> requestEntity = RequestEntity
                    .post(logBulkUrl)
                    .headers(headers)
                    .body(Map.of("messages", messages));
            final ResponseEntity<Map<String, Object>> postLoggingEventsResponse = shortTimeoutRestTemplate.exchange(
                    requestEntity,
                    new ParameterizedTypeReference<>() {}
            );
            // Only a status equal to OK counts as success; any other status returns false and
            // keeps the events.
            if (postLoggingEventsResponse.getStatusCode() == HttpStatus.OK) {
                if(log.isDebugEnabled()) {
                    System.out.println("Posted " + messages.size() + " logging event messages");
                }
                return true;
            } else {
                System.out.println("Problem posting logging events: " + postLoggingEventsResponse);
                return false;
            }
        } catch (final HttpClientErrorException.TooManyRequests e) {
            // On a too-many-requests response the calling thread sleeps 300000 ms (five minutes)
            // and then returns false, so the batch is kept for a later run.
            System.out.println("TooManyRequests error posting logging events. Sleep 5 minutes: " + e.getMessage());
            try {
                Thread.sleep(300000);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
            return false;
        } catch (final Exception e) {
            System.out.println("Error posting logging events: " + e.getMessage());
            return false;
        }
    }

    /**
     * Wraps one message in a messages list, the same shape as a batch of one, with no payload
     * filtering. Returns true only for an OK status; any exception yields false.
     */
    public boolean forwardSingleMessage(final Map<String, Object> message) {
        try {
            final HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            final RequestEntity<?> requestEntity = RequestEntity
                    .post(logBulkUrl)
                    .headers(headers)
                    .body(Map.of("messages", List.of(message)));
            final ResponseEntity<Map<String, Object>> postResponse = shortTimeoutRestTemplate.exchange(
                    requestEntity,
                    new ParameterizedTypeReference<>() {}
            );
            return postResponse.getStatusCode() == HttpStatus.OK;
        } catch (final Exception e) {
            System.out.println("Error forwarding single logging message: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns null for text that cannot be read as a JSON object, and the stream in
     * postLoggingEvents then drops it.
     */
    protected Map<String, Object> toMap(final String value) {
        try {
            return objectMapper.readValue(value, new TypeReference<>() {});
        } catch (final IOException e) {
            System.out.println("Problem mapping Json value: " + value + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts error or warning events with a non-blank message, and info events whose content.type
     * is PAGE_VIEW or whose content.feature is partialSync or appTypeMigration. Missing content
     * becomes an empty map, so {"level":"info","message":"x"} is rejected while
     * {"level":"warning","message":"x"} passes. Level and type matching is case-sensitive.
     */
    protected boolean isValidPayload(final Map<String, Object> payload) {
        final List<String> validLevels = List.of("error", "warning");
        final String message = objectMapper.convertValue(payload.get("message"), String.class);
        final String level = objectMapper.convertValue(payload.get("level"), String.class);
        final Map<String, Object> content = Objects.requireNonNullElse(
                objectMapper.convertValue(payload.get("content"), new TypeReference<Map<String, Object>>() {}), Map.of());
        final String type = objectMapper.convertValue(content.get("type"), String.class);
        final List<String> infoForwardedFeatures = List.of("partialSync", "appTypeMigration");
        boolean isInfoForwardedFeatureLog = false;
        if(content.containsKey("feature")) {
            final String feature = objectMapper.convertValue(content.get("feature"), String.class);
            isInfoForwardedFeatureLog = infoForwardedFeatures.contains(feature);
        }
        return (Strings.isNotBlank(message) && validLevels.contains(level))
                || (Objects.equals(level, "info") && Objects.equals(type, "PAGE_VIEW"))
                || (Objects.equals(level, "info") && isInfoForwardedFeatureLog);
    }

    public LogTransportService(final LoggingEventRepository loggingEventRepository, final RestTemplate shortTimeoutRestTemplate, final ConnectivityMonitor connectivityMonitor) {
        this.loggingEventRepository = loggingEventRepository;
        this.shortTimeoutRestTemplate = shortTimeoutRestTemplate;
        this.connectivityMonitor = connectivityMonitor;
    }
}
