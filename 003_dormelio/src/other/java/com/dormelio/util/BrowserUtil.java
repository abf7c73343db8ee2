package com.dormelio.util;

import com.dormelio.platform.Platform;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * This class provides a method of displaying a URL to a user. If the "JNLP"
 * BasicService is available it is used to show the document. If that fails, or
 * if JNLP is not found, BrowserLauncher is used. On Windows, mailto URLs are
 * always handed to BrowserLauncher.
 */
public class BrowserUtil
{
    private static Object basicService;
    private static final boolean isWindows;
    static Class stringClass;
    static Class browserUtilClass;
    static Class urlClass;

    static {
        // get a reference to the javax.jnlp.BasicService service
        try {
            // Looked up reflectively so this class loads where javax.jnlp is not available. Any
            // failure leaves basicService null, and every call then goes to BrowserLauncher.
            Class clazz = Class.forName("javax.jnlp.ServiceManager");
            Method meth = clazz.getMethod("lookup", stringClass == null ? (stringClass =
                    classForName("java.lang.String")) : stringClass);
            basicService = meth.invoke(null, "javax.jnlp.BasicService");
        } catch (Throwable t) {
            basicService = null;
        }
        // platform code 1 identifies Windows
        isWindows = (Platform.getPlatform() == 1);
    }

    // private constructor to prevent instantiation
    private BrowserUtil()
    {
        ;   // nop
    }   // end method BrowserUtil()

    /**
     * Launches the operating system's default web browser and points the
     * browser to the supplied URL.
     *
     * @param address
     *            the address to display
     * @exception IOException
     *                if a problem occurs during browser invocation.
     */
    public static final void gotoURL(String address) throws IOException
    {
        if (basicService != null) {
            URL url = null;
            try {
                url = new URL(address);
            } catch (Throwable t) {
                // An address that java.net.URL rejects is sent straight to BrowserLauncher when
                // its protocol is https. Other IOExceptions, such as MalformedURLException,
                // propagate. Anything else is logged and url stays null, so the launcher below is
                // used.
                URLString uStr = new URLString(address);
                if (uStr.getProtocol().equalsIgnoreCase("https")) {
                    BrowserLauncher.openURL(address);
                    return;
                } else if (t instanceof IOException) {
                    throw (IOException) t;
                }
                Debug.exception(browserUtilClass == null ? (browserUtilClass =
                        classForName("com.dormelio.util.BrowserUtil")) : browserUtilClass,
                        "gotoURL", t, true);
            }

            // On Windows switch from JNLP to BrowserLauncher if scheme is mailto
            if (url != null && (!isWindows || (!"mailto".equalsIgnoreCase(url.getProtocol())))) {
                // showDocument is also invoked reflectively. If it fails with anything but an
                // IOException, the failure is logged and BrowserLauncher is tried.
                try {
                    Class clazz = basicService.getClass();
                    Method meth = clazz.getMethod("showDocument",
                            urlClass == null ? (urlClass = classForName("java.net.URL"))
                            : urlClass);
                    meth.invoke(basicService, url);
                    return;
                } catch (Throwable t) {
                    if (t instanceof IOException) {
                        throw (IOException) t;
                    }
                    Debug.exception(browserUtilClass == null ? (browserUtilClass =
                            classForName("com.dormelio.util.BrowserUtil")) : browserUtilClass,
                            "gotoURL", t, true);
                }
            }
        }

        Debug.message("Launching '" + address + "' using BrowserLauncher");

        BrowserLauncher.openURL(address);
    }   // end method gotoURL(String)

    /**
     * Loads a class by name, converting a ClassNotFoundException into a
     * NoClassDefFoundError.
     *
     * @param theName
     *            the name of the class to load
     *
     * @return the class
     */
    static Class classForName(String theName)
    {
        // Turns the checked exception into an error so the lookup can be written inline in static
        // initializers and cached-class expressions.
        try {
            return Class.forName(theName);
        } catch (ClassNotFoundException cnfe) {
            // convert CNFE to a NoClassDefFoundError
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }   // classForName( String)

}   // end class BrowserUtil
