package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that take note of the notable events reported by a
 * protocol responder.
 *
 * @see ProtocolResponder#addNotableEventListener(NotableEventListener)
 */
public interface NotableEventListener extends EventListener
{
    public void takeNote(NotableEventEvent event);
}
