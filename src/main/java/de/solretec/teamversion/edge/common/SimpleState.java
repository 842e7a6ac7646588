package de.solretec.teamversion.edge.common;

import java.util.function.Consumer;

/**
 * Holds a tri-state status. Once set leaves NOT_INITIALIZED, the state never returns to it.
 * onChange fires only on a real transition.
 */
public class SimpleState
{
    public enum State
    {
        NOT_INITIALIZED,    // initial state
        OK,                 // resolved/recovered state
        NOT_OK              // disrupted/error state
    }

    private State state;
    private final Consumer<State> onChange;

    public SimpleState(Consumer<State> onChange)
    {
        state = State.NOT_INITIALIZED;
        this.onChange = onChange;
    }

    /**
     * Sets a new state value.
     *
     * The new state value is ignored if it is null or NOT_INITIALIZED.
     * Otherwise, the state is only changed if it differs from the current state.
     */
    public synchronized void set(State newState)
    {
        if (newState == null)
        {
            return;
        }

        // Only one of the two checks can match, since newState is a single value. NOT_INITIALIZED
        // matches neither check.
        if (!state.equals(State.NOT_OK) && newState.equals(State.NOT_OK))
        {
            setState(newState);
        }

        if (!state.equals(State.OK) && newState.equals(State.OK))
        {
            setState(newState);
        }
    }

    public State getState()
    {
        return state;
    }

    protected void setState(State newState)
    {
        state = newState;

        // When called from set, the callback runs while this object's monitor is held.
        if (onChange != null)
        {
            onChange.accept(newState);
        }
    }
}
