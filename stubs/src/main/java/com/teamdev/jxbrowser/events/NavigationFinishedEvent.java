// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

public class NavigationFinishedEvent extends NavigationEvent
{
    private final NavigationStatusCode statusCode;

    public NavigationFinishedEvent(Browser browser, NavigationStatusCode statusCode, String url)
    {
        super(browser, url);
        this.statusCode = statusCode;
    }
}
