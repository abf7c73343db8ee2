/*
 * Named Swing action whose firing calls the wizard's updateState with code 10 and no data, the
 * same call the window-closing listener makes.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AudioSetupWizard$2 extends AbstractAction {
   private final AudioSetupWizard wizard;

   AudioSetupWizard$2(AudioSetupWizard wizard, String name) {
      super(name);
      this.wizard = wizard;
   }

   public void actionPerformed(ActionEvent e) {
      this.wizard.updateState(10, null);
   }
}
