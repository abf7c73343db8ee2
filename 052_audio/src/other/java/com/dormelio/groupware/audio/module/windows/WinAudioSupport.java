package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.HDAudio;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * <p>This class implements the logic for audio I/O and related functions using
 * low-level native Windows audio and mixer services.</p>
 */
public class WinAudioSupport implements AudioSupport
{
	/*
	 * The desired number of milliseconds for Windows audio driver I/O buffers.
	 */
	private static final int BufferMillis = 240;
	/*
	 * The desired number of buffers for the Windows wave-in driver.
	 */
	private static final int WaveInBufferCnt = 16;
	/*
	 * The desired number of buffers for the Windows wave-out driver.
	 */
	private static final int WaveOutBufferCnt = 4;
	I18n i18n = new I18n(this);
	/*
	 * The flag that is set when the program internally manipulates the Mic Boost
	 * control, so the resulting control change event is ignored.
	 */
	boolean ignoreMikeBoostChg = false;
	/*
	 * The flag that is set when the program internally manipulates the Mic Gain
	 * control, so the resulting control change event is ignored.
	 */
	boolean ignoreMikeGainChg = false;
	/*
	 * The flag that is set when the program internally manipulates the Volume
	 * control, so the resulting control change event is ignored.
	 */
	boolean ignoreSpkrVolChg = false;
	/*
	 * The most recent mike gain level set by the user.  This is stored while
	 * the mike is turned off so the gain setting can be restored when the mike
	 * is turned back on.
	 */
	int latestMikeGain = 0;
	JIWMixer mixer = null;
	Component owner = null;
	/*
	 * The flag that is set upon the first user request to select the audio
	 * source, so the user is sure not to be bothered if there is no physical
	 * mike.  This is set when the program launches the Audio Mixer
	 * control panel.
	 * If this is not set, the user will be asked to confirm his use of a
	 * microphone when the microphone selector is turned off.
	 */
	boolean selectAudioSourceCalled = false;
	/*
	 * The desired volume setting.  This is used only on systems where controls
	 * are not available.
	 */
	private int waveOutVolSetting = -1;

	public WinAudioSupport()
	{
		// Neither device has been opened by this class yet, so either name may be null. The mixer
		// is then opened by wave device name rather than by index.
		String playbackDevName = JIWAudio.getWaveOutDevName();
		String recordingDevName = JIWAudio.getWaveInDevName();

		Debug.message(this,"WinAudioSupport",
				"Audio playback device = "+((playbackDevName == null)?"none":playbackDevName));
		Debug.message(this,"WinAudioSupport",
				"Audio recording device = "+((recordingDevName == null)?"none":recordingDevName));
		mixer = new JIWMixer(playbackDevName,recordingDevName);

	}

	@Override
	public void closeMike()
	{
		JIWAudio.closeWaveIn();
	}

	@Override
	public void closeSpkr()
	{
		JIWAudio.closeWaveOut();
	}

	@Override
	public void flushMike()
	{
		JIWAudio.flushWaveIn();
	}

	@Override
	public void flushSpkr()
	{
		JIWAudio.flushWaveOut();
	}

	public int getMikeBoost()
	{
		int mikeBoost = mixer.getControlValue(JIWMixer.REC_MIKE_BOOST);

		// Converts the 0..10000 mixer scale to a percentage, rounding half up. For example, 5000
		// gives 50, 49 gives 0 and 50 gives 1. A missing control (-1) stays -1.
		return (mikeBoost < 0) ? -1 : (100 * mikeBoost + JIWMixer.MAX / 2)
					/ JIWMixer.MAX;
	}

	public int getMikeBuffered()
	{
		return JIWAudio.getWaveInBuffered();
	}

	public int getMikeGain()
	{
		int mikeGain = mixer.getControlValue(JIWMixer.REC_MIKE_GAIN);

		return (mikeGain < 0) ? -1 : (100 * mikeGain + JIWMixer.MAX / 2)
					/ JIWMixer.MAX;
	}

	public int getSpkrBuffered()
	{
		return JIWAudio.getWaveOutBuffered();
	}

