/*
 * Uploads a locally stored file to the remote backend as a multipart POST. upload resolves the
 * file's local path from the storage entry named in the params, validates the params, picks the
 * logo or file-attachment endpoint and passes a request built by toRequest to
 * postUploadFileRequest. That method flattens the request into form fields plus a file part and
 * sends it through the file-upload RestTemplate. It then validates the response, and it logs and
 * rethrows any failure, so callers see the original exception.
 */
package de.solretec.teamversion.edge.service;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;
import de.solretec.teamversion.edge.service.request.UploadFileRemoteRequest;
import de.solretec.teamversion.edge.service.response.UploadedFileRemoteResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class RemoteUploadFileService {

    private static final Logger log = LoggerFactory.getLogger(RemoteUploadFileService.class);

    protected final ValidatorHelper validator;
    protected final RestTemplate fileUploadRestTemplate;
    protected final StorageService storageService;

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    /**
     * Endpoint for LOGO uploads; every other attachment property name goes to
     * uploadFileattachmentUrl below.
     */
    @Value("${app.backend.upload_logo_url_simple}")
    protected String uploadLogoUrl;
    @Value("${app.backend.upload_fileattachment_url_simple}")
    protected String uploadFileattachmentUrl;

    public void upload(RemoteUploadFileParams params, Identity identity) {
        final StorageData storageData = storageService.getById(params.getStorageDataId());
        // When no storage entry is found, the filePath already in the params is kept, and
        // validation below decides whether the params are usable.
        if(storageData != null) {
            params.setFilePath(storageService.getFile(storageData).getPath());
        }
        try {
            // Invalid params are logged with their values and rethrown, so no request is sent.
            validator.validate(params);
        } catch (ValidationException ve) {
            log.error("Invalid upload file params: {} - {}", params, ve.getMessage());
            throw ve;
        }
        // The identity must carry an OAuth access token; it becomes the bearer header of the
        // upload.
        String accessToken = identity.getOAuthAccessToken().getAccessToken();
        String uploadUrl = params.getFileattachmentPropertyName() == RemoteUploadFileParams.AttachmentPropertyName.LOGO ? uploadLogoUrl : uploadFileattachmentUrl;
        postUploadFileRequest(toRequest(params), uploadUrl, accessToken);
    }

    protected void postUploadFileRequest(UploadFileRemoteRequest requestParams, String uploadUrl, String accessToken) {
        // Validated outside the try block, so its failures skip the logging below and reach the
        // caller directly.
        validator.validate(requestParams);

        var headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setBearerAuth(accessToken);
        UploadedFileRemoteResponse response = null;

        try {
            // The multipart content type set above makes the body map go out as form data, with
            // the file resource as its own part.
            RequestEntity<?> request = RequestEntity.post(uploadUrl).headers(headers).body(toMultiValueMap(requestParams));
            response = fileUploadRestTemplate.exchange(request, UploadedFileRemoteResponse.class).getBody();

            // A response that fails validation makes the upload fail even though the HTTP call
            // itself succeeded.
            validator.validate(response);
            log.info("Uploaded file: {} - {}", requestParams, response);
        } catch (HttpConnectivityException e) {
            log.error("Connectivity issue when uploading file: {}", e.getMessage());
            throw e;
        } catch (ValidationException e) {
            log.error("Could not validate: {} - {}", response, e.getMessage());
            throw e;
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            log.error("Could not upload file: {}", e.getMessage());
            throw e;
        } catch (ResourceAccessException rae){
            log.error("Resource access exception: {}", rae.getMessage(), rae);
            throw rae;
        } catch (Exception e) {
            log.error("Error uploading file: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Properties with matching names are copied from the params first. Then file is set to the
     * local file as a resource, and filePath is overwritten with the storage file path, so the
     * remote side receives the storage path rather than the local disk path.
     */
    protected UploadFileRemoteRequest toRequest(RemoteUploadFileParams params) {
        final UploadFileRemoteRequest request = new UploadFileRemoteRequest();
        BeanUtils.copyProperties(params, request);
        request.setFile(new FileSystemResource(params.getFilePath()));
        request.setFilePath(params.getStorageFilePath());
        return request;
    }

    protected MultiValueMap<String, Object> toMultiValueMap(UploadFileRemoteRequest requestParams) {
        // The object mapper turns the request bean into a map from field name to value, and each
        // value goes into the multipart map as a single entry, in that map's iteration order.
        final Map<String,Object> requestFields = Utils.getObjectMapper().convertValue(requestParams, new TypeReference<>() {});
        final MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        for(Map.Entry<String, Object> field : requestFields.entrySet()){
            map.add(field.getKey(), field.getValue());
        }
        // The file resource is added under "file" after the converted fields, as a separate
        // multipart part.
        map.add("file", requestParams.getFile());
        return map;
    }
}
