package com.dormelio.browser.proxy;

import com.dormelio.platform.Platform;

import java.awt.Canvas;

/**
 * Browser canvas with hook to notify the implementation when it's added to
 * or removed from a container.
 */
class ProxyBrowserPaneCanvas extends Canvas
{
  private final ProxyBrowserPaneImpl owner;

  /**
   * Constructor.
   *
   * @param owner the owning browser peer with which this canvas is associated.
   */
  ProxyBrowserPaneCanvas(ProxyBrowserPaneImpl owner)
  {
    this.owner = owner;
  }

  /**
   * The window handle exists only once the peer is created, so the slot is acquired here. This
   * throws if all slots are taken. Requests queued before this point are then flushed.
   */
  public void addNotify()
  {
    super.addNotify();
    synchronized(owner.stateLock)
    {
      owner.slot = ProxyBrowserPaneImpl.mgr.acquireSlot(owner);
      owner.handle = Platform.getWindowHandle(owner.canvas);
      Message msg = new Message((short)257, owner.slot, owner.handle);
      ProxyBrowserPaneImpl.mgr.transmit(msg);
      owner.sendPending();
    }
  }

  /**
   * The slot is given back and cleared, so requests made while the canvas is off screen are queued
   * until addNotify acquires a slot again.
   */
  public void removeNotify()
  {
    super.removeNotify();

    synchronized(owner.stateLock)
    {
      if(owner.slot >= 0)
      {
        ProxyBrowserPaneImpl.mgr.releaseSlot(owner, owner.slot);
        owner.slot = -1;
      }
    }
  }
}
