package com.dormelio.groupware.audio.module.macos;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.util.CList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * AudioSupport implementation for Mac OS X.
 */
public class MacAudioSupport implements AudioSupport
{
	/**
	 * An empty string means the native default device or source is used.
	 */
	private String inputDevice = "";
	private String inputSource = "";
	private Component owningComponent = null; 

	private I18n i18n;	

	private int mikeVolume = 0;
	private int speakerVolume = 0;

	/** Number of buffers we desire on open. */
	private final static int BufferCnt = 32;

	/** Desired audio buffering time, in seconds. */
	private final static int BufferedSecs = 4;

	/** Separates the device and source name when bundled into a string. */
	private final static String SOURCE_SEPARATOR = " | ";

	/** True when the Speaker is open. Synchronized on <code>this</code>. */
	volatile boolean speakerOpen = false;

	/** True when a close request has been submitted. */
	volatile boolean speakerClosePending = false;

	/**
	 * Creates a new audio support instance.
	 */ 
	public MacAudioSupport()
	{
		this.i18n = new I18n(this);
	}
	
	/**
	 * Initializes the native audio system and reads the current mike and
	 * speaker levels.
	 */ 
	public void initialize()
	{
		JNIMacAudio.initialize();

		// Caches the native levels so they can be applied again each time the device is opened.
		this.mikeVolume = JNIMacAudio.getMikeLevel();
		this.speakerVolume = JNIMacAudio.getSpeakerLevel();
	}

