// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

import java.util.EventObject;

public class StatusChangedEvent extends EventObject
{
    private final String status;

    public StatusChangedEvent(Browser browser, String status)
    {
        super(browser);
        this.status = status;
    }
}
