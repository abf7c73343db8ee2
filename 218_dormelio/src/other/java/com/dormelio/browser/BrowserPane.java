package com.dormelio.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Facade that loads the first implementation for the platform that instantiates, and forwards
 * every call to it; the constructor throws InstantiationException when none does.
 */
public class BrowserPane
    implements BrowserPaneImpl
{
    public static final String POPUP_SUPPRESSION_PROP =
        "browser.popups";

    /** Ordered array of classnames in order of priority */
    private static final String[] WIN_CLS =
        { "com.dormelio.browser.proxy.ProxyBrowserPaneImpl",
          "com.dormelio.browser.jdic.JDICBrowserPaneImpl",
          "com.dormelio.browser.windows.WinBrowserPaneImpl" };

    /** Ordered array of classnames in order of priority */
    private static final String[] MAC_CLS =
        { "com.dormelio.browser.macosx.WebKitContainer",
          "com.dormelio.browser.jdic.JDICBrowserPaneImpl" };

    /** Ordered array of classnames in order of priority */
    private static final String[] GENERIC_CLS =
        { "com.dormelio.browser.jdic.JDICBrowserPaneImpl" };



    /**
     * A handle to the Class instance from which the embedded <code>impl</code>
     * was instantiated.  If the class implements a static
     * <code>shutdown()</code> method, it will be used to clean up some global
     * resources.
     */
    private static Class implClass = null;



    /**
     * Null only after dispose(); the constructor either sets it or throws.
     */
    private BrowserPaneImpl impl = null;



    public BrowserPane()
        throws InstantiationException
    {
        String[] classes = null;

        // Platform 2 selects MAC_CLS, 1 selects WIN_CLS, and any other value the generic list.
        switch (Platform.getPlatform())
        { // Based on the running platform, select the correct array...
        case 2:
            classes = MAC_CLS;
            break;
        case 1:
            classes = WIN_CLS;
            break;
        default:
            classes = GENERIC_CLS;
        }

        if (classes == null)
        { // Better not happen...
            throw new InstantiationException();
        }

        for (int i=0; i < classes.length; i++)
        { // Traverse the array in order of priority...
            // Any Throwable, such as ClassNotFoundException or a LinkageError, moves on to the
            // next name, so an earlier entry wins whenever it loads.
            try
            { // Try the class, and return if successful...
                Class      cls     = Class.forName(classes[i]);
                impl               = (BrowserPaneImpl)cls.newInstance();
                // Static, so the most recently created pane decides which class shutdown() calls.
                implClass          = cls;

                if (BrowserDebug.SELECTION.show())
                { // Log informative message...
                    LogSupport.message("Using " + classes[i] +
                        " as browser component.");
                }

                return;
            }
            catch (Throwable t)
            { // Debug, and keep searching...
                if (BrowserDebug.BROWSER.show())
                { // Log stack trace...
                    LogSupport.message(this, "<init>",
                        Debug.getStackTrace(t));
                }
            }
        }

        throw new InstantiationException();
    }



    @Override
    public void addNavigationListener(NavigationListener l)
    {
        impl.addNavigationListener(l);
    }



    @Override
    public void removeNavigationListener(NavigationListener l)
    {
        impl.removeNavigationListener(l);
    }



    @Override
    public void addUIListener(UIListener uil)
    {
        impl.addUIListener(uil);
    }



    @Override
    public void removeUIListener(UIListener uil)
    {
        impl.removeUIListener(uil);
    }



    @Override
    public Component getComponent()
    {
        return impl.getComponent();
    }



    @Override
    public boolean hasFrameSupport()
    {
        return impl.hasFrameSupport();
    }



    @Override
    public void openURL(String url)
    {
        impl.openURL(url);
    }



    @Override
    public void openURL(String frame, String url)
    {
        impl.openURL(frame, url);
    }



    /**
     * Converted with toString(), so a null URL throws NullPointerException here.
     */
    public void openURL(URL url)
    {
        impl.openURL(url.toString());
    }



    @Override
    public void goForward()
    {
        impl.goForward();
    }



    @Override
    public void goBack()
    {
        impl.goBack();
    }



    @Override
    public void stop()
    {
        if (impl != null)
        {
            impl.stop();
        }
    }



    @Override
    public void dispose()
    {
        // impl is cleared afterwards, so stop, repaintContent and the property calls do nothing,
        // and getInitState reports INIT_FAILED.
        impl.dispose();
        impl = null;
    }



    @Override
    public void repaintContent()
    {
        if (impl != null)
        {
            impl.repaintContent();
        }
    }



    @Override
    public byte getInitState()
    {
        if (impl == null)
        {
            return BrowserPaneImpl.INIT_FAILED;
        }

        return impl.getInitState();
    }



    /**
     * Calls a public static no-argument shutdown() on the last loaded implementation class, if it
     * has one; returns at once when no pane was ever created.
     */
    public static void shutdown()
    {
        if (implClass == null)
        {
            return;
        }

        // Attempt to clean up any global resources in the implementation...
        // We don't really care if something throws an exception...

        try
        { // Find the method, and invoke without any arguments...
            // A missing method, an access error or an exception thrown by shutdown is swallowed.
            Method  shut  = implClass.getMethod("shutdown", ((Class[])null));
            shut.invoke(null, ((Object[])null));
        }
        catch (Throwable noMattaHuh) {}
    }



    @Override
    public boolean isPropertySupported(String prop)
    {
        if (impl == null)
        {
            return false;
        }

        return impl.isPropertySupported(prop);
    }



    @Override
    public void setProperty(String prop, Object val)
    {
        if (impl != null)
        {
            impl.setProperty(prop, val);
        }
    }



    @Override
    public Object getProperty(String prop)
    {
        if (impl == null)
        {
            return null;
        }

        return impl.getProperty(prop);
    }
}
