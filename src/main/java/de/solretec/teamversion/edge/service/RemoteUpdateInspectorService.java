/*
 * Changes or clears the inspector assigned to a remote inspection. It sends the inspector id as a
 * JSON body to a backend URL taken from configuration, with the identity's bearer token and locale
 * as headers. updateInspector only builds the body map. postUpdateInspectorRequest validates that
 * map, puts the inspection id into the URL path, sends the request through the long-timeout
 * RestTemplate and turns the outcome into a response. Client and server HTTP errors from the
 * backend go back to the caller as they came, and every other failure becomes the localized
 * not-changed response.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.controller.rest.response.factory.InspectionResponseFactory;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.response.InspectorUpdateRemoteResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@RequiredArgsConstructor
public class RemoteUpdateInspectorService {

    private static final Logger log = LoggerFactory.getLogger(RemoteUpdateInspectorService.class);

    protected final ValidatorHelper validator;
    protected final RestTemplate longTimeoutRestTemplate;

    /**
     * Expected to hold an {id} placeholder, which is filled with the inspection id before each
     * request.
     */
    @Value("${app.backend.update_inspection_inspector_url}")
    protected String updateInspectorUrl;

    public ResponseEntity<?> updateInspector(String inspectionId, Long inspectorId, Identity identity) {
        var postParams = new LinkedHashMap<String, String>();
        // The key is put in both branches, so the body always carries inspector_id; a null value
        // is how a missing inspector reaches the backend, and for example 7L is sent as "7".
        if (inspectorId != null) {
            postParams.put("inspector_id", inspectorId.toString());
        } else {
            postParams.put("inspector_id", null);
        }

        return postUpdateInspectorRequest(inspectionId, postParams, identity);
    }

    protected ResponseEntity<?> postUpdateInspectorRequest(String inspectionId, LinkedHashMap requestParams, Identity identity) {
        // Runs outside the try block, so anything it throws reaches the caller directly and skips
        // the error handling below.
        validator.validate(requestParams);
        String accessToken = identity.getOAuthAccessToken().getAccessToken();

        var headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setAcceptLanguageAsLocales(Collections.singletonList(identity.getLocale()));
        headers.setContentType(MediaType.APPLICATION_JSON);

        InspectorUpdateRemoteResponse response = null;
        // Expands {id} and keeps only the path, dropping any scheme, host or query of the
        // configured URL; for example, a template path /inspections/{id}/inspector with id "42"
        // becomes /inspections/42/inspector.
        String url = UriComponentsBuilder
            .fromUriString(updateInspectorUrl).build()
            .expand(Map.of("id", inspectionId))
            .getPath();

        boolean failed = false;
        try {
            // Sent as a PUT, with the map as body and the JSON content type set above.
            RequestEntity<?> request = RequestEntity.put(url).headers(headers).body(requestParams);
            response = longTimeoutRestTemplate.exchange(request, InspectorUpdateRemoteResponse.class).getBody();
            log.info("postUpdateInspectorRequest response: {}", response);
        } catch (HttpConnectivityException e) {
            log.error("Connectivity issue when posting update inspector request: {}", e.getMessage());
            failed = true;
        } catch (ValidationException e) {
            log.error("Could not validate: {} - {}", response, e.getMessage());
            failed = true;
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            log.error("Could not put update inspector request: {}", e.getMessage());
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode());
        } catch (ResourceAccessException rae) {
            log.error("Resource access exception: {}", rae.getMessage(), rae);
            failed = true;
        } catch (Exception e) {
            log.error("Error posting update request: {}", e.getMessage(), e);
            failed = true;
        }

        if(failed){
            return InspectionResponseFactory.getTeamInspectionInspectorNotChangedResponse(identity.getLocale());
        } else {
            // A success with an empty body still yields the updated response, with null data.
            return InspectionResponseFactory.getTeamInspectionUpdatedResponse(response != null ? response.getData() : null, identity.getLocale());
        }
    }
}
