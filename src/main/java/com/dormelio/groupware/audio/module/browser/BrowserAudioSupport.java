package com.dormelio.groupware.audio.module.browser;

import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * <code>BrowserAudioSupport</code> is an audio support that provides no
 * audio input and does not support device selection. Most operations do
 * nothing and queries report unknown values.
 */
public class BrowserAudioSupport implements AudioSupport
{
	/**
	 * Returned by every level and latency query; callers must treat -1 as "not known", not as a
	 * real level or sample count.
	 */
	private static final int UNKNOWN = -1;

	public void closeMike()
	{
	}

	public void closeSpkr()
	{		
	}

	public void flushMike()
	{		
	}

	public void flushSpkr()
	{		
	}

	public String getInputDevice()
	{
		return null;
	}

	public String[] getInputDeviceList()
	{
		// Returns null, not an empty array, so callers must check for null before iterating.
		return null;
	}
	
	public String getInputDeviceDisplayName(String deviceHnd)
	{
		return null;
	}
	
	/**
	 * Get an empty {@link DeviceSelectionPanel}, since input device
	 * selection is not supported.
	 * 
	 * @param  okBtn      OK button for the setup panel.
	 * @param  selectionAL
	 *                    ActionListener that is passed an event whenever the
	 *                    user selection changes.
	 */
	public DeviceSelectionPanel getInputDeviceSelectionPanel(JButton okBtn,
		ActionListener selectionAL)
	{
		return new DeviceSelectionPanel(okBtn, selectionAL)
		{
			public void apply()
			{
			}
			@Override
			public void setup(JButton okBtn, ActionListener selectionAL)
			{
				// No selection component is built; selectionPanel is set to null, so the panel is
				// empty.
				this.selectionPanel = null;
			}
		};
	}

	public int getMikeBoost()
	{
		return UNKNOWN;
	}

	public int getMikeGain()
	{
		return UNKNOWN;
	}

	public String getOutputDevice()
	{
		return null;
	}

	public String[] getOutputDeviceList()
	{
		// Empty array rather than null, so callers can iterate it directly.
		return new String[0];
	}

	public String getOutputDeviceDisplayName(String deviceHnd)
	{
		return null;
	}
	/**
	 * Get an empty {@link DeviceSelectionPanel}, since output device
	 * selection is not supported.
	 * 
	 * @param  okBtn      OK button for the setup panel.
	 * @param  selectionAL
	 *                    ActionListener that is passed an event whenever the
	 *                    user selection changes.
	 */
	public DeviceSelectionPanel getOutputDeviceSelectionPanel(JButton okBtn,
		ActionListener selectionAL)
	{
		return new DeviceSelectionPanel(okBtn, selectionAL)
		{
			public void apply()
			{
			}
			@Override
			public void setup(JButton okBtn, ActionListener selectionAL)
			{
				this.selectionPanel = null;
			}
		};
	}

	public int getSpkrVolume()
	{
		return UNKNOWN;
	}

	public void initialize()
	{	
	}

	public boolean isInputDeviceSelectionSupported()
	{
		return false;
	}

	public boolean isOutputDeviceSelectionSupported()
	{
		return false;
	}
	
	public int openMike(int desiredRate)
	{
		// Always throws. There is no audio input, so callers must not open the microphone through
		// this support.
		throw new RuntimeException("Audio input not supported");
	}

	public int openSpkr(int desiredRate)
	{
		// Always reports 8000 whatever desiredRate was requested; callers must use the returned
		// rate.
		return 8000;
	}

	public void readMike(short[] samples, int samplesOff, int samplesCnt)
	{	
	}

	public void setInputDevice(String inputDeviceID)
	{		
	}

	public void setMikeBoost(int percent)
	{	
	}

	public void setMikeGain(int percent)
	{
	}

	public void setOutputDevice(String outputDeviceID)
	{
	}

	public void setOwner(Component owner)
	{
	}

	public void setSpkrVolume(int percent)
	{
	}

	public boolean supportsFullDuplex()
	{
		return false;
	}

	public void terminate()
	{	
	}

	/**
	 * Samples are discarded; nothing is played.
	 */
	public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
	{	
	}


	public int getLatentInputSamplesCount()
	{
		return UNKNOWN;
	}

	public int getLatentOutputSamplesCount()
	{
		return UNKNOWN;
	}

}
