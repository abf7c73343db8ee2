/*
 * On each showing of the watched component, the codec decoder is reset and the play controls
 * return to idle: start enabled and unselected, stop disabled, speaker meter zeroed, focus on
 * start.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class AudioSetupWizard$22 extends ComponentAdapter {
   private final AudioSetupWizard wizard;

   AudioSetupWizard$22(AudioSetupWizard wizard) {
      this.wizard = wizard;
   }

   public void componentShown(ComponentEvent e) {
      this.wizard.codec.resetDecoder();
      this.wizard.playStartBtn.setEnabled(true);
      this.wizard.playStartBtn.setSelected(false);
      this.wizard.playStopBtn.setEnabled(false);
      this.wizard.spkrVUMeter.setValue(0);
      this.wizard.playStartBtn.requestFocus();
   }
}
