package de.solretec.teamversion.edge.event;

import org.springframework.context.ApplicationEvent;

/**
 * Event published while the current identity is being invalidated.
 */
public class IdentityInvalidatingEvent extends ApplicationEvent {
    /**
     * Carries no payload; listeners react only to the event type.
     */
    public IdentityInvalidatingEvent(Object source) {
        super(source);
    }
}
