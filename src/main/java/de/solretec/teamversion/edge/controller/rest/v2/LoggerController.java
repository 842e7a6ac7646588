/*
 * Accepts log events posted by clients, either one event on /api/v2/log or a batch on
 * /api/v2/log-bulk. Each event goes through LoggingEventMapper into a LoggingEventEntity, and the
 * result is saved with LoggingEventRepository. Events that the mapper turns into null are dropped
 * without comment, and both endpoints return the same fixed success payload whatever was stored.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.request.LoggingEventBulkStoreRequest;
import de.solretec.teamversion.edge.data.mapper.LoggingEventMapper;
import de.solretec.teamversion.edge.data.model.entity.LoggingEventEntity;
import de.solretec.teamversion.edge.data.repository.LoggingEventRepository;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/api/v2")
@RequiredArgsConstructor
public class LoggerController extends AbstractRestController {
    
    private static final Logger log = LoggerFactory.getLogger(LoggerController.class);
    
    protected final LoggingEventRepository loggingEventRepository;
    
    @PostMapping("/log")
    public ResponseEntity<?> store(@Valid @RequestBody LoggingEventBulkStoreRequest.LoggingEventStoreRequest storeRequest) {
        // The mapper may return null for an event; that event is skipped, yet the caller still
        // gets the success response.
        LoggingEventEntity entity = LoggingEventMapper.toEntity(storeRequest);
        
        if (entity != null) {
            loggingEventRepository.save(entity);
        }
        
        return makeSuccessResponse();
    }
    
    @PostMapping("/log-bulk")
    public ResponseEntity<?> storeMany(@Valid @RequestBody LoggingEventBulkStoreRequest storeRequest) {
        // Maps each message and drops the nulls, so 3 messages of which one maps to null give a
        // list of 2; Stream.toList returns an unmodifiable list.
        List<LoggingEventEntity> entities = storeRequest.getMessages().stream().map(LoggingEventMapper::toEntity).filter(Objects::nonNull).toList();
        
        // Skips the repository call when every message was dropped or the batch was empty.
        if (!entities.isEmpty()) {
            loggingEventRepository.saveAll(entities);
        }
        
        return makeSuccessResponse();
    }
    
    protected ResponseEntity<?> makeSuccessResponse() {
        // Map.of builds an immutable payload with an empty data list and code 0, identical for
        // both endpoints.
        Map<String, Object> payload = Map.of("data", List.of(), "message", "log_messages_received", "code", 0, "description", "Log messages received");
        return new ResponseEntity<>(payload, HttpStatus.OK);
    }
}
