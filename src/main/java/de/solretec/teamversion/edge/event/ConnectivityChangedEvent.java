/*
 * Spring application event that passes listeners a new connectivity status, with the publishing
 * object kept as the event source.
 */
package de.solretec.teamversion.edge.event;

import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when connectivity status changes
 */
public class ConnectivityChangedEvent extends ApplicationEvent {
    
    /**
     * Lombok generates getStatus(); the field is final, so the status stays fixed once the event
     * is built.
     */
    @Getter
    protected final ConnectivityMonitor.Status status;
    
    public ConnectivityChangedEvent(Object source, ConnectivityMonitor.Status status) {
        super(source);
        this.status = status;
    }
}
