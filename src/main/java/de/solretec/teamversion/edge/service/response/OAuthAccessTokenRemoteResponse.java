/*
 * Reads the OAuth token answer from snake_case keys and writes it back under the same keys.
 * Because of NON_NULL, a field that was absent on reading stays null and is left out on writing,
 * so the written body carries only the keys that came in.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Token answer of the remote OAuth endpoint. OAuthController hands it back with the remote
 * headers (Content-Length included), so it is written with the fields the remote sent and no
 * others: a client_credentials answer has no refresh_token.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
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
