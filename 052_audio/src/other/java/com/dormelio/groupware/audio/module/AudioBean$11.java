package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.SampleDataEvent;
import com.dormelio.util.Debug;

/**
 * Inner class to play decoded speaker audio.
 */

class AudioBean$11 implements Runnable
{
  private final AudioBean audioBean;

  AudioBean$11(AudioBean audioBean)
  {
    this.audioBean = audioBean;
  }

  public void run()
  {
    Debug.lockEnter(this, "playAudioQueue", "audioQueue", audioBean.audioQueue);

    synchronized (audioBean.audioQueue) {
      // The start time is fixed on the first tick only, so playSampleCnt / 8 is the milliseconds
      // of audio written since then. For example, 16000 samples means 2000 ms.
      if (audioBean.playStartTime == 0)
        audioBean.playStartTime = System.currentTimeMillis();

      // -- 8 samples per millisecond; write at most 500 ms ahead of real time
      while (!audioBean.audioQueue.isEmpty() && audioBean.playStartTime + audioBean.playSampleCnt /
          8 <= System.currentTimeMillis() +
          500) {
        SampleDataEvent sde = (SampleDataEvent) audioBean.audioQueue.removeFirst();
        short[] samples = sde.getSamples();

        // -- add the samples to the VU meter
        audioBean.spkrVU.addSamples(samples);

        // -- write the samples to the speaker line
        audioBean.hdAudio.write(sde);

        // -- new total sample count
        audioBean.playSampleCnt += samples.length;
      }

      if (audioBean.audioQueue.isEmpty()) {
        // Playback counts as complete only when the queue is empty and real time has passed the
        // end of the written audio plus the 500 ms lead.
        audioBean.playComplete = System.currentTimeMillis() > audioBean.playStartTime +
            audioBean.playSampleCnt / 8 + 500;
      }
    }

    Debug.lockLeave(this, "playAudioQueue", "audioQueue", audioBean.audioQueue);

    if (audioBean.playComplete) {
      // -- cancel the further calls to this method
      audioBean.playTimer.cancel();
      audioBean.ignoreTimeOut = false;

      // -- update the state
      audioBean.updateState(16, null);
    }
  }
}
