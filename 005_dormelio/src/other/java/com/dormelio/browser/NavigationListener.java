package com.dormelio.browser;

import java.util.EventListener;

/**
 * Listener for navigational events.
 */
public interface NavigationListener
    extends EventListener
{
    /**
     * Called by a browser implementation on navigation from one page to another.
     *
     * @param  e
     */
    public void onNavigate(NavigationEvent e);
}
