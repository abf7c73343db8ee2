package com.dormelio.vclass.client;

import com.dormelio.util.ThreadDump;

/**
 * Task to dump all fo the thread stacks to the log if debug mode is enabled.
 */
class ThreadDumpHotKeyTask
    implements Runnable
{
    ThreadDumpHotKeyTask()
    {
    }

    public void run()
    {
        // Does not check debug itself; the hot key is disabled while debug is off.
        ThreadDump.print();
    }
}
