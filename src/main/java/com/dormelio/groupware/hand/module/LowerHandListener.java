package com.dormelio.groupware.hand.module;

import com.dormelio.jinx.ClientInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The order to lower a hand
 */
class LowerHandListener implements ActionListener
{
  /** The client to lower */
  private final ClientInfo ci;

  /** The command handler */
  private final AuxPopupHandler handler;


  /**
   * Create a new lower hand listener
   *
   * @param handler the command handler
   * @param ci the client to lower
   */
  LowerHandListener(AuxPopupHandler handler, ClientInfo ci)
  {
    // The client is the one captured when the menu was built, so the lower command targets it even
    // if its hand index has changed since.
    this.handler = handler;
    this.ci = ci;
  }


  /**
   * Perform command
   *
   * @param ev action event to respond to
   */
  public void actionPerformed(ActionEvent ev)
  {
    ((HandBean) handler.module.getBean()).lowerHand(ci);
  }
}
