/*
 * Declares the contract that every browser pane backend fulfils: listener registration,
 * navigation, lifecycle, an initialization state and a name-keyed property bag.
 */
package com.dormelio.browser;

import java.awt.Component;

/**
 * Interface common to all BrowserPane implementations.
 */
public interface BrowserPaneImpl
{

    /** Enumerated values for getInitState() */
    public static final byte INIT_OK       =  1;
    /**
     * The three init states are ordered failed, unknown, ok, with values -1, 0 and 1.
     */
    public static final byte INIT_FAILED   = -1;
    public static final byte INIT_UNKNOWN  =  0;



    public void addNavigationListener(NavigationListener l);

    public void removeNavigationListener(NavigationListener l);

    public void addUIListener(UIListener uil);

    public void removeUIListener(UIListener uil);

    public Component getComponent();

    public void openURL(String url);

    public void goForward();

    public void goBack();

    public void stop();

    public void dispose();

    public byte getInitState();

    public boolean hasFrameSupport();

    /**
     * Frame-targeted loading is optional; hasFrameSupport tells a caller whether this overload can
     * be used.
     */
    public void openURL(String frame, String url);

    public void repaintContent();

    public boolean isPropertySupported(String prop);

    public void setProperty(String prop, Object val);

    public Object getProperty(String prop);

}