	/**
	 * Locates a microphone to use and offers the user to switch to it.
	 */
	private void findMike()
	{		
		final String SOURCE_CD = i18n.getString("MacAudioSupport.sourceCD");
		final String SOURCE_DVD = i18n.getString("MacAudioSupport.sourceDVD");
		final String SOURCE_NONE = i18n.getString("MacAudioSupport.sourceNone");
		
		final String SOURCE_INT_MIC = i18n.getString("MacAudioSupport.sourceIntMic");
		final String SOURCE_EXT_MIC = i18n.getString("MacAudioSupport.sourceExtMic");
		
		final String DEVICE_USB = i18n.getString("MacAudioSupport.deviceUSB");

		String[] devList = JNIMacAudio.getWaveInDevList();

		String origDevice = JNIMacAudio.getWaveInDevName();
		String origSource = JNIMacAudio.getWaveInSourceName(origDevice);

		// Search for a USB device source
		//
		boolean hasUSB = false;
		String usbSrc = null;

		if (devList != null)
		{
			for (int dev = 0; dev < devList.length; dev++)
			{
				if (DEVICE_USB.equals(devList[dev]))
				{
					String sourceList[] = JNIMacAudio.getWaveInSourceList(devList[dev]);

					for (int src = 0; src < sourceList.length; src++)
					{
						if (SOURCE_EXT_MIC.equals(sourceList[src]) ||
								SOURCE_INT_MIC.equals(sourceList[src]))
						{
							hasUSB = true;
							// This break leaves only the source loop; the device loop keeps going.
							usbSrc = sourceList[src]; // Assume first is best
							break;
						}
					}
				}
			}
		}

		// The current input counts as unusable when there is no device, no source, a CD or DVD
		// source, or the "none" source. A null device list skips this branch.
		if ((origDevice.equals("") || origSource.equals(SOURCE_CD) ||
				origSource.equals(SOURCE_DVD) || origSource.equals("") ||
				origSource.equals(SOURCE_NONE)) && devList != null)
		{
			// We are starting at a known bad place.
			//
			String newSource = null;
			String newDevice = null;

			if (AudioDebug.NATIVE.show())
				Debug.message(this, "configure", "Re-evaluating configuration: " +
						origDevice + " | " + origSource);

			// Re-order supplied devices list, so that the default is moved to the head
			//
			for (int dev = 0; dev < devList.length; dev++)
			{
				// Moves the current device to the head and shifts the entries before it down by
				// one, e.g. [A, B, C] with C current becomes [C, A, B]. This edits the array
				// returned by getWaveInDevList in place.
				if (devList[dev].equals(origDevice))
				{
					while (dev > 0)
					{
						devList[dev] = devList[dev - 1];
						dev--;
					}

					devList[0] = origDevice;

					break;
				}
			}

			// Iterate the device list looking for an Internal Mic,
			// then an External Mic.
			//
			// Favour USB mics above all devices.
			//
			if (!hasUSB)
			{
				for (int dev = 0; dev < devList.length; dev++)
				{
					if (AudioDebug.NATIVE.show())
						Debug.message(this, "configure", "Checking source list of " + devList[dev]);

					String sources[] = JNIMacAudio.getWaveInSourceList(devList[dev]);

					// Search for Internal Mic
					//
					for (int src = 0; src < sources.length; src++)
					{
						if (sources[src].equals(SOURCE_INT_MIC))
						{
							newSource = SOURCE_INT_MIC;
							newDevice = devList[dev];
							break;
						}
					}

					// On each device the internal mic wins over the external one. Devices are
					// tried in list order, with the current device first.
					if (newSource != null)
					{
						break;
					}

					// Search for External Mic
					//
					for (int src = 0; src < sources.length; src++)
					{
						if (sources[src].equals(SOURCE_EXT_MIC))
						{
							newSource = SOURCE_EXT_MIC;
							newDevice = devList[dev];
							break;
						}
					}
					if (newSource != null)
					{
						break;
					}
				}
			}
			else // USB
			{
				newDevice = DEVICE_USB;
				newSource = usbSrc;
			}

			// If a better config was found,
			// ask user if they want to apply the change
			//
			if (newDevice != null && newSource != null)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "configure", "Suggesting reconfiguration to " +
							newDevice + " | " + newSource);

				String msg = i18n.getString("MacAudioSupport.switchInputDeviceMsg",
						origDevice.trim(),
						origSource.trim(),
						newDevice.trim(),
						newSource.trim());
				
				int selection = JOptionPane.showConfirmDialog(owningComponent, 
						msg,
						i18n.getString("MacAudioSystem.warningTitle"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);

				// Choosing No or closing the dialog leaves the stored input unchanged.
				if (selection == JOptionPane.YES_OPTION)
				{
					this.inputDevice = newDevice;
					this.inputSource = newSource;

					if (AudioDebug.NATIVE.show())
						Debug.message(this, "configure", "Reconfigured audio from " +
								origDevice.trim() + " | " + origSource.trim() + " to " +
								inputDevice.trim() + " | " + inputSource.trim());
				}
			}

			// Returning here means the USB offer below is only made when the current input was not
			// unusable.
			return;
		}

