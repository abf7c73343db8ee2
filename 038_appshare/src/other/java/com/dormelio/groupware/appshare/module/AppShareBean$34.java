/*
 * Listener that the give-control popup handler creates for one client's menu item. When the item
 * fires, it reaches the bean through that handler and asks it to give control to the client's
 * address with the revoke key captured when the menu was built.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Menu item listener. Causes control to be granted to specified client.
class AppShareBean$34
   implements ActionListener
{
   private final ClientInfo ci;
   /**
    * Null when the bean had no appMod while the menu was built. It is passed to giveControl as is.
    */
   private final HotKey revokeKey;
   private final AppShareBean$33 handler;

   AppShareBean$34(AppShareBean$33 handler,
                   ClientInfo ci,
                   HotKey revokeKey)
   {
      this.handler = handler;
      this.ci = ci;
      this.revokeKey = revokeKey;
   }


   public void actionPerformed(ActionEvent ev)
   {
      handler.bean.giveControl(ci.getAddress(), revokeKey, true);
   }

};
