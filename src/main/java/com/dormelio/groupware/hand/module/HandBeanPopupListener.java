package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.platform.Platform;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the hand bean's popup menu to the chair on a popup trigger.
 */
class HandBeanPopupListener extends MouseAdapter
{
  /** The hand bean */
  private final HandBean bean;


  /**
   * Creates a new <CODE>HandBeanPopupListener</CODE> for the given
   * component.
   *
   * @param   bean  the bean for this listener
   */
  HandBeanPopupListener(HandBean bean)
  {
    this.bean = bean;
  }


  /**
   * Shows the popup menu when the popup trigger is detected and the local
   * user is chair.
   *
   * @param   ev  the mouse event from the click
   */
  @Override
  public void mousePressed(MouseEvent ev)
  {
    // The menu opens only when the gesture is a popup trigger and the chair of the bean's client
    // list is the local user. The point is in the bean's own coordinates, so the menu is placed
    // relative to the bean.
    if (Platform.isPopupTrigger(ev))
      if (ChairProtocol.getChair(bean.getClientList()).isMe())
        bean.popupMenu.show(bean, ev.getPoint().x, ev.getPoint().y);
  }
}
