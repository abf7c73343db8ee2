// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.events.DisposeListener;
import com.teamdev.jxbrowser.events.NavigationListener;

import java.awt.Component;

public interface Browser
{
    Component getComponent();

    BrowserType getType();

    BrowserServices getServices();

    String getCurrentLocation();

    void navigate(String url);

    void waitReady();

    void stop();

    void dispose();

    void addNavigationListener(NavigationListener listener);

    void removeNavigationListener(NavigationListener listener);

    void addDisposeListener(DisposeListener listener);
}
