package com.dormelio.groupware.hand.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Turns off the flashing of the hand bean when the mouse is released.
 */
class HandBeanFlashListener extends MouseAdapter
{
  /** The hand bean to stop flashing */
  private final HandBean bean;


  /**
   * Creates a new <CODE>HandBeanFlashListener</CODE> for the given
   * component.
   *
   * @param   bean  the hand bean to stop flashing
   */
  HandBeanFlashListener(HandBean bean)
  {
    this.bean = bean;
  }


  /**
   * Turns the flashing off.
   *
   * @param   e  the mouse event
   */
  @Override
  public void mouseReleased(MouseEvent e)
  {
    // Any mouse release on the bean stops the flashing, whatever the button and whether or not the
    // user is chair.
    bean.flashOff();
  }
}
