/*
 * Describes a sync failure for websocket clients as an enum key, a free-text message and an
 * optional numeric code.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Why a sync failed. The client translates the key.
 */
@Data
public class SyncError {

    @JsonProperty("i18n_key")
    I18nErrorKeys i18nKey;

    @JsonProperty("error_message")
    String errorMessage;

    /**
     * Boxed, so an absent code stays null rather than 0.
     */
    @JsonProperty("error_code")
    Integer errorCode;

    /**
     * The key as text, e.g. "unauthorized"; empty when no key is set, never null.
     */
    @JsonIgnore
    public String getI18nKeyTranslated() {
        // Uses name(), not toString, so network_issue gives "network_issue".
        return i18nKey != null ? i18nKey.name() : "";
    }

    /**
     * Constant names are the wire values and the client's translation keys.
     */
    public enum I18nErrorKeys {
        aborted_by_user,
        network_issue,
        network_unreachable,
        no_network_connection,
        replicator_already_running,
        replicator_not_initialized,
        ssl_handshake_failed,
        unauthorized,
        unknown_error,
        unknown_user
    }
}
