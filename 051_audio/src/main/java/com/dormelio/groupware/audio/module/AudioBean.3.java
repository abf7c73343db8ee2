package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.extra.ExTRA;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener, InputListener, ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {
	/** Internationalization context for this class */
	@SuppressWarnings("hiding")
	private static I18n i18n = I18n.create(AudioBean.class);

	/** True whenever we're waiting for the floor to be released (this avoids drumming up a
	 * bunch of warning dialogs while waiting)
	 */
	private volatile boolean awaitingFloorRelease = false;

	/** The count of mike level change events we're expecting to ignore. */
	private volatile int ignoreMikeLevelChanges = 0;

	/** Mike "slider" feature setting, or -1 if none */
	private volatile int mikeFeatureSetting = -1;

	/** The count of speaker level change events we're expecting to ignore. */
	private volatile int ignoreSpkrLevelChanges = 0;

	/** Speaker "slider" feature setting, or -1 if none */
	private volatile int spkrFeatureSetting = -1;

	/** Focus is moved to the talk button after registering a click, if this is true */
	private volatile boolean moveFocusToTalkBtn = false;

	/** Our audio addr, or -32767 if unknown */
	private volatile short myAddr = -32767;

	/**
	 * Content capture module for audio capture
	 */
	private ContentCapture contentCapture;
	private ContentCaptureProvider contentCaptureProvider;

	/** The queue of audio packets received (only uses if using ECELP) */
	private LinkedList<short[]> audioPacketQueue = new LinkedList<short[]>();

	/** The length of preloaded audio, in msec (only used if using ECELP) */
	private int audioPacketQueuedMillis = 0;

	/** The audio setup wizard */
	private AudioSetupWizard audioSetupWizard = null;

	/** Whether to use automatic gain control */
	private boolean enableAGC = true;

	/** The audio engine reference */
	private AudioEngine engine = null;

	/** The output stream if saving outgoing samples to disk */
	private BufferedOutputStream outgoingSaveStrm = null;

	/** The participant status indicators (yellow, red or none) */
	private HashMap participantStatus = new HashMap();

	/** The current gain, as computed by the automatic gain control algorithm */
	private double runningGain = 1.0;

	/** The talkers we know about (indexed by throttle index, -32767 if unoccupied) */
	private short talkerAddrs[] = new short[34];

	/** The time we last restored the mike boost */
	private long timeOfLastBoostRestore = 0;

	/** The feature for the talk button */
	private BooleanFeature talkFeature;

	/** The feature for adjusting microphone input level */
	private NumericFeature<Integer> micLevelSliderFeature;

	/** The feature for adjusting speaker output level */
	private NumericFeature<Integer> volumeLevelSliderFeature;

	/**
	 * Optionally applies automatic gain control to the given sample array.
	 * @param samples The uncompressed incoming or outgoing audio.
	 * @return The gain-adjusted samples, or the given array if AGC is disabled.
	 */
	private short[] automaticGainControl(short[] samples) {
		// When AGC is off the caller's array is returned as is. Otherwise a new array is built and
		// the input is left untouched.
		if (!enableAGC) {
			return samples;
		}

		short newSamples[] = new short[samples.length];
		for (int i = 0; i < samples.length; i++) {
			// The threshold shrinks as gain grows, so the scaled output peak stays near 31128.65.
			// At gain 2.0 the threshold is 15564.325.
			double effectivePeak = 31128.649999999998 / runningGain;
			int absSample;
			if (samples[i] >= 0) {
				absSample = (int) samples[i];
			} else {
				// Negation happens in int, so -32768 becomes 32768 without overflowing a short.
				absSample = -samples[i];
			}
			double gainDelta = 0.0;
			// Gain moves by ATTACK_SLOPE above the threshold and by DECAY_SLOPE below it, both
			// scaled by the peak. A sample exactly at the threshold leaves it unchanged.
			if (absSample > effectivePeak) {
				gainDelta = ATTACK_SLOPE / 31128.649999999998;
			} else if (absSample < effectivePeak) {
				gainDelta = DECAY_SLOPE / 31128.649999999998;
			}
			// runningGain persists across calls, so the adjustment carries over from one buffer to
			// the next.
			runningGain += gainDelta;
			if (runningGain > 4.0) {
				runningGain = 4.0;
			} else if (runningGain < 0.25) {
				runningGain = 0.25;
			}
			double newSample = runningGain * absSample;
			// This caps the output rather than clipping it. At gain 2.0 a sample of 20000 would
			// give 40000, so gain becomes 31128.65 / 20000, about 1.556, and the output is about
			// 31128.
			if (newSample > 31128.649999999998) {
				runningGain = 31128.649999999998 / absSample;
			}
			// The magnitude stays at or below 31128.65, so the truncating cast always fits in a
			// short.
			newSamples[i] = (short) (runningGain * samples[i]);
		}
		return newSamples;
	}

	private void audioInit() {
		if (contentCaptureProvider.get().isCapturingData()) {
			contentCapture = contentCaptureProvider.get().registerAudioModule("Audio",
					"Audio#2.0",
					i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
					(byte) 1,
					(byte) 10);
			contentCapture.setTitle("");
			contentCapture.setFeedVisible(false);
		}

		engine = AudioEngine.getInstance(getAppFrame());
		if (engine == null) {
			// A non-zero dialog result exits the application with code 2. Otherwise the bean stays
			// alive with audio controls disabled.
			if (ModalDialog.showConfirmDialog(this,
					i18n.getString(StringsProperties.AUDIOBEAN_NOAUDIOMSG),
					i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
					0,
					0) != 0) {
				ExTRA.exit(2);
			}

			if (talkFeature != null) {
				talkFeature.setEnabled(false);
			}
			if (micLevelSliderFeature != null) {
				micLevelSliderFeature.setEnabled(false);
				setMikeFeatureValue(0);
			}
			volumeLevelSliderFeature.setEnabled(false);
			setSpkrFeatureValue(0);

			return;
		}

		setState(6);

		// If adding the input listener fails, the change listener and setup wizard are never
		// created.
		try {
			engine.addInputListener(this);
		} catch (Exception ex) {
			LogSupport.exception(this, "audioInit", ex, true);
			return;
		}

		/* Control codes: 1 = mike boost, 3 = mike gain, 2 = speaker gain */
		engine.addChangeListener(new AudioEngine.ChangeListener() {
			public void stateChanged(AudioEngine.ChangeEvent evt) {
				// The event source is unboxed as an Integer control code, and codes other than 1,
				// 2 and 3 are ignored.
				switch ((Integer) evt.getSource()) {
				case 1:
				case 3:
					updateMikeLevelSlider();
					break;
				case 2:
					updateSpkrLevelSlider();
					break;
				}
			}
		});

		audioSetupWizard = new AudioSetupWizard(getAppFrame());

	}

	/**
	 * Warns the user, once, that the audio service is not responding.
	 */
	private void awaitFloorRelease() {
		// This method never clears the flag, so repeat calls show no further dialog while it stays
		// true.
		if (!awaitingFloorRelease) {
			awaitingFloorRelease = true;

			ModalDialog.showMessageDialogAsync(
					-1,
					getAppFrame(),
					i18n.getString(StringsProperties.AUDIOBEAN_SERVICENOTRESPONDING),
					i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
					2);
		}
	}

	/**
	 * Invoked when the channel state changes.
	 *
	 * @param evt The event object.
	 */
	public void channelStateChanged(ChannelEvent evt) {
		// This returns before the focus flag is reset, so nothing changes until the slider feature
		// exists.
		if (micLevelSliderFeature == null) {
			return;
		}

		moveFocusToTalkBtn = false;

		switch (evt.getState()) {
		case 1:
			updateState(4, null);
			// Enabling is deferred to the Swing thread. A negative mike gain leaves the slider
			// disabled.
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run() {
					boolean playback = isPlayback();
					micLevelSliderFeature.setEnabled(
							!playback && engine != null && engine.getMikeGain() >= 0);
				}
			});
			break;
		case 2:
			updateState(3, null);

			/* Update the level slider feature */
			micLevelSliderFeature.setEnabled(
					engine != null && engine.getMikeGain() >= 0);

			/* Reset the ignore counts, since we'll no longer get level events */
			ignoreMikeLevelChanges = 0;
			mikeFeatureSetting = -1;
			ignoreSpkrLevelChanges = 0;
			spkrFeatureSetting = -1;
			break;
		default:
			// An unknown state is logged without throwing, and nothing else changes.
			String msg = "Invalid channel state: " + evt.getState();
			LogSupport.exception(this, "channelStateChanged", new RuntimeException(msg), false);
			break;
		}
	}

	/**
	 * Clears out all active talkers
	 *
	 */
	private void clearAllTalkers() {
		for (int i = 0; i < talkerAddrs.length; i++) {
			// -32767 marks an unoccupied slot, matching the unknown-address value.
			talkerAddrs[i] = -32767;
		}
		updateTalkerDesc();
	}

	/**
	 * Clears the audio queued from the last talker (if using ECELP)
	 */
	private void clearQueuedECELP() {
		synchronized (audioPacketQueue) {
			// The boost restore time is reset under the same lock as the queue, so readers see
			// both change together.
			timeOfLastBoostRestore = 0;
			audioPacketQueuedMillis = 0;
			audioPacketQueue.clear();
		}
	}

	/**
	 * Clears all speaking state (yellow, red status graphics) from all participants
	 */
	private void clearStatusIndicators() {
		Iterator iter = clients.iterator();
		while (iter.hasNext()) {
			ClientInfo ci = (ClientInfo) iter.next();
			// Null entries in the client list are skipped.
			if (ci != null) {
				ci.setProperty("audioYellowStatus", false);
				ci.setProperty("audioRedStatus", false);
			}
		}
		participantStatus.clear();
	}

	/** Closes resources held by this bean */
	public void close() {
		if (engine != null) {
			// setModule(null) still runs when no engine was ever created.
			engine.close();
		}

		/* Revert back to default module */
		setModule(null);
	}

	/** Closes the outgoing samples file, if one is open */
	private void closeOutgoingSaveFile() {
		if (outgoingSaveStrm != null) {
			try {
				outgoingSaveStrm.close();
			} catch (Throwable t) {
				LogSupport.error(this, "closeOutgoingSaveFile",
						"Cannot close outgoing audio file:\n" + t);
			}
			// The field is cleared even if close failed, so later calls do nothing.
			outgoingSaveStrm = null;
		}
	}

	/**
	 * Returns the number of people currently talking.
	 * @param excludeSelf If true, our own talker slot is not included in the count
	 * @param excludeTelephony If true, only the first 32 slots are counted, leaving out the
	 * telephony slots
	 * @return The number of talkers
	 */
	private int countTalkers(boolean excludeSelf, boolean excludeTelephony) {
		int talkerCnt = 0;
		// Slots 32 and 33 are telephony slots. For example, with our address and two others
		// present and excludeSelf true, the count is 2.
		int talkerLim = (excludeTelephony ? 32 : talkerAddrs.length);
		for (int i = 0; i < talkerLim; i++) {
			if (talkerAddrs[i] == myAddr) {
				if (!excludeSelf) {
					talkerCnt++;
				}
			} else if (talkerAddrs[i] != -32767) {
				talkerCnt++;
			}
		}
		return talkerCnt;
	}

	private static final double ATTACK_SLOPE;
	private static final double DECAY_SLOPE;
}
