/*
 * Holds the browser package's debug flags, fetched from Debug by name when the class loads;
 * callers test a flag's show() before logging.
 */
package com.dormelio.browser;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class BrowserDebug
{
    public static final DebugFlag BROWSER = Debug.getDebugFlag("browser");
    /**
     * JDICBrowserPaneImpl copies this flag into WebBrowser.setDebug and updates it on each
     * property change.
     */
    public static final DebugFlag JDIC = Debug.getDebugFlag("browser.jdic");
    public static final DebugFlag ERRORS = Debug.getDebugFlag("browser.errors");
    public static final DebugFlag FWD_BACK = Debug.getDebugFlag("browser.fwdBack");
    public static final DebugFlag SELECTION = Debug.getDebugFlag("browser.selection");

    /**
     * Create a new BrowserDebug object.
     */
    private BrowserDebug()
    {
        super();
    }
}
