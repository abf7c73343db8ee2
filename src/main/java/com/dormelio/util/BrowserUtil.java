package com.dormelio.util;

import com.dormelio.browser.external.BrowserLauncher;
import com.dormelio.platform.Platform;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>BrowserUtil</code> class is designed as an extended access to
 * browser access.
 */
public class BrowserUtil {
    private static Object basicService;

    static {
        // Looked up by reflection so this class loads without the JNLP API. basicService stays
        // null outside a JNLP launch or on any lookup error.
        try {
            Class serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
            Method lookupMethod = serviceManagerClass.getMethod("lookup", String.class);
            basicService = lookupMethod.invoke(null, "javax.jnlp.BasicService");
        } catch (Throwable ex) {
            basicService = null;
        }
    }

    private static final boolean isWindows = Platform.getPlatform() == Platform.PLATFORM_WINDOWS;

    // static class
    private BrowserUtil() {
    }

    /**
     * Opens the given URL (as a fully qualified string). The JNLP BasicService
     * is used when available, otherwise BrowserLauncher opens the URL.
     * 
     * @param urlText
     *            the String form of the URL to be opened.
     * @throws IOException
     *             if the URL cannot be opened.
     */
    public static final void gotoURL(String urlText) throws IOException {
        /*
         * Note: this method still uses BrowserLauncher if there is some problem
         * parsing the URL or the protocol is mailto: when running on Windows.
         */
        if (basicService == null || UtilDebug.BROWSER_EXTERN.show()) {
            /*
             * Bypass service if not running JNLP or extern debug is set.
             */
        } else {
            URL url = null;
            try {
                url = new URL(urlText);
            } catch (MalformedURLException mue) {
                // A malformed URL is only logged; url stays null and BrowserLauncher gets the raw
                // text.
                Debug.exception(BrowserUtil.class, "gotoURL", mue, true, "Processing URI: " + urlText);
            }
            if (url != null) {
                // On Windows, mailto URLs skip the service and go to BrowserLauncher unless the
                // BROWSER_SERVICE debug flag is set.
                if (!isWindows
                        || !"mailto".equalsIgnoreCase(url.getProtocol())
                        || UtilDebug.BROWSER_SERVICE.show()) {
                    try {
                        Class basicServiceClass = basicService.getClass();
                        Method method = basicServiceClass.getMethod("showDocument", URL.class);

                        if (UtilDebug.BROWSER_URL.show()) {
                            Debug.message("Opening URL: " + url);
                            Debug.message("    service: "
                                            + basicServiceClass.getName());
                        }
                        Object retVal = method.invoke(basicService, url);
                        if (UtilDebug.BROWSER_URL.show()) {
                            Debug.message("   returned: " + retVal);
                        }
                        // Only a completed showDocument call returns here; its result is logged
                        // but not checked.
                        return;
                    } catch (Throwable ex) {
                        // An IOException is passed on to the caller without trying
                        // BrowserLauncher.
                        if (ex instanceof IOException) {
                            throw (IOException) ex;
                        } else {
                            Throwable cause = null;
                            // Reflection wraps the service's own exception. The cause is logged so
                            // the log shows the real failure, and control then falls through to
                            // BrowserLauncher.
                            if (ex instanceof InvocationTargetException) {
                                cause = ex.getCause();
                            }
                            Debug.exception(BrowserUtil.class, "gotoURL", ((cause != null) ? cause : ex), true, "Processing URL: " + urlText);
                        }
                    }
                }
            }
        }
        /*
         * Fall back to BrowserLauncher when the service isn't available, was
         * bypassed, or failed to open the URL.
         */
        Debug.message("Launching '" + urlText + "' using BrowserLauncher");
        BrowserLauncher.openURL(urlText);
    }
}
