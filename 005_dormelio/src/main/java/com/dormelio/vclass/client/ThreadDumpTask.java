package com.dormelio.vclass.client;

import com.dormelio.util.ThreadDump;

/**
 * Task to dump all fo the thread stacks to the log.
 */
class ThreadDumpTask
    implements Runnable
{
    ThreadDumpTask()
    {
    }

    public void run()
    {
        // Writes every thread's stack to the log, with no debug check here.
        ThreadDump.print();
    }
}
