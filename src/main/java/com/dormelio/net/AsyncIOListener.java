package com.dormelio.net;

import java.util.EventListener;

/**
 * Told when a read or write started on an {@link AsyncEndpoint} completes.
 */
public interface AsyncIOListener extends EventListener
{
    public void readComplete(AsyncIORequest req);

    public void writeComplete(AsyncIORequest req);
}
