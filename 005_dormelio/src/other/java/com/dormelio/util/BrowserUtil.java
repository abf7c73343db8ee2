package com.dormelio.util;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Utility class for launching a Web browser.  When running embedded in a
 * Java Webstart application, this implementation will use JNLP Services to
 * launch a url.  Otherwise BrowserLauncher will be used to find and
 * launch a browser.
 *
 */
public class BrowserUtil
{

    /** JNLP Basic Service used for launching a Web browser */
    private static Object basicService = null;

    static Class browserUtilClass;
    static Class stringClass;
    static Class urlClass;

    /**
     * The lookup uses reflection so this class loads without the JNLP classes. Any failure,
     * including running outside Web Start, leaves basicService null.
     */
    static
    {
        try
        {
            Class serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
            // classLiteral results are cached in the static Class fields on first use.
            Method lookupMethod = serviceManagerClass.getMethod("lookup",
                    new Class[] { stringClass == null ?
                                    (stringClass = classLiteral("java.lang.String")) :
                                    stringClass });
            basicService = lookupMethod.invoke(
                    null, new Object[] { "javax.jnlp.BasicService" });
        }
        catch (Throwable ex)
        {
            //  Not running in JNLP - set to null to indicate non-JNLP env.
            basicService = null;
        }
    }

    private BrowserUtil()
    {
    }

    /**
     * Opens the given location in a Web browser.
     *
     * @param location the URL to navigate to
     * @throws IOException
     */
    public static final void gotoURL(String location) throws IOException {

        if (basicService != null) {
            //  Running in JNLP environment
            URL url = null;

            try {
                // MalformedURLException is an IOException, so a malformed non-https location is
                // thrown to the caller. Other failures are logged, leaving url null for the
                // BrowserLauncher fallback.
                url = new URL(location);
            } catch (Throwable t) {
                //  Construction of the URL failed.. Let's try Launcher else
                //  throw an exception
                URLString urlString = new URLString(location);
                // https locations that URL rejects are still opened, through BrowserLauncher.
                if (urlString.getProtocol().equalsIgnoreCase("https")) {
                    //  Use BrowserLauncher for https connections
                    BrowserLauncher.openURL(location);
                    return;
                }

                if (t instanceof IOException)
                    throw ((IOException) t);
                else
                    Debug.exception(browserUtilClass == null ?
                                    (browserUtilClass = classLiteral(
                                            "com.dormelio.util.BrowserUtil")) :
                                    browserUtilClass, "gotoURL", t, true);
            }

            if (url != null)
            {
                try
                {
                    Class basicServiceClass = basicService.getClass();
                    // invoke wraps anything showDocument throws, so every failure here is logged
                    // and falls through to BrowserLauncher. A normal return ends the call whatever
                    // showDocument returns.
                    Method method = basicServiceClass.getMethod("showDocument",
                            new Class[] { urlClass == null ?
                                    (urlClass = classLiteral("java.net.URL")) :
                                    urlClass });
                    method.invoke(basicService, new Object[] { url });
                    //  Since the call succeeded, return now and don't use
                    //  BrowserLauncher to perform a duplicate launch.
                    return;
                }
                catch (Throwable ex)
                {
                    if (ex instanceof IOException)
                    throw((IOException)ex);
                    else
                    Debug.exception(browserUtilClass == null ?
                    (browserUtilClass = classLiteral(
                                    "com.dormelio.util.BrowserUtil")) :
                            browserUtilClass, "gotoURL", ex, true);
                }
            }
        }


        //  Not running in JNLP or got an exception running through JNLP -
        //  Use BrowserLauncher
        Debug.message("Launching '" + location + "' using BrowserLauncher");
        BrowserLauncher.openURL(location);
    }

    /**
     * Resolves a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class classLiteral(String className)
    {
        // A missing class surfaces as NoClassDefFoundError, an unchecked Error, so callers need no
        // checked-exception handling.
        Class result;
        try
        {
            Class found = Class.forName(className);
            result = found;
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
