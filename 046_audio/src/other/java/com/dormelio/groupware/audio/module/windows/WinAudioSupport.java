/*
 * Chooses one Windows audio backend when constructed and forwards every AudioSupport call to it
 * unchanged, passing arguments and return values straight through. The choice is made once, so the
 * whole lifetime of an instance talks to the same WaveAudio or CoreAudio object. Any device state,
 * open streams or call-order rules live in that backend, not here.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.platform.Platform;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;

public class WinAudioSupport implements AudioSupport
{
	/**
	 * Compared with Platform.getVersion(): for example, version 5 is below 6 and gets WaveAudio,
	 * while 6 or higher gets CoreAudio unless the debug flag is set.
	 */
	private final static int VISTA = 6;

	/**
	 * Set only in the constructor and never reassigned, so it is never null once construction
	 * finishes.
	 */
	private AudioSupport audioSupport;

	public WinAudioSupport()
	{
		// V6 (Vista) and above constructs a CoreAudio unless the
		// audio debug flag forces WaveAudio; older versions always
		// use WaveAudio
		if (AudioDebug.USE_WAVE_AUDIO.isEnabled() ||
			    Platform.getVersion() < VISTA)
			audioSupport = new WaveAudio();
		else
			audioSupport = new CoreAudio();
	}

	public void closeMike()
	{
		audioSupport.closeMike();
	}

	public void closeSpkr()
	{
		audioSupport.closeSpkr();
	}

	public void flushMike()
	{
		audioSupport.flushMike();
	}

	public void flushSpkr()
	{
		audioSupport.flushSpkr();
	}

	public String getInputDevice()
	{
		return audioSupport.getInputDevice();
	}

	public JComponent getInputDeviceSelectionPanel(JButton okBtn)
	{
		return audioSupport.getInputDeviceSelectionPanel(okBtn);
	}

	public int getMikeBoost()
	{
		return audioSupport.getMikeBoost();
	}

	public int getMikeGain()
	{
		return audioSupport.getMikeGain();
	}

	public String getOutputDevice()
	{
		return audioSupport.getOutputDevice();
	}

	public JComponent getOutputDeviceSelectionPanel(JButton okBtn)
	{
		return audioSupport.getOutputDeviceSelectionPanel(okBtn);
	}

	public int getSpkrVolume()
	{
		return audioSupport.getSpkrVolume();
	}

	/**
	 * Adds no checks of its own; whether initialize must come before opening devices is decided by
	 * the backend.
	 */
	public void initialize()
	{
		audioSupport.initialize();
	}

	public boolean isInputDeviceSelectionSupported()
	{
		return audioSupport.isInputDeviceSelectionSupported();
	}

	public boolean isOutputDeviceSelectionSupported()
	{
		return audioSupport.isOutputDeviceSelectionSupported();
	}

	public int openMike(int desiredRate)
	{
		return audioSupport.openMike(desiredRate);
	}

	public int openSpkr(int desiredRate)
	{
		return audioSupport.openSpkr(desiredRate);
	}

	/**
	 * The offset and count reach the backend exactly as given, so any range checks on the array
	 * happen there.
	 */
	public void readMike(short[] samples, int samplesOffset,
		 int samplesCount)
	{
		audioSupport.readMike(samples, samplesOffset, samplesCount);
	}

	public void setInputDevice(String devName)
	{
		audioSupport.setInputDevice(devName);
	}

	public void setMikeBoost(int newBoost)
	{
		audioSupport.setMikeBoost(newBoost);
	}

	public void setMikeGain(int newGain)
	{
		audioSupport.setMikeGain(newGain);
	}

	public void setOutputDevice(String devName)
	{
		audioSupport.setOutputDevice(devName);
	}

	public void setOwner(Component owner)
	{
		audioSupport.setOwner(owner);
	}

	public void setSpkrVolume(int newVolume)
	{
		audioSupport.setSpkrVolume(newVolume);
	}

	public boolean supportsFullDuplex()
	{
		return audioSupport.supportsFullDuplex();
	}

	/**
	 * The backend is kept after terminate, so later calls on this object still go to the same
	 * backend instance.
	 */
	public void terminate()
	{
		audioSupport.terminate();
	}

	public void writeSpkr(short[] samples, int samplesOffset,
		 int samplesCount)
	{
		audioSupport.writeSpkr(samples, samplesOffset, samplesCount);
	}

}
