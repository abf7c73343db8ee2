package com.dormelio.jinx.client;

import java.util.EventListener;

/**
 * Implemented by classes that follow the steps of a call.
 *
 * @see Dialer#addCallStatusListener(CallStatusListener)
 */
public interface CallStatusListener extends EventListener
{
    public void callStatusChanged(CallStatusEvent event);
}
