package com.dormelio.browser;

import java.util.EventListener;

/**
 * A listener interface for notification of navigation events.
 */
public interface NavigationListener
    extends EventListener
{
    public void onNavigate(NavigationEvent e);

    /**
     * Fired by fireStop with no event object, frame or URL.
     */
    public void onStop();
}
