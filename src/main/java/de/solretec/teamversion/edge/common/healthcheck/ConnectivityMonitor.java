/*
 * Holds the application's shared view of remote connectivity in a SimpleState and exposes it as a
 * three-valued Status. Callers report reachability through setStatusOnline and setStatusOffline.
 * The callback given to SimpleState publishes a ConnectivityChangedEvent carrying the mapped
 * status. getStatus maps the current state on demand, and the caching REST handler treats every
 * status other than ONLINE as offline.
 */
package de.solretec.teamversion.edge.common.healthcheck;

import de.solretec.teamversion.edge.common.SimpleState;
import de.solretec.teamversion.edge.event.ConnectivityChangedEvent;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ConnectivityMonitor {

    public enum Status {
        OFFLINE,
        ONLINE,
        UNDETERMINED
    }

    protected final ApplicationEventPublisher applicationEventPublisher;
    protected SimpleState connectivityState;

    public ConnectivityMonitor(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
        // The lambda uses this monitor as the event source. SimpleState decides whether the lambda
        // fires on every set or only on a change.
        connectivityState = new SimpleState(state ->
                applicationEventPublisher.publishEvent(new ConnectivityChangedEvent(this, mapStateToStatus(state))));
    }

    public void setStatusOnline() {
        connectivityState.set(SimpleState.State.OK);
    }

    public void setStatusOffline() {
        connectivityState.set(SimpleState.State.NOT_OK);
    }

    public Status getStatus() {
        return mapStateToStatus(connectivityState.getState());
    }

    protected Status mapStateToStatus(SimpleState.State state) {
        Status status;
        switch (state) {
            case NOT_OK:
                status = Status.OFFLINE;
                break;
            case OK:
                status = Status.ONLINE;
                break;
            case NOT_INITIALIZED:
                status = Status.UNDETERMINED;
                break;
            default:
                // Reached only if SimpleState.State gains a constant not listed here.
                throw new IncompatibleClassChangeError();
        }
        return status;
    }

}
