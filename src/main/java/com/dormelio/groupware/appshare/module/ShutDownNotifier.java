/*
 * Delivers a shutdown event carrying the reason to the host's shutdown listener on a separate
 * worker thread.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

class ShutDownNotifier extends WorkerThread
{
  private final int             reason;
  private final AppSharingHost  host;


  ShutDownNotifier(AppSharingHost host, int reason)
  {
    this.host = host;
    this.reason = reason;
  }


  public void run()
  {
    try {
      // Reads the listener once into a local, so the null check and the call use the same
      // reference.
      ShutDownListener l = host.shutDownLst;
      if (l != null)
        l.shutDown(new ShutDownEvent(host, reason));
    }
    catch (Exception ex) {
      // An exception from the listener is reported through Debug instead of ending the thread.
      Debug.exception(this, "fireShutDown", ex, true);
    }
  }
}
