/*
 * Maps team data between the domain Team, the persisted TeamEntity and a TeamRemoteResponse.
 * Fields are copied one by one. The full remote response is also kept as JSON text, so the domain
 * object can hand back the response it was built from. That text is written and read with the
 * shared ObjectMapper from Utils, and any failure there becomes IllegalStateException.
 */
package de.solretec.teamversion.edge.data.mapper;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.entity.TeamEntity;
import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to map between domain and entity objects for Team
 *
 */
public final class TeamMapper {

    private static final Logger log = LoggerFactory.getLogger(TeamMapper.class);

    public static TeamEntity toEntity(Team domain) {
        if (domain == null) {
            return null;
        }
        TeamEntity entity = new TeamEntity();
        entity.setId(domain.getId());
        entity.setName(domain.getName());
        entity.setLogo(domain.getLogo());
        entity.setDisabledByCqsAdminAt(domain.getDisabledByCqsAdminAt());
        // Serializing only when a response is present keeps the stored column null, rather than
        // the JSON text null, when no response is attached.
        if (domain.getOriginalRemoteResponse() != null) {
            try {
                entity.setOriginalRemoteResponse(Utils.getObjectMapper().writeValueAsString(domain.getOriginalRemoteResponse()));
            } catch (Exception e) {
                throw new IllegalStateException("Error serializing original TeamRemoteResponse", e);
            }
        }
        return entity;
    }

    /**
     * A response without a data part yields null rather than an entity with empty fields. The
     * whole response, wrapper included, is serialized, not just its data part.
     */
    public static TeamEntity toEntity(TeamRemoteResponse response) {
        if (response == null || response.getData() == null) {
            return null;
        }
        var                             responseData = response.getData();
        TeamEntity                      entity       = new TeamEntity();
        entity.setId(responseData.getId());
        entity.setName(responseData.getName());
        entity.setLogo(responseData.getLogo());
        entity.setDisabledByCqsAdminAt(responseData.getDisabledByCqsAdminAt());
        try {
            entity.setOriginalRemoteResponse(Utils.getObjectMapper().writeValueAsString(response));
        } catch (Exception e) {
            throw new IllegalStateException("Error serializing original TeamRemoteResponse", e);
        }
        return entity;
    }

    public static Team toDomain(TeamEntity entity) {
        if (entity == null) {
            return null;
        }
        Team domain = new Team();
        domain.setId(entity.getId());
        domain.setName(entity.getName());
        domain.setLogo(entity.getLogo());
        domain.setDisabledByCqsAdminAt(entity.getDisabledByCqsAdminAt());
        // Unlike toEntity(Team), this direction also carries the entity's createdAt and updatedAt.
        domain.setCreatedAt(entity.getCreatedAt());
        domain.setUpdatedAt(entity.getUpdatedAt());
        // Null, empty or whitespace-only stored text is skipped, which leaves
        // originalRemoteResponse unset instead of failing to parse.
        if (Strings.isNotBlank(entity.getOriginalRemoteResponse())) {
            try {
                domain.setOriginalRemoteResponse(Utils.getObjectMapper().readValue(entity.getOriginalRemoteResponse(), new TypeReference<TeamRemoteResponse>() {}));
            } catch (Exception e) {
                throw new IllegalStateException("Error deserializing original TeamRemoteResponse", e);
            }
        }
        return domain;
    }

    private TeamMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
