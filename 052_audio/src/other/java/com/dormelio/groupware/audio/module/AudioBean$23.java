/*
 * Asks the user to start the speaker check, then does its work under the bean's stateLock. The
 * dialog is shown before that lock is taken, so the lock is not held while the modal dialog waits.
 * A reply of 0 (the value of JOptionPane.OK_OPTION) marks the local client as stepped away unless
 * it already is, and sets awayPropertySet only when it makes that change. It then sets state 3,
 * loads the setup audio, resets the decoders and plays the queue with muteForSetup on. Any other
 * reply picks state 1 when not connected, otherwise 11 or 12 depending on whether talkerAddr
 * equals -32767.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class AudioBean$23 implements Runnable
{
  private final AudioBean audioBean;

  AudioBean$23(AudioBean audioBean)
  {
    this.audioBean = audioBean;
  }

  public void run()
  {
    int reply = ModalDialog.showConfirmDialog(audioBean.getAppFrame(),
      AudioBean.i18n.getString("AudioBean.setupSpkrStartMsg"),
      AudioBean.i18n.getString("AudioBean.setupSpkrStartCap"), JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.PLAIN_MESSAGE, audioBean.PlayIcon);

    Debug.lockEnter(this, "updateState", "stateLock", audioBean.stateLock);
    synchronized (audioBean.stateLock) {

      if (reply == 0) {
        // -- mark the client as stepped away, unless it already is
        ClientInfo clientInfo = audioBean.getClientList().getMyClient();
        if (clientInfo != null) {
          if (! clientInfo.getProperty("participant.steppedAway", false)) {
            clientInfo.setProperty("participant.steppedAway", true);
            audioBean.awayPropertySet = true;
          }
        }

        // -- set the state and start the audio loop to play out the setup audio
        audioBean.setState(3);
        audioBean.loadSetupAudio();
        SampleDataEvent.resetDecoders();

        audioBean.muteForSetup = true;
        audioBean.playAudioQueue();
      } else {
        audioBean.setState(!audioBean.connected ? 1 :
              (audioBean.talkerAddr == -32767 ? 11 :
                12 ));
      }
    }
    Debug.lockLeave(this, "updateState", "stateLock", audioBean.stateLock);
  }
}
