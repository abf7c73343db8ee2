// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.events.DisposeEvent;
import com.teamdev.jxbrowser.events.DisposeListener;

final class m implements DisposeListener
{
    m(Object owner)
    {
    }

    public void browserDisposed(DisposeEvent event)
    {
    }
}
