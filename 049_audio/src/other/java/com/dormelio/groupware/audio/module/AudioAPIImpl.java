/*
 * Plays an alert by decoding its bytes with a codec that is created and opened on first use, then
 * passing the PCM samples to the audio engine; a shared lock serializes this.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.AudioAPI;

public class AudioAPIImpl implements AudioAPI
{
	private static final String ECELP_EXTENSION = ".ecelp20";
	private ECELPCodec codec;
	private Object lockObject = new Object();
	private AudioBean audioBean;

	public AudioAPIImpl(AudioBean theAudioBean)
	{
		audioBean = theAudioBean;
	}

	// Public Methods
	
	/**
	 * Plays the given AudioAlert file immediately. 
	 * @param audioAlert AudioAlert to play.
	 */
	public void playCustomAlert(AudioAlert audioAlert)
	{
		synchronized (lockObject)
		{	
			String fileName = audioAlert.getLoadedFileName();
			if(fileName == null) return;
			short[] samples = null;
			// Only names ending in this extension are decoded; any other file leaves samples null
			// and plays nothing.
			if(fileName.endsWith(ECELP_EXTENSION)) 
			{
				if(codec == null)
					openDecoder();
				// Byte count must be a positive multiple of 18, e.g. 36 bytes yield 320 samples.
				samples = codec.decode(audioAlert.getBytes());
			}
			if(samples==null) return;
			AudioEngine.getInstance(audioBean.getAppFrame()).playCustomSound(samples);
		}
	}
	
	/**
	 * Returns "audio" as the provider for this API.
	 */
	public String getProvider()
	{
		return "audio";
	}
	
	public byte getTier()
	{
		return 32;
	}
	
	// Private Methods
	
	private void openDecoder()
	{
		if(codec == null) 
		{
			codec = new ECELPCodec();
			codec.openDecoder();
		}
	}
}
