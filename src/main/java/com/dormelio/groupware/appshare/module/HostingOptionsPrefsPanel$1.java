package com.dormelio.groupware.appshare.module;

import javax.swing.JComboBox;
import javax.swing.JComponent;

class HostingOptionsPrefsPanel$1 extends JComboBox {
   private final HostingOptionsPrefsPanel panel;

   HostingOptionsPrefsPanel$1(HostingOptionsPrefsPanel panel) {
      this.panel = panel;
   }

   /** Enables or disables the combo box together with any component items. */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      // Items that are components follow the combo box's enabled state. Other items are left
      // alone, and a failure on one item does not stop the loop.
      for(int i = 0; i < this.getItemCount(); ++i) {
         try {
            Object item = this.getItemAt(i);
            if(item instanceof JComponent) {
               ((JComponent)item).setEnabled(enabled);
            }
         } catch (Throwable ignored) {
            // Items that cannot be updated are skipped.
         }
      }

   }
}
