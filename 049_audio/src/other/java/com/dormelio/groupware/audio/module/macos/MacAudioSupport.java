/*
 * Adapts the native Mac audio layer in JNIMacAudio to the AudioSupport interface, covering
 * microphone capture, speaker playback, gain and volume, and the choice of input source. The
 * chosen input is kept as a device name and a source name, shown to users as "device | source".
 * Empty names fall back to the native layer's current input. The mike and speaker gain levels are
 * cached in native units and applied again whenever a channel opens. Both open methods try a
 * preferred rate first, then the common rates above it, then those below it. Closing the speaker
 * is split in two: closeSpkr marks the channel closed at once, and a daemon thread performs the
 * native close after playback drains, unless openSpkr reclaims the channel first.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Mac audio support, backed by the native methods of JNIMacAudio.
 */
public class MacAudioSupport implements AudioSupport
{
	/**
	 * Number of buffers handed to the native open calls; each buffer holds rate * BufferedSecs /
	 * BufferCnt samples, e.g. 44100 * 4 / 32 = 5512.
	 */
	private static final int BufferCnt = 32;
	/**
	 * Total seconds of audio spread across all BufferCnt buffers.
	 */
	private static final int BufferedSecs = 1 + 3;

	/**
	 * Must stay in ascending order: the fallback loops walk it upward for rates above the desired
	 * one and then downward for rates below it.
	 */
	private static final int[] TrialRates =
	{
		11025, 22050, 44100, 48000
	};

	/**
	 * Joins device and source names in source strings; selectSource splits on its first
	 * occurrence, so a device name containing it cannot be matched.
	 */
	private static final String SOURCE_SEPARATOR = " | ";
	/**
	 * Untrimmed native device and source names as last selected; an empty value means "use the
	 * native current one" in getSelectedSource and getInputDevice.
	 */
	private String inputDevice = "";
	private String inputSource = "";
	/**
	 * Parent for the confirmation dialogs shown by findMike; set through setOwner.
	 */
	private Component owningComponent = null;
	private I18n i18n = new I18n(this);

	/**
	 * Mike gain on the native 0..65536 scale, cached so openMike can apply it to a newly opened
	 * channel.
	 */
	private int mikeVolume;

	{
		mikeVolume = 0;
	}

	/**
	 * Speaker state shared with the close-speaker worker thread; the flags are volatile because
	 * that thread polls them outside the lock.
	 */
	private int speakerSampleRate;
	private int speakerVolume;
	private volatile boolean speakerOpen;
	private volatile boolean speakerClosePending;

	{
		speakerSampleRate = 0;
		speakerVolume = 0;
		speakerOpen = false;
		speakerClosePending = false;
	}

	public MacAudioSupport()
	{
		// The native layer is initialised before any other JNIMacAudio call this object makes.
		JNIMacAudio.initialize();
	}

	public void initialize()
	{
		// Seeds the cached levels from the native settings so that a later open applies the same
		// levels again instead of zero.
		mikeVolume = JNIMacAudio.getMikeLevel();
		speakerVolume = JNIMacAudio.getSpeakerLevel();
	}

