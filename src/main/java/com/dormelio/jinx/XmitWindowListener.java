package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified when a transmission window closes
 * or opens again.
 *
 * @see XmitWindow#setListener(XmitWindowListener, Object)
 */
public interface XmitWindowListener extends EventListener
{
    public void xmitWindowClosed(XmitWindow window, Object context);

    public void xmitWindowOpened(XmitWindow window, Object context);
}
