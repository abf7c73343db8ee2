package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.timer.TimerProtocol;

import javax.swing.event.EventListenerList;

/**
 * The control point for the timer bean's action and timer updates
 */
public class TimerController
{

    /**
     * the class instance (as a singleton)
     */
    private static TimerController instance;

    /**
     * indicates the current state of the timer.
     */
    private byte currentState = TimerProtocol.STATE_PROPERTY_FORCE_CLOSED;


    /**
     * the event to be thrown when the state changes.
     */
    private TimerEvent event = null;

    /**
     * the list of listeners to be notified of a change of timer state
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Constructor
     */
    private TimerController()
    {
    }

    /**
     * Pseudo-constructor that ensures there is only one of this
     * class that is used for all instances within the JVM.
     *
     * @return        the instance
     */
    public static TimerController getInstance()
    {
        // Created on first use. Every panel and listener shares this one instance and its state.
        if (instance == null)
        {
            instance = new TimerController();

        }
        return instance;
    }

    /**
     * Changes the state of the timer
     *
     * @param newState    the new timer state
     */
    public void changeState(byte newState)
    {
        // Setting the current state again fires nothing, so listeners see only real transitions.
        if (newState == this.currentState) return;

        // The state is updated before listeners run, so getState() inside a listener already
        // returns the new state.
        byte oldState = this.currentState;
        this.currentState = newState;
        fireStateChanged(oldState, currentState);
    }

    /**
     * Gets the current state of the timer
     *
     * @return    the state
     */
    public byte getState()
    {
        return currentState;
    }

    /**
     * Whether or not the timer module is showing (running or paused)
     *
     * @return    are we?
     */
    public boolean timerIsShowing()
    {
        // Only RUNNING and PAUSED count as showing; TIMED_OUT and FORCE_CLOSED do not.
        return (currentState == TimerProtocol.STATE_PROPERTY_RUNNING ||
                currentState == TimerProtocol.STATE_PROPERTY_PAUSED);
    }

    /**
     * Whether or not it is running
     *
     * @return    are we?
     */
    public boolean isRunning()
    {
        return (currentState == TimerProtocol.STATE_PROPERTY_RUNNING);
    }

    /**
     * Whether or not it is paused
     *
     * @return    are we?
     */
    public boolean isPaused()
    {
        return (currentState == TimerProtocol.STATE_PROPERTY_PAUSED);
    }

    /**
     * Adds a timer listener to the list
     *
     * @param listener    the listener
     */
    public void addTimerListener(TimerListener listener)
    {
        listenerList.add(TimerListener.class, listener);
    }

    /**
     * Removes a timer listener from the list
     *
     * @param listener    the listener
     */
    public void removeTimerListener(TimerListener listener)
    {
        listenerList.remove(TimerListener.class, listener);
    }

    /**
     * Fires a StateChanged event to send to listeners in the list
     *
     * @param oldState    the old state
     * @param newState    the new state
     */
    private void fireStateChanged(byte oldState, byte newState)
    {
        // EventListenerList stores class/listener pairs, so the listener at i+1 belongs to the
        // class at i. Three listeners give length 6 and visits at 4, 2, 0, newest first.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -=2 )
        {
            if (listeners[i] == TimerListener.class)
            {
                // One event object is created and then reused for every later change. A listener
                // that keeps a reference will see its states overwritten.
                if (event == null)
                {
                    event = new TimerEvent(this,
                                           oldState,
                                           newState);
                }
                else
                {
                    event.setOldState(oldState);
                    event.setNewState(newState);
                }

                ((TimerListener)listeners[i+1]).changedState(event);
            }
        }
    }

}
