package com.dormelio.net;

/**
 * An {@link AsyncIOListener} that ignores every completion, for subclasses
 * to follow the ones they start.
 */
public abstract class AsyncIOAdapter
    implements AsyncIOListener
{
    public void readComplete(AsyncIORequest req)
    {
    }

    public void writeComplete(AsyncIORequest req)
    {
    }
}
