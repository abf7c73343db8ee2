/*
 * Plays alert sounds for the audio module: a custom alert is decoded or loaded once, its samples
 * are cached on the alert, and later plays reuse them through the AudioEngine tied to the bean's
 * frame. Volume changes go straight to the AudioBean. When no samples can be had, a system beep
 * plays instead.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.audio.utils.AudioFileLoader;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.imps.module.AudioAlertAPI;
import com.dormelio.util.log.LogSupport;

public class AudioAPIImpl implements AudioAPI
{

   private static final String ECELP_EXTENSION = ".ecelp20";

   /**
    * Created on the first encoded alert and kept for later ones; it is only touched inside the
    * lock.
    */
   private ECELPCodec codec;

   private AudioBean audioBean;

   /**
    * Serializes playCustomAlert so the shared codec and an alert's cached samples are not worked
    * on by two threads at once.
    */
   private Object lockObject = new Object();

   public AudioAPIImpl(AudioBean theAudioBean)
   {
      this.audioBean = theAudioBean;
   }

   public void volumeInc(short clientId)
   {
      this.audioBean.volumeInc(clientId);
   }

   public void volumeDec(short clientId)
   {
      this.audioBean.volumeDec(clientId);
   }

   /**
    * Play a custom sound.
    * 
    * @param audioAlert the custom sound to play.
    */
   public void playCustomAlert(AudioAlertAPI audioAlert)
   {
      synchronized (lockObject)
      {
         short[] samples = audioAlert.getSamples();
         // Decoding runs only when the alert has no cached samples yet but still claims a custom
         // sound; after a failed load the custom sound is cleared.
         if (samples == null && audioAlert.hasCustomSound())
         {
            try
            {
               String fileName = audioAlert.getLoadedFileName();
               if (fileName.endsWith(ECELP_EXTENSION))
               {
                  if (codec == null)
                     openDecoder();
                  else
                     codec.resetDecoder();
                  samples = codec.decode(audioAlert.getBytes());
               }
               else
               {
                  samples = AudioFileLoader.loadAudioFile(audioAlert.getURL(), 8000.0f);
               }
               if (samples != null)
               {
                  audioAlert.setSamples(samples);
               }
               else
               {
                  LogSupport.message(this, "playCustomAlert",
                        "Failed to load custom sound: " + audioAlert);
                  audioAlert.clearCustomSound();
               }
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "playCustomAlert", t, true, "playing: "
                     + audioAlert);
               audioAlert.clearCustomSound();
            }
         }

         // Covers both a failed load and an alert with no custom sound.
         if (samples != null)
         {
            AudioEngine.getInstance(audioBean.getAppFrame())
                  .playCustomSound(samples);
         }
         else
         {
            AudioEngine.beep();
         }
      }
   }

   public String getProvider()
   {
      return "audio";
   }

   public byte getTier()
   {
      return IMPS_TIER_FULL;
   }

   private void openDecoder()
   {
      if (codec == null)
      {
         codec = new ECELPCodec();
         codec.openDecoder();
      }
   }
}
