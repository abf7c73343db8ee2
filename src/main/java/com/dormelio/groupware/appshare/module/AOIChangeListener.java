package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when the host's area of interest changes.
 *
 * @see     AOIChangeEvent
 */
public interface AOIChangeListener
    extends EventListener
{
    public void AOIChanged(AOIChangeEvent evt);
}
