// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import com.teamdev.jxbrowser.Browser;

import java.util.EventObject;

public class ProgressChangedEvent extends EventObject
{
    private final long progress;
    private final long maxProgress;

    public ProgressChangedEvent(Browser browser, long progress, long maxProgress)
    {
        super(browser);
        this.progress = progress;
        this.maxProgress = maxProgress;
    }
}
