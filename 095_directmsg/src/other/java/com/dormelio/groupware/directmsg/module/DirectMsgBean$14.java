/*
 * Sends the bean's message text to the recipient selected in sendTo, along with the announce
 * checkbox state, when this text action fires.
 */
package com.dormelio.groupware.directmsg.module;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

class DirectMsgBean$14 extends TextAction {
   private final DirectMsgBean bean;

   DirectMsgBean$14(DirectMsgBean bean, String name) {
      super(name);
      this.bean = bean;
   }

   public void actionPerformed(ActionEvent ev) {
      JTextComponent target = getTextComponent(ev);
      // Any other target text component is ignored.
      if (target == bean.message)
         bean.send((String) bean.sendTo.getSelectedItem(), bean.message.getText(), bean.announce.isSelected());
   }
}
