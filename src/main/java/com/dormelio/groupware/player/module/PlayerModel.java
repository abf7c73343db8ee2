package com.dormelio.groupware.player.module;

import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

/**
 * Model class to hold information about the Player state
 */
public class PlayerModel {

    /**
     * Static, so one lock is shared by every PlayerModel instance.
     */
    private static final Object lock = new Object();

    /**
     * The states we can be in.
     */
    public enum STATE {

        STOPPED,
        PLAYING,
        PAUSED,
        FAST_FWD,
        SEEKING,
        RESUME
    }

    private Logger log;

    private ListenerRegistry<PlayerStateChangeListener> registry;
    private STATE currentState = STATE.STOPPED;
    private STATE previousState = STATE.STOPPED;
    private STATE savedState = STATE.STOPPED;

    /*
    * Playback rate constants.
    */
    /** Normal linear playback rate */
    public static final float LINEAR_RATE = 1.0f;
    /** Normal fast forward playback rate */
    public static final float FAST_RATE = 8.0f;
    /** Seek playback rate */
    public static final float SEEK_RATE = 10000.0f;

    @Inject
    public void initLogger(Logger log) {
        this.log = log;
    }

    @Inject
    public void initListenerRegistry(ListenerRegistry<PlayerStateChangeListener> lr) {
        this.registry = lr;
    }

    /**
     * Sets the current state.
     *
     * @param state the new player state
     */
    protected void setState(STATE state) {
        setState(state, null);
    }

    /**
     * Sets the current state to the supplied state if it's different, and notifies the
     * listeners of the change.
     *
     * @param state the new player state
     * @param caller a description of the caller, used for debug logging
     */
    protected void setState(STATE state, final String caller) {
        // The check runs before RESUME is mapped, so a RESUME that resolves to the current state
        // still replaces previousState and notifies listeners with two equal states.
        if (state == currentState) {
            return;
        }

        if (PlayerDebug.STATE_CHANGE.show()) {
            logStateChange(state, caller);
        }

        if (state == STATE.PLAYING) {
            System.out.println("PlayerModel.setState: Playing");
        }

        synchronized (lock) {
            // modifyState takes the same lock again; Java monitors are reentrant, so this does not
            // block.
            state = modifyState(state);
            previousState = currentState;
            currentState = state;

            // Listeners are fired while the lock is held. The functor reads the fields at fire
            // time instead of capturing them.
            registry.fire(new FiringFunctor<PlayerStateChangeListener>() {
                @Override
                public void fire(PlayerStateChangeListener listener) {
                    listener.playerStateChanged(previousState, currentState);
                }
            });
        }
    }

    /**
     * caller may be null (from setState(STATE)); StringBuilder then appends "null".
     */
    private void logStateChange(STATE state, String caller) {

        log.message(PlayerModel.this, "setState",
                new StringBuilder()
                .append("src[").append(caller).append("] ")
                .append("new[").append("(").append(state).append(")-").append(state.name()).append("] ")
                .append("current[").append("(").append(currentState).append(")-").append(currentState.name()).append("] ")
                .append("previous[").append("(").append(previousState).append(")-").append(previousState.name()).append("] ")
                .append("saved[").append("(").append(savedState).append(")-").append(savedState.name()).append("] ")
                .append("Thread[").append(Thread.currentThread().getName()).append("]")
                .toString());
    }

    /**
     * Modifies the state before setting it. For example we do not want to set to RESUME; we
     * resume to the saved state instead.
     */
    private STATE modifyState(STATE newState) {
        STATE modifiedState = newState;
        synchronized (lock) {
            // There should always be a savedState
            if (newState == STATE.RESUME) {
                modifiedState = savedState;
            }
        }

        if (PlayerDebug.STATE_CHANGE.show() && modifiedState != newState) {
            log.message("switching state to[" + "(" + modifiedState + ")-" + modifiedState.name() + "]");
        }

        return modifiedState;
    }

    /**
     * Add a player state change listener
     *
     * @param listener the listener to add. If null, no effect occurs.
     */
    public void addPlayerStateChangeListener(PlayerStateChangeListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            registry.add(listener);
        }
    }

    /**
     * Remove a player state listener.
     *
     * If the listener isn't in the collection, no effect occurs.
     *
     * @param listener the listener to remove. If null, no effect occurs.
     */
    public void removePlayerStateChangeListener(PlayerStateChangeListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            registry.remove(listener);
        }
    }

    /**
     * Gets the current player state
     *
     * @return the current state
     */
    protected STATE getCurrentState() {
        synchronized (lock) {
            return currentState;
        }
    }

    /**
     * Indicates whether the supplied state matches the current state.
     *
     * @param thisState the state to compare with the current state
     *
     * @return true when the supplied state is the same as the current state
     */
    protected boolean inState(STATE thisState) {
        synchronized (lock) {
            return (thisState == currentState);
        }
    }

    /**
     * Returns the state prior to the most recent change
     *
     * @return the previous state
     */
    public STATE getPreviousState() {
        synchronized (lock) {
            return previousState;
        }
    }

    /**
     * Saves the current state so that a later RESUME returns to it.
     */
    public void saveCurrentState() {
        // A later setState(RESUME) switches to the state stored here.
        synchronized (lock) {
            savedState = currentState;
        }
    }
}
