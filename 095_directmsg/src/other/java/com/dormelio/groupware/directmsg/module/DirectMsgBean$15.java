/*
 * Forwards typed and pressed key events to the bean's message_keyTyped and message_keyPressed
 * handlers, while key releases fall to KeyAdapter's empty default.
 */
package com.dormelio.groupware.directmsg.module;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DirectMsgBean$15 extends KeyAdapter {
   private final DirectMsgBean bean;

   DirectMsgBean$15(DirectMsgBean bean) {
      this.bean = bean;
   }

   public void keyTyped(KeyEvent e) {
      bean.message_keyTyped(e);
   }

   public void keyPressed(KeyEvent e) {
      bean.message_keyPressed(e);
   }
}
