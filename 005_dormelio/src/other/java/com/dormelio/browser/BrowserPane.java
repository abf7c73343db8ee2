package com.dormelio.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.net.URL;

/**
 * Generic web browser component.  This class will select the best browser
 * implementation available for the current platform.
 */
public class BrowserPane
    implements BrowserPaneImpl
{
    //~ Static fields/initializers ---------------------------------------------
    
    /**
     * Class names of the browser pane implementations for Windows.
     */
    private static final String[] WIN_CLS = {
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl",
        "com.dormelio.browser.windows.WinBrowserPaneImpl"
    };

    /**
     * Class names of the browser pane implementations for Mac OSX.
     */
    private static final String[] MAC_CLS = {
        "com.dormelio.browser.macosx.WebKitComponent",
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
    };

    /**
     * Class names of the browser pane implementations for other platforms.
     */
    private static final String[] GENERIC_CLS = {
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
    };
    
    //~ Instance fields --------------------------------------------------------

    /**
     * Current browser implementation.
     */
    private BrowserPaneImpl impl = null;
    
    //~ Constructors -----------------------------------------------------------
    
    /**
     * Create a new BrowserPane object.
     *
     * @throws  InstantiationException  if no suitable browser implementation
     *      could be found for the current system.
     */
    public BrowserPane()
        throws InstantiationException
    {
        super();
        
        String[] classes = null;
        
        // platform codes: 1 = Windows, 2 = Mac OS X
        switch (Platform.getPlatform()) {
        case 1:
            classes = WIN_CLS;
            break;
        case 2:
            classes = MAC_CLS;
            break;
        default:
            classes = GENERIC_CLS;
            break;
        }
        
        if (classes == null) {
            throw new InstantiationException();
        }
        
        // Candidates are tried in list order and the first that loads and constructs wins, so each
        // platform array lists its preferred implementation first.
        for (int i = 0; i < classes.length; i++) {
            try {
                // Loading by name means a class that is absent or cannot link fails only its own
                // candidate, not the whole pane.
                Class               cls = Class.forName(classes[i]);
                impl = (BrowserPaneImpl)cls.newInstance();
                
                if (BrowserDebug.SELECTION.show()) {
                    Debug.message("Using " + classes[i] +
                            " as browser component.");
                }
                
                return;
            } catch (Throwable e) {
                // Any Throwable, including link errors from missing native libraries, moves on to
                // the next candidate. The cause is logged only when the browser flag is on.
                if (BrowserDebug.BROWSER.show()) {
                    Debug.message(this, "<init>",
                        Debug.getStackTrace(e));
                }
            }
        }
        
        // Reached only when every candidate failed. No half-built pane is returned.
        throw new InstantiationException();
    }
    
    //~ Methods ----------------------------------------------------------------

    /**
     * Add a navigation listener to receive urls when something is opened
     * in the browser via internal hyperlink or browser history navigation.
     *
     * @param  l
     */
    public void addNavigationListener(NavigationListener l)
    {
        impl.addNavigationListener(l);
    }
    
    /**
     * Remove a navigation listener.
     *
     * @param  l
     */
    public void removeNavigationListener(NavigationListener l)
    {
        impl.removeNavigationListener(l);
    }
    
    /**
     * Add a UI listener to receive updates.
     *
     * @param  uil
     */
    public void addUIListener(UIListener uil)
    {
        impl.addUIListener(uil);
    }
    
    /**
     * Remove a UI listener.
     *
     * @param  uil
     */
    public void removeUIListener(UIListener uil)
    {
        impl.removeUIListener(uil);
    }
    
    /**
     * Get the GUI component for embedding.
     *
     * @return  browser UI component
     */
    public Component getComponent()
    {
        return impl.getComponent();
    }
    
    /**
     * Open the specified URL.
     *
     * @param  url
     */
    public void openURL(String url)
    {
        impl.openURL(url);
    }
    
    /**
     * Convenience method for opening a URL by class object.
     *
     * @param  url
     */
    public void openURL(URL url)
    {
        // url must not be null. Only its string form is passed on.
        impl.openURL(url.toString());
    }
    
    /**
     * Go forward one opened URL if possible.
     */
    public void goForward()
    {
        impl.goForward();
    }
    
    /**
     * Go back one opened URL if possible.
     */
    public void goBack()
    {
        impl.goBack();
    }
    
    /**
     * Stop the current request, if applicable.
     */
    public void stop()
    {
        impl.stop();
    }
    
    /**
     * Dispose of the browser storage etc.  The browser is not guaranteed
     * to by usable again after this method is called, so it should only be
     * called when the browser is no longer needed by the client (or an
     * exit is taking place).
     */
    public void dispose()
    {
        impl.dispose();
        // Clearing impl makes getInitState report INIT_FAILED afterwards. Every other method then
        // throws NullPointerException.
        impl = null;
    }
    
    /**
     * Get the initialization state of the browser pane.
     */
    public byte getInitState()
    {
        // impl is null only after dispose, since the constructor throws rather than leave it
        // unset.
        if (impl == null) {
            return INIT_FAILED;
        }
        return impl.getInitState();
    }
}
