/*
 * Text area that puts the bean's messageMap in place of any other keymap it is given.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.Debug;

import javax.swing.JTextArea;
import javax.swing.text.Keymap;

class DirectMsgBean$2 extends JTextArea {
   private final DirectMsgBean bean;

   DirectMsgBean$2(DirectMsgBean bean) {
      this.bean = bean;
   }

   public void setKeymap(Keymap map) {
      try {
         // The bean is still null while the superclass constructor runs, so the keymap installed
         // then passes through unchanged; errors are logged and the map is still applied.
         if (bean != null && map != null && map != bean.messageMap && bean.messageMap != null)
               map = bean.messageMap;
      }
      catch (Throwable t) {
         Debug.message(this, "setKeymap", Debug.getStackTrace(t));
      }
      super.setKeymap(map);
   }
}
