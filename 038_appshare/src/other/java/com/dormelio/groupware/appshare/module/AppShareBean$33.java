package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

// Popup handler that offers the local host a way to give remote control to
// another specific user.
class AppShareBean$33
   extends PopupGestureHandler
{
   final AppShareBean bean;

   AppShareBean$33(AppShareBean bean,
                   JPopupMenu menu)
   {
      super(menu);
      this.bean = bean;
   }


   /**
    * The give menu is rebuilt each time the popup opens, so it lists the current group members. It
    * always returns true, so the popup always shows.
    */
   protected boolean prepareToShow(MouseEvent evt)
   {
      // Start with an empty, disabled give menu.
      bean.auxGiveMenu.removeAll();
      // The menu stays disabled unless at least one client entry is added below.
      bean.auxGiveMenu.setEnabled(false);

      // If we are the host, then we can grant control
      if (bean.isHosting() && !bean.isShared()) {

         // Get the key that revokes control, if any ...
         HotKey revokeKey = null;
         // With no appMod the revoke key stays null, and null is passed on to giveControl.
         if (bean.appMod != null) {
            revokeKey = bean.appMod.getRevokeKey();
         }

         // Add menu items for all other visible clients in my group
         int count = 0;
         for (Iterator i = bean.clients.getMyGroup().iterator(); i.hasNext(); ) {
            ClientInfo ci = (ClientInfo)i.next();
            if (!ci.isMe() && ci.isVisible()) {
               // count is incremented before the test, so at most 50 entries are added. The 51st
               // eligible client ends the loop, and any remaining clients are left out.
               if (++count > 50) {
                  break; // Don't go past maximum number of entries in menu
               }
               JMenuItem item = new CMenuItem(ci.getDisplayName());
               item.addActionListener(
                     new AppShareBean$34(this, ci, revokeKey));
               bean.auxGiveMenu.add(item);

               // Enable give item so user knows she can give control
               bean.auxGiveMenu.setEnabled(true);
            }
         }
      }

      // The revoke item depends only on isShared, not on whether this client is hosting.
      bean.auxRevokeItem.setEnabled(bean.isShared());
      return true;
   }

};
