/*
 * Returns the members of the caller's team as user responses, leaving out team customers.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.controller.rest.response.UserResponse;
import de.solretec.teamversion.edge.controller.rest.response.factory.TeamResponseFactory;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.repository.UserRepository;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Provides access to the members of the current user's team.
 */
@Service
@AllArgsConstructor
public class TeamMemberResourceService {
    protected final UserRepository userRepo;

    /**
     * Loads every user with the caller's team id and maps each one to the domain model to check
     * isTeamCustomer. The remaining users are then mapped to responses.
     */
    public ResponseEntity<?> getInspectors(final Identity identity) {
        Long teamId = identity.getTeam().getId();

        // Filter out team customers from the response
        List<UserResponse> teamMembers = userRepo.findByTeamId(teamId).stream()
                .map(UserMapper::toDomain)
                .filter(member -> !member.isTeamCustomer())
                .map(UserMapper::toResponse)
                .toList();

        // A team made up only of customers gets the same not-found response as a team with no
        // users.
        if (teamMembers.isEmpty()) {
            return TeamResponseFactory.getTeamMemberNotFoundResponse(identity.getLocale());
        }

        return TeamResponseFactory.getTeamMemberFoundResponse(teamMembers, identity.getLocale());
    }
}
