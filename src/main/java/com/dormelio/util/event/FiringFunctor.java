package com.dormelio.util.event;

/**
 * Delivers one event to one listener; {@link ListenerRegistry#fire} calls it
 * for each registered listener.
 *
 * @param <T> the listener type
 */
public interface FiringFunctor<T>
{
    /**
     * Delivers the event to the listener.
     *
     * @param listener the listener
     */
    public void fire(T listener);
}
