// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Delivers a browser's events in order on one thread of their own. */
public class BrowserEventsThread
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void invokeLater(Runnable task)
    {
        executor.execute(task);
    }

    public void dispose()
    {
        executor.shutdown();
    }
}
