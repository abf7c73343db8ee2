/*
 * Asks whether the microphone check worked. A reply of 1 offers the TryAgainOrCancel choices.
 * Choosing the first one restarts the mike step: it sets state 6, resets the encoders and requests
 * the mike again. Any other choice, and any first reply other than 1, ends setup through
 * updateState(15, null).
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class AudioBean$29 implements Runnable
{
  private final AudioBean audioBean;

  AudioBean$29(AudioBean audioBean)
  {
    this.audioBean = audioBean;
  }

  public void run()
  {
    int reply = ModalDialog.showConfirmDialog(audioBean.getAppFrame(),
        AudioBean.i18n.getString("AudioBean.setupMikeVerifyMsg"),
        AudioBean.i18n.getString("AudioBean.setupMikeVerifyCap"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

    if (reply == 1) {
      reply = ModalDialog.showOptionDialog(audioBean.getAppFrame(),
          AudioBean.i18n.getString("AudioBean.setupMikeFailMsg"),
          AudioBean.i18n.getString("AudioBean.setupMikeFailCap"),
          JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
          audioBean.TryAgainOrCancel, audioBean.TryAgainOrCancel[0]);
      if (reply == 0) {

        // -- this will restart the mike setup process
        audioBean.setState(6);

        // The same reset-then-request order is used when the mike step first starts after the
        // speaker check.
        SampleDataEvent.resetEncoders();

        audioBean.requestMike();
      } else {
        audioBean.updateState(15, null);
      }
    } else {
      audioBean.updateState(15, null);
    }
  }
}
