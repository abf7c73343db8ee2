package com.dormelio.cluster;

import com.hazelcast.core.HazelcastInstance;

/**
 * Abstract base for objects that interact with a configurable Hazelcast instance.  This base takes
 * care of synchronizing access to the underlying HazelcastInstance as it is reloaded dynamically.
 */
public abstract class HazelcastWrappedObject<T>
{
    private static final long LOCK_SLEEP_MILLIS = 500L;

    private volatile boolean       isBusy           = false;
    private volatile boolean       pausingForReload = false;
    private volatile Object        stateChangeLock  = new Object();
    private volatile HazelcastInstance instance         = null;

    public HazelcastWrappedObject(HazelcastInstance _instance)
    {
        instance = _instance;
        isBusy   = false;
    }

    protected HazelcastInstance getInstance()
    {
        return instance;
    }

    /**
     * Called during resume after reload to re-initialize this object.
     */
    protected abstract void refresh();

    /**
     * Raises pausingForReload before waiting so that new getLock callers stop taking the lock,
     * then polls in 500 ms steps until the current holder releases it.
     */
    public void pauseForReload()
    {
        // Note that getLock/releaseLock are heavily spun on but this one waits for the lock
        // to be free because we are (in essence) taking the lock and holding it until the
        // reload completes (in resumeAfterReload).

        pausingForReload = true;

        while (true)
        {
            synchronized (stateChangeLock)
            {
                // Rechecked under stateChangeLock because releaseLock clears isBusy while holding
                // that same lock.
                if (!isBusy)
                {
                    // Null the instance to indicate that we're paused.
                    instance = null;
                    return;
                }
            }

            try
            {
                // An interrupt is swallowed and the wait goes on; the thread's interrupt status is
                // not restored.
                Thread.sleep(LOCK_SLEEP_MILLIS);
            }
            catch (InterruptedException e)
            {
                // Ignore
            }
        }
    }

    public void resumeAfterReload(HazelcastInstance _instance)
    {
        synchronized (stateChangeLock)
        {
            instance = _instance;
            // refresh runs before pausingForReload is cleared, so threads spinning in getLock go
            // on only after this object is re-initialized against the new instance.
            refresh();
            pausingForReload = false;
        }
    }

    protected void getLock()
    {
        while (true)
        {
            synchronized (stateChangeLock)
            {
                if (!pausingForReload && !isBusy)
                {
                    isBusy = true;
                    return;
                }
            }

            try
            {
                Thread.sleep(LOCK_SLEEP_MILLIS);
            }
            catch (InterruptedException e)
            {
                // Ignore
            }
        }
    }

    protected void releaseLock()
    {
        synchronized (stateChangeLock)
        {
            isBusy = false;
        }
    }
}
