package com.dormelio.groupware.hand.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The order to lower all hands.
 */
class LowerAllHandsListener implements ActionListener
{
  /** The command handler */
  private final AuxPopupHandler handler;


  /**
   * Create an new hand lower listener
   *
   * @param handler the command handler
   */
  LowerAllHandsListener(AuxPopupHandler handler)
  {
    // The bean is looked up through the handler's module at click time, so it is whatever bean the
    // module holds then.
    this.handler = handler;
  }


  /**
   * Perform the lower all command
   *
   * @param ev action event to respond to
   */
  public void actionPerformed(ActionEvent ev)
  {
    ((HandBean) handler.module.getBean()).lowerAllHands();
  }
}
