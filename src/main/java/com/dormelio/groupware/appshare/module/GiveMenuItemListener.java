/*
 * Gives control of the hosted share to one group member when that member's item in the
 * give-control pop-up menu, built by GiveMenuPopupHandler, is chosen.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GiveMenuItemListener implements ActionListener
{
  private final GiveMenuPopupHandler handler;
  private final ClientInfo           ci;
  private final HotKey               revokeKey;


  GiveMenuItemListener(GiveMenuPopupHandler handler, ClientInfo ci,
    HotKey revokeKey)
  {
    this.handler = handler;
    this.ci = ci;
    this.revokeKey = revokeKey;
  }


  public void actionPerformed(ActionEvent ev)
  {
    // The revoke key was captured when the menu was built, so it is null if the bean had no
    // application module then.
    handler.bean.giveControl(ci.getAddress(), revokeKey, true);
  }
}
