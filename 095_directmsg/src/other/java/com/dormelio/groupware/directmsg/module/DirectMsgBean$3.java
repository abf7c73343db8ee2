/*
 * Scroll pane that, only under look and feel 502, switches its vertical scroll bar policy by
 * height before each reshape.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.platform.Platform;

import javax.swing.JScrollPane;

class DirectMsgBean$3 extends JScrollPane {
   private final DirectMsgBean bean;

   DirectMsgBean$3(DirectMsgBean bean) {
      this.bean = bean;
   }

   public void reshape(int x, int y, int w, int h) {
      if (Platform.getLAF() == 502) {
         // Below a height of 63 a policy of 22 becomes 21, and from 63 up a policy of 21 goes back
         // to 22; other policies are left alone.
         if (h < 63) {
            if (getVerticalScrollBarPolicy() == 22)
                  setVerticalScrollBarPolicy(21);
         }
         else {
            if (getVerticalScrollBarPolicy() == 21)
                  setVerticalScrollBarPolicy(22);
         }
      }
      super.reshape(x, y, w, h);
   }
}
