package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.event.PopupGestureHandler;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

//
// If right click occurs, pop-up menu with annotation options is displayed.
// In this menu, there is an option to send a ten second image.
class AppShareBean$42
   extends PopupGestureHandler
{
   private final AppShareBean bean;

   AppShareBean$42(AppShareBean bean,
                   JPopupMenu menu)
   {
      super(menu);
      this.bean = bean;
   }


   protected boolean prepareToShow(MouseEvent evt)
   {
      // Enable/disable the appropriate context menu items depending on
      // whether the image acceptor is available.
      boolean isAvail =
         (bean.imageAcceptor != null &&
          bean.imageAcceptor.isAccessible(1));
      // The item is enabled only when an image acceptor exists and isAccessible(1) holds for it.
      // No other items are changed, and the menu always shows.
      bean.delay10MarkupItem.setEnabled(isAvail);
      return true;
   }

};