	public int getSpkrVolume()
	{
		int masterVol = mixer.getControlValue(JIWMixer.PLAY_MASTER_VOLUME);
		int waveVol = mixer.getControlValue(JIWMixer.PLAY_WAVE_VOLUME);
		int spkrVol;

		// When both controls exist, the effective level is their product on the mixer scale.
		// Master 8000 and wave 5000 give 4000, which is reported as 40 percent.
		if (masterVol < 0)
			spkrVol = waveVol;
		else if (waveVol < 0)
			spkrVol = masterVol;
		else
			spkrVol = (masterVol * waveVol + JIWMixer.MAX / 2) / JIWMixer.MAX;

		// Without mixer volume controls, this falls back to the device volume on the 0..0xffff
		// scale. Adding 0x7FFF rounds to the nearest percent, so 26214 gives 40 and 0xffff gives
		// 100.
		if (spkrVol >= 0)
			return (100 * spkrVol + JIWMixer.MAX / 2) / JIWMixer.MAX;
		else
			return (waveOutVolSetting < 0) ? -1
										   : (100 * waveOutVolSetting + 0x7FFF)
											   / JIWAudio.MAX;
	}

	/**
	 * Opens and configures the native mixer, performs other required
	 * initialization, and does a final lockout of undesirable controls.
	 */
	@Override
	public void initialize()
	{
		// This must run first. The name checks below and addChangeListener all need an open
		// handle, and addChangeListener throws while the mixer is closed.
		mixer.openMixer();

		// These probes only log. A missing control reads as -1, and the rest of this class treats
		// -1 as "not available".
		if (mixer.getPlaybackMixerName() == null)
			Debug.message(this, "initialize",
					"Cannot find mixer for audio playback device.");
		else
		{
			if (mixer.getControlValue(JIWMixer.PLAY_MASTER_MUTE) < 0)
				Debug.message(this, "initialize",
						"Cannot access playback master mute audio control.");

			if (mixer.getControlValue(JIWMixer.PLAY_MASTER_VOLUME) < 0)
				Debug.message(this, "initialize",
						"Cannot access playback master volume audio control.");

			if (mixer.getControlValue(JIWMixer.PLAY_WAVE_MUTE) < 0)
				Debug.message(this, "initialize",
						"Cannot access playback wave mute audio control.");

			if (mixer.getControlValue(JIWMixer.PLAY_WAVE_VOLUME) < 0)
				Debug.message(this, "initialize",
						"Cannot access playback wave volume audio control.");
		}

		if (mixer.getRecordingMixerName() == null)
			Debug.message(this, "initialize",
					"Cannot find mixer for audio recording device.");
		else
		{
			if (mixer.getControlValue(JIWMixer.PLAY_MIKE_MUTE) < 0)
				Debug.message(this, "initialize",
						"Cannot access playback microphone mute audio control.");

			if (mixer.getControlValue(JIWMixer.REC_MIKE_BOOST) < 0)
				Debug.message(this, "initialize",
						"Cannot access recording microphone boost audio control.");

			if (mixer.getControlValue(JIWMixer.REC_MIKE_GAIN) < 0)
				Debug.message(this, "initialize",
						"Cannot access recording microphone gain audio control.");

			if (mixer.getControlValue(JIWMixer.REC_MIKE_MUTE) < 0)
				Debug.message(this, "initialize",
						"Cannot access recording microphone mute audio control.");

			if (mixer.getControlValue(JIWMixer.REC_MIKE_SELECT) < 0)
				Debug.message(this, "initialize",
						"Cannot access recording microphone selector audio control.");
		}

		/*
		 * Lockout the selected controls.
		 */
		mixer.setControlValue(JIWMixer.PLAY_MASTER_MUTE, JIWMixer.OFF);
		// Keeping playback mike mute ON keeps the microphone out of the playback mix. These writes
		// come before addChangeListener, so the monitor thread is not yet running to report them.
		// Later, the listener offers to restore the values when they are changed elsewhere.
		mixer.setControlValue(JIWMixer.PLAY_MIKE_MUTE, JIWMixer.ON);
		mixer.setControlValue(JIWMixer.PLAY_WAVE_MUTE, JIWMixer.OFF);
		mixer.setControlValue(JIWMixer.REC_MIKE_MUTE, JIWMixer.OFF);
		mixer.setControlValue(JIWMixer.REC_MIKE_SELECT, JIWMixer.ON);

		/*
		 * Establish a change listener so we can implement all mixer-related
		 * functions on a reactive basis.
		 */
		mixer.addChangeListener(new JIWMixer.ChangeListener()
		{

			// Runs on the thread that calls controlChanged, which JIWMixer documents as its
			// monitor thread. Each confirm dialog holds that thread until the user answers.
			public void stateChanged(JIWMixer.ChangeEvent e)
			{
				switch (e.CONTROL_IDX)
				{
				case JIWMixer.PLAY_MASTER_MUTE:
					if (mixer.getControlValue(JIWMixer.PLAY_MASTER_MUTE) == JIWMixer.ON)
						if (JOptionPane.showConfirmDialog(WinAudioSupport.this.owner,
								i18n.getString("WinAudio.masterMuteQuery"),
								i18n.getString("WinAudio.warningTitle"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
							mixer.setControlValue(JIWMixer.PLAY_MASTER_MUTE, JIWMixer.OFF);

					break;

				case JIWMixer.PLAY_MIKE_MUTE:
					if (mixer.getControlValue(JIWMixer.PLAY_MIKE_MUTE) == JIWMixer.OFF)
						if (JOptionPane.showConfirmDialog(WinAudioSupport.this.owner,
								i18n.getString("WinAudio.micEchoQuery"),
								i18n.getString("WinAudio.warningTitle"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
							mixer.setControlValue(JIWMixer.PLAY_MIKE_MUTE, JIWMixer.ON);

					break;

				case JIWMixer.PLAY_WAVE_MUTE:
					// Any nonzero value counts as muted here, not only ON.
					if (mixer.getControlValue(JIWMixer.PLAY_WAVE_MUTE) != JIWMixer.OFF)
						if (JOptionPane.showConfirmDialog(WinAudioSupport.this.owner,
								i18n.getString("WinAudio.spkrMuteQuery"),
								i18n.getString("WinAudio.warningTitle"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
							mixer.setControlValue(JIWMixer.PLAY_WAVE_MUTE, JIWMixer.OFF);

					break;

				case JIWMixer.PLAY_MASTER_VOLUME:
				case JIWMixer.PLAY_WAVE_VOLUME:
					// While this flag is set, setSpkrVolume returns without touching the mixer. A
					// volume call made during the notification therefore does not write back the
					// value just read.
					ignoreSpkrVolChg = true;
					// Speaker volume control.
					HDAudio.controlChanged(2);
					ignoreSpkrVolChg = false;

					break;

				case JIWMixer.REC_MIKE_BOOST:
					ignoreMikeBoostChg = true;
					// Microphone boost control.
					HDAudio.controlChanged(0);
					ignoreMikeBoostChg = false;

					break;

				case JIWMixer.REC_MIKE_GAIN:
					// Selector off means the mike is off, so gain is held at 0 until the selector
					// comes back on.
					if (mixer.getControlValue(JIWMixer.REC_MIKE_SELECT) == JIWMixer.OFF)
					{
						/*
						 * The mike is off due to the selector state; force the
						 * gain to zero while it's off.
						 */
						mixer.setControlValue(JIWMixer.REC_MIKE_GAIN, 0);
					}
					else
					{
						ignoreMikeGainChg = true;
						// Microphone gain control.
						HDAudio.controlChanged(1);
						ignoreMikeGainChg = false;
					}

					break;

				case JIWMixer.REC_MIKE_MUTE:
					if (mixer.getControlValue(JIWMixer.REC_MIKE_MUTE) == JIWMixer.ON)
						if (JOptionPane.showConfirmDialog(WinAudioSupport.this.owner,
								i18n.getString("WinAudio.micMuteQuery"),
								i18n.getString("WinAudio.warningTitle"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
							mixer.setControlValue(JIWMixer.REC_MIKE_MUTE, JIWMixer.OFF);

					break;

				case JIWMixer.REC_MIKE_SELECT:
					if (mixer.getControlValue(JIWMixer.REC_MIKE_SELECT) == JIWMixer.OFF)
					{
						boolean disallow = false;

						// The dialog appears only if selectAudioSource was never called. After
						// that call, turning the selector off is accepted silently and gain is set
						// to 0.
						if (!selectAudioSourceCalled &&
								JOptionPane.showConfirmDialog(WinAudioSupport.this.owner,
										i18n.getString("WinAudio.micSelectQuery"),
										i18n.getString("WinAudio.warningTitle"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
							disallow = true;

						// A Yes answer restores the selector. A No answer, or no dialog at all,
						// leaves the selector off and zeroes the gain.
						if (disallow)
							mixer.setControlValue(JIWMixer.REC_MIKE_SELECT,	JIWMixer.ON);
						else
						{
							mixer.setControlValue(JIWMixer.REC_MIKE_GAIN, 0);
							ignoreMikeGainChg = true;
							HDAudio.controlChanged(1);
							ignoreMikeGainChg = false;
						}
					}
					else if (latestMikeGain > 0)
					{
						/*
						 * The microphone is on again due to a select; we've set
						 * the gain to zero when it was off, so set our saved
						 * latest gain setting back to the control, so the user
						 * can resume at the gain level at the moment it was
						 * last turned off.
						 */
						mixer.setControlValue(JIWMixer.REC_MIKE_GAIN, latestMikeGain);
						// This guard keeps the refresh from reaching setMikeGain, which would
						// overwrite latestMikeGain with the value being restored.
						ignoreMikeGainChg = true;
						HDAudio.controlChanged(1);
						ignoreMikeGainChg = false;
					}

					break;
				}
			}
		});
	}

	@Override
	public boolean isMikeRateOkay(int samplesPerSec)
	{
		return JIWAudio.isWaveInRateOkay(samplesPerSec);
	}

	/**
	 * Source selection is done through the Windows mixer control panel; see
	 * {@link #selectAudioSource(Component)}.
	 * <p>See {@link AudioSupport#isSourceSelectionSupported()}.
	 */
	public boolean isSourceSelectionSupported()
	{
		return true;
	}

	/**
	 * Named audio sources are not provided, so this returns <code>null</code>.
	 * <p>See {@link AudioSupport#getSource()}.
	 */
	public String getSource()
	{
		return null;
	}

	/**
	 * Named audio sources are not provided, so this does nothing.
	 * <p>See {@link AudioSupport#setSource(String)}.
	 */
	public void setSource(String source)
	{
		// Empty.
	}

	@Override
	public boolean isSpkrRateOkay(int samplesPerSec)
	{
		boolean valid = JIWAudio.isWaveOutRateOkay(samplesPerSec);

		if (!valid)
			return false;

		// Probes only while no volume is known. A device without volume control keeps -1, so the
		// probe repeats on every call.
		if (waveOutVolSetting < 0)
		{
			/*
			 * No volume setting known yet; briefly open the device to read
			 * its volume.
			 */
			try
			{
				// Opening a device that is already open throws. That exception, and any Error from
				// the native layer, is swallowed so the answer depends only on isWaveOutRateOkay.
				JIWAudio.openWaveOut(samplesPerSec, WaveOutBufferCnt,
						(samplesPerSec * BufferMillis / 1000));
				waveOutVolSetting = JIWAudio.getWaveOutVolume();
				JIWAudio.closeWaveOut();
			}
			catch (Exception ignored)
			{
				/*
				 * Ignore it during this volume-probing method.
				 */
			}
			catch (Error ignored)
			{
				/*
				 * Ignore it during this volume-probing method.
				 */
			}
		}
		return true;
	}

	@Override
	public void openMike(int samplesPerSec)
	{
		// samplesPerSec * 240 / 1000 is 240 ms of samples. Multiplying before dividing keeps the
		// fraction: 11025 gives 2646, where dividing first would give 2640.
		JIWAudio.openWaveIn(samplesPerSec, WaveInBufferCnt,
				(samplesPerSec * BufferMillis / 1000));
	}

	@Override
	public void openSpkr(int samplesPerSec)
	{
		// Overwrites any probed value, possibly with -1 when the device has no volume control.
		JIWAudio.openWaveOut(samplesPerSec, WaveOutBufferCnt,
				(samplesPerSec * BufferMillis / 1000));

		/*
		 * Remember the device volume, used when no mixer volume controls are
		 * available.
		 */
		waveOutVolSetting = JIWAudio.getWaveOutVolume();
	}

	@Override
	public void readMike(short[] buf, int offs, int len)
	{
		JIWAudio.readWaveIn(buf, offs, len);
	}

	@Override
	public void selectAudioSource(final Component c)
	{
		final Component fc = c;

		// The control panel runs on its own thread because waitFor blocks until the panel is
		// closed. The error dialog is also shown from that thread.
		Thread launcher = new Thread(new Runnable()
		{

			public void run()
			{
				try
				{
					Process p = Runtime.getRuntime().exec("sndvol32 /r");

					p.waitFor();
					p.exitValue();
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(fc,
							i18n.getString("WinAudio.launchError") + e,
							i18n.getString("WinAudio.errorTitle"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// The flag below is set as soon as the launch starts, even if the launch then fails.
		launcher.start();
		/*
		 * Mark the click of the select button, so the user won't be asked
		 * whether the physical mic is attached.
		 */
		selectAudioSourceCalled = true;
	}

	@Override
	public void setMikeBoost(int percent)
	{
		// Skipped while a mixer notification is being forwarded, so the value just read back is
		// not written again.
		if (!ignoreMikeBoostChg)
		{
			if ((percent < 0) || (percent > 100))
				throw new IllegalArgumentException();

			// Converts a percentage to the mixer scale, rounding half up: 33 gives 3300 and 100
			// gives 10000.
			int mikeBoost = (percent * JIWMixer.MAX + 50) / 100;

			mixer.setControlValue(JIWMixer.REC_MIKE_BOOST, mikeBoost);
		}
	}

	@Override
	public void setMikeGain(int percent)
	{
		if (!ignoreMikeGainChg)
		{
			if ((percent < 0) || (percent > 100))
				throw new IllegalArgumentException();

			// Stored on the mixer scale, so 40 percent is kept as 4000. It can then be written
			// back directly when the selector turns on again.
			latestMikeGain = (percent * JIWMixer.MAX + 50) / 100;
			mixer.setControlValue(JIWMixer.REC_MIKE_GAIN, latestMikeGain);
		}
	}

	/**
	 * This method establishes the parent for this support instance, and must be
	 * called with the top-level parent before using other services that might
	 * put up dialogs.
	 */
	public void setOwner(Component parent)
	{
		owner = parent;
	}

	@Override
	public void setSpkrVolume(int percent)
	{
		if (!ignoreSpkrVolChg)
		{
			if ((percent < 0) || (percent > 100))
				throw new IllegalArgumentException();

			int masterVol = mixer.getControlValue(JIWMixer.PLAY_MASTER_VOLUME);
			int waveVol = mixer.getControlValue(JIWMixer.PLAY_WAVE_VOLUME);
			int spkrVol = (percent * JIWMixer.MAX + 50) / 100;

			if ((masterVol < 0) && (waveVol < 0))
			{
				/*
				 * No volume controls; set the device volume directly.
				 */
				waveOutVolSetting = (percent * JIWAudio.MAX + 50) / 100;
				// On the device scale, 40 percent becomes 26214, that is (40*65535+50)/100.
				// getSpkrVolume falls back to this stored value.
				JIWAudio.setWaveOutVolume(waveOutVolSetting);
			}
			else if (masterVol < 0)
				mixer.setControlValue(JIWMixer.PLAY_WAVE_VOLUME, spkrVol);
			else if (waveVol < 0)
				mixer.setControlValue(JIWMixer.PLAY_MASTER_VOLUME, spkrVol);
			else
			{
				// Zero lowers only the wave volume and leaves master unchanged. Otherwise wave is
				// scaled so that master times wave matches the target: a target of 4000 with
				// master 8000 gives wave 5000, which reads back as 40 percent.
				if (spkrVol == 0)
					mixer.setControlValue(JIWMixer.PLAY_WAVE_VOLUME, 0);
				else if (spkrVol > masterVol)
				{
					// Above the current master level, master takes the target and wave goes to
					// full, so the product equals the target. A target of 9000 gives master 9000
					// and wave 10000.
					mixer.setControlValue(JIWMixer.PLAY_MASTER_VOLUME, spkrVol);
					mixer.setControlValue(JIWMixer.PLAY_WAVE_VOLUME,
							JIWMixer.MAX);
				}
				else
					mixer.setControlValue(JIWMixer.PLAY_WAVE_VOLUME,
							(JIWMixer.MAX * spkrVol + (masterVol / 2))
							/ masterVol);
			}
		}
	}

	@Override
	public void terminate()
	{
		// Closing the mixer first stops the monitor thread, so no change dialogs appear while the
		// devices close. closeMixer does nothing if the mixer was never opened.
		mixer.closeMixer();
		JIWAudio.closeWaveIn();
		JIWAudio.closeWaveOut();
	}

	@Override
	public void writeSpkr(short[] buf, int offs, int len)
	{
		JIWAudio.writeWaveOut(buf, offs, len);
	}
}