		// A USB mike is offered even when the current input works, as long as it is not already
		// the USB device.
		if (!origDevice.equals(DEVICE_USB) && hasUSB)
		{
			if (AudioDebug.NATIVE.show())
				Debug.message(this, "configure", "Found unselected USB mike " +
						DEVICE_USB + " | " + usbSrc);

			String msg = i18n.getString("MacAudioSupport.switchToUSBMsg", 
					origDevice, origSource, DEVICE_USB, usbSrc);

			int selection = JOptionPane.showConfirmDialog(owningComponent, 
					msg,
					i18n.getString("MacAudioSystem.warningTitle"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if (selection == JOptionPane.YES_OPTION)
			{
				this.inputDevice = DEVICE_USB;
				this.inputSource = usbSrc;

				if (AudioDebug.NATIVE.show())
					Debug.message(this, "configure", "Reconfigured audio from " +
							origDevice.trim() + " | " + origSource.trim() + " to " +
							inputDevice + " | " + inputSource);
			}
		}
	}

	/**
	 * Returns true since the Macintosh audio system allows microphone source
	 * selection.
	 */
	public boolean isSourceSelectionSupported()
	{
		return true;
	}

	/**
	 * Returns the selected source, or null when the default device and source
	 * are in use or an error occurs.
	 */ 
	public String getSource()
	{
		String result;

		try
		{
			String dftDevice = JNIMacAudio.getWaveInDevName();
			String dftSource = JNIMacAudio.getWaveInSourceName(dftDevice);

			// A blank or missing field counts as the system default, just like an exact match with
			// the native default name.
			boolean isDftDev = (this.inputDevice == null ||
					this.inputDevice.trim().equals("") ||
					this.inputDevice.equals(dftDevice));

			boolean isDftSrc = (this.inputSource == null ||
					this.inputSource.trim().equals("") ||
					this.inputSource.equals(dftSource));

			if (isDftDev && isDftSrc)
			{
				result = null;
			}
			else
			{
				result = getSelectedSource();
			}
		}
		catch (Throwable t)
		{
			// Any failure, including a native one, is reported as "default" rather than passed on.
			result = null; // No device or some error choosing
		}

		return result;
	}

	/**
	 * NB: setting 'src' to 'null' resets to the defaults and looks for a mike.
	 */ 
	public void setSource(String src)
	{
		try
		{
			if (src == null)
			{
				// reset to defaults
				this.inputDevice = "";
				this.inputSource = "";
				// Clearing first makes findMike and getSelectedSource fall back to the native
				// defaults; findMike may show confirmation dialogs.
				findMike();
			}
			else
			{
				selectSource(src);
			}
		}
		catch (Throwable e)
		{
		}
	}

	public String[] getSources()
	{
		// Must match SOURCE_SEPARATOR, or selectSource cannot split the strings returned here.
		final String SEPARATOR_STRING = " | ";

		ArrayList sourceList = new ArrayList();
		String devList[] = JNIMacAudio.getWaveInDevList();

		if (devList == null || devList.length == 0)
		{
			return new String[] {};
		}

		for (int dev = 0; dev < devList.length; dev++)
		{
			String sources[] = JNIMacAudio.getWaveInSourceList(devList[dev]);
			String devName = devList[dev].trim();

			for (int src = 0; src < sources.length; src++)
			{
				sourceList.add(
						devName + 
						SEPARATOR_STRING +
						sources[src].trim()
				);
			}
		}

		String[] result = new String[sourceList.size()];
		return (String[]) sourceList.toArray(result);
	}

	public String getSelectedSource()
	{
		String curDevice = this.inputDevice;
		String curSource = this.inputSource;

		if (curDevice == null || curDevice.length() == 0)
		{
			curDevice = JNIMacAudio.getWaveInDevName();
		}

		if (curSource == null || curSource.length() == 0)
		{
			curSource = JNIMacAudio.getWaveInSourceName(curDevice);
		}

		return curDevice.trim() + SOURCE_SEPARATOR + curSource.trim();
	}

	public void selectSource(String source)
	{
		int pos = source.indexOf(SOURCE_SEPARATOR);

		// The separator must sit after at least one device character and be followed by at least
		// one source character. With "A | B" (length 5), pos is 1 and 1 < 5 - 3, so it is
		// accepted; "A | " gives 1 >= 1 and is rejected, as is a missing separator (pos -1).
		if (pos < 1 || pos >= source.length() - SOURCE_SEPARATOR.length())
		{
			throw new RuntimeException("Invalid audio source: " + source);
		}

		String devName = source.substring(0, pos);
		String srcName = source.substring(pos + SOURCE_SEPARATOR.length());

		String devList[] = JNIMacAudio.getWaveInDevList();

		for (int dev = 0; dev < devList.length; dev++)
		{
			// Names are compared trimmed because getSources and getSelectedSource trim them, but
			// the untrimmed native names are stored below so later native lookups get the exact
			// strings.
			if (devName.equals(devList[dev].trim()))
			{
				String srcList[] = JNIMacAudio.getWaveInSourceList(devList[dev]);

				for (int src = 0; src < srcList.length; src++)
				{
					if (srcName.equals(srcList[src].trim()))
					{
						this.inputDevice = devList[dev];
						this.inputSource = srcList[src];
						return;
					}
				}
			}
		}

		throw new RuntimeException("Unrecognized audio source: " + source);
	}

	public void selectAudioSource(Component parent)
	{
		if (isMikeOpen())
		{
			String mikeOpenMsg = i18n.getString("MacAudioSupport.mikeOpenMsg");
			String mikeOpenTitle = i18n.getString("MacAudioSupport.mikeOpenTitle");
			JOptionPane.showMessageDialog(parent, mikeOpenMsg, mikeOpenTitle, JOptionPane.OK_OPTION);
			return;
		}

		int action;
		String title = i18n.getString("MacAudioSupport.selectSourceTitle");

		String[] choices = getSources();
		String current = getSelectedSource();

		JList list = new CList(choices);

		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// getSelectedSource builds the same "device | source" form as getSources, so the current
		// entry is highlighted when it is in the list.
		list.setSelectedValue(current, true);
		action = JOptionPane.showConfirmDialog(parent,
				new JScrollPane(list), title,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		/*
		 * Cancel returns 2, OK returns 0 and closing the dialog returns -1 
		 */

		if (action == JOptionPane.CANCEL_OPTION)
		{
			return;
		}

		// -1 is JOptionPane.CLOSED_OPTION, returned when the dialog is closed without a button.
		if (action == -1) // No OK, either
		{
			return;
		}

		if (list.isSelectionEmpty())
		{
			return;
		}

		String source = (String) list.getSelectedValue();
		try
		{
			// Choosing the entry that is already selected does nothing.
			if (!source.equals(current))
			{
				selectSource(source);
			}
		}
		catch (Throwable t)
		{
			Debug.message(this, "selectAudioSource", "Error selecting sound input source: " + t);

			String failMsg = i18n.getString("MacAudioSupport.selectSourceFailed", source, current);
			String failTitle = i18n.getString("MacAudioSupport.selectSourceFailedTitle");
			JOptionPane.showMessageDialog(parent, failMsg, failTitle, JOptionPane.OK_OPTION);

			// Revert the device, since we don't want to keep raising the error dialog.
			//
			if (!getSelectedSource().equals(current))
			{
				selectSource(current);
			}
		}

	}

	/**
	 * Closes the Microphone.
	 */ 
	public void closeMike()
	{
		JNIMacAudio.closeWaveIn();
	}

	public void closeSpkr()
	{
		Debug.lockEnter(this, "closeSpkr", "MacAudioSupport", this);
		try
		{
			synchronized (this)
			{
				// Both flags change under the same lock that CloseSpkr and openSpkr use, and this
				// happens before the close thread starts.
				if (!speakerOpen)
				{
					throw new RuntimeException("Speaker is not open");
				}
				speakerOpen = false;
				speakerClosePending = true;
			}
		}
		finally
		{
			Debug.lockLeave(this, "closeSpkr", "MacAudioSupport", this);
		}

		// The native close is done on a separate thread, so it does not
		// block the caller.
		//
		Thread waiter = new Thread(new CloseSpkr(), "Close Speaker Task");
		// Daemon, so a queued close does not keep the JVM running.
		waiter.setDaemon(true);
		waiter.start();
	}

	/**
	 * Flush any ongoing audio reads.
	 */ 
	public void flushMike()
	{
		JNIMacAudio.flushWaveIn();
	}

	public void flushSpkr()
	{
		JNIMacAudio.flushWaveOut();
	}

	public int getMikeBuffered()
	{
		return JNIMacAudio.getWaveInBuffered();
	}

	public int getMikeBoost()
	{
		return -1;
	}

	public int getMikeGain()
	{
		int val = JNIMacAudio.getMikeLevel();
		// Native mike level runs 0..65536. For example, 32768 gives 32768 * 100 / 65536 + 0.5 =
		// 50.5, truncated to 50.
		int percent = (int) (val * 100.0 / 65536 + 0.5D);

		if (AudioDebug.GAIN.show() || AudioDebug.NATIVE.show())
			Debug.message(this, "getMikeGain",
					"native level = " + val + " / " + 65536 + " (" + percent + "%)");

		return percent;
	}

	public int getSpkrBuffered()
	{
		return JNIMacAudio.getWaveOutBuffered();
	}

	public int getSpkrVolume()
	{
		int val = JNIMacAudio.getSpeakerLevel();
		// Native speaker level runs 0..1024; 512 gives 50.5, so 50%.
		int percent = (int) (val * 100.0 / 1024 + 0.5D);
		return percent;
	}

	public boolean isMikeRateOkay(int sampleRate)
	{
		int inputIdx = JNIMacAudio.getWaveInSourceIndex(this.inputDevice,
				this.inputSource);

		// A negative index means the stored device/source pair is not known to the native layer.
		if (inputIdx < 0)
		{
			throw new RuntimeException("Could not select sound input source: "
					+ this.inputDevice + " | " + this.inputSource);
		}

		return JNIMacAudio.isWaveInRateOkay(this.inputDevice, inputIdx, sampleRate);
	}

	public boolean isSpkrRateOkay(int sampleRate)
	{
		return JNIMacAudio.isWaveOutRateOkay(sampleRate);
	}

	public boolean isMikeOpen()
	{
		return JNIMacAudio.isWaveInOpen();
	}

	public void openMike(int sampleRate)
	{
		int inputIdx = JNIMacAudio.getWaveInSourceIndex(
				this.inputDevice, this.inputSource);

		if (inputIdx < 0)
		{
			throw new RuntimeException("Could not select sound input source: "
					+ this.inputDevice + " | " + this.inputSource);
		}

		JNIMacAudio.openWaveIn(this.inputDevice, inputIdx, sampleRate,
				BufferCnt, BufferedSecs * sampleRate / BufferCnt);

		if (AudioDebug.NATIVE.show())
		{
			Debug.message(this, "openMike", "Opened device '" + getSelectedSource()
					+ "' @ " + sampleRate + " Hz");
		}

		try
		{
			JNIMacAudio.setMikeLevel(mikeVolume);
		}
		catch (Throwable t)
		{
			// Errors setting the level are ignored.
			//
			if (AudioDebug.NATIVE.show()) Debug.exception(this, "openMike", t, true);
		}
	}

	/**
	 * Opens the Speaker device. A pending close request is cancelled instead
	 * of reopening the device.
	 */
	public void openSpkr(int sampleRate)
	{
		Debug.lockEnter(this, "openSpkr", "MacAudioSupport", this);
		try
		{
			synchronized (this)
			{
				// In the case where a close request is queued, that operation
				// is simply canceled and the speaker does not actually get
				// closed.
				//
				if (!speakerClosePending)
				{
					JNIMacAudio.openWaveOut(sampleRate, BufferCnt,
							BufferedSecs * sampleRate / BufferCnt);
				}
				speakerOpen = true;
				speakerClosePending = false;
			}
		}
		finally
		{
			Debug.lockLeave(this, "openSpkr", "MacAudioSupport", this);
		}

		if (AudioDebug.NATIVE.show())
		{
			Debug.message(this, "openSpkr", "Opened output @ " + sampleRate +
					" Hz, " + BufferCnt + " x " + (BufferedSecs * sampleRate / BufferCnt)
					+ " samples");
		}

		try
		{
			JNIMacAudio.setSpeakerLevel(speakerVolume);
		}
		catch (Throwable t)
		{
			// Errors setting the level are ignored.
			//
			if (AudioDebug.NATIVE.show()) Debug.exception(this, "openSpkr", t, true);
		}
	}

	/**
	 * Reads Microphone data, polling until samples are available, the
	 * microphone is closed or the read times out.
	 */ 
	public void readMike(short[] samples, int samplesOff, int samplesCnt)
	{
		int count = 0;
		long start = System.currentTimeMillis();

		// If the microphone is not open, or is closed while polling, the method returns without
		// filling the buffer and without an error.
		for (; JNIMacAudio.isWaveInOpen();)
		{
			int nread = JNIMacAudio.readWaveIn(samples, samplesOff, samplesCnt);
			if (nread < 0)
			{
				throw new RuntimeException("Error reading native audio data: " + nread);
			}
			if (nread > 0)
			{
				if (nread != samplesCnt)
				{
					if (AudioDebug.NATIVE.show())
					{
						Debug.message(this, "readMike", "Sample count mismatch, read " + nread +
								", expected " + samplesCnt);
					}
				}
				break;
			}

			count++;

			// With 15 ms sleeps, about 130 empty polls are made before the 2 second limit.
			if (System.currentTimeMillis() - start > 2000) // Timeout after 2 seconds
			{
				throw new RuntimeException("Timeout waiting for native audio data (" + count + " tries)");
			}

			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException e1)
			{
				// The interrupt flag is restored so the check below throws instead of continuing
				// to poll.
				Thread.currentThread().interrupt();
			}

			if (Thread.currentThread().isInterrupted())
			{
				throw new IllegalThreadStateException("Interrupted");
			}
		} // for
	}

	public void setMikeBoost(int percent)
	{
	}

	public void setMikeGain(int percent)
	{
		if (percent < 0 || percent > 100)
		{
			throw new IllegalArgumentException();
		}
		// Inverse of getMikeGain: 50% gives 32768.5, so 32768; 100% gives 65536. The value is kept
		// so that openMike can apply it later.
		this.mikeVolume = (int) (percent * 65536 / 100.0D + 0.5D);

		if (AudioDebug.NATIVE.show() || AudioDebug.GAIN.show())
		{
			Debug.message(this, "setMikeGain",
					"Setting native gain to " + this.mikeVolume +
					" / " + 65536 + " (" + percent + "%)");
		}
		if (JNIMacAudio.isWaveInOpen())
		{
			try
			{
				JNIMacAudio.setMikeLevel(this.mikeVolume);
			}
			catch (Throwable e)
			{
				// Errors setting the level are ignored.
				//
				if (AudioDebug.NATIVE.show()) Debug.exception(this, "setMikeGain", e, true);
			}
		}
	}

	public void setSpkrVolume(int percent)
	{
		if (percent < 0 || percent > 100)
		{
			throw new IllegalArgumentException();
		}
		// 50% gives 512.5, so 512. The value is kept for openSpkr.
		this.speakerVolume = (int) (percent * 1024 / 100.0D + 0.5D);
		if (JNIMacAudio.isWaveOutOpen())
		{
			try
			{
				JNIMacAudio.setSpeakerLevel(this.speakerVolume);
			}
			catch (Throwable t)
			{
				// Errors setting the level are ignored.
				//
				if (AudioDebug.NATIVE.show()) Debug.exception(this, "setSpkrVolume", t, true);
			}
		}
	}

	public void terminate()
	{
	}

	/**
	 * Writes samples to the speaker, retrying until all samples have been
	 * written. A native write error is thrown as an exception.
	 */ 
	public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
	{
		// A count of zero returns at once. A partial write moves the offset forward, and the rest
		// is retried every 100 ms. There is no time limit, and an interrupt does not end the loop.
		while (samplesCnt > 0)
		{
			int nWritten = JNIMacAudio.writeWaveOut(samples, samplesOff, samplesCnt);

			if (nWritten < 0)
			{
				throw new RuntimeException("JNIMacAudio: write failed: " + nWritten);
			}

			samplesCnt -= nWritten;
			samplesOff += nWritten;

			if (samplesCnt > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ignored) {
				}
			}
		}
	}

	public void setOwner(Component owner) 
	{
		this.owningComponent = owner;
	}
	
	/**
	 * Class used to effect a delayed close of the speaker, unless the close
	 * was cancelled by a new open.
	 */
	private class CloseSpkr implements Runnable
	{
		public void run()
		{
			synchronized (MacAudioSupport.this)
			{
				// Checked and cleared under the same lock as openSpkr, so a reopen that comes in
				// first cancels the native close.
				if (!speakerClosePending)
				{
					return;
				}
				speakerClosePending = false;
				JNIMacAudio.closeWaveOut();
			}
		}
	}

}
