/*
 * Declares the audio device contract used by the module: open, read, flush and close a microphone;
 * open, write, flush and close a speaker; adjust gain, boost and volume; and list, pick and show
 * selection panels for input and output devices.
 */
package com.dormelio.groupware.audio.module;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Interface declaration for audio services.
 */
public interface AudioSupport
{

   public void initialize();

   public void terminate();

   public boolean supportsFullDuplex();

   public int openMike(int bitRate);

   public int getMikeGain();

   public void setMikeGain(int newGain);

   public int getMikeBoost();

   public void setMikeBoost(int newBoost);

   public void readMike(short[] buffer, int offset, int count);

   public void flushMike();

   public void closeMike();

   public int openSpkr(int bitRate);

   public int getSpkrVolume();

   public void setSpkrVolume(int newVolume);

   public void writeSpkr(short[] buffer, int offset, int count);

   // cancel any pending reads/writes immediately and discard anything
   // pending.

   public void flushSpkr();

   public void closeSpkr();

   public boolean isInputDeviceSelectionSupported();

   public String[] getInputDeviceList();

   public String getInputDevice();

   public String getInputDeviceDisplayName(String deviceName);

   public void setInputDevice(String deviceName);

   public int getLatentInputSamplesCount();

   /**
    * The returned panel's constructor has already passed btnOk and its listener to setup, so the
    * button is wired when this returns.
    */
   public DeviceSelectionPanel getInputDeviceSelectionPanel(JButton btnOk,
         ActionListener btnOkActionListener);

   public boolean isOutputDeviceSelectionSupported();

   public String[] getOutputDeviceList();

   public String getOutputDevice();

   public String getOutputDeviceDisplayName(String deviceName);

   public void setOutputDevice(String deviceName);

   public int getLatentOutputSamplesCount();

   /**
    * Same contract as the input panel, for output devices.
    */
   public DeviceSelectionPanel getOutputDeviceSelectionPanel(JButton btnOk,
         ActionListener btnOkActionListener);

   public void setOwner(Component owner);

}
