/*
 * Each time the watched component appears, the yes button takes keyboard focus and is set as its
 * root pane's default button, so Enter presses it.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

class AudioSetupWizard$7 extends ComponentAdapter {
   private final JButton yesBtn;
   private final AudioSetupWizard wizard;

   AudioSetupWizard$7(AudioSetupWizard wizard, JButton yesBtn) {
      this.wizard = wizard;
      this.yesBtn = yesBtn;
   }

   public void componentShown(ComponentEvent e) {
      this.yesBtn.requestFocus();
      this.yesBtn.getRootPane().setDefaultButton(this.yesBtn);
   }
}
