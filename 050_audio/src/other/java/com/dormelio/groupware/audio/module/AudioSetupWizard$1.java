/*
 * Closing the wizard's window is turned into a call to the wizard's updateState with code 10 and
 * no data.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AudioSetupWizard$1 extends WindowAdapter {
   private final AudioSetupWizard wizard;

   AudioSetupWizard$1(AudioSetupWizard wizard) {
      this.wizard = wizard;
   }

   public void windowClosing(WindowEvent e) {
      this.wizard.updateState(10, null);
   }
}
