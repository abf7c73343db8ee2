/*
 * On each showing, the codec encoder is reset and the record controls are readied: start gets
 * focus, is enabled, unselected and relabelled with the wizard's record label, while stop is
 * disabled.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class AudioSetupWizard$28 extends ComponentAdapter {
   private final AudioSetupWizard wizard;

   AudioSetupWizard$28(AudioSetupWizard wizard) {
      this.wizard = wizard;
   }

   public void componentShown(ComponentEvent e) {
      this.wizard.codec.resetEncoder();
      this.wizard.recordStartBtn.requestFocus();
      this.wizard.recordStartBtn.setEnabled(true);
      this.wizard.recordStartBtn.setSelected(false);
      this.wizard.recordStartBtn.setText(AudioSetupWizard.RECORD_BTN_LABEL);
      this.wizard.recordStopBtn.setEnabled(false);
   }
}
