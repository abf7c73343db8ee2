// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import java.util.EventListener;

public interface NavigationListener extends EventListener
{
    void navigationStarted(NavigationEvent event);

    void navigationFinished(NavigationFinishedEvent event);
}
