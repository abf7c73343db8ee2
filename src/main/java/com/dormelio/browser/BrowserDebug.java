/*
 * Holds the browser package's DebugFlag constants, each looked up once by its dotted "browser"
 * name when the class initializes; code checks show() on them before logging.
 */
package com.dormelio.browser;

import com.dormelio.util.DebugFlag;

/**
 * A static access point for Debug flags related to the browser package.
 */
public class BrowserDebug
{
    public static final DebugFlag BROWSER = DebugFlag.get("browser");
    public static final DebugFlag JDIC = DebugFlag.get("browser.jdic");
    public static final DebugFlag WEBKIT = DebugFlag.get("browser.webKit");
    public static final DebugFlag WEBKIT_PLUGINS =
        DebugFlag.get("browser.webKit.plugins");
    public static final DebugFlag ERRORS = DebugFlag.get("browser.errors");
    public static final DebugFlag FWD_BACK = DebugFlag.get("browser.fwdBack");
    public static final DebugFlag SELECTION =
        DebugFlag.get("browser.selection");


    /**
     * The private constructor prevents instantiation, so the class is used only through its static
     * fields.
     */
    private BrowserDebug() {}
}
