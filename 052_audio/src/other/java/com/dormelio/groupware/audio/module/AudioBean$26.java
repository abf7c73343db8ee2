/*
 * Asks whether the speaker check worked and moves the audio setup on. A reply of 1 (the value of
 * JOptionPane.NO_OPTION) offers the TryAgainOrCancel choices. Choosing the first one repeats the
 * speaker check: the level control is enabled again, the setup audio is reloaded, the decoders are
 * reset and the queue is played. Any other choice ends setup through updateState(15, null).
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class AudioBean$26 implements Runnable
{
  private final AudioBean audioBean;

  AudioBean$26(AudioBean audioBean)
  {
    this.audioBean = audioBean;
  }

  public void run()
  {
    int reply = ModalDialog.showConfirmDialog(audioBean.getAppFrame(),
        AudioBean.i18n.getString("AudioBean.setupSpkrVerifyMsg"),
        AudioBean.i18n.getString("AudioBean.setupSpkrVerifyCap"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

    // Only a reply of 1 counts as a failed check; every other value, including a closed dialog,
    // goes on to the microphone step.
    if (reply == 1) {
      reply = ModalDialog.showOptionDialog(audioBean.getAppFrame(),
          AudioBean.i18n.getString("AudioBean.setupSpkrFailMsg"),
          AudioBean.i18n.getString("AudioBean.setupSpkrFailCap"),
          JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
          audioBean.TryAgainOrCancel, audioBean.TryAgainOrCancel[0]);

      if (reply == 0) {
        // -- this continues the audio calibration process by setting up for
        // -- another speaker check
        audioBean.setState(3);
        audioBean.spkrLevel.setEnabled(true);
        audioBean.loadSetupAudio();
        SampleDataEvent.resetDecoders();
        audioBean.playAudioQueue();
      } else {
        audioBean.updateState(15, null);
      }
    } else {
      // -- be sure we are in a sane state to start mike setup ...
      audioBean.setState(5);

      // -- then start the process
      reply = ModalDialog.showConfirmDialog(audioBean.getAppFrame(),
          AudioBean.i18n.getString("AudioBean.setupMikeStartMsg"),
          AudioBean.i18n.getString("AudioBean.setupMikeStartCap"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, audioBean.RecordIcon);
      // On 0 the encoders are reset before requestMike so the recording starts from a fresh
      // encoder; any other reply ends setup.
      if (reply == 0) {
        audioBean.setState(6);

        // -- clear the audio encoder
        SampleDataEvent.resetEncoders();

        audioBean.requestMike();
      } else
        audioBean.updateState(15, null);
    }
  }
}
