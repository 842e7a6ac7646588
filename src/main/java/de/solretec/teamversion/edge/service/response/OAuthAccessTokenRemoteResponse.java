package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Token answer of the remote OAuth endpoint.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthAccessTokenRemoteResponse {

    @JsonProperty("token_type")
    protected String tokenType;

    @JsonProperty("access_token")
    protected String accessToken;

    @JsonProperty("refresh_token")
    protected String refreshToken;

    /**
     * Seconds until the access token expires.
     */
    @JsonProperty("expires_in")
    protected Integer expiresIn;
}
