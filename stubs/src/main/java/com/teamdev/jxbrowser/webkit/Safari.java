// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.webkit;

import com.teamdev.jxbrowser.webkit.event.BrowserListener;
import com.teamdev.jxbrowser.webkit.webkit.WebPreferences;

/**
 * Every member here, the constructor included, throws UnsupportedOperationException. So new
 * Safari() fails before any method can run, and the instance methods are never reached. A caller
 * sees the failure when it builds the browser, not at its first navigation or script call.
 */
public class Safari extends WebBrowser
{
    public Safari()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public java.awt.Component getComponent()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public String getHTML()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public Object getDocument()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void setHTML(String html, String baseURL)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public java.awt.Image toImage()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public java.awt.Image toImage(java.awt.Dimension size)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void goBack()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void goForward()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void navigate(String url)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void navigate(String url, String frameName, int cachePolicy)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void reload()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void stop()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public boolean canGoBack()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public boolean canGoForward()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public String getLocationURL()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public String executeScript(String script)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void dispose()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public boolean isDisposed()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void setUserAgent(String userAgent)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public boolean isReady()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void registerFunction(String name, SafariBrowserFunction function)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public boolean print()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void addBrowserListener(BrowserListener listener)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void setWebPolicyDelegate(WebPolicyDelegate delegate)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public WebPreferences getPreferences()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void setPreferences(WebPreferences preferences)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public void setWindowCreator(WindowCreator creator)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    public Properties getProperties()
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }

    /**
     * This nested class can still be made through its default constructor, but its one setter
     * throws like the rest.
     */
    public static class Properties
    {
        public void setAllowContextMenu(boolean allow)
        {
            throw new UnsupportedOperationException("No WebKit engine");
        }
    }
}
