/*
 * Sends a delete-file request to the backend for a given identity and, on success, signals
 * websocket subscribers on /topic/reduce-jobs-left. delete validates the params, copies them into
 * the request type, and posts it with the identity's bearer token. Every failure is logged and
 * rethrown unchanged, so the signal goes out only after the post returned a response that passed
 * validation.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.job.params.RemoteDeleteFileParams;
import de.solretec.teamversion.edge.service.request.DeleteFileRemoteRequest;
import de.solretec.teamversion.edge.service.response.DeletedFileRemoteResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class RemoteDeleteFileService {

    protected final ValidatorHelper validator;
    protected final RestTemplate shortTimeoutRestTemplate;

    @Value("${app.backend.delete_files_url}")
    protected String deleteFilesUrl;

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    public void delete(RemoteDeleteFileParams params, Identity identity) {
        // Params are validated before conversion; the identity must carry an OAuth access token.
        validator.validate(params);
        postDeleteFileRequest(toRequest(params), identity.getOAuthAccessToken().getAccessToken());
    }

    protected void postDeleteFileRequest(DeleteFileRemoteRequest requestParams, String accessToken) {
        // The copied request is validated on its own, separately from the params it came from.
        validator.validate(requestParams);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Declared outside the try so the ValidationException handler can include the received
        // response in its log line.
        DeletedFileRemoteResponse response = null;

        try {
            RequestEntity<?> request = RequestEntity.post(deleteFilesUrl)
                    .headers(headers)
                    .body(requestParams);

            response = shortTimeoutRestTemplate.exchange(request, DeletedFileRemoteResponse.class).getBody();
            validator.validate(response);
            log.info("Deleted file: {} - {}", requestParams, response);
        } catch (HttpConnectivityException e) {
            log.error("Connectivity issue when posting delete file request: {}", e.getMessage());
            throw e;
        } catch (ValidationException e) {
            log.error("Could not validate: {} - {}", response, e.getMessage());
            throw e;
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            log.error("Could not post delete file request: {}", e.getMessage());
            throw e;
        } catch (ResourceAccessException rae) {
            log.error("Resource access exception: {}", rae.getMessage(), rae);
            throw rae;
        } catch (Exception e) {
            log.error("Error posting delete file request: {}", e.getMessage(), e);
            throw e;
        }

        // Reached only when no exception was thrown; the empty payload serves purely as a signal.
        wsMessaging.convertAndSend("/topic/reduce-jobs-left", "");
    }

    protected DeleteFileRemoteRequest toRequest(RemoteDeleteFileParams params) {
        DeleteFileRemoteRequest request = new DeleteFileRemoteRequest();
        // Copies properties whose names and types match; anything without a counterpart keeps the
        // request's default value.
        BeanUtils.copyProperties(params, request);

        return request;
    }
}
