/*
 * Calls start() on each module in the owner's modules map, holding the map's monitor during the
 * iteration.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.Debug;

import java.util.Iterator;

/**
 * Runnable to call start() on all the client modules.
 */
class StartModulesTask
    implements Runnable
{
    private final VClass owner;

    StartModulesTask(VClass owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        // lockEnter and lockLeave bracket the synchronized block for debug tracing.
        Debug.lockEnter(this, "start", "modules", owner.modules);
        synchronized (owner.modules) {
            Iterator i = owner.modules.values().iterator();
            while (i.hasNext()) {
                VClass.ModInfo mi = (VClass.ModInfo) i.next();
                try {
                    // An IllegalStateException from any module ends the process with status 1, so
                    // later modules are never started.
                    mi.module.start();
                } catch (IllegalStateException ex) {
                    // should bring down the jvm
                    System.exit(1);
                }
            }
        }
        Debug.lockLeave(this, "start", "modules", owner.modules);
    }
}
