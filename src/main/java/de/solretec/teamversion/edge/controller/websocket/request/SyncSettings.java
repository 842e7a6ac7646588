/*
 * Carries a client's sync options, mapping snake_case JSON keys onto fields; absent booleans stay
 * false.
 */
package de.solretec.teamversion.edge.controller.websocket.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class SyncSettings {
    @JsonProperty("is_cmu_upload_sync")
    boolean isCmuUploadSync;

    @JsonProperty("from_where")
    String fromWhere;

    @JsonProperty("is_cmu_user")
    boolean isCmuUser;

}
