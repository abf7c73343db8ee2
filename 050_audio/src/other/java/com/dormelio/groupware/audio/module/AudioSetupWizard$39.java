/*
 * When the watched component is shown, focus goes to the wizard's output selection panel while the
 * ok button becomes the root pane's default, so Enter confirms without moving focus.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

class AudioSetupWizard$39 extends ComponentAdapter {
   private final JButton okBtn;
   private final AudioSetupWizard wizard;

   AudioSetupWizard$39(AudioSetupWizard wizard, JButton okBtn) {
      this.wizard = wizard;
      this.okBtn = okBtn;
   }

   public void componentShown(ComponentEvent e) {
      this.wizard.outputSelectionPanel.requestFocus();
      this.okBtn.getRootPane().setDefaultButton(this.okBtn);
   }
}
