package com.dormelio.browser;

import java.awt.Component;

/**
 * Abstract interface for a component which can display html pages.
 */
public interface BrowserPaneImpl
{
    /**
     * Values returned by getInitState. INIT_UNKNOWN is neither success nor failure. The JDIC
     * implementation returns it until its component has been displayed for five seconds.
     */
    byte INIT_OK = 1;
    byte INIT_FAILED = -1;
    byte INIT_UNKNOWN = 0;

    /**
     * Add a navigation listener to receive urls when something is opened
     * in the browser via internal hyperlink or browser history navigation.
     *
     * @param  l
     */
    public void addNavigationListener(NavigationListener l);

    /**
     * Remove a navigation listener.
     *
     * @param  l
     */
    public void removeNavigationListener(NavigationListener l);

    /**
     * Add a UI listener to receive updates.
     *
     * @param  l
     */
    public void addUIListener(UIListener l);

    /**
     * Remove a UI listener.
     *
     * @param  l
     */
    public void removeUIListener(UIListener l);

    /**
     * Get the GUI component for embedding.
     *
     * @return  browser UI component
     */
    public Component getComponent();

    /**
     * Open the specified URL.
     *
     * @param  url
     */
    public void openURL(String url);

    /**
     * Go forward one opened URL if possible.
     */
    public void goForward();

    /**
     * Go back one opened URL if possible.
     */
    public void goBack();

    /**
     * Stop the current request, if applicable.
     */
    public void stop();

    /**
     * Dispose of the browser storage etc.  The browser is not guaranteed
     * to by usable again after this method is called, so it should only be
     * called when the browser is no longer needed by the client (or an
     * exit is taking place).
     */
    public void dispose();

    /**
     * Get the initialization state of the browser pane.
     */
    public byte getInitState();
}
