package com.dormelio.util.event;

/**
 * Receives what listeners throw while a {@link ListenerRegistry} fires an
 * event, so that one failing listener does not stop the others.
 */
public interface ThrowableListener
{
    public void exceptionThrown(Exception e);

    public void errorThrown(Error e);
}
