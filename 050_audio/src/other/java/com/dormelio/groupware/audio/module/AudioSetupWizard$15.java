/*
 * Ties a component's shown event to the try-again button: the button receives keyboard focus and
 * becomes the default button of the root pane it sits in.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

class AudioSetupWizard$15 extends ComponentAdapter {
   private final JButton tryAgainBtn;
   private final AudioSetupWizard wizard;

   AudioSetupWizard$15(AudioSetupWizard wizard, JButton tryAgainBtn) {
      this.wizard = wizard;
      this.tryAgainBtn = tryAgainBtn;
   }

   public void componentShown(ComponentEvent e) {
      this.tryAgainBtn.requestFocus();
      this.tryAgainBtn.getRootPane().setDefaultButton(this.tryAgainBtn);
   }
}
