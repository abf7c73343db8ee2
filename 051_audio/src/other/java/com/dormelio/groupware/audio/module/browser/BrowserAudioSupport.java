package com.dormelio.groupware.audio.module.browser;

import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * An {@link AudioSupport} providing a dummy audio implementation for
 * Browser-based clients without audio hardware.
 *
 */
public class BrowserAudioSupport implements AudioSupport
{
   /**
    * Returned for latency counts and levels this implementation cannot report.
    */
   private static final int UNKNOWN = -1;
   
   public int getLatentInputSamplesCount()
   {
      return UNKNOWN;
   }

   public int getLatentOutputSamplesCount()
   {
      return UNKNOWN;
   }

   public void closeMike()
   {
      // no-op
   }

   public void closeSpkr()
   {
      // no-op
   }

   public void flushMike()
   {
      // no-op
   }

   public void flushSpkr()
   {
      // no-op
   }

   public String getInputDevice()
   {
      return null;
   }

   public String[] getInputDeviceList()
   {
      // The input list is null while the output list is an empty array, so callers see different
      // empty results for the two directions.
      return null;
   }

   public String getInputDeviceDisplayName(String deviceHnd)
   {
      return null;
   }
   
   public DeviceSelectionPanel getInputDeviceSelectionPanel(
      JButton okBtn, ActionListener selectionAL)
   {
      // Placeholder panel: setup ignores its arguments and leaves selectionPanel null, and apply
      // does nothing.
      return new DeviceSelectionPanel(okBtn, selectionAL)
      {
         @Override
         public void apply()
         {
            // This is a dummy implementation
         }

         @Override
         public void setup(JButton okBtn, ActionListener selectionAL)
         {
            // Disregard parameters and don't setup the panel
            this.selectionPanel = null;
         }
      };
   }
   
   public int getMikeBoost()
   {
      // There is no PCM boost capability.
      return UNKNOWN;
   }

   public int getMikeGain()
   {
      // The hardware does not support this capability.
      return UNKNOWN;
   }

   public String getOutputDevice()
   {
      return null;
   }

   public String [] getOutputDeviceList()
   {
      // An empty array rather than null, unlike the input device list.
      String [] empty = new String [] {};
      return empty;
   }

   public String getOutputDeviceDisplayName(String deviceHnd)
   {
      return null;
   }

   public DeviceSelectionPanel getOutputDeviceSelectionPanel(
         JButton okBtn, ActionListener selectionAL)
   {
      return new DeviceSelectionPanel(okBtn, selectionAL)
      {
         @Override
         public void apply()
         {
            // This is a dummy implementation
         }

         @Override
         public void setup(JButton okBtn, ActionListener selectionAL)
         {
            // Disregard parameters and don't setup the panel
            this.selectionPanel = null;
         }
      };
   }

   public int getSpkrVolume()
   {
      // The hardware does not support this capability.
      return UNKNOWN;
   }

   public void initialize()
   {
      // no-op
   }

   public boolean isInputDeviceSelectionSupported()
   {
      return false;
   }

   public boolean isOutputDeviceSelectionSupported()
   {
      return false;
   }

   /**
    * Opening the microphone always throws; only the speaker side can be opened.
    */
   public int openMike(int desiredRate)
   {
      throw new RuntimeException("Audio input not supported");
   }

   /**
    * Reports 8000 regardless of desiredRate; samples written later are discarded.
    */
   public int openSpkr(int desiredRate)
   {
      // Assume an 8K sampling rate
      return 8000;
   }

   public void readMike(short [] samples, int samplesOff, int samplesCnt)
   {
      // no-op
   }

   public void setInputDevice(String device)
   {
      // no-op
   }

   public void setMikeBoost(int percent)
   {
      // no-op
   }

   public void setMikeGain(int percent)
   {
      // no-op
   }

   public void setOutputDevice(String device)
   {
      // no-op
   }

   public void setOwner(Component owner)
   {
      // no-op
   }

   public void setSpkrVolume(int percent)
   {
      // no-op
   }

   /**
    * Full duplex is never reported, since input cannot be opened.
    */
   public boolean supportsFullDuplex()
   {
      return false;
   }

   public void terminate()
   {
      // no-op
   }

   public void writeSpkr(short [] samples, int samplesOff, int samplesCnt)
   {
      // no-op
   }
}
