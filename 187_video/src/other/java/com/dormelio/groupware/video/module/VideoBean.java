/*
 * Runs one participant's side of a floor-controlled video channel: it shows frames reassembled
 * from the floor holder, previews the local camera, and once granted the floor captures, encodes
 * and sends frames in acknowledged bursts. The preview and transmit buttons, channel callbacks,
 * property changes, the watchdog timer and the camera reader thread turn their input into event
 * codes for updateState, which switches on event and state under stateLock. setState queues
 * matching button changes onto the Swing thread. requestCamera starts a reader thread that
 * releaseCamera interrupts, and its exit reports EV_VIDEO_END. A suspend arriving mid-transition
 * is kept in suspending and re-issued once a stable state is reached.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.platform.Platform;
import com.dormelio.util.CList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ModalDialog;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Video conferencing bean: shows incoming video and previews, films and
 * transmits video from a local camera.
 */
@SuppressWarnings("serial")
public class VideoBean extends ApplicationBean
						 implements PropertyChangeListener,
									ChannelListener,
									ChannelDataListener
{
	////////////////////////////
	// State Engine Constants //
	////////////////////////////
	/**
	 * Event codes for the state machine.
	 */
	private static final int EV_INVALID					= 0;
	/**
	 * Each code is also the index of its name in decodeEvent, so a new event must be added at the
	 * matching position there. Zero is reserved: no case in updateState handles EV_INVALID, so it
	 * reaches the invalid-event diagnostic.
	 */
	private static final int EV_CHANNEL_DOWN			= 1;
	private static final int EV_CHANNEL_UP				= 2;
	private static final int EV_FILMING_ALLOWED			= 3;
	private static final int EV_FILMING_BANNED			= 4;
	private static final int EV_FLOOR_GRANTED_ME		= 5;
	private static final int EV_FLOOR_GRANTED_OTHER		= 6;
	private static final int EV_FLOOR_REVOKED_ME		= 7;
	private static final int EV_FLOOR_REVOKED_OTHER		= 8;
	private static final int EV_PREVIEW_BUTTON_PRESSED	= 9;
	private static final int EV_PREVIEW_BUTTON_RELEASED	= 10;
	private static final int EV_RESUME					= 11;
	private static final int EV_SUSPEND					= 12;
	private static final int EV_TIMEOUT					= 13;
	private static final int EV_TRANSMIT_BUTTON_PRESSED	= 14;
	private static final int EV_TRANSMIT_BUTTON_RELEASED= 15;
	private static final int EV_VIDEO_BEGIN				= 16;
	private static final int EV_VIDEO_END				= 17;
	private static final int EV_VIDEO_FRAME				= 18;

	/**
	 * Interpret an event index.
	 */
	private static final String[] decodeEvent = {
		"EV_INVALID",
		"EV_CHANNEL_DOWN",
		"EV_CHANNEL_UP",
		"EV_FILMING_ALLOWED",
		"EV_FILMING_BANNED",
		"EV_FLOOR_GRANTED_ME",
		"EV_FLOOR_GRANTED_OTHER",
		"EV_FLOOR_REVOKED_ME",
		"EV_FLOOR_REVOKED_OTHER",
		"EV_PREVIEW_BUTTON_PRESSED",
		"EV_PREVIEW_BUTTON_RELEASED",
		"EV_RESUME",
		"EV_SUSPEND",
		"EV_TIMEOUT",
		"EV_TRANSMIT_BUTTON_PRESSED",
		"EV_TRANSMIT_BUTTON_RELEASED",
		"EV_VIDEO_BEGIN",
		"EV_VIDEO_END",
		"EV_VIDEO_FRAME"
	};

	/**
	 * State codes for the state machine.
	 */
	private static final int ST_INVALID					= 0;
	/**
	 * Each code is also the index of its name in decodeState, which getStateName relies on.
	 * ST_INVALID has no case in setState or updateState, so entering it would only produce the "No
	 * code for state" diagnostic.
	 */
	private static final int ST_DISCONNECTED			= 1;
	private static final int ST_CONNECTED				= 2;
	private static final int ST_PREVIEW_AWAITING_CAMERA	= 3;
	private static final int ST_PREVIEWING				= 4;
	private static final int ST_PREVIEW_RELEASING_CAMERA= 5;
	private static final int ST_WATCHING				= 6;
	private static final int ST_AWAITING_FLOOR			= 7;
	private static final int ST_AWAITING_CAMERA			= 8;
	private static final int ST_FILMING					= 9;
	private static final int ST_RELEASING_CAMERA		= 10;
	private static final int ST_RELEASING_FLOOR			= 11;
	private static final int ST_SUSPENDED				= 12;

	/**
	 * Interpret a state index.
	 */
	private static final String[] decodeState = {
		"ST_INVALID",
		"ST_DISCONNECTED",
		"ST_CONNECTED",
		"ST_PREVIEW_AWAITING_CAMERA",
		"ST_PREVIEWING",
		"ST_PREVIEW_RELEASING_CAMERA",
		"ST_WATCHING",
		"ST_AWAITING_FLOOR",
		"ST_AWAITING_CAMERA",
		"ST_FILMING",
		"ST_RELEASING_CAMERA",
		"ST_RELEASING_FLOOR",
		"ST_SUSPENDED"
	};


	/** Localized resources. */
	final I18n i18n = new I18n(this);

	/**
	 * These labels and icons are final and filled by the instance initializer below; setState
	 * swaps them onto the toggle buttons as the state changes, so the transmit button shows a
	 * different label or icon in each phase of getting, holding and releasing the floor.
	 */
	private final String AdvancedLabel;
	private final String DeviceLabel;
	private final String GetFlrLabel;
	final ImageIcon LessDlgIcon;
	final ImageIcon MoreDlgIcon;
	private final ImageIcon OnTheAirIcon;
	private final String PreviewLabel;
	private final String RelFlrLabel;
	private final String StartLabel;
	private final String StopLabel;
	private final String TransmitLabel;

	/**
	 * Set when a message asking for an acknowledgement is sent and cleared by an incoming
	 * acknowledgement, by releaseCamera and by a floor grant. fireChannelData blocks while it is
	 * true, so every write goes through setAwaitingVideoDataAck to wake that waiter.
	 */
	private volatile boolean awaitingVideoDataAck = false;	// Sending video
	/**
	 * Mirrors the channel being up; only updateState changes it. It lets duplicate up or down
	 * notifications be ignored, picks CONNECTED or DISCONNECTED after transitions, and gates the
	 * single-byte fireChannelData so commands are dropped while down.
	 */
	private volatile boolean connected = false;
	/**
	 * Address of the client that currently holds the floor, or NULL_ADDRESS when nobody does. It
	 * chooses between ST_CONNECTED and ST_WATCHING and decides whether incoming frames are drawn;
	 * updateFilmerAddr is the only writer.
	 */
	private volatile short filmerAddr = NULL_ADDRESS;
	/**
	 * Sequence number for state trace messages. It starts at 1 so that stateMessage can return 0
	 * to mean no message was logged.
	 */
	private volatile int msgNumber = 1;
	/**
	 * True once the module has been suspended after losing visibility.
	 *
	 * Suspension involves sending the suspend message and closing the
	 * camera (if it is open).  When the module becomes visible again, a
	 * resume message is sent.
	 */
	private volatile boolean suspended = false;
	/**
	 * True while a suspend has been requested but could not be applied yet, because a camera or
	 * floor transition was still in progress. Handlers that finish such a transition check it and
	 * re-issue EV_SUSPEND; EV_RESUME clears it instead of resuming.
	 */
	private volatile boolean suspending = false;
	/////////////////////////////////////////////////////////////////////////

	JButton advancedBtn = new JButton();

	/** Saved setting. */
	private JCheckBox autoShowChkBox = new JCheckBox();

	/**
	 * Monitor for awaitingVideoDataAck: the sender waits on it and setAwaitingVideoDataAck
	 * notifies it, so both must synchronize on this same object.
	 */
	private Object awaitingVideoDataAckLock		= new Object();
	/**
	 * The container we use to manage the UI.
	 */
	Box beanBox = Box.createVerticalBox();

	/** Resize the bean */
	JButton beanUISizeBtn = new JButton();

	/** State indication. */
	boolean cameraIsConnected = false;
	/**
	 * cameraIsConnected and cameraIsOpen track the two camera stages separately. requestCamera
	 * connects then opens, and the suspend path closes then disconnects, each flag changing only
	 * when its call succeeded.
	 */
	boolean cameraIsOpen = false;

	/**
	 * Listeners notified by fireChangeEvent().
	 */
	private ArrayList changeListeners = new ArrayList();

	/** Current camera */
	String currentCamera = null;

	/**
	 * Opens the camera selection list; setState enables it only in ST_CONNECTED and ST_WATCHING,
	 * and never while playing a recording.
	 */
	JButton deviceBtn = new JButton();

	/* Reassembly buffer for incoming encoded frames. */
	private byte[] encodingInBuf = null;
	/**
	 * Number of bytes gathered so far for the incoming frame in encodingInBuf. A first-piece or
	 * whole-frame message resets it to 0 before its data is appended.
	 */
	private int encodingInLen = 0;

	/**
	 * Encoded outgoing frame. The reader thread allocates it once, sized to the codec's maximum
	 * encoding length, and EV_VIDEO_FRAME fills it while filming.
	 */
	byte[] encodingOutBuf = null;				// Sending

	/**
	 * Length of the encoded frame in encodingOutBuf. Zero tells the reader thread there is nothing
	 * to send, which is the case while previewing or after an encoding failure.
	 */
	int encodingOutLen = 0;						// Sending

	/**
	 * True from the first piece of an incoming frame until its last piece. While false, middle and
	 * last pieces are dropped, so a frame whose start was missed or overflowed is skipped until
	 * the next first or whole message.
	 */
	private boolean encodingStarted = false;

	/**
	 * Whether this client is allowed to transmit video.
	 */
	private boolean filmingAllowed = false;

	/**
	 * Reused pixel buffer for decoded incoming frames, one int per pixel: 176 × 144 = 25344
	 * entries.
	 */
	private int[] frameIn = new int[FRAME_WIDTH * FRAME_HEIGHT];// Receiving
	/**
	 * Incoming frames decoded so far; it is never reset, and its value modulo the ring size picks
	 * the slot in frameInTime for the newest arrival time.
	 */
	int frameInCnt = 0;
	/**
	 * Ring of arrival times for the last 30 frames (HIGHEST_FRAME_RATE slots), used only for the
	 * frames-per-second overlay.
	 */
	private long[] frameInTime = new long[HIGHEST_FRAME_RATE];
	private byte[][] frameOutBuf = new byte[FRAME_HEIGHT][FRAME_WIDTH + 2];

	/**
	 * Captured frames since the camera last started; EV_VIDEO_BEGIN resets it so the frame-rate
	 * overlay only measures the current capture.
	 */
	int frameOutCnt = 0;
	private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];
	/////////////////////////////////////////////////////////////////////////

	/** True while we hold the floor. */
	private boolean haveTheFloor = false;

	/**
	 * Capture rate passed to videoSupport.open. restorePersistentProperties keeps it within 1..30,
	 * and the frame-rate dialog raises a chosen 0 to 1.
	 */
	private int maxFrameRate = DEFAULT_MAX_FRAME_RATE;

	/** Owning module. */
	private VideoModule module = null;

	/**
	 * Set through setMuted; hides incoming frames from the display while reassembly and frame
	 * counting continue.
	 */
	private boolean mute = false;
	/**
	 * True from a preview request until the preview camera stops, so incoming frames are not drawn
	 * over the local preview.
	 */
	private boolean muteForPreview = false;

	/**
	 * Decided on each channel-up from the client's string form. When true, preview and transmit
	 * stay disabled, the no-video warning and auto-enlarge are skipped, and settings are not
	 * saved.
	 */
	private boolean playingRecording = false;
	/**
	 * Toggle whose selection change becomes EV_PREVIEW_BUTTON_PRESSED or _RELEASED unless
	 * settingButtonState is raised.
	 */
	JToggleButton previewBtn = new JToggleButton();

	/** Quality selection buttons. */
	JRadioButton[] qualityBtn = new JRadioButton[4];
	/**
	 * Thread that reads camera frames while filming or previewing. releaseCamera interrupts it,
	 * and its exit always posts EV_VIDEO_END, which completes camera release in the state machine.
	 */
	Thread readerThread = null;
	/** Bytes sent since the last acknowledgement request. */
	private int sendBurstByteCnt = 0;

	/**
	 * Raised around programmatic button changes on the Swing thread; the toggle listeners ignore
	 * item events while it is true, so state-driven selection changes are not mistaken for user
	 * presses.
	 */
	boolean settingButtonState = false;

	/**
	 * Sharpening level applied to displayed frames.
	 */
	private JSlider sharpnessSld = new JSlider();
	/**
	 * When true and at least three frames have been counted, the display shows a measured
	 * frames-per-second text; otherwise the text is cleared on each frame.
	 */
	private boolean showFrameRate = false;
	/**
	 * Current state of the state machine.
	 */
	private int state = ST_DISCONNECTED;
	/**
	 * Guards state and serializes updateState, setState and the camera reopen in
	 * showFrameRateDialog. Java monitors are reentrant, so updateState can call itself (for
	 * example to re-issue EV_SUSPEND) while holding it.
	 */
	Object stateLock = new Object();

	/** Enlarge the UI when the module is first shown. */
	private boolean toggleWindowSize = false;
	/**
	 * Toggle whose selection change becomes EV_TRANSMIT_BUTTON_PRESSED or _RELEASED unless
	 * settingButtonState is raised; its label or icon reflects floor and camera progress.
	 */
	JToggleButton transmitBtn = new JToggleButton();
	/**
	 * Component that draws frames and the optional frame-rate text; cleared when there is no
	 * filmer, on resume and when the camera stops.
	 */
	VideoDisplayPanel videoPane =
			new VideoDisplayPanel(FRAME_WIDTH, FRAME_HEIGHT);

	/**
	 * One codec shared by both directions: incoming frames are decoded with putEncoding and
	 * getPixels, outgoing ones encoded with putPixels and getCompactEncoding, and the quality
	 * radio buttons set its quality.
	 */
	VideoFrame videoFrame = new VideoFrame(FRAME_WIDTH, FRAME_HEIGHT);

	/**
	 * Index of the selected quality button, 0..3, or -1 before settings are restored or a button
	 * is chosen; onChannelData's quality reply treats -1 like 0 through its default case.
	 */
	int videoQuality = -1;

	/** Platform video capture support, or null if there is none. */
	VideoSupport videoSupport = null;

	/** Set once the user has been told there is no video support. */
	private boolean warnedNoVideoSupport = false;

	{
		// Instance initializers run in textual order, so these labels and icons are loaded before
		// the later initializer calls jbInit, which puts them on the buttons.
		AdvancedLabel   = i18n.getString("VideoBean.advanced");
		DeviceLabel		= i18n.getString("VideoBean.device");
		GetFlrLabel     = i18n.getString("VideoBean.getFlr");
		LessDlgIcon     = i18n.getIcon("VideoBean.lessDlgIcon");
		MoreDlgIcon     = i18n.getIcon("VideoBean.moreDlgIcon");
		OnTheAirIcon	= i18n.getIcon("VideoBean.onTheAirIcon");
		PreviewLabel    = i18n.getString("VideoBean.preview");
		RelFlrLabel     = i18n.getString("VideoBean.relFlr");
		StartLabel      = i18n.getString("VideoBean.start");
		StopLabel       = i18n.getString("VideoBean.stop");
		TransmitLabel   = i18n.getString("VideoBean.transmit");
	}

	/**
	 * Watchdog timeout in milliseconds.
	 */
	private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;

	/**
	 * A single timer reused for every floor and camera timeout. startWatchdog will not reschedule
	 * it while pending, quenchWatchdog cancels it, and when it fires it delivers EV_TIMEOUT on the
	 * timer's own thread.
	 */
	private LightweightTimer watchdogTimer =
		new LightweightTimer(new Runnable() { public void run() {
			updateState(EV_TIMEOUT, null);
		}});		// When watchdog timer goes off, this generates an event
	/*
	 * Load the platform video support, then build the UI.
	 */
	{
		// The support class is loaded by name and cast to VideoSupport; any failure, including a
		// missing class, is swallowed and leaves videoSupport null, which disables preview,
		// transmit and camera selection.
		try {
			if (Platform.getPlatform() == 1) {
				Class cls = Class.forName(
							"com.dormelio.groupware.video.module.windows.WinVideo");
				videoSupport = (VideoSupport) cls.newInstance();
			}
		} catch (Throwable ignored) {}

		try {
			// A failure while building the UI is logged rather than thrown, so construction still
			// completes with a partly built panel.
			jbInit();
		}
		catch (Exception ex) {
			Debug.exception(this, "VideoBean", ex, true);
		}
	}

	/* Translate channel up/down notifications into state machine events.
	 */
	@Override
	public void channelStateChanged(ChannelEvent event) {
		// Channel states 1 and 2 map to up and down; any other value is only logged, so the state
		// machine never sees it.
		switch (event.getState()) {
			case 1:
				updateState(EV_CHANNEL_UP, null);
				break;
			case 2:
				updateState(EV_CHANNEL_DOWN, null);
				break;
			default:
				String msg = "Invalid channel state: " + event.getState();
				Debug.exception(this, "channelStateChanged",
								new RuntimeException(msg), false);
		}
	}

	/**
	 * Reset the video status of every client.
	 */
	private void clearStatusIndicators() {
		// Resets each known client's videoStatus to 0, the same value a command-12 status message
		// sets. Called when this client loses or abandons the floor so stale waiting indicators
		// from its bursts are removed.
		for (Iterator iter = super.clients.iterator(); iter.hasNext();) {
			ClientInfo ci = (ClientInfo) iter.next();
			ci.setProperty("videoStatus", 0);
		}
	}

	/**
	 * Suspend video, then close and disconnect the camera if needed.
	 */
	public void close() {
		// Requests suspension unless one is finished or pending, so a second close does not log a
		// duplicate-suspend diagnostic.
		if (!suspended && !suspending)
			updateState(EV_SUSPEND, null);

		// Wait up to two seconds for the suspension to complete.
		long start = System.currentTimeMillis();
		// Polls every 50 ms for at most 2000 ms. Suspension may lag while the reader thread or
		// floor release completes; after the limit the camera is closed below regardless.
		while (!suspended && (System.currentTimeMillis() - start) < 2000) {
			try {
				Thread.sleep(50);
			} catch (Throwable ignored) {
			}
		}
		// Closes and disconnects directly if suspension did not already do so; each call's failure
		// is logged so the other step still runs.
		if (cameraIsOpen) {
			try {
				videoSupport.close();
			}
			catch (Throwable t) {
				Debug.exception(this, "close", t, false);
			}
		}
		if (cameraIsConnected) {
			try {
				videoSupport.disconnect();
			}
			catch (Throwable t) {
				Debug.exception(this, "close", t, false);
			}
		}
	}

	/**
	 * Fire off a change event to all subscribing listeners.
	 */
	@SuppressWarnings("unchecked")
	protected void fireChangeEvent() {
		// A single ChangeEvent is shared by all listeners. Each listener's exception is logged and
		// iteration continues, and the list lock is held throughout, so removeChangeListener from
		// another thread waits until notification ends.
		Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
		synchronized (changeListeners) {
			Iterator i = changeListeners.iterator();
			ChangeEvent e = new ChangeEvent(this);
			while (i.hasNext()) {
				ChangeListener cl = (ChangeListener) i.next();
				try {
					cl.stateChanged(e);

				}
				catch (Exception ex) {
					Debug.exception(this, "fireChangeEvent", ex, true);
				}
			}
		}
		Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
	}

	/**
	 * Send an encoded frame, split into messages of at most MAX_MSG_LEN
	 * bytes.  After each burst the sender waits for an acknowledgement.
	 *
	 * @param  data the data to send
	 *
	 * @return true if all the data was sent, false if the floor was lost or
	 *			sending failed
	 */
	@SuppressWarnings("unchecked")
	protected boolean fireChannelData(byte[] data, int dataLen) {
		// Runs on the reader thread and splits one encoded frame into messages of at most 500
		// bytes. For 1200 bytes it sends 500 as first, 500 as middle and 200 as last; a 400-byte
		// frame goes as one whole-frame message.
		int dataOff = 0;
		while (dataOff < dataLen) {	// Send big frames in many separate messages
			// Checked before every piece so that losing the floor stops a frame part-way; the
			// receiver then drops the unfinished frame because no last piece arrives.
			if (!haveTheFloor)
				return false;
			// The burst limit is recomputed per piece. A speed value of 64000 gives 8 bytes per
			// millisecond and a limit of 8 × 750 = 6000 bytes; a value below 8000 gives a limit of
			// 0, so every piece first waits for the previous acknowledgement.
			int xmitBytesPerMilli = ((Connection) getClient()).getMaxXmitSpeed() / 8000;
			int sendBurstByteLim = xmitBytesPerMilli * SEND_BURST_MILLIS;
			// If the burst is used up, wait for the receiver's acknowledgement...
			if (sendBurstByteCnt >= sendBurstByteLim) {
				// Waits until the acknowledgement arrives or the floor is lost. While waiting it
				// publishes this client's videoStatus: 2 for up to 5 s, 3 for 5–15 s, 1 beyond,
				// writing the property only when the value changes.
				Debug.lockEnter(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
				synchronized (awaitingVideoDataAckLock) {
					int status = 0;
					long waitStart = System.currentTimeMillis();
					while (awaitingVideoDataAck && haveTheFloor) {
						long waited = System.currentTimeMillis() - waitStart;
						int newStatus;
						if (waited <= 5000) {		// up to 5 seconds
							newStatus = 2;
						}
						else if (waited <= 15000) {	// 5-15 seconds
							newStatus = 3;
						}
						else {						// longer waits
							newStatus = 1;
						}
						if (newStatus != status) {	// Status change?
							try {
								clients.getMyClient().setProperty(
										"videoStatus", newStatus);
								status = newStatus;
							}
							catch (Throwable ignored) {
							}
						}
						try {
							// Waiting releases the lock so setAwaitingVideoDataAck can notify; the
							// one-second timeout lets the loop re-evaluate the elapsed time and
							// status even if no notification comes.
							awaitingVideoDataAckLock.wait(1000);
						}
						catch (InterruptedException ex) {
							// The interrupt flag is restored so the reader thread's loop sees it.
							// releaseCamera clears awaitingVideoDataAck before interrupting, which
							// ends this loop instead of wait throwing again on each pass.
							Thread.currentThread().interrupt();
						}
					}
					// Only a status this loop actually published is reset to 0, so a burst that
					// was acknowledged quickly writes no property at all.
					if (status != 0) {		// Reset status if it was changed
						try {
							clients.getMyClient().setProperty(
									"videoStatus", 0);
						}
						catch (Throwable ignored) {
						}
					}
					// Whether the wait ended by acknowledgement or by losing the floor, a new
					// burst begins: the counter returns to 0, so the next piece asks for a fresh
					// acknowledgement.
					awaitingVideoDataAck = false;
					sendBurstByteCnt = 0;
				}
				Debug.lockLeave(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
			}
			if (!haveTheFloor)		// In case floor was lost while waiting for the acknowledgement
				return false;
			// Each piece is the rest of the frame capped at MAX_MSG_LEN; with 1200 bytes and 500
			// already sent, 700 remain and 500 are sent.
			int msgLen = dataLen - dataOff;
			if (msgLen > MAX_MSG_LEN)
				msgLen = MAX_MSG_LEN;	// Don't send too much, either...

			byte msgType;
			// The type is chosen from the whole frame length and the position of this piece: whole
			// (67) when the frame fits in one message, otherwise first (66), middle (64) or last
			// (65), which the receiver uses to reset and finish its reassembly buffer.
			if (dataLen <= MAX_MSG_LEN)
				msgType = 67;		// Whole frame in one message
			else if (dataOff == 0)
				msgType = 66;		// First message of the frame
			else if ((dataOff + msgLen) < dataLen)
				msgType = 64;		// Middle message of the frame
			else
				msgType = 65;		// Last message of the frame

			// The first piece of each burst sets bit 4 of its type, giving 70, 68, 69 or 71, which
			// the receiver answers with command 16. The flag is raised before sending so an
			// acknowledgement arriving immediately cannot be overwritten afterwards.
			if (sendBurstByteCnt == 0) {
				msgType |= 4;		// Request an acknowledgement
				setAwaitingVideoDataAck(true);
			}

			try {
				// The event carries only the slice data[dataOff, dataOff + msgLen), so the whole
				// frame buffer is reused across pieces.
				ChannelDataEvent event =
					ChannelDataEvent.getInstance(this, (short) 0,
												 msgType, data,
												 dataOff, msgLen);
				super.fireChannelData(0,
									  event, true,
									  (byte) -1);
				// Offset and burst count advance only after a successful send; any failure
				// abandons the rest of the frame by returning false, and the reader thread ignores
				// the result and captures the next frame.
				dataOff += msgLen;
				sendBurstByteCnt += msgLen;
			}
			catch (Throwable t) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Send a simple command, if connected.
	 *
	 * @param op simple operation code desired
	 */
	protected void fireChannelData(byte op) {
		// Commands are silently dropped while the channel is down, so state handlers may fire them
		// without checking the connection themselves.
		if (connected) {
			ChannelDataEvent event =
				ChannelDataEvent.getInstance(this, (short) 0, op);
			super.fireChannelData(0, event, true,
								  (byte) 2);
		}
	}

	/**
	 * Returns "State #n" for codes outside decodeState, so trace messages never index past the
	 * table.
	 */
	private String getStateName(int state) {
		return (state >= 0 && state < decodeState.length)
			   ? decodeState[state]
			   : ("State #" + state);
	}

	public boolean isMuted() {
		return mute;
	}

	/**
	 * Builds the collapsed view (video, sharpness slider, preview, transmit and size buttons) in
	 * beanBox; the secondary panel with quality, auto-show, device and advanced controls is only
	 * added to beanBox when the size button expands it.
	 */
	private void jbInit() {
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

		/******** upper panel of GroupBox ********/
		videoPane.setPreferredSize(
				new Dimension(FRAME_WIDTH, FRAME_HEIGHT));
		JPanel borderedVideoPane = new JPanel();
		borderedVideoPane.setLayout(new BorderLayout());
		borderedVideoPane.setBorder(BorderFactory.createLoweredBevelBorder());
		borderedVideoPane.add(videoPane, BorderLayout.CENTER);

		JPanel viewPanel = new JPanel();
		viewPanel.setLayout(new FlowLayout());
		viewPanel.add(borderedVideoPane);

		// Both toggles start disabled; setState enables them once the channel comes up and the
		// state allows it.
		previewBtn.setEnabled(false);
		previewBtn.setNextFocusableComponent(transmitBtn);
		previewBtn.setText(PreviewLabel);
		previewBtn.setToolTipText(i18n.getString("VideoBean.previewTip"));
		// A real click is turned into a press or release event for updateState; state-driven
		// selection changes are ignored through settingButtonState.
		previewBtn.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!settingButtonState)
					updateState(e.getStateChange() == ItemEvent.SELECTED
								? EV_PREVIEW_BUTTON_PRESSED
								: EV_PREVIEW_BUTTON_RELEASED, null);
		}});

		transmitBtn.setEnabled(false);
		transmitBtn.setText(TransmitLabel);
		transmitBtn.setToolTipText(i18n.getString("VideoBean.transmitTip"));
		transmitBtn.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!settingButtonState)
					updateState(e.getStateChange() == ItemEvent.SELECTED
								? EV_TRANSMIT_BUTTON_PRESSED
								: EV_TRANSMIT_BUTTON_RELEASED, null);
		}});

		// Both toggles get the larger of their preferred widths and heights, so labels such as
		// Start, Stop or the on-air icon do not resize the button row.
		Dimension preferredBtnSize =
			new Dimension(
				Math.max(previewBtn.getPreferredSize().width,
						 transmitBtn.getPreferredSize().width),
				Math.max(previewBtn.getPreferredSize().height,
						 transmitBtn.getPreferredSize().height));
		previewBtn.setPreferredSize(preferredBtnSize);
		transmitBtn.setPreferredSize(preferredBtnSize);

		beanUISizeBtn.setIcon(MoreDlgIcon);
		beanUISizeBtn.setToolTipText(i18n.getString("VideoBean.moreDlgTip"));
		// The size button is as wide as its icon and as tall as the toggles so the three buttons
		// line up in one row.
		beanUISizeBtn.setPreferredSize(new Dimension(MoreDlgIcon.getIconWidth(),
													 preferredBtnSize.height));

		JPanel primaryButtonPanel = new JPanel();
		primaryButtonPanel.setLayout(new FlowLayout());
		primaryButtonPanel.add(previewBtn);
		primaryButtonPanel.add(transmitBtn);
		primaryButtonPanel.add(beanUISizeBtn);

		// Range 0..8; the value is read for every displayed frame and passed to the codec as the
		// sharpening level, so moving the slider takes effect on the next frame.
		sharpnessSld.setMaximum(MAX_SHARPENING_LEVEL);
		sharpnessSld.setMinimum(0);
		sharpnessSld.setValue(0);
		sharpnessSld.setPaintLabels(false);
		sharpnessSld.setPaintTicks(false);
		sharpnessSld.setPaintTrack(true);
		sharpnessSld.setSnapToTicks(true);
		sharpnessSld.setToolTipText(i18n.getString("VideoBean.sharpnessTip"));

		JPanel sharpnessPanel = new JPanel();
		FlowLayout sharpnessLayout = new FlowLayout();
		sharpnessLayout.setVgap(0);
		sharpnessPanel.setLayout(sharpnessLayout);
		JLabel sharpnessLabel =
				new JLabel("  " + i18n.getString("VideoBean.sharpnessLabel"));
		sharpnessLabel.setToolTipText(i18n.getString("VideoBean.sharpnessTip"));
		sharpnessPanel.add(sharpnessLabel);
		sharpnessPanel.add(sharpnessSld);

		// The slider's width is the button row's width minus the label and the layout gap, so
		// label plus slider span about the same width as the buttons below.
		Dimension preferredSharpnessSldSize =
				new Dimension(primaryButtonPanel.getPreferredSize().width -
											 (sharpnessLabel.
												getPreferredSize().width +
											  sharpnessLayout.getHgap()),
							  sharpnessLabel.getPreferredSize().height);
		sharpnessSld.setPreferredSize(preferredSharpnessSldSize);

		JPanel primaryPanel = new JPanel();
		primaryPanel.setLayout(new BorderLayout());
		primaryPanel.add(viewPanel, BorderLayout.NORTH);
		primaryPanel.add(sharpnessPanel, BorderLayout.CENTER);
		primaryPanel.add(primaryButtonPanel, BorderLayout.SOUTH);
		beanBox.add(primaryPanel);
		/******** end upper panel of GroupBox ********/

		ButtonGroup qualityGrp = new ButtonGroup();
		// Builds the four quality buttons in one ButtonGroup, reading their text and tips from
		// keys qualityDesc0..3 and qualityTip0..3; the index of a button is the quality value it
		// selects.
		for (int i = 0; i < qualityBtn.length; ++i) {
			String name = i18n.getString("VideoBean." + "qualityDesc" + i);
			qualityBtn[i] = new JRadioButton(name, false);
			qualityBtn[i].setToolTipText(i18n.getString("VideoBean."
														+ "qualityTip" + i));
			qualityGrp.add(qualityBtn[i]);
			qualityBtn[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The shared listener finds its source's index by scanning the array, then
					// stores it and applies it to the codec at once.
					for (int q = 0; q < qualityBtn.length; ++q) {
						if (qualityBtn[q] == e.getSource()) {
							videoQuality = q;
							videoFrame.setQuality(videoQuality);
						}
					}
			}});
		}

		JPanel qualityPanel = new JPanel();
		qualityPanel.setLayout(new GridLayout(0, 1));
		qualityPanel.setBorder(new TitledBorder(
									 new EtchedBorder(),
									 i18n.getString("VideoBean.qualityGroupTitle")));
		for (int i = 0; i < qualityBtn.length; ++i) {
			qualityPanel.add(qualityBtn[i]);
		}

		autoShowChkBox.setText(i18n.getString("VideoBean.autoShowDesc"));
		autoShowChkBox.setToolTipText(i18n.getString("VideoBean.autoShowTip"));
		JPanel autoShowPanel = new JPanel();
		FlowLayout autoShowLayout = new FlowLayout();
		autoShowLayout.setHgap(6);
		autoShowLayout.setVgap(0);
		autoShowPanel.setLayout(autoShowLayout);
		autoShowPanel.add(autoShowChkBox);

		deviceBtn.setEnabled(false);
		deviceBtn.setText(DeviceLabel);
		deviceBtn.setToolTipText(i18n.getString("VideoBean.deviceTip"));
		// An explicit selection passes implicit as false, so the camera list is always shown even
		// when only one camera exists.
		deviceBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectCamera(beanBox, false);
		}});

		advancedBtn.setEnabled(false);
		advancedBtn.setText(AdvancedLabel);
		advancedBtn.setToolTipText(i18n.getString("VideoBean.advancedTip"));
		advancedBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showFrameRateDialog();
		}});

		// The secondary buttons are matched in size the same way as the primary toggles.
		preferredBtnSize =
			new Dimension(
				Math.max(deviceBtn.getPreferredSize().width,
						 advancedBtn.getPreferredSize().width),
				Math.max(deviceBtn.getPreferredSize().height,
						 advancedBtn.getPreferredSize().height));

		deviceBtn.setPreferredSize(preferredBtnSize);
		advancedBtn.setPreferredSize(preferredBtnSize);

		JPanel secondaryButtonPanel = new JPanel();
		secondaryButtonPanel.setLayout(new FlowLayout());
		secondaryButtonPanel.add(deviceBtn);
		secondaryButtonPanel.add(advancedBtn);

		JPanel secondaryPanel = new JPanel();
		secondaryPanel.setLayout(new BorderLayout());
		secondaryPanel.add(qualityPanel, BorderLayout.NORTH);
		secondaryPanel.add(autoShowPanel, BorderLayout.WEST);
		secondaryPanel.add(secondaryButtonPanel, BorderLayout.SOUTH);

		// The narrower of the two panels is widened to the other's preferred width, so adding or
		// removing the secondary panel does not change the bean's width.
		Dimension primarySize = primaryPanel.getPreferredSize();
		Dimension secondarySize = secondaryPanel.getPreferredSize();
		if (primarySize.width < secondarySize.width) {
			primarySize.width = secondarySize.width;
			primaryPanel.setPreferredSize(primarySize);
		}
		else {
			secondarySize.width = primarySize.width;
			secondaryPanel.setPreferredSize(secondarySize);
		}

		// The current icon is the panel's expanded/collapsed state: MoreDlgIcon means collapsed.
		// savePersistentProperties reads the same icon to save the size, and moduleVisibilitySet
		// uses doClick to expand.
		beanUISizeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (beanUISizeBtn.getIcon() == MoreDlgIcon) {
					beanUISizeBtn.setIcon(LessDlgIcon);
					beanUISizeBtn.setToolTipText(i18n.getString("VideoBean.lessDlgTip"));
					beanBox.add(separator);
					beanBox.add(secondaryPanel);
				}
				else {
					beanUISizeBtn.setIcon(MoreDlgIcon);
					beanUISizeBtn.setToolTipText(i18n.getString("VideoBean.moreDlgTip"));
					beanBox.remove(separator);
					beanBox.remove(secondaryPanel);
				}
				// Adding or removing children of a visible container needs revalidate for a new
				// layout and repaint to clear the old area.
				beanBox.revalidate();
				beanBox.repaint();
			}
		});

		setLayout(new BorderLayout());
		add(beanBox, BorderLayout.CENTER);
	}

	/**
	 * Suspend video when the module is hidden and resume it when shown.
	 */
	public void moduleVisibilitySet(boolean isVisible) {
		// Showing the module triggers the one-time no-support warning and pending enlargement,
		// then resumes; hiding it suspends, which closes and disconnects the camera once any
		// transition finishes.
		if (isVisible) {
			// The warning appears at most once per bean, and never while playing a recording.
			if (!playingRecording && videoSupport == null &&
				!warnedNoVideoSupport) {
				warnedNoVideoSupport = true;
				ModalDialog.showMessageDialog(getAppFrame(),
						i18n.getString("VideoBean.noVideoSupportMsg"),
						i18n.getString("VideoBean.noVideoSupportTitle"),
						JOptionPane.WARNING_MESSAGE);
			}

			// toggleWindowSize comes from the saved "Large" size and is cleared here, so the panel
			// is expanded only on the first showing.
			if (!playingRecording && toggleWindowSize) {
				toggleWindowSize = false;
				beanUISizeBtn.doClick();	// Simulate 'More Info' button selection
			}

			// Resume is also sent while only suspending, in which case updateState just cancels
			// the pending suspend.
			if (suspended || suspending)
				updateState(EV_RESUME, null);
		}
		else {
			if (!suspended && !suspending)
				updateState(EV_SUSPEND, null);
		}
	}

	@Override
	public void onAddClient(ClientEvent event) {/* No action needed */}

	@Override
	public void onChannelData(ChannelDataEvent event) {
		// The reassembly buffer is allocated on first data, sized to the codec's maximum encoding
		// length; a frame that would not fit is discarded below.
		if (encodingInBuf == null)
			encodingInBuf = new byte[videoFrame.getMaxEncodingLength()];
		byte command = event.getCommand();
		byte contents[] = null;
		switch (command) {
			case 3:		// Floor granted
			case 4:		// Floor revoked
				contents = event.getContents();
				// The first two content bytes form a big-endian signed 16-bit address: bytes 1 and
				// 2 give 1 × 256 + 2 = 258, and bytes 0xFF and 0xFE give -256 + 254 = -2.
				short address = (short) (contents[0] * 256 +
										 (contents[1] & 0xFF));
				// Grant and revoke are split by whether the address resolves to this client's own
				// ClientInfo, yielding the _ME or _OTHER event with the address boxed as event
				// data.
				if (super.clients.get(address) == super.clients.getMyClient()) {
					if (event.getCommand() == 3)
						updateState(EV_FLOOR_GRANTED_ME, new Short(address));
					else {
						updateState(EV_FLOOR_REVOKED_ME, new Short(address));
						// Dropping the reassembly state here means pieces still arriving for a
						// frame in progress are ignored until the next first or whole message.
						encodingStarted = false;
					}
				} else {
					if (event.getCommand() == 3)
						updateState(EV_FLOOR_GRANTED_OTHER, new Short(address));
					else
						updateState(EV_FLOOR_REVOKED_OTHER, new Short(address));
				}
				break;
			case 9:		// Report our quality setting
				// Replies with the command matching videoQuality; the default label shares case 0,
				// so -1 or any other value answers with 6. A suspended client also reports its
				// suspension right after.
				switch (videoQuality) {
					default:
					case 0:
						stateMessage("Firing VideoProtocol.QUALITY_CG");
						fireChannelData((byte) 6);
						break;
					case 1:
						stateMessage("Firing VideoProtocol.QUALITY_CC");
						fireChannelData((byte) 5);
						break;
					case 2:
						stateMessage("Firing VideoProtocol.QUALITY_FG");
						fireChannelData((byte) 8);
						break;
					case 3:
						stateMessage("Firing VideoProtocol.QUALITY_FC");
						fireChannelData((byte) 7);
						break;
				}
				if (suspended) {
					stateMessage("Firing VideoProtocol.SUSPEND");
					fireChannelData((byte) 11);
				}
				break;
			case 12:	// Client status messages
			case 13:
			case 14:
			case 15:
				// Debug switch that drops all status messages, leaving every videoStatus
				// unchanged.
				if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled()) {
					break;
				}
				int status;
				// Commands 12–15 map to status values 0, 2, 3 and 1, the same values
				// fireChannelData publishes for this client while it waits for an acknowledgement.
				if (command == 15)
					status = 1;
				else if (command == 12)
					status = 0;
				else if (command == 13)
					status = 2;
				else
					status = 3;
				contents = event.getContents();
				short who = (short) (contents[0] * 256 + (contents[1] & 0xFF));
				ClientInfo ci = super.clients.get(who);
				// Status for an address with no known client is ignored.
				if (ci != null)
					ci.setProperty("videoStatus", status);
				break;
			case 16:	// Video data acknowledgement
				// Clears the flag and wakes fireChannelData, which then starts a new burst.
				setAwaitingVideoDataAck(false);
				break;
			// 70 is 66 with the acknowledgement bit set. A first piece resets the buffer and then
			// falls through to the shared piece handling below.
			case 66:	// First message of a frame
			case 70:
				encodingInLen = 0;
				encodingStarted = true;
			case 64:	// Middle message of a frame
			case 68:
				// The acknowledgement is sent before any length check, so the sender's burst is
				// released even if this frame is later discarded.
				if ((command & 4) != 0) {
					stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
					fireChannelData((byte) 16);
				}
				if (encodingStarted) {
					int contentsLen = event.size();
					// A negative size or one exceeding the remaining space ends reassembly of this
					// frame; later pieces are then ignored until a new frame starts.
					if (contentsLen < 0 || contentsLen > encodingInBuf.length - encodingInLen) {
						encodingStarted = false;	// Frame too long; discard it
						break;
					}
					event.getBuffer().writeTo(encodingInBuf, encodingInLen, contentsLen);
					encodingInLen += contentsLen;
				}
				break;
			// 71 is 67 with the acknowledgement bit set. A whole frame starts a fresh buffer and
			// falls through to the last-piece handling, which decodes it.
			case 67:	// Whole frame in one message
			case 71:
				encodingStarted = true;
				encodingInLen = 0;
			case 65:	// Last message of a frame
			case 69:
				if ((command & 4) != 0) {
					stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
					fireChannelData((byte) 16);
				}
				if (!encodingStarted)
					break;			// Start of the frame was missed
				// Reassembly ends before the size check, so whether this piece is stored or
				// discarded the next piece must begin a new frame.
				encodingStarted = false;
				int contentsLen = event.size();
				if (contentsLen < 0 || contentsLen > encodingInBuf.length - encodingInLen)
					break;			// Frame too long; discard it
				event.getBuffer().writeTo(encodingInBuf, encodingInLen, contentsLen);
				encodingInLen += contentsLen;

				try {
					// A decode failure is logged and the frame is still counted and drawn from
					// whatever the codec holds.
					videoFrame.putEncoding(encodingInBuf, encodingInLen);
				}
				catch (Throwable t) {
					Debug.exception(this, "onChannelData", t, true);
				}

				// The count is incremented before the time is stored, so the first frame lands in
				// slot 1 and slot 0 is first written at frame 30.
				frameInCnt += 1;
				frameInTime[frameInCnt % frameInTime.length] =
						System.currentTimeMillis();

				// Drawing needs the display unmuted, no local preview, and a known filmer; after
				// the floor is revoked, late pieces are still decoded but not shown.
				if (!mute && !muteForPreview && filmerAddr != NULL_ADDRESS) {
					videoFrame.getPixels(frameIn, sharpnessSld.getValue());
					videoPane.newFrame(frameIn);

					if (!showFrameRate || frameInCnt < 3)
						videoPane.setText(null);
					else {
						// Before the ring wraps it uses slots 1..frameInCnt; at frameInCnt 10 that
						// is 10 samples from slot 1 to slot 10. After wrapping, oldest is the slot
						// after newest: at 45 the newest is slot 15 and oldest slot 16, holding
						// frame 16, so 30 samples are used.
						int sampSize = frameInTime.length;
						int newest = frameInCnt % sampSize;
						int oldest = 1;
						if (frameInCnt >= sampSize)
							oldest = (frameInCnt + 1) % sampSize;
						else
							sampSize = frameInCnt;

						// Samples minus one intervals over the elapsed milliseconds: 10 samples
						// spanning 1200 ms give 9000 / 1200 = 7.5 fps.
						float fps = (float) (1000 * (sampSize - 1)) /
									(float) (frameInTime[newest] - frameInTime[oldest]);
						// Rounds to one decimal place: 7.46 becomes (int)(74.6 + 0.5) = 75, shown
						// as "7.5 fps".
						videoPane.setText(
								String.valueOf((double) ((int) ((fps * 10) + 0.5)) / 10.0) +
								" fps");
					}
				}
				break;
			default:
				String diagnostic = "command = " + VideoProtocol.commandName(command);
				Debug.exception(this, "onChannelData",
								new IllegalArgumentException(diagnostic),
								false);
		}
	}

	@Override
	public void onRemoveClient(ClientEvent event) {/* No action needed */}

	/**
	 * Track debug settings and this client's permission to transmit.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if (GroupwareDebug.EVENTS.show()) {
			Debug.message(this, "propertyChange", event.toString() +
						  ": " + event.getPropertyName() +
						  "(" + event.getOldValue() +
						  "->" + event.getNewValue() + ")");
		}
		// The address of the client whose property changed; only the videoFloor branch uses it, to
		// react to this client's own permission.
		short addr = clients.getPropertyOwner(event.getSource());
		if (event.getPropertyName().equals("videoStateMachine")) {
			// Tracing follows the shared property, read with a default of false.
			boolean fsmTrace = ((AbstractPropertyStore) clients).getProperty("videoStateMachine", false);
			VideoDebug.STATE.setEnabled(fsmTrace);
		}
		else if (event.getPropertyName().equals("videoWatchdogDelay")) {
			// The new period is used the next time startWatchdog schedules the timer; a timer
			// already pending keeps its old delay.
			watchdogPeriod = ((AbstractPropertyStore) clients).getProperty("videoWatchdogDelay", DEFAULT_WATCHDOG_PERIOD);
		}
		else if (event.getPropertyName().equals("videoFloor") &&
				 addr == clients.getMyAddress()) {
			ClientInfo me = clients.getMyClient();
			if (me.getProperty("videoFloor", false)) {
				updateState(EV_FILMING_ALLOWED, null);
			}
			else {
				updateState(EV_FILMING_BANNED, null);
			}
		}
	}

	/**
	 * Cancel the watchdog timer.
	 */
	private void quenchWatchdog() {
		// The cancel result is only logged; a timer that already fired will still deliver its
		// EV_TIMEOUT.
		if (watchdogTimer.cancel())
			stateMessage("Watchdog timer quenched");
		else
			stateMessage("Unable to quench watchdog timer");
	}

	/**
	 * Ends camera use in one of two ways: with a live reader thread it clears the acknowledgement
	 * wait and interrupts the thread, whose exit posts EV_VIDEO_END; otherwise it posts
	 * EV_VIDEO_END at once so the releasing state still completes.
	 */
	private void releaseCamera() {
		stateMessage("releasing camera");
		if (readerThread != null && readerThread.isAlive()) {
			setAwaitingVideoDataAck(false);	// In case it's waiting in fireChannelData()
			readerThread.interrupt();	// Kill the reader thread (may block in I/O)
		}
		else {
			updateState(EV_VIDEO_END, null);
		}
	}

	/**
	 * Release the floor under the watchdog timer; debug settings may
	 * suppress or delay the release.
	 */
	private void releaseFloor() {
		// With release suppressed nothing is sent; the watchdog then fires EV_TIMEOUT in
		// ST_RELEASING_FLOOR, which gives up the floor locally. With release delayed, the watchdog
		// gets twice the period so the late release is sent before it fires.
		if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(watchdogPeriod);		/* Force the timeout */
			stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
		}
		else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);
			new LightweightTimer(new Runnable() { public void run() {
				stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
				fireChannelData((byte) 2);
			}}).scheduleIn(watchdogPeriod);
		}
		else {
			startWatchdog(watchdogPeriod);
			stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
			fireChannelData((byte) 2);
		}
	}

	/**
	 * Uses the same lock as fireChannelData, so a removal never overlaps a notification pass.
	 */
	public void removeChangeListener(ChangeListener lst) {
		Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
		synchronized (changeListeners) {
			changeListeners.remove(lst);
		}
		Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
	}

	/**
	 * Selects, connects and opens the camera, each step running only if the previous one left the
	 * camera in the needed state; errors are shown later on the Swing thread. If it ends without
	 * an open camera, EV_VIDEO_END is posted so the waiting state returns.
	 */
	final void requestCamera() {
		stateMessage("requesting camera");
		// Implicit selection keeps a known or single camera without a dialog; otherwise
		// selectCamera shows a modal list, and cancelling it leads to EV_VIDEO_END below.
		if (!cameraIsConnected && selectCamera(beanBox, true)) {
			try {
				videoSupport.connect(currentCamera);
				cameraIsConnected = true;
			}
			catch (Throwable t) {
				Debug.swingInvokeLater(new Runnable() { public void run() {
					JOptionPane.showMessageDialog(beanBox, t.getMessage(),
							i18n.getString("VideoBean.videoCamConnectFailTitle"),
							JOptionPane.ERROR_MESSAGE);
				}});
			}
		}

		if (cameraIsConnected && !cameraIsOpen) {
			try {
				// Opens at the fixed 176 × 144 frame size and the current maximum frame rate.
				videoSupport.open(FRAME_WIDTH, FRAME_HEIGHT, maxFrameRate);
				cameraIsOpen = true;
			}
			catch (Throwable t) {
				Debug.swingInvokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(beanBox, t.getMessage(),
								i18n.getString("VideoBean.videoCamOpenFailTitle"),
								JOptionPane.ERROR_MESSAGE);
				}});
			}
		}

		if (cameraIsOpen) {
			// The reader loop reads a new pixel array per frame, passes it through EV_VIDEO_FRAME
			// for encoding and display, and then sends any encoded bytes outside updateState, so
			// acknowledgement waits in fireChannelData do not hold stateLock.
			readerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (encodingOutBuf == null)
							encodingOutBuf = new byte[videoFrame.getMaxEncodingLength()];
						while (!Thread.currentThread().isInterrupted()) {
							int[] frameOut = new int[FRAME_WIDTH * FRAME_HEIGHT];
							videoSupport.read(frameOut);
							updateState(EV_VIDEO_FRAME, frameOut);
							if (encodingOutLen > 0)
								fireChannelData(encodingOutBuf, encodingOutLen);
						}
					}
					catch (Throwable t) {
						// An interrupt from releaseCamera() is expected
						if (!Thread.currentThread().isInterrupted())
							Debug.exception(this, "run", t, true);
					}
					// Reached on interrupt or a read error, so the state machine always
					// learns that the camera stopped.
					updateState(EV_VIDEO_END, null);
				}
			}, "VideoFrameReader");
			// As a daemon thread it does not keep the JVM running if it is still blocked in a
			// camera read at exit.
			readerThread.setDaemon(true);
			// EV_VIDEO_BEGIN is delivered before the thread starts, so the state is already
			// ST_FILMING or ST_PREVIEWING when the first EV_VIDEO_FRAME arrives.
			updateState(EV_VIDEO_BEGIN, null);
			readerThread.start();
		}
		else {
			updateState(EV_VIDEO_END, null);
		}
	}

	/**
	 * Sends the floor request under the watchdog. Debug switches can suppress it (forcing a
	 * timeout), simulate a denial by posting EV_FLOOR_REVOKED_ME halfway through the period, or
	 * delay the request by one period with the watchdog doubled.
	 */
	private void requestFloor() {
		if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);		/* Force a timeout */
			stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
		}
		else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);
			new LightweightTimer(new Runnable() { public void run() {
				updateState(EV_FLOOR_REVOKED_ME, null);
			}}).scheduleIn(watchdogPeriod / 2);
		}
		else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);
			new LightweightTimer(new Runnable() { public void run() {
				stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
				fireChannelData((byte) 1);
			}}).scheduleIn(watchdogPeriod);
		}
		else {
			// The watchdog is started before the request, so a grant arriving at once still finds
			// a timer to quench.
			startWatchdog(watchdogPeriod);
			stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
			fireChannelData((byte) 1);
		}
	}

	/**
	 * Restore saved settings.
	 */
	public void restorePersistentProperties(Properties props, String prefix) {
		boolean autoShow;
		String autoShowStr =
				props.getProperty(prefix + ".autoShow", "true");
		// Auto-show defaults to true when the key is absent.
		autoShow = autoShowStr.equalsIgnoreCase("true");
		autoShowChkBox.setSelected(autoShow);

		// May be null, in which case an implicit selection accepts a lone camera or asks the user.
		currentCamera =
				props.getProperty(prefix + ".defaultCamera", null);

		String frameRate =
				props.getProperty(prefix + ".defaultMaxFrameRate", "?");
		try {
			// A missing key yields "?", which fails to parse, so the rate falls back to 7; values
			// outside 1..30 also fall back to 7.
			maxFrameRate = Integer.parseInt(frameRate);
			if (maxFrameRate < 1 || maxFrameRate > HIGHEST_FRAME_RATE)
				maxFrameRate = DEFAULT_MAX_FRAME_RATE;
		}
		catch (Throwable t) {
			maxFrameRate = DEFAULT_MAX_FRAME_RATE;
		}

		String qualityStr =
				props.getProperty(prefix + ".defaultQuality", "?");
		// Codes map to indexes CG 0, CC 1, FG 2, FC 3, the same mapping savePersistentProperties
		// writes; anything else selects 0.
		if (qualityStr.equals("CC"))
			videoQuality = 1;
		else if (qualityStr.equals("CG"))
			videoQuality = 0;
		else if (qualityStr.equals("FC"))
			videoQuality = 3;
		else if (qualityStr.equals("FG"))
			videoQuality = 2;
		else
			videoQuality = 0;
		// Selecting a radio button programmatically does not fire its ActionListener, so the codec
		// quality is set explicitly next.
		qualityBtn[videoQuality].setSelected(true);
		videoFrame.setQuality(videoQuality);

		String sharpnessStr =
				props.getProperty(prefix + ".defaultSharpening", "0");
		int sharpeningLevel;
		try {
			// Non-numeric or out-of-range sharpening falls back to 0, so the slider never receives
			// a value outside 0..8.
			sharpeningLevel = Integer.parseInt(sharpnessStr);
			if (sharpeningLevel < 0 || sharpeningLevel > MAX_SHARPENING_LEVEL)
				sharpeningLevel = 0;
		}
		catch (Throwable t) {
			sharpeningLevel = 0;
		}
		sharpnessSld.setValue(sharpeningLevel);

		String showFrameRateStr =
				props.getProperty(prefix + ".defaultShowFrameRate", "?");
		showFrameRate = showFrameRateStr.equalsIgnoreCase("true");

		String size =
				props.getProperty(prefix + ".defaultSize", "Small");
		// Only "Large", in any letter case, requests expansion, which moduleVisibilitySet performs
		// at the first showing.
		toggleWindowSize = size.equalsIgnoreCase("Large");

		String logStats =
				props.getProperty(prefix + ".logStats", "?");
		// Enables the statistics log written each time the module is suspended.
		VideoDebug.LOG_STATS.setEnabled(logStats.equalsIgnoreCase("true"));
	}

	/**
	 * Save settings, unless playing a recording.
	 */
	public void savePersistentProperties(Properties props, String prefix) {
		// Settings changed while playing a recording are not saved.
		if (playingRecording)
			return;
		props.put(prefix + ".autoShow", "" + autoShowChkBox.isSelected());
		if (currentCamera != null)
			props.put(prefix + ".defaultCamera", currentCamera);

		props.put(prefix + ".defaultMaxFrameRate", "" + maxFrameRate);

		// An unset quality of -1 is saved as "?", which restorePersistentProperties maps back to
		// index 0.
		props.put(prefix + ".defaultQuality",
			videoQuality == 1 ? "CC" :
			videoQuality == 0 ? "CG" :
			videoQuality == 3 ? "FC" :
			videoQuality == 2 ? "FG" : "?");

		props.put(prefix + ".defaultSharpening",
				"" + sharpnessSld.getValue());

		props.put(prefix + ".defaultShowFrameRate",
				"" + showFrameRate);

		// The expanded or collapsed size is read from the size button's icon.
		props.put(prefix + ".defaultSize",
				(beanUISizeBtn.getIcon() == MoreDlgIcon)
				? "Small" : "Large");
	}

	/**
	 * Choose the camera to use.  When implicit, a known or only camera is
	 * accepted without asking the user.
	 */
	public boolean selectCamera(Component parent, boolean implicit) {
		// If no video support, can't select camera!
		if (videoSupport == null)
			return false;

		// Get the camera list
		String cameras[] = new String[0];
		// A failed enumeration is logged and leaves the list empty, which leads to the no-sources
		// message below.
		try {
			cameras = videoSupport.enumerate();
		}
		catch (Throwable t) {
			Debug.exception(this, "selectCamera", t, false);
		}

		// If not even one camera, can't select!
		if (cameras.length < 1) {
			// Without any camera the user is told and the selection fails, so requestCamera will
			// not try to connect.
			ModalDialog.showMessageDialog(parent,
										  i18n.getString("VideoBean.noVideoSourcesMsg"),
										  DeviceLabel, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Implicit selection avoids the dialog when the remembered camera is still present or
		// exactly one camera exists.
		if (implicit) {
			// Current camera is OK
			for (int i = 0; i < cameras.length; ++i) {
				// equals with a null currentCamera is false, so an unset camera is never matched
				// here.
				if (cameras[i].equals(currentCamera))
					return true;
			}

			// If only one camera, accept it
			if (cameras.length == 1) {
				currentCamera = cameras[0];
				return true;
			}
		}

		// Show user a list of cameras
		JList list = new CList(cameras);
		list.setToolTipText(i18n.getString("VideoBean.deviceListTip"));
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects and scrolls to the current camera when it is in the list; otherwise nothing
		// is selected.
		list.setSelectedValue(currentCamera, true);

		Object[] message = {new JLabel(i18n.getString("VideoBean.deviceList")), new JScrollPane(list)};
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		int messageType = JOptionPane.PLAIN_MESSAGE;
		Icon icon = null;
		Object[] options = null;
		Object initialValue = null;

		// Let user cancel list...
		int action;
		// Pressing OK with nothing selected shows the dialog again; cancel or close returns false
		// and keeps the previous camera.
		do {
			action = ModalDialog.showOptionDialog(parent, message, DeviceLabel, optionType, messageType, icon, options, initialValue);
			if (action == JOptionPane.CANCEL_OPTION || action == JOptionPane.CLOSED_OPTION)
				return false;
		} while (list.isSelectionEmpty());

		currentCamera = (String) list.getSelectedValue();
		return true;
	}

	/**
	 * Set the acknowledgement flag and wake any waiting sender.
	 */
	private void setAwaitingVideoDataAck(boolean value) {
		// notifyAll wakes the sender in fireChannelData, which rechecks the flag and the floor
		// before continuing.
		Debug.lockEnter(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
		synchronized (awaitingVideoDataAckLock) {
			awaitingVideoDataAck = value;
			awaitingVideoDataAckLock.notifyAll();
		}
		Debug.lockLeave(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
	}

	private void setButtonState(String context, JButton button, boolean enabled) {
		// The enabled value is computed now, forced false without video support, and applied later
		// on the Swing thread; the returned trace number links the deferred log line to the
		// request.
		boolean enabled2 = enabled && videoSupport != null;
		int deferredFrom = stateMessage(context + " InvokeLater");
		Debug.swingInvokeLater(new Runnable() { public void run() {
			settingButtonState = true;
			button.setEnabled(enabled2);
			settingButtonState = false;
			stateMessage(context + " setEnabled(" + enabled2 + ") deferred from " + deferredFrom);
		}});
	}

	private void setButtonState(String context, JToggleButton button,
			boolean enabled, boolean selected, ImageIcon icon, String text) {
		// Applies enabled, icon, text and selection on the Swing thread with settingButtonState
		// raised, so the resulting item event is ignored by the toggle listeners. A given icon is
		// used both as the selected and the disabled-selected icon.
		int deferredFrom = stateMessage(context + " InvokeLater");
		Debug.swingInvokeLater(new Runnable() { public void run() {
			settingButtonState = true;
			button.setEnabled(enabled);
			if (icon != null) {
				button.setDisabledSelectedIcon(icon);
				button.setSelectedIcon(icon);
			}
			if (text != null)
				button.setText(text);
			button.setSelected(selected);
			settingButtonState = false;
			stateMessage(context +  " setEnabled(" + enabled + ") deferred from " + deferredFrom);
		}});
	}

	/**
	 * Passing a null icon leaves the toggle's icons untouched and changes only its text.
	 */
	private void setButtonState(String context, JToggleButton button, boolean enabled, boolean selected, String text) {
		setButtonState(context, button, enabled, selected, null, text);
	}

	/**
	 * Passing null text leaves the toggle's current label in place and changes only its icon.
	 */
	private void setButtonState(String context, JToggleButton button, boolean enabled, boolean selected, ImageIcon icon) {
		setButtonState(context, button, enabled, selected, icon, null);
	}

	public void setClient(Client theClient) {
		super.setClient(theClient, new VideoProtocol(false), this, this, this);
	}

	/**
	 * Save a reference to the owning module.
	 */
	void setModule(VideoModule module) {
		this.module = module;
	}

	public void setMuted(boolean muted) {
		mute = muted;
	}

	/**
	 * Enter a new state and update the buttons to match.
	 */
	private void setState(int newState) {
		// Also called with the current state to refresh the buttons after a permission or floor
		// change. Button updates are only queued, so they reach the screen after this method
		// returns, in the order they were queued.
		Debug.lockEnter(this, "setState", "stateLock", stateLock);
		synchronized (stateLock) {
			stateMessage(getStateName(state) + " -> " + getStateName(newState));
			state = newState;

			switch (state) {
			case ST_AWAITING_CAMERA:
				setButtonState("ST_AWAITING_CAMERA", advancedBtn, false);
				setButtonState("ST_AWAITING_CAMERA", deviceBtn, false);
				setButtonState("ST_AWAITING_CAMERA", transmitBtn, false, true, StartLabel);
				setButtonState("ST_AWAITING_CAMERA", previewBtn, false, false, PreviewLabel);
				break;
			case ST_AWAITING_FLOOR:
				setButtonState("ST_AWAITING_FLOOR", advancedBtn, false);
				setButtonState("ST_AWAITING_FLOOR", deviceBtn, false);
				setButtonState("ST_AWAITING_FLOOR", transmitBtn, false, true, GetFlrLabel);
				setButtonState("ST_AWAITING_FLOOR", previewBtn, false, false, PreviewLabel);
				break;
			case ST_CONNECTED:
				setButtonState("ST_CONNECTED", advancedBtn, !playingRecording);
				setButtonState("ST_CONNECTED", deviceBtn, !playingRecording);
				// Transmit is offered only in ST_CONNECTED and only while filming is allowed by
				// this client's videoFloor property.
				setButtonState("ST_CONNECTED", transmitBtn, filmingAllowed && videoSupport != null, false, TransmitLabel);
				setButtonState("ST_CONNECTED", previewBtn, !playingRecording && videoSupport != null, false, PreviewLabel);
				break;
			case ST_DISCONNECTED:
				setButtonState("ST_DISCONNECTED", advancedBtn, false);
				setButtonState("ST_DISCONNECTED", deviceBtn, false);
				setButtonState("ST_DISCONNECTED", transmitBtn, false, false, TransmitLabel);
				setButtonState("ST_DISCONNECTED", previewBtn, false, false, PreviewLabel);
				break;
			case ST_FILMING:
				setButtonState("ST_FILMING", advancedBtn, false);
				setButtonState("ST_FILMING", deviceBtn, false);
				// During filming the transmit toggle stays enabled and selected with the on-air
				// icon, so releasing it produces EV_TRANSMIT_BUTTON_RELEASED.
				setButtonState("ST_FILMING", transmitBtn,
							!playingRecording && videoSupport != null, true,
								OnTheAirIcon);
				setButtonState("ST_FILMING", previewBtn, false, false, PreviewLabel);
				break;
			case ST_PREVIEWING:
				setButtonState("ST_PREVIEWING", advancedBtn, false);
				setButtonState("ST_PREVIEWING", deviceBtn, false);
				setButtonState("ST_PREVIEWING", transmitBtn, false, false, TransmitLabel);
				// During preview only the selected preview toggle stays enabled, so releasing it
				// ends the preview.
				setButtonState("ST_PREVIEWING", previewBtn, !playingRecording && videoSupport != null, true, PreviewLabel);
				break;
			case ST_PREVIEW_AWAITING_CAMERA:
				setButtonState("ST_PREVIEW_AWAITING_CAMERA", advancedBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA", deviceBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA", transmitBtn, false, false, TransmitLabel);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA", previewBtn, false, true, StartLabel);
				break;
			case ST_PREVIEW_RELEASING_CAMERA:
				setButtonState("ST_PREVIEW_RELEASING_CAMERA", advancedBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA", deviceBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA", transmitBtn, false, false, TransmitLabel);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA", previewBtn, false, true, StopLabel);
				break;
			case ST_WATCHING:
				setButtonState("ST_WATCHING", advancedBtn, !playingRecording);
				setButtonState("ST_WATCHING", deviceBtn, !playingRecording);
				setButtonState("ST_WATCHING", transmitBtn, false, false, TransmitLabel);
				setButtonState("ST_WATCHING", previewBtn, !playingRecording && videoSupport != null, false, PreviewLabel);
				break;
			case ST_RELEASING_CAMERA:
				setButtonState("ST_RELEASING_CAMERA", advancedBtn, false);
				setButtonState("ST_RELEASING_CAMERA", deviceBtn, false);
				setButtonState("ST_RELEASING_CAMERA", transmitBtn, false, true, StopLabel);
				setButtonState("ST_RELEASING_CAMERA", previewBtn, false, false, PreviewLabel);
				break;
			case ST_RELEASING_FLOOR:
				setButtonState("ST_RELEASING_FLOOR", advancedBtn, false);
				setButtonState("ST_RELEASING_FLOOR", deviceBtn, false);
				setButtonState("ST_RELEASING_FLOOR", transmitBtn, false, true, RelFlrLabel);
				setButtonState("ST_RELEASING_FLOOR", previewBtn, false, false, PreviewLabel);
				break;
			case ST_SUSPENDED:
				setButtonState("ST_SUSPENDED", advancedBtn, false);
				setButtonState("ST_SUSPENDED", deviceBtn, false);
				setButtonState("ST_SUSPENDED", transmitBtn, false, false, TransmitLabel);
				setButtonState("ST_SUSPENDED", previewBtn, false, false, PreviewLabel);
				break;
			default:
				String msg = "No code for state " + state;
				Debug.exception(this, "setState", new RuntimeException(msg), false);
			}
		}
		Debug.lockLeave(this, "setState", "stateLock", stateLock);
	}

	/**
	 * The slider runs 0..30 in steps of 1 with labels every 5; it is disabled without video
	 * support. Nothing changes unless the dialog ends with OK.
	 */
	public void showFrameRateDialog() {
		JSlider maxFrameRateSlider =
			new JSlider(0, 30, maxFrameRate);
		maxFrameRateSlider.setEnabled(videoSupport != null);
		maxFrameRateSlider.setMajorTickSpacing(5);
		maxFrameRateSlider.setMinorTickSpacing(1);
		maxFrameRateSlider.setPaintLabels(true);
		maxFrameRateSlider.setPaintTicks(true);
		maxFrameRateSlider.setPaintTrack(true);
		maxFrameRateSlider.setSnapToTicks(true);
		maxFrameRateSlider.setToolTipText(
				i18n.getString("VideoBean.maxFrameRateSliderTip"));

		JLabel maxFrameRateSliderLabel =
			new JLabel(i18n.getString("VideoBean.maxFrameRateSliderTitle"));
		maxFrameRateSliderLabel.setToolTipText(
				i18n.getString("VideoBean.maxFrameRateSliderTip"));

		JCheckBox showFrameRateChkBox =
			new JCheckBox(i18n.getString("VideoBean.showFrameRateChkBoxTitle"),
						  showFrameRate);
		showFrameRateChkBox.setToolTipText(
				i18n.getString("VideoBean.showFrameRateTip"));

		Component parent = beanBox;
		String title = i18n.getString("VideoBean.frameRateDlgTitle");
		Object[] message = {maxFrameRateSliderLabel,
								maxFrameRateSlider,
								showFrameRateChkBox};
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		int messageType = JOptionPane.PLAIN_MESSAGE;
		Icon icon = null;
		Object[] options = null;
		Object initialValue = null;
		int result = ModalDialog.showOptionDialog(parent, message, title,
										  optionType, messageType,
										  icon, options,
										  initialValue);
		switch (result) {
			case JOptionPane.OK_OPTION:
				int oldMaxFrameRate = maxFrameRate;
				maxFrameRate = maxFrameRateSlider.getValue();
				// A chosen rate of 0 is stored as 1, keeping the value within the 1..30 range
				// restored from settings.
				if (maxFrameRate == 0)
					maxFrameRate = 1;
				showFrameRate = showFrameRateChkBox.isSelected();
				// An open camera is closed and reopened at the new rate under stateLock, so no
				// state transition runs while cameraIsOpen is false.
				if (maxFrameRate != oldMaxFrameRate && cameraIsOpen) {
					Debug.lockEnter(this, "showFrameRateDialog", "stateLock", stateLock);
					synchronized (stateLock) {
						try {
							videoSupport.close();
							cameraIsOpen = false;
							videoSupport.open(FRAME_WIDTH, FRAME_HEIGHT,
											  maxFrameRate);
							cameraIsOpen = true;
						}
						catch (final Throwable t) {
							// A failed reopen posts EV_VIDEO_END, so the state machine leaves
							// filming or previewing, and then reports the error on the Swing
							// thread.
							updateState(EV_VIDEO_END, null);
							Debug.swingInvokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(beanBox,
											t.getMessage(),
											i18n.getString("VideoBean.videoCamOpenFailTitle"),
											JOptionPane.ERROR_MESSAGE);
							}});
						}
					}
					Debug.lockLeave(this, "showFrameRateDialog", "stateLock", stateLock);
				}
		}
	}

	/**
	 * Start the watchdog timer unless it is already running.
	 */
	private void startWatchdog(int delay) {
		// A delay of zero or less disables the watchdog, and a timer already pending is not
		// rescheduled, so it keeps its first deadline.
		if (delay > 0 && !watchdogTimer.isScheduled()) {
			watchdogTimer.scheduleIn(delay);
			stateMessage("Watchdog timer set at " + delay);
		}
	}

	/**
	 * Returns the trace number used, or 0 when state tracing is off.
	 */
	final int stateMessage(String msg) {
		int msgNumber = 0;
		if (VideoDebug.STATE.show()) {
			msgNumber = this.msgNumber++;
			Debug.message(msgNumber + ": " + msg);
		}
		return msgNumber;
	}

	/**
	 * An address with no known client is stored as NULL_ADDRESS. The module annotation becomes "-
	 * " plus the filmer's name, or is cleared, and the display is cleared whenever nobody is
	 * filming.
	 */
	private void updateFilmerAddr(short newFilmerAddr) {
		filmerAddr = newFilmerAddr;
		String filmerName = null;
		if (filmerAddr == NULL_ADDRESS) {
			// No filmer
		} else {
			ClientInfo ci = clients.get(filmerAddr);
			if (ci == null) {
				// No filmer
				filmerAddr = NULL_ADDRESS;
			} else {
				filmerName = ci.getName();
			}
		}
		((ModuleAdapter) module).getApplication().setModuleDisplayAnnotation(module,
		filmerName == null ? null : "- " + filmerName);
		if (filmerAddr == NULL_ADDRESS)
			videoPane.clear();
	}

	/**
	 * Central dispatcher: logs the event, then under stateLock switches on event and current
	 * state. Unexpected combinations are logged as exceptions but not thrown, and the state is
	 * left unchanged in those cases.
	 */
	final void updateState(int eventCode, Object eventData) {
		String eventName =	(eventCode >= 0 && eventCode < decodeEvent.length)
							? decodeEvent[eventCode]
							: "#" + eventCode;
		String operation = "Got " + eventName + " in " + getStateName(state);
		stateMessage(operation);
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);
		synchronized (stateLock) {
			switch (eventCode) {
			case EV_CHANNEL_DOWN:		// * -> ST_DISCONNECTED
				// A second down without an intervening up is ignored, so the flag resets below run
				// only once.
				if (!connected)
					break; // Must be duplicate message - ignore

				haveTheFloor = false;
				filmingAllowed = false;
				connected = false;

				// Forgetting the filmer first makes later transitions choose ST_CONNECTED or
				// ST_DISCONNECTED rather than ST_WATCHING.
				updateFilmerAddr(NULL_ADDRESS);
				switch (state) {
				case ST_AWAITING_FLOOR:	/* Fall through */
				// A pending floor request or release can no longer be answered, so its watchdog is
				// cancelled.
				case ST_RELEASING_FLOOR:quenchWatchdog();
										setState(ST_DISCONNECTED);
										break;
				case ST_CONNECTED:		/* Fall through */
				case ST_WATCHING:		setState(ST_DISCONNECTED);
										break;
				case ST_DISCONNECTED:	String diagnostic = "Channel already disconnected in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				// With the floor already cleared, the EV_VIDEO_END that follows goes straight to
				// ST_DISCONNECTED instead of releasing the floor.
				case ST_FILMING:		setState(ST_RELEASING_CAMERA);
										releaseCamera();
										break;
				case ST_PREVIEWING:		setState(ST_PREVIEW_RELEASING_CAMERA);
										releaseCamera();
										break;
				// These states finish their own transition; their later handlers already check
				// connected and pick ST_DISCONNECTED.
				case ST_AWAITING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_SUSPENDED:		break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_CHANNEL_UP:			// * -> ST_CONNECTED
				if (connected)
					break;		// Must be duplicate message - ignore
				connected = true;
				// A recording is recognized from the client's string form, rechecked on each
				// channel-up.
				playingRecording =
					(getClient() != null && getClient().toString().indexOf(".PlaybackClient") >= 0);
				if (playingRecording) {
					// A recording can't be previewed or filmed
					Debug.swingInvokeLater(new Runnable() { public void run() {
						previewBtn.setEnabled(false);
						transmitBtn.setEnabled(false);
				}});

				}
				switch (state) {
				// After reconnecting, a suspend requested while the channel was down is applied
				// now.
				case ST_DISCONNECTED:	setState(filmerAddr == NULL_ADDRESS
													? ST_CONNECTED
													: ST_WATCHING);
										if (suspending)
											updateState(EV_SUSPEND, null);
									 	break;
				case ST_AWAITING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_SUSPENDED:		break;
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_FILMING:
				case ST_PREVIEWING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_WATCHING:		String diagnostic = "Channel already connected in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_FILMING_ALLOWED:
				filmingAllowed = true;
				switch (state) {
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEWING:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:		break;
				case ST_CONNECTED:		/* Fall through */
				// Re-entering the same state refreshes the buttons so transmit becomes enabled.
				case ST_WATCHING:		setState(state);     // Update buttons
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_FILMING_BANNED:
				filmingAllowed = false;
				switch (state) {
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_DISCONNECTED:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEWING:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:		break; 		// Ignore
				case ST_WATCHING:		/* Fall through */
				case ST_CONNECTED:		setState(state);     // Update buttons
										break;
				// Losing permission while filming stops the camera, which then releases the floor.
				case ST_FILMING:		// Transmitting, must stop
										setState(ST_RELEASING_CAMERA);
										releaseCamera();
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_FLOOR_GRANTED_ME:		// ST_AWAITING_FLOOR -> ST_AWAITING_CAMERA
				if (VideoDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
					stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
					break;
				}
				// The floor flag and filmer are recorded before the state check, so they hold even
				// in states that only log the grant.
				haveTheFloor = true;
				updateFilmerAddr((Short) eventData);
				switch (state) {
				case ST_DISCONNECTED:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEWING:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_WATCHING:
				case ST_AWAITING_CAMERA:
				case ST_FILMING:
				case ST_RELEASING_CAMERA:	String diagnostic = "Floor granted in state " + getStateName(state);
											Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
											break;
				// In ST_RELEASING_FLOOR the grant arrived after this client gave up, so the
				// release is sent again while the running watchdog still ends the state.
				case ST_CONNECTED:			// Floor not wanted, hand it back
				case ST_RELEASING_FLOOR: 	stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
											fireChannelData((byte) 2);
											break;

				// Burst counters and codec are reset for a new transmission. Showing the window
				// and requesting the camera run later on the Swing thread, outside stateLock,
				// because camera selection may open a modal dialog.
				case ST_AWAITING_FLOOR: 	quenchWatchdog();
											setState(ST_AWAITING_CAMERA);
											sendBurstByteCnt = 0;
											setAwaitingVideoDataAck(false);
											videoFrame.clear();
											Debug.swingInvokeLater(new Runnable() { public void run() {
												module.showVideoWindow(true);
												requestCamera();
										}});
											break;
				case ST_SUSPENDED:			break;
				default:					Debug.exception(this, "updateState",
															new IllegalStateException(operation), false);
				}
				break;
			case EV_FLOOR_GRANTED_OTHER:		// * -> ST_WATCHING
				if (VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
					stateMessage("Ignoring EV_FLOOR_GRANTED_OTHER");
					break;
				}
				haveTheFloor = false;
				// The window is brought up for recordings and when auto-show is checked.
				if (playingRecording || autoShowChkBox.isSelected())
					module.showVideoWindow(true);
				updateFilmerAddr((Short) eventData);
				switch (state) {
				case ST_AWAITING_CAMERA:
				case ST_DISCONNECTED:
				case ST_FILMING:			String diagnostic = "Floor granted to another in state " + getStateName(state);
											Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
											break;
				case ST_WATCHING:			/* Fall through */
				case ST_CONNECTED:			setState(ST_WATCHING); // May already be in state
											break;
				case ST_AWAITING_FLOOR:		/* Fall through */
				// Another client got the floor while this one was requesting or releasing it, so
				// the attempt ends and the watchdog is cancelled.
				case ST_RELEASING_FLOOR:	quenchWatchdog();
											setState(connected ? ST_WATCHING : ST_DISCONNECTED);
											break;
				case ST_PREVIEWING:
				case ST_PREVIEW_AWAITING_CAMERA:
				// Preview states only refresh their buttons and then fall into the break below,
				// keeping the preview running.
				case ST_PREVIEW_RELEASING_CAMERA: setState(state);
				case ST_RELEASING_CAMERA:
				case ST_SUSPENDED:			break;
				default:					Debug.exception(this, "updateState",
																new IllegalStateException(operation), false);
				}
				break;
			case EV_FLOOR_REVOKED_ME:		// * -> ST_CONNECTED
				if (VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
					stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
					break;
				}

				// Floor bookkeeping is undone only if this client held it, so a denial of a
				// pending request leaves other status untouched.
				if (haveTheFloor) {
					haveTheFloor = false;
					updateFilmerAddr(NULL_ADDRESS);
					clearStatusIndicators();
				}
				switch (state) {
				case ST_AWAITING_FLOOR:		/* Fall through */
				case ST_RELEASING_FLOOR:	quenchWatchdog();
											setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
											if (suspending)
												updateState(EV_SUSPEND, null);
											break;
				case ST_WATCHING:			/* Fall through */
				case ST_DISCONNECTED:		String diagnostic = "Floor revoked in state " + getStateName(state);
											Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
											break;
				case ST_CONNECTED:
				case ST_RELEASING_CAMERA:
				case ST_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEWING:
				case ST_SUSPENDED:			break;
				// Revocation during filming stops the camera; with the floor flag already cleared,
				// the resulting EV_VIDEO_END returns to ST_CONNECTED or ST_DISCONNECTED.
				case ST_FILMING:			setState(ST_RELEASING_CAMERA);
											releaseCamera();
											break;
				default:					Debug.exception(this, "updateState",
															new IllegalStateException(operation), false);
				}
				break;
			case EV_FLOOR_REVOKED_OTHER:
				// The address comes boxed from onChannelData; only the current filmer's release
				// clears the filmer and this client's own status.
				short loserAddr = (Short) eventData;
				if (loserAddr == filmerAddr) {
					updateFilmerAddr(NULL_ADDRESS);
					clients.getMyClient().setProperty("videoStatus", 0);
				}
				switch (state) {
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:		/* Fall through */
				case ST_DISCONNECTED:		/* Fall through */
				case ST_FILMING:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:			break;
				case ST_WATCHING:			/* Fall through */
				// With the filmer gone, watching falls back to connected; a suspend held back
				// meanwhile is applied.
				case ST_CONNECTED:			setState(filmerAddr == NULL_ADDRESS
															 ? ST_CONNECTED
															 : ST_WATCHING);
											if (suspending)
												updateState(EV_SUSPEND, null);
											break;
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEWING:			setState(state);
											break;
				default:					Debug.exception(this, "updateState",
															new IllegalStateException(operation), false);
				}
				break;
			case EV_PREVIEW_BUTTON_PRESSED:	// -> ST_PREVIEW_AWAITING_CAMERA
				switch (state) {
				case ST_CONNECTED:
				// Preview mutes incoming frames and requests the camera while stateLock is held,
				// so a selection dialog shown here blocks other events until it closes.
				case ST_WATCHING:		setState(ST_PREVIEW_AWAITING_CAMERA);
										muteForPreview = true;
										requestCamera();
										break;
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEWING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:		String diagnostic = "Preview button pressed in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_PREVIEW_BUTTON_RELEASED:	// ST_PREVIEWING -> ST_PREVIEW_RELEASING_CAMERA
				switch (state) {
				// The reader thread's exit posts EV_VIDEO_END, which completes the preview.
				case ST_PREVIEWING:		setState(ST_PREVIEW_RELEASING_CAMERA);
										releaseCamera();
										break;
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:
				case ST_WATCHING:		String diagnostic = "Preview button released in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_RESUME:				// ST_SUSPENDED -> ST_CONNECTED or ST_WATCHING
				switch (state) {
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEWING:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				// A resume during a transition only cancels the pending suspend; without one it is
				// logged as unexpected.
				case ST_WATCHING:		if (suspending)
											suspending = false;
										else {
											String diagnostic = "Got RESUME in " + getStateName(state);
											Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
									}
										break;
				// The display is cleared, and peers are told of the resume only when connected;
				// the state then follows the current filmer.
				case ST_SUSPENDED:		videoPane.clear();
										suspended = false;
										suspending = false;
										if (connected) {
											stateMessage("Firing VideoProtocol.RESUME");
											fireChannelData((byte) 10);
											setState(filmerAddr == NULL_ADDRESS
													 ? ST_CONNECTED
													 : ST_WATCHING);
									}
										else
											setState(ST_DISCONNECTED);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_SUSPEND:			// * -> ST_SUSPENDED
				switch (state) {
				// From a stable state peers are told of the suspension, then the shared path below
				// also serves ST_DISCONNECTED, where no message can be sent.
				case ST_CONNECTED:
				case ST_WATCHING:
					stateMessage("Firing VideoProtocol.SUSPEND");
					fireChannelData((byte) 11);
					// Fall through
				case ST_DISCONNECTED:
					setState(ST_SUSPENDED);
					// The camera is closed before it is disconnected; each flag clears only if its
					// call succeeded, so a failed step is retried at the next suspend or close.
					if (cameraIsOpen) {
						try {
							videoSupport.close();
							cameraIsOpen = false;
						}
						catch (Throwable t) {
							Debug.exception(this, "updateState", t, false);
						}
					}
					if (cameraIsConnected) {
						try {
							videoSupport.disconnect();
							cameraIsConnected = false;
						}
						catch (Throwable t) {
							Debug.exception(this, "updateState", t, false);
						}
					}
					if (VideoDebug.LOG_STATS.isEnabled())
						VideoFrame.logStatistics();
					suspended = true;
					suspending = false;
					break;
				// releaseCamera leads to EV_VIDEO_END, whose handler re-issues EV_SUSPEND because
				// suspending is set.
				case ST_FILMING:		// Stop the camera first; suspend when it ends
				case ST_PREVIEWING:
					suspending = true;
					releaseCamera();
					break;
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_CAMERA:
				// The handler that ends each of these transitions checks suspending and re-issues
				// EV_SUSPEND.
				case ST_RELEASING_FLOOR:	// Suspend once the transition completes
					suspending = true;
					break;
				case ST_SUSPENDED:
					String diagnostic = "Got SUSPEND in " + getStateName(state);
					Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
					break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			// Escalates stuck transitions: a camera that did not start is released, a camera
			// release that stalls moves on to releasing the floor, and a floor release that stalls
			// is abandoned locally.
			case EV_TIMEOUT:
				switch (state) {
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEWING:
				case ST_SUSPENDED:
				case ST_WATCHING:		String diagnostic = "Watchdog timeout in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				// The preview camera did not start in time, so it is released.
				case ST_PREVIEW_AWAITING_CAMERA:
										setState(ST_PREVIEW_RELEASING_CAMERA);
										releaseCamera();
										break;
				// The preview camera did not report its end in time, so the preview is ended
				// without waiting for the reader thread.
				case ST_PREVIEW_RELEASING_CAMERA:
										setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
										muteForPreview = false;
										if (suspending)
											updateState(EV_SUSPEND, null);
										break;
				case ST_AWAITING_FLOOR:	setState(ST_RELEASING_FLOOR);
										releaseFloor();
										break;
				case ST_AWAITING_CAMERA:setState(ST_RELEASING_CAMERA);
										releaseCamera();
										break;
				case ST_RELEASING_CAMERA:	setState(ST_RELEASING_FLOOR);
										releaseFloor();
										break;
				// No grant or revoke answered the release in time, so the floor is dropped locally
				// and all status indicators cleared.
				case ST_RELEASING_FLOOR:setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
										haveTheFloor = false;
										updateFilmerAddr(NULL_ADDRESS);
										clearStatusIndicators();
										if (suspending)
											updateState(EV_SUSPEND, null);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_TRANSMIT_BUTTON_PRESSED:	// ST_CONNECTED -> ST_AWAITING_FLOOR
				switch (state) {
				// The floor is requested under the watchdog; a grant moves on to
				// ST_AWAITING_CAMERA and a revoke or timeout returns.
				case ST_CONNECTED:		setState(ST_AWAITING_FLOOR);
										requestFloor();
										break;
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_DISCONNECTED:
				case ST_FILMING:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_PREVIEWING:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:
				case ST_WATCHING:		String diagnostic = "Transmit button pressed in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_TRANSMIT_BUTTON_RELEASED:	// ST_FILMING -> ST_RELEASING_CAMERA
				switch (state) {
				// The reader thread is stopped, and its EV_VIDEO_END moves on to releasing the
				// floor.
				case ST_FILMING:		setState(ST_RELEASING_CAMERA);
										releaseCamera();
										break;
				case ST_AWAITING_CAMERA:
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEWING:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_SUSPENDED:
				case ST_WATCHING:		String diagnostic = "Transmit button released in state " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_VIDEO_BEGIN:			// Camera has started
				frameOutCnt = 0;
				switch (state) {
				case ST_PREVIEW_AWAITING_CAMERA:
										// A suspend requested while the camera was starting stops
										// it at once instead of entering ST_PREVIEWING.
										if (suspending) {
											setState(ST_PREVIEW_RELEASING_CAMERA);
											releaseCamera();
										} else
											setState(ST_PREVIEWING);
										break;
				case ST_AWAITING_CAMERA:
										// If the floor was lost or a suspend is pending while the
										// camera started, the camera is released immediately
										// rather than filming.
										if (haveTheFloor && !suspending)
											setState(ST_FILMING);
										else {
											setState(ST_RELEASING_CAMERA);
											releaseCamera();
										}
										break;
				case ST_PREVIEWING:
				case ST_FILMING:
				case ST_PREVIEW_RELEASING_CAMERA:
				case ST_RELEASING_CAMERA:
				case ST_RELEASING_FLOOR:
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_SUSPENDED:
				case ST_WATCHING:
										String diagnostic = "Got VIDEO_BEGIN in " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_VIDEO_END:				// Camera has stopped
				switch (state) {
				case ST_DISCONNECTED:
				case ST_RELEASING_FLOOR:
				case ST_AWAITING_FLOOR:
				case ST_CONNECTED:
				case ST_SUSPENDED:
				case ST_WATCHING:
										String diagnostic = "Got VIDEO_END in " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				// Ending a preview unmutes incoming video and returns to the state matching the
				// connection and filmer.
				case ST_PREVIEWING:		/* Fall through */
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
										videoPane.clear();
										setState(connected
												 ? (filmerAddr == NULL_ADDRESS
													? ST_CONNECTED
													: ST_WATCHING)
											: ST_DISCONNECTED);
										muteForPreview = false;
										if (suspending)
											updateState(EV_SUSPEND, null);
										break;
				case ST_AWAITING_CAMERA:
				case ST_FILMING:
				case ST_RELEASING_CAMERA:
										videoPane.clear();
										// If the floor is still held, it is released next; a
										// grant, revoke or timeout in ST_RELEASING_FLOOR finishes
										// the transition.
										if (haveTheFloor) {
											setState(ST_RELEASING_FLOOR);
											releaseFloor();
											break;
										}
										setState(connected
												 ? (filmerAddr == NULL_ADDRESS
													? ST_CONNECTED
													: ST_WATCHING)
											: ST_DISCONNECTED);
										if (suspending)
											updateState(EV_SUSPEND, null);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			case EV_VIDEO_FRAME:
				switch (state) {
				case ST_PREVIEWING:
				case ST_FILMING:
										// A pending suspend stops the camera at the next frame;
										// that frame is neither shown nor encoded.
										if (suspending) {
											releaseCamera();
											break;
										}
										int[] frameOut = (int[]) eventData;
										frameOutCnt += 1;
										frameOutTime[frameOutCnt % frameOutTime.length] =
												System.currentTimeMillis();
										// While filming the frame is encoded for the reader thread
										// to send, and the display shows pixels read back from the
										// codec with the current sharpening.
										if (state == ST_FILMING) {
											videoFrame.putPixels(frameOut);
											try {
												encodingOutLen =
														videoFrame.getCompactEncoding(encodingOutBuf);
											} catch (Throwable t) {
												encodingOutLen = 0;
												Debug.exception(this, "updateState", t, true);
											}
											videoFrame.getPixels(frameOut, sharpnessSld.getValue());
										} else {
											// During preview nothing is encoded, so the reader
											// thread sends nothing for this frame.
											encodingOutLen = 0;
											videoFrame.previewPixels(frameOut, sharpnessSld.getValue());
										}
										videoPane.newFrame(frameOut);

										if (!showFrameRate || frameOutCnt < 3)
											videoPane.setText(null);
										else {
											// Same windowed rate calculation as for incoming
											// frames, using the capture times of this camera
											// session.
											int sampSize = frameOutTime.length;
											int newest = frameOutCnt % sampSize;
											int oldest = 1;
											if (frameOutCnt >= sampSize)
												oldest = (frameOutCnt + 1) % sampSize;
											else
												sampSize = frameOutCnt;

											float fps = (float) (1000 * (sampSize - 1)) /
														(float) (frameOutTime[newest] - frameOutTime[oldest]);
											videoPane.setText(
													String.valueOf((double) ((int) ((fps * 10) + 0.5)) / 10.0) +
															" fps");
										}
									break;
				// Frames still arriving while the camera is being released are dropped.
				case ST_RELEASING_CAMERA:
				case ST_PREVIEW_RELEASING_CAMERA:
										break;		// Camera is being released
				case ST_AWAITING_FLOOR:
				case ST_AWAITING_CAMERA:
				case ST_CONNECTED:
				case ST_DISCONNECTED:
				case ST_RELEASING_FLOOR:
				case ST_PREVIEW_AWAITING_CAMERA:
				case ST_SUSPENDED:
				case ST_WATCHING:
										String diagnostic = "Got VIDEO_SAMPLES in " + getStateName(state);
										Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false);
										break;
				default:				Debug.exception(this, "updateState",
														new IllegalStateException(operation), false);
				}
				break;
			default:
				String diagnostic = "Invalid event index: " + eventCode;
				Debug.exception(this, "updateState", new IllegalArgumentException(diagnostic), false);
			}
		}
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}

	/**
	 * Passes the application frame to the video support; any failure is logged and ignored.
	 */
	public void videoInit() {
		if (videoSupport != null) {
			try {
				videoSupport.setAppFrame(getAppFrame());
			} catch (Throwable e) {
				Debug.exception(this, "videoInit", e, false);
			}
		}
	}

	/**
	 * Capture rate used when no valid saved rate exists.
	 */
	private static final int DEFAULT_MAX_FRAME_RATE = 7;
	/**
	 * Watchdog delay in milliseconds, until the videoWatchdogDelay property changes it.
	 */
	private static final int DEFAULT_WATCHDOG_PERIOD = 5000;
	private static final boolean ENABLED = true;
	private static final int FRAME_HEIGHT = 144;
	/**
	 * Frame width; with FRAME_HEIGHT it sizes the pixel buffers, the display, the codec and the
	 * camera open request.
	 */
	private static final int FRAME_WIDTH = 176;
	/**
	 * Highest capture rate accepted from settings, and the size of both frame-time rings.
	 */
	private static final int HIGHEST_FRAME_RATE = 30;
	/**
	 * Largest data size per video message; larger encoded frames are split by fireChannelData.
	 */
	private static final int MAX_MSG_LEN = 500;
	/**
	 * Upper bound of the sharpness slider and of restored sharpening levels.
	 */
	private static final int MAX_SHARPENING_LEVEL =8;
	/**
	 * Marks that no client holds the floor.
	 */
	private static final short NULL_ADDRESS = (short) -32767;	// No filmer
	private static final boolean PRESSED = true;
	/**
	 * Length of a send burst in milliseconds of the connection's transmit speed; fireChannelData
	 * waits for an acknowledgement once that many bytes have been sent.
	 */
	private static final int SEND_BURST_MILLIS = 750;
};
