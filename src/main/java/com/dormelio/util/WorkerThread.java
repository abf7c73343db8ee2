package com.dormelio.util;

/**
 * A thread that runs a piece of the program's work in the background, named
 * for its job and, where asked, at a given priority or with a given stack
 * size.
 */
public class WorkerThread extends Thread
{
    public WorkerThread()
    {
        super();
    }

    public WorkerThread(Runnable target)
    {
        super(target);
    }

    public WorkerThread(String name)
    {
        super(name);
    }

    public WorkerThread(String name, int priority)
    {
        super(name);
        setPriority(priority);
    }

    public WorkerThread(Runnable target, String name)
    {
        super(target, name);
    }

    public WorkerThread(Runnable target, String name, int priority)
    {
        super(target, name);
        setPriority(priority);
    }

    public WorkerThread(ThreadGroup group, String name, int priority)
    {
        super(group, name);
        setPriority(priority);
    }

    public WorkerThread(ThreadGroup group, Runnable target, String name, int priority)
    {
        super(group, target, name);
        setPriority(priority);
    }

    public WorkerThread(ThreadGroup group, Runnable target, String name, long stackSize, int priority)
    {
        super(group, target, name, stackSize);
        setPriority(priority);
    }
}
