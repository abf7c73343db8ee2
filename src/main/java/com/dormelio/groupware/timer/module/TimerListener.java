package com.dormelio.groupware.timer.module;

import java.util.EventListener;

/**
 * Listener for timer events
 * 
 */
public interface TimerListener extends EventListener
{
    /**
     * This method called if is changed any state of timer
     * @param event <code>TimerEvent</code> Generated event
     */
    public void changedState(TimerEvent event);
}
