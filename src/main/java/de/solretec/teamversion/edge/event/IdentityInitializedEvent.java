/*
 * Spring application event that gives listeners the identity that was just set up, with the
 * publishing object as source.
 */
package de.solretec.teamversion.edge.event;

import de.solretec.teamversion.edge.data.model.Identity;

import org.springframework.context.ApplicationEvent;

public class IdentityInitializedEvent extends ApplicationEvent {
    
    /**
     * Stored as passed in; a null identity is not rejected here.
     */
    private final Identity identity;
    
    public IdentityInitializedEvent(Object source, Identity identity) {
        super(source);
        this.identity = identity;
    }
    
    public Identity getIdentity() {
        return identity;
    }
}
