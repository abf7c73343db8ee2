package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.event.PopupGestureHandler;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class MarkupPopupHandler extends PopupGestureHandler
{
  private final AppShareBean bean;

  /**
   * Prepare the markup popup menu.
   *
   * @param bean the bean needing this handler
   * @param popup the pop-up menu for which this will work
   */
  MarkupPopupHandler(AppShareBean bean, JPopupMenu popup)
  {
    super(popup);
    this.bean = bean;
  }

  /**
   * Overrides to check, each time the menu is invoked, whether the image
   * acceptor is accessible.
   *
   * @see PopupGestureHandler#prepareToShow(MouseEvent)
   */
  protected boolean prepareToShow(MouseEvent ev)
  {
    // Rechecked on every showing because the acceptor may be absent or inaccessible; a null
    // acceptor disables the item without calling it.
    boolean isAvail = (bean.imageAcceptor != null) && bean.imageAcceptor.isAccessible(1);
    bean.delay10MarkupItem.setEnabled(isAvail);
    return true;
  }
}
