package com.dormelio.groupware.timer.module;

import java.util.EventObject;

/**
 * Wrapper for events from a Timer
 * 
 */
public class TimerEvent extends EventObject
{
    /**
     * Both fields hold the byte codes passed to TimerController.changeState. Listeners here ignore
     * events whose two codes are equal.
     */
    private byte oldState;
    private byte newState;
    
    /**
     * Creates a new instance of TimerEvent
     * @param source source of the event
     * @param oldState old state
     * @param newState new state
     */
    public TimerEvent(Object source, byte oldState, byte newState)
    {
        super(source);
        this.oldState = oldState;
        this.newState = newState;
    }
    
    /**
     * Get the old state, before event
     * @return old state
     */    
    public byte getOldState()
    {
        return oldState;
    }

    /**
     * Set the old state, before this event
     * @param oldState
     */
    public void setOldState(byte oldState)
    {
        // The setters make the event mutable, so any holder of this object sees the change.
        this.oldState = oldState;
    }

    /**
     * Get the new state of event
     * @return new state
     */
    public byte getNewState()
    {
        return newState;
    }

    /**
     * Set the new state
     * @param newState
     */
    public void setNewState(byte newState)
    {
        this.newState = newState;
    }

}
