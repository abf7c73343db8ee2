/*
 * Shows a modal error dialog over the bean's application frame with the localized mike-request
 * failure message and the audio-setup error caption; it changes no state.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

class AudioBean$27 implements Runnable
{
  private final AudioBean audioBean;

  AudioBean$27(AudioBean audioBean)
  {
    this.audioBean = audioBean;
  }

  public void run()
  {
    ModalDialog.showMessageDialog(audioBean.getAppFrame(),
        AudioBean.i18n.getString("AudioBean.setupMikeReqFailMsg"),
        AudioBean.i18n.getString("AudioBean.audioSetupErrorCap"),
        JOptionPane.ERROR_MESSAGE);
  }
}
