/*
 * Each time the watched component is shown, the yes button takes keyboard focus and becomes its
 * root pane's default button, so Enter activates it.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

class AudioSetupWizard$10 extends ComponentAdapter {
   private final JButton yesBtn;
   private final AudioSetupWizard wizard;

   AudioSetupWizard$10(AudioSetupWizard wizard, JButton yesBtn) {
      this.wizard = wizard;
      this.yesBtn = yesBtn;
   }

   public void componentShown(ComponentEvent e) {
      this.yesBtn.requestFocus();
      this.yesBtn.getRootPane().setDefaultButton(this.yesBtn);
   }
}