	/**
	 * Chooses a better input when the current native one is unusable, or when a USB mike is
	 * present but not selected, and asks the user before changing anything. Only inputDevice and
	 * inputSource are updated, so the change takes effect at the next openMike.
	 */
	private void findMike()
	{
		// Get preferred and current devices and sources
		final String SOURCE_CD = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SOURCECD);
		final String SOURCE_DVD = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SOURCEDVD);
		final String SOURCE_NONE = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SOURCENONE);
		final String SOURCE_INT_MIC = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SOURCEINTMIC);
		final String SOURCE_EXT_MIC = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SOURCEEXTMIC);
		final String DEVICE_USB = i18n.getString(StringsProperties.MACAUDIOSUPPORT_DEVICEUSB);

		// The current native device and its source serve as the baseline that any suggested
		// replacement is compared against.
		String[] devlist = JNIMacAudio.getWaveInDevList();
		String origDevice = JNIMacAudio.getWaveInDevName();
		String origSource = JNIMacAudio.getWaveInSourceName(origDevice);

		// Check for external, USB microphones first.  These will be used in preference
		// to any internal mike.
		boolean hasUSB = false;
		String usbSrc = null;

		if (devlist != null)
		{
			for (int devix = 0; devix < devlist.length; devix++)
			{
				// Only the device whose name matches the USB device string is checked, for an
				// external or internal mic source; the first match within that device is kept.
				if (DEVICE_USB.equals(devlist[devix]))
				{
					String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);

					for (int srcix = 0; srcix < srcList.length; srcix++)
					{
						if (SOURCE_EXT_MIC.equals(srcList[srcix])
								|| SOURCE_INT_MIC.equals(srcList[srcix]))
						{
							hasUSB = true;
							usbSrc = srcList[srcix];
							break;
						}
					}
				}
			}
		}

		if (origDevice.equals("") || 
		// No device selected
			origSource.equals(SOURCE_CD) || 
			// Improper device
			origSource.equals(SOURCE_DVD) || 
			origSource.equals("") || 
			// Improper source
			origSource.equals(SOURCE_NONE))
		// Improper source
		{
			// Unusable current input and no device list means there is nothing to propose, so the
			// selection stays unchanged.
			if (devlist == null)
				return; // No mike to find

			String newSource = null;
			String newDevice = null;

			if (AudioDebug.NATIVE.show())
				Debug.message(this, "configure", "Re-evaluating configuration: " + origDevice + SOURCE_SEPARATOR
						+ origSource);

			for (int devix = 0; devix < devlist.length; devix++)
			{
				// Moves the current device to the front by shifting earlier entries down one
				// place, e.g. [A, B, C] with current C becomes [C, A, B], so the current device
				// gets first chance in the scan below.
				if (devlist[devix].equals(origDevice))
				{
					// Reorder to set current device at top of list
					for (; devix > 0; devix--)
						devlist[devix] = devlist[devix - 1];
					devlist[0] = origDevice;
					break;
				}
			}

			// Select internal mike, if any.  If none, select external mic, if any.
			if (!hasUSB)
			{
				// Each device is checked for an internal mic and then for an external one before
				// the scan moves on, so the first device in list order with either source wins.
				for (int devix = 0; devix < devlist.length; devix++)
				{
					if (AudioDebug.NATIVE.show())
						Debug.message(this, "configure", "Checking source list of " + devlist[devix]);
					String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);

					int srcix;

					for (srcix = 0; srcix < srcList.length; srcix++)
					{
						if (srcList[srcix].equals(SOURCE_INT_MIC))
						{
							newSource = SOURCE_INT_MIC;
							newDevice = devlist[devix];
							break;
						}
					}

					if (newSource != null)
						break;

					for (srcix = 0; srcix < srcList.length; srcix++)
					{
						if (srcList[srcix].equals(SOURCE_EXT_MIC))
						{
							newSource = SOURCE_EXT_MIC;
							newDevice = devlist[devix];
							break;
						}
					}

					if (newSource != null)
						break;
				}
			}
			else
			{
				// A USB mike found earlier takes precedence over any device found by the scan.
				newDevice = DEVICE_USB;
				newSource = usbSrc;
			}

			// If the current settings are not valid on this machine but we found
			// a potentially suitable alternative, ask the user if they want to
			// switch to this alternative.
			if (newDevice != null && newSource != null)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "configure", "Suggesting reconfiguration to " + newDevice
							+ SOURCE_SEPARATOR + newSource);
				// The message is given the original device and source, then the proposed ones, all
				// trimmed.
				String msg = i18n.getString(
						StringsProperties.MACAUDIOSUPPORT_SWITCHINPUTDEVICEMSG, new Object[] { origDevice.trim(),
								origSource.trim(), newDevice.trim(), newSource.trim() });
				int selection = ModalDialog.showConfirmDialog(owningComponent, msg, i18n
						.getString(StringsProperties.MACAUDIOSYSTEM_WARNINGTITLE), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);

				// If the user declines, inputDevice and inputSource keep their earlier values;
				// after a reset through setInputDevice(null) they stay empty.
				if (selection == JOptionPane.YES_OPTION)
				{
					inputDevice = newDevice;
					inputSource = newSource;

					if (AudioDebug.NATIVE.show())
						Debug.message(this, "configure", "Reconfigured audio from " + origDevice.trim()
								+ SOURCE_SEPARATOR + origSource.trim() + " to " + inputDevice.trim()
								+ SOURCE_SEPARATOR + inputSource.trim());
				}
			}
		}
		else if (!origDevice.equals(DEVICE_USB) && hasUSB)
		{
			// Current input is not the "USB External Microphone" but we have found it
			if (AudioDebug.NATIVE.show())
				Debug.message(this, "configure", "Found unselected USB mike " + DEVICE_USB + SOURCE_SEPARATOR
						+ usbSrc);

			// The current input is usable, but a USB mike exists on another device, so the user is
			// offered a switch to it.
			String msg = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SWITCHTOUSBMSG, new Object[] {
					origDevice, origSource, DEVICE_USB, usbSrc });
			int selection = ModalDialog.showConfirmDialog(owningComponent, msg, i18n
					.getString(StringsProperties.MACAUDIOSYSTEM_WARNINGTITLE), JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if (selection == JOptionPane.YES_OPTION)
			{
				inputDevice = DEVICE_USB;
				inputSource = usbSrc;

				if (AudioDebug.NATIVE.show())
					Debug.message(this, "configure", "Reconfigured audio from " + origDevice.trim() + SOURCE_SEPARATOR
							+ origSource.trim() + " to " + inputDevice + SOURCE_SEPARATOR + inputSource);
			}
		}
	}

	public boolean isInputDeviceSelectionSupported()
	{
		// Returns false: no device selection panel is offered (getInputDeviceSelectionPanel
		// returns null).
		return false;
	}

	/**
	 * Returns null when the stored selection is empty or equals the native current device and
	 * source; otherwise returns the "device | source" string. Any failure, including one from the
	 * native calls, also yields null.
	 */
	public String getInputDevice()
	{
		String result = null;

		try
		{
			String dftDevice = JNIMacAudio.getWaveInDevName();
			String dftSource = JNIMacAudio.getWaveInSourceName(dftDevice);
			boolean isDftDev = inputDevice == null || inputDevice.trim().equals("")
					|| inputDevice.equals(dftDevice);
			boolean isDftSrc = inputSource == null || inputSource.trim().equals("")
					|| inputSource.equals(dftSource);

			if (!isDftDev || !isDftSrc)
				result = getSelectedSource();
		}
		catch (Throwable t)
		{
			result = null;
		}

		return result;
	}

	/**
	 * A null argument clears the selection and runs findMike again, which may show a dialog. A
	 * non-null argument goes through selectSource. Errors are swallowed, so an unknown source
	 * leaves the previous selection in place.
	 */
	public void setInputDevice(String src)
	{
		try
		{
			if (src == null)
			{
				// Reset
				inputDevice = "";
				inputSource = "";
				findMike();
			}
			else
				selectSource(src);
		}
		catch (Throwable t)
		{
			// Ignored
		}
	}

	public JComponent getInputDeviceSelectionPanel(JButton okBtn)
	{
		return null;
	}

	/**
	 * Lists every "device | source" pair from the native layer, with both names trimmed and null
	 * entries skipped. Returns an empty array when no devices are reported.
	 */
	public String[] getSources()
	{
		String[] devList = JNIMacAudio.getWaveInDevList();

		if (devList != null && devList.length != 0)
		{
			ArrayList sourceList = new ArrayList();

			for (int devix = 0; devix < devList.length; devix++)
			{
				if (devList[devix] != null)
				{
					String[] sources = JNIMacAudio.getWaveInSourceList(devList[devix]);
					String devName = devList[devix].trim();

					for (int srcix = 0; srcix < sources.length; srcix++)
					{
						if (sources[srcix] != null)
							sourceList.add(devName + SOURCE_SEPARATOR + sources[srcix].trim());
					}
				}
			}

			String[] result = new String[sourceList.size()];

			return (String[]) sourceList.toArray(result);
		}

		return new String[] {};
	}

	public String getSelectedSource()
	{
		String curDevice = inputDevice;
		String curSource = inputSource;

		// An empty stored name falls back to the native current one; the native source is looked
		// up for the resolved device.
		if (curDevice == null || curDevice.length() == 0)
			curDevice = JNIMacAudio.getWaveInDevName();

		if (curSource == null || curSource.length() == 0)
			curSource = JNIMacAudio.getWaveInSourceName(curDevice);

		return curDevice.trim() + SOURCE_SEPARATOR + curSource.trim();
	}

	/**
	 * Parses a "device | source" string and stores the matching native names untrimmed, so later
	 * native calls get the exact strings the native layer reported.
	 */
	public void selectSource(String source)
	{
		int pos = source.indexOf(SOURCE_SEPARATOR);

		// Neither the device name nor the source name may be empty
		if (pos < 1 || pos >= (source.length() - SOURCE_SEPARATOR.length()))
			throw new RuntimeException(i18n.getString(StringsProperties.MACAUDIOSUPPORT_INVALIDSOURCEMSG,
					new Object[] { source }));

		String devName = source.substring(0, pos);
		String srcName = source.substring(pos + SOURCE_SEPARATOR.length());
		String[] devList = JNIMacAudio.getWaveInDevList();

		for (int devix = 0; devix < devList.length; devix++)
		{
			// Names are compared after trimming the native names, matching the trimmed form that
			// getSources and getSelectedSource produce.
			if (devName.equals(devList[devix].trim()))
			{
				String[] srcList = JNIMacAudio.getWaveInSourceList(devList[devix]);

				for (int srcix = 0; srcix < srcList.length; srcix++)
				{
					if (srcName.equals(srcList[srcix].trim()))
					{
						inputDevice = devList[devix];
						inputSource = srcList[srcix];
						return;
					}
				}
			}
		}

		// Reached when no device and source pair matches, including when the device exists but
		// lacks that source.
		throw new RuntimeException(i18n.getString(StringsProperties.MACAUDIOSUPPORT_UNKNOWNSOURCEMSG,
				new Object[] { source }));
	}

	/**
	 * Shows a list of all sources with the current one preselected, and applies the user's choice
	 * through selectSource. While the mike is open it shows an error message and does nothing
	 * else.
	 */
	public void selectAudioSource(Component parent)
	{
		if (isMikeOpen())
		{
			String mikeOpenMsg = i18n.getString(StringsProperties.MACAUDIOSUPPORT_MIKEOPENMSG);
			String mikeOpenTitle = i18n.getString(StringsProperties.MACAUDIOSUPPORT_MIKEOPENTITLE);
			ModalDialog.showMessageDialog(parent, mikeOpenMsg, mikeOpenTitle, JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			String title = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SELECTSOURCETITLE);
			String[] choices = getSources();
			String current = getSelectedSource();

			JList list = new CList(choices);
			JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scrollPane.setPreferredSize(new Dimension(275, 175));

			if (Platform.getLAF() == 502)
			{
				scrollPane.setBackground(null);
				scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
						scrollPane.getBorder()));
			}

			list.clearSelection();
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Preselects and scrolls to the current source; if it is not among the choices, the
			// list is left with no selection.
			list.setSelectedValue(current, true);

			EasyDialog d = new EasyDialog(parent, title);
			d.setContent(scrollPane);
			d.addActionButton(d.makeButton(1), true);
			d.addCancelButton(d.makeButton(0));
			d.setInitialFocus(list);
			d.show();

			if (d.wasCanceled())
				return;

			// Confirming with nothing selected leaves the current source unchanged.
			if (list.isSelectionEmpty())
				return;

			String source = (String) list.getSelectedValue();

			try
			{
				// Only a changed choice is applied, so picking the current entry causes no native
				// lookups.
				if (!source.equals(current))
					selectSource(source);
			}
			catch (Throwable t)
			{
				Debug.message(this, "selectAudioSource", "Error selecting sound input source: " + t);
				String failMsg = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SELECTSOURCEFAILED,
						new Object[] { source, current });
				String failTitle = i18n.getString(StringsProperties.MACAUDIOSUPPORT_SELECTSOURCEFAILEDTITLE);
				ModalDialog.showMessageDialog(parent, failMsg, failTitle, JOptionPane.ERROR_MESSAGE);

				// Try to restore the previous source
				if (!getSelectedSource().equals(current))
					selectSource(current);
			}
		}
	}

	public boolean isOutputDeviceSelectionSupported()
	{
		return false;
	}

	public String getOutputDevice()
	{
		return null;
	}

	public void setOutputDevice(String deviceDesc)
	{
		// ignored
	}

	public JComponent getOutputDeviceSelectionPanel(JButton okBtn)
	{
		return null;
	}

	public void closeMike()
	{
		// Unlike closeSpkr, the input channel is closed synchronously.
		JNIMacAudio.closeWaveIn();
	}

	public void closeSpkr()
	{
		/*
		 * Closing the spkr is a 2 step operation.  First we must wait for any
		 * output on the channel to quiesce, then we actually close the channel.
		 */
		Debug.lockEnter(this, "closeSpkr", "MacAudioSupport", this);
		try
		{
			synchronized (this)
			{
				// Closing twice without a reopen in between throws. A second close while one is
				// still pending also throws, because speakerOpen is already false.
				if (!speakerOpen)
					throw new RuntimeException("Speaker is not open");

				speakerOpen = false;
				speakerClosePending = true;
			}
		}
		finally
		{
			Debug.lockLeave(this, "closeSpkr", "MacAudioSupport", this);
		}

		Thread waiter = new WorkerThread(new Runnable()
		{
			public void run()
			{
				// Waits at most about 8 seconds for buffered output to drain, polling every 100
				// ms.
				long endTime = System.currentTimeMillis() + 8000;

				if (AudioDebug.NATIVE.show())
					Debug.message(this, "run (for closeSpkr)", "waiting for channel to quiesce...");

				while (JNIMacAudio.getWaveOutBuffered() > 0)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException iex)
					{
						break;
					}

					// A reopen sets speakerOpen and clears speakerClosePending, so either
					// condition means openSpkr has reclaimed the channel and the wait should stop.
					if (speakerOpen || !speakerClosePending || System.currentTimeMillis() > endTime)
					{
						break;
					}
				}

				if (AudioDebug.NATIVE.show())
					Debug.message(this, "run (for closeSpkr)", "channel quiescent, closing");

				Debug.lockEnter(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
				try
				{
					synchronized (MacAudioSupport.this)
					{
						// The flags are checked again under the lock because openSpkr may have run
						// after the polling ended; the channel is closed natively only if no
						// reopen happened. The pending flag is cleared in both cases.
						boolean doClose = !speakerOpen && speakerClosePending;

						speakerClosePending = false;

						if (doClose)
							JNIMacAudio.closeWaveOut();
					}
				}
				finally
				{
					Debug.lockLeave(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
				}

				if (AudioDebug.NATIVE.show())
					Debug.message(this, "run (for closeSpkr)", "channel closed");
			}
		}, "Close Speaker Task");

		// As a daemon, a waiter that is still draining does not keep the JVM alive.
		waiter.setDaemon(true);
		waiter.start();
	}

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

	public int getMikeGain()
	{
		// Use the cached value while the input channel is closed
		int val;

		if (!JNIMacAudio.isWaveInOpen())
			val = mikeVolume;
		else
			val = JNIMacAudio.getMikeLevel();

		// Converts native units to a rounded percentage, e.g. 32768 * 100 / 65536 + 0.5 = 50.5,
		// which truncates to 50.
		int percent = (int) (val * 100.0 / 65536.0 + 0.5);

		return percent;
	}

	public int getSpkrBuffered()
	{
		return JNIMacAudio.getWaveOutBuffered();
	}

	public int getSpkrVolume()
	{
		// Use the cached value while the input channel is closed
		int val;

		if (!JNIMacAudio.isWaveInOpen())
			val = speakerVolume;
		else
			val = JNIMacAudio.getSpeakerLevel();

		// Speaker volume uses a 0..1024 native scale, e.g. 512 becomes 50 percent.
		return (int) (val * 100.0 / 1024 + 0.5);
	}

	public boolean isMikeOpen()
	{
		return JNIMacAudio.isWaveInOpen();
	}

	/**
	 * Opens the stored device and source and returns the rate actually opened, which may differ
	 * from desiredRate. Throws if the source cannot be found or no rate works.
	 */
	public int openMike(int desiredRate)
	{
		int inputIdx = JNIMacAudio.getWaveInSourceIndex(inputDevice, inputSource);

		// A negative index means the native layer does not know the stored device and source pair.
		if (inputIdx < 0)
			throw new RuntimeException(i18n.getString(
					StringsProperties.MACAUDIOSUPPORT_CANNOTSELECTSOURCEMSG, new Object[] { inputDevice
							+ SOURCE_SEPARATOR + inputSource }));

		int mikeSampleRate = 0;

		// Check with driver to see if it forbids or recommends another rate
		int bestRate = JNIMacAudio.getBestWaveInRate(inputDevice, inputIdx, desiredRate);

		if (bestRate <= 0)
			// Driver didn't reply or didn't suggest a different rate
			bestRate = desiredRate;

		try
		{
			// Try the best rate first.  If that fails, start guessing common rates.
			JNIMacAudio.openWaveIn(inputDevice, inputIdx, bestRate, BufferCnt, (desiredRate * BufferedSecs)
					/ BufferCnt);
			mikeSampleRate = bestRate;
		}
		catch (RuntimeException x)
		{
			Debug.message(this, "openMike", "Failed to open at " + bestRate + "/" + desiredRate + " Hz");

			// With desiredRate 16000, this tries 22050, 44100 and 48000, then 11025. A rate equal
			// to desiredRate is skipped in both passes.
			for (int i = 0; i < 2 * TrialRates.length; i++)
			{
				int trialRate;

				if (i < TrialRates.length)
				{
					trialRate = TrialRates[i];

					if (trialRate <= desiredRate)
						continue;
				}
				else
				{
					trialRate = TrialRates[2 * TrialRates.length - i - 1];

					if (trialRate >= desiredRate)
						continue;
				}

				try
				{
					Debug.message(this, "openMike", "... trying " + trialRate + " Hz");
					JNIMacAudio.openWaveIn(inputDevice, inputIdx, trialRate, BufferCnt, (trialRate * BufferedSecs)
							/ BufferCnt);
					mikeSampleRate = trialRate;
					break;
				}
				catch (Throwable t)
				{
					// Ignored: we test this at the end
				}
			}

			// If no trial rate opened, the original failure from the first attempt is rethrown
			// rather than a later one.
			if (mikeSampleRate == 0)
				throw x;
		}

		if (AudioDebug.NATIVE.show())
		{
			Debug.message(this, "openMike", "Opened device '" + getSelectedSource() + "' @ " + mikeSampleRate
					+ " Hz");
		}

		try
		{
			// The cached gain is applied after opening; a failure here is only logged and does not
			// fail the open.
			JNIMacAudio.setMikeLevel(mikeVolume);
		}
		catch (Throwable t)
		{
			if (AudioDebug.NATIVE.show())
				Debug.exception(this, "openMike", t, true);
		}

		return mikeSampleRate;
	}

	/**
	 * Opens the speaker, or takes back a channel whose asynchronous close has not finished yet,
	 * and returns the rate in use. Opening is done while holding the lock, so a close-speaker
	 * worker cannot close the channel at the same moment.
	 */
	public int openSpkr(int desiredRate)
	{
		Debug.lockEnter(this, "openSpkr", "MacAudioSupport", this);
		try
		{
			synchronized (this)
			{
				// Taking the channel back keeps the earlier speakerSampleRate, which may differ
				// from desiredRate.
				if (speakerClosePending)
				{
					/*
					 * Asynchronous close was pending on this session; cancel it and use
					 * the previously opened speaker.
					 */
					speakerClosePending = false;
				}
				else
				{
					// Open a new channel
					speakerSampleRate = 0;

					try
					{
						// Try the best rate first.  If that fails, start guessing common rates.
						JNIMacAudio.openWaveOut(desiredRate, BufferCnt, (desiredRate * BufferedSecs) / BufferCnt);
						speakerSampleRate = desiredRate;
					}
					catch (RuntimeException x)
					{
						Debug.message(this, "openSpkr", "Failed to open at " + desiredRate + " Hz");

						for (int i = 0; i < 2 * TrialRates.length; i++)
						{
							int trialRate;

							if (i < TrialRates.length)
							{
								trialRate = TrialRates[i];

								if (trialRate <= desiredRate)
									continue;
							}
							else
							{
								trialRate = TrialRates[2 * TrialRates.length - i - 1];

								if (trialRate >= desiredRate)
									continue;
							}

							try
							{
								Debug.message(this, "openSpkr", "... trying " + trialRate + " Hz");
								JNIMacAudio.openWaveOut(trialRate, BufferCnt, (trialRate * BufferedSecs) / BufferCnt);
								speakerSampleRate = trialRate;
								break;
							}
							catch (Throwable t)
							{
								// Ignored: we test this at the end
							}
						}

						// Same rate fallback as openMike; if no rate opens, the first failure is
						// rethrown and speakerOpen stays false.
						if (speakerSampleRate == 0)
							throw x;
					}
				}
				// Reached only after a successful open or a reclaim; this also makes any waiting
				// close-speaker worker skip its native close.
				speakerOpen = true;
			}
		}
		finally
		{
			Debug.lockLeave(this, "openSpkr", "MacAudioSupport", this);
		}

		if (AudioDebug.NATIVE.show())
		{
			// The logged buffer size is computed from desiredRate, even when a different rate was
			// opened.
			Debug.message(this, "openSpkr", "Opened output @ " + speakerSampleRate + " Hz, " + BufferCnt + " x "
					+ ((desiredRate * BufferedSecs) / BufferCnt) + " samples");
		}

		try
		{
			JNIMacAudio.setSpeakerLevel(speakerVolume);
		}
		catch (Throwable t)
		{
			if (AudioDebug.NATIVE.show())
				Debug.exception(this, "openSpkr", t, true);
		}

		return speakerSampleRate;
	}

	/**
	 * Polls the input until a read returns samples, then returns without reporting how many
	 * samples were read, which may be fewer than samplesCnt. Returns at once if the mike is not
	 * open, and throws on a negative read result, after 2 seconds without data, or on
	 * interruption.
	 */
	public void readMike(short[] samples, int samplesOff, int samplesCnt)
	{
		int count = 0;
		long start = System.currentTimeMillis();

		while (JNIMacAudio.isWaveInOpen())
		{
			int nread = JNIMacAudio.readWaveIn(samples, samplesOff, samplesCnt);

			if (nread < 0)
			{
				throw new RuntimeException(i18n.getString(
						StringsProperties.MACAUDIOSUPPORT_MICREADERRORMSG, new Object[] { new Integer(nread) }));
			}
			else if (nread > 0)
			{
				if (AudioDebug.NATIVE.show())
					Debug.message(this, "readMike", "read " + nread + "/" + samplesCnt + " samples");
				return;
			}

			count++;

			if ((System.currentTimeMillis() - start) > 2000)
			{
				throw new RuntimeException(i18n.getString(
						StringsProperties.MACAUDIOSUPPORT_MICTIMEOUTMSG, new Object[] { new Integer(count) }));
			}

			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException ex)
			{
				// The interrupt flag is set again so that the check below turns the interruption
				// into an exception instead of losing it.
				Thread.currentThread().interrupt();
				// Reassert
			}

			if (Thread.currentThread().isInterrupted())
			{
				throw new IllegalThreadStateException("Interrupted");
			}
		}
	}

	public void setMikeGain(int percent)
	{
		if (percent < 0 || percent > 100)
		{
			throw new IllegalArgumentException(i18n.getString(
					StringsProperties.MACAUDIOSUPPORT_INVALIDMICGAINMSG, new Object[] { new Integer(percent) }));
		}
		else
		{
			// Percent to native units, rounded: 50 becomes 32768 and 100 becomes 65536.
			mikeVolume = (int) (percent * 65536 / 100.0 + 0.5);

			if (AudioDebug.NATIVE.show() || AudioDebug.GAIN.show())
			{
				Debug.message(this, "setMikeGain", "Setting native gain to " + mikeVolume + " / " + 65536 + " ("
						+ percent + "%)");
			}

			// When the mike is closed, the value is only cached; openMike applies it later.
			if (JNIMacAudio.isWaveInOpen())
			{
				try
				{
					JNIMacAudio.setMikeLevel(mikeVolume);
				}
				catch (Throwable t)
				{
					if (AudioDebug.NATIVE.show())
						Debug.exception(this, "setMikeGain", t, true);
				}
			}
		}
	}

	public void setSpkrVolume(int percent)
	{
		if (percent < 0 || percent > 100)
		{
			throw new IllegalArgumentException(i18n.getString(
					StringsProperties.MACAUDIOSUPPORT_INVALIDSPEAKERGAINMSG,
					new Object[] { new Integer(percent) }));
		}
		else
		{
			// Percent to the 0..1024 speaker scale, e.g. 50 becomes 512; the value is applied now
			// only if output is open, otherwise openSpkr applies it.
			speakerVolume = (int) (percent * 1024 / 100.0 + 0.5);

			if (JNIMacAudio.isWaveOutOpen())
			{
				try
				{
					JNIMacAudio.setSpeakerLevel(speakerVolume);
				}
				catch (Throwable t)
				{
					if (AudioDebug.NATIVE.show())
						Debug.exception(this, "setSpkrVolume", t, true);
				}
			}
		}
	}

	public boolean supportsFullDuplex()
	{
		return true;
	}

	public void terminate()
	{
	}

	/**
	 * Blocks until every sample has been accepted, advancing the offset past each partial write. A
	 * zero-length write simply loops again after the pause.
	 */
	public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
	{
		// Keep writing until all samples are accepted, pausing between writes
		// so the speaker buffer can drain.
		while (samplesCnt > 0)
		{
			int nWritten = JNIMacAudio.writeWaveOut(samples, samplesOff, samplesCnt);

			if (nWritten < 0)
			{
				throw new RuntimeException("JNIMacAudio.writeWaveOut failed: " + nWritten);
			}
			else
			{
				if (AudioDebug.NATIVE.show())
				{
					Debug.message(this, "writeSpkr", "wrote " + nWritten + "/" + samplesCnt + " samples");
				}
				samplesCnt -= nWritten;
				samplesOff += nWritten;

				if (samplesCnt > 0)
				{
					try
					{
						// An interruption during the pause is discarded, and writing continues
						// until all samples are accepted.
						Thread.sleep(100);
					}
					catch (InterruptedException ex)
					{
						/* empty */
					}
				}
			}
		}
	}

	public int getMikeBoost()
	{
		// Mike boost is not handled here: this returns -1 and setMikeBoost ignores its argument.
		return -1;
	}

	public void setMikeBoost(int percent)
	{
		// ignored
	}

	public void setOwner(Component owner)
	{
		// Used only as the parent of the dialogs shown by findMike; selectAudioSource takes its
		// own parent.
		owningComponent = owner;
	}
}
