/*
 * Returns the caller's team from data already held on the identity, with no repository lookup.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.controller.rest.response.factory.UserResponseFactory;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Provides access to the team of the current user.
 */
@Service
public class TeamResourceService {
    public ResponseEntity<?> getTeam(final Identity identity) {
        // The team data is the remote response stored on the identity's team, passed straight to
        // the response factory.
        TeamRemoteResponse.Team originalTeamRemoteResponse = identity.getTeam().getOriginalRemoteResponse().getData();

        return UserResponseFactory.getUserTeamFoundResponse(originalTeamRemoteResponse, identity.getLocale());
    }
}
