package com.dormelio.browser;

import java.util.EventListener;

/**
 * An interface that allows a browser pane implementation to communicate
 * with the surrounding environment.
 */
public interface UIListener
    extends EventListener
{
    public void setCurrentURL(String s);

    public void setPageTitle(String s);

    /**
     * Fed by fireSetBackEnabled; setFwdEnabled likewise by fireSetFwdEnabled.
     */
    public void setBackEnabled(boolean b);

    public void setFwdEnabled(boolean b);
}
