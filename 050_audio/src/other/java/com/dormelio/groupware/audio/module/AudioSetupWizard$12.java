/*
 * Whenever the watched component becomes visible, the ok button gets keyboard focus and is made
 * the root pane's default button, so pressing Enter fires it.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

class AudioSetupWizard$12 extends ComponentAdapter {
   private final JButton okBtn;
   private final AudioSetupWizard wizard;

   AudioSetupWizard$12(AudioSetupWizard wizard, JButton okBtn) {
      this.wizard = wizard;
      this.okBtn = okBtn;
   }

   public void componentShown(ComponentEvent e) {
      this.okBtn.requestFocus();
      this.okBtn.getRootPane().setDefaultButton(this.okBtn);
   }
}
