/*
 * Showing the watched component resets the codec decoder and returns the replay controls to idle,
 * with start enabled, unselected and focused and stop disabled.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class AudioSetupWizard$32 extends ComponentAdapter {
   private final AudioSetupWizard wizard;

   AudioSetupWizard$32(AudioSetupWizard wizard) {
      this.wizard = wizard;
   }

   public void componentShown(ComponentEvent e) {
      this.wizard.codec.resetDecoder();
      this.wizard.replayStartBtn.setEnabled(true);
      this.wizard.replayStartBtn.setSelected(false);
      this.wizard.replayStartBtn.requestFocus();
      this.wizard.replayStopBtn.setEnabled(false);
   }
}
