// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

import java.util.EventObject;

public class NavigationEvent extends EventObject
{
    private final String url;

    public NavigationEvent(Browser browser, String url)
    {
        super(browser);
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
