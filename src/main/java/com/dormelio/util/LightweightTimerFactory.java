package com.dormelio.util;

/**
 * Makes {@link LightweightTimer}s, so that a class can be handed the way its timers are made
 * (by injection) instead of making them itself.
 */
public class LightweightTimerFactory
{
    /**
     * Creates a timer that runs the task in the given context.
     *
     * @param context the timer's context, as {@link LightweightTimer#LightweightTimer(byte, Runnable)} takes it
     * @param r the task to run
     * @return the new, unscheduled timer
     */
    public LightweightTimer create(byte context, Runnable r)
    {
        return new LightweightTimer(context, r);
    }
}
