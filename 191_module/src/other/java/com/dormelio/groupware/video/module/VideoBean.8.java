/*
 * Drives the video bean through a numeric state machine: updateState takes an event code and
 * optional data, records it in a 100-entry history ring, and then switches first on the event and
 * then on the current state. Each branch may call setState, request or release the camera, request
 * or release the floor, fire protocol bytes on the channel, or update views and filmers. Deferred
 * suspension runs through the volatile 'suspending' flag: busy states only set it, and each later
 * transition that reaches 3, 15 or 4 re-enters updateState(12, null). The nested FilmerInf and
 * ViewInf hold per-filmer decode state and per-view display state, and both touch shared data
 * under receiveVideoDataLock.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.beans.PropertyChangeListener;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Video bean. Its state machine handles channel, floor, preview and video events
 * and moves the bean between its video states.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video
        implements ReceiveListener, PropertyChangeListener, ImageAcceptAccessibleListener,
        ChannelListener, ChannelDataListener {

	private String prefix = null;

	/**
	 * Receive and decoding state for one filmer.
	 */
	class FilmerInf {
		volatile boolean awaitingFrameSync; // true while waiting for frame synchronization
		long earliestShowTime; // earliest time (millisecs) frame may be shown
		byte[] encodingInBuf; // buffer of received encoded-video data
		int encodingInLen; // length of valid data in encodingInBuf
		int encodingMode; // encoding mode used by this filmer
		boolean encodingStarted; // true once encoding of received data has started
		short filmerAddr; // address of filmer associated with this view
		byte seqNum; // next expected frame sequence number
		boolean usingCRC; // true if CRC received with current frame
		VideoFrame videoFrame; // decoder for video frames from this filmer

		/**
		 * Constructor for FilmerInf.
		 */
		FilmerInf() {
			// The decoder must exist before reset() runs, because reset() calls
			// videoFrame.clear().
			videoFrame = new VideoFrame();
			reset();
		}


		/**
		 * Resets the decoder.
		 */
		void reset() {
			// Every field is reset while holding receiveVideoDataLock, so other code holding that
			// lock never sees a filmer that is only partly reset.
			synchronized(receiveVideoDataLock) {
				awaitingFrameSync = false;
				earliestShowTime = 0L;
				// An empty array together with encodingInLen 0 marks the buffer as holding no
				// received data; the code does not use null for this.
				encodingInBuf = new byte[0];
				encodingInLen = 0;
				encodingMode = 0;
				encodingStarted = false;
				// The value -32767 is the same no-client sentinel that myAddr and
				// ViewInf.filmerAddr use.
				filmerAddr = -32767; // no client
				seqNum = 0;
				usingCRC = false;
				videoFrame.clear();
			}
		}
	}


	/**
	 * Display state of one video view.
	 */
	class ViewInf {
		/**
		 * The view starts unassigned, with the same -32767 sentinel that FilmerInf.reset() writes.
		 */
		short filmerAddr = -32767; // address of filmer associated with this view
		VideoDisplayPanel viewPane = null; // where video is displayed
		JPanel viewPanel = null; // parent of viewPane

		/**
		 * Method clearViewPane.
		 */
		void clearViewPane() {
			// viewPane defaults to null, so it must be assigned before this is called; the clear
			// runs under the same lock that guards filmer resets.
			synchronized(receiveVideoDataLock) {
				viewPane.clear();
			}
		}

	}

	/**
	 * While this is true, event 5 (floor granted to me) is discarded; event 7 (floor revoked from
	 * me) clears it again.
	 */
	private volatile boolean awaitingFloorRelease = false;
	private volatile boolean cameraIsConnected = false;
	private volatile boolean cameraIsOpen = false;
	private volatile int captureHeight;
	private volatile int captureWidth;
	private volatile int captureRes;
	/**
	 * Only event 2 sets this and only event 1 clears it; both check it first, so a repeated
	 * connect or disconnect is ignored.
	 */
	private volatile boolean connected = false;
	/**
	 * Set true only at the end of a completed suspend, and cleared by a resume in state 14.
	 */
	private volatile boolean suspended = false;
	/**
	 * Marks a suspend that was requested in a busy state; later handlers check it and re-issue
	 * updateState(12, null) once the state has settled.
	 */
	private volatile boolean suspending = false;
	/**
	 * Read in event 6 to decide whether the view counts as automatically shown.
	 */
	private boolean contentVisible = false;
	private int displayHeight = 120; // default display height
	private int displayWidth = 160; // default display width
	private byte[] encodingOutBuf = new byte[0]; // scratch buffer of encoded-video data
	private int encodingOutLen = 0; // length of valid data in encodingOutBuf
	private int eventHistCnt = 0; // total number of state updates
	/**
	 * eventHistEvents, eventHistStates and eventHistTimes are parallel rings of 100 entries, all
	 * indexed by eventHistCnt % 100 in updateState.
	 */
	private int[] eventHistEvents = new int[100]; // recent state event history
	private int[] eventHistStates = new int[100]; // recent states
	private long[] eventHistTimes = new long[100]; // recent state event times
	/**
	 * Nine filmer slots; a filmer index taken from floor data must be below 9, or the event is
	 * logged and dropped.
	 */
	private FilmerInf[] filmersInf = new FilmerInf[9];
	private boolean filmingAllowed = false; // true if the user has the right to film
	private int frameOutCnt = 0; // number of frames output since video began
	/**
	 * frameOutTime and frameOutSize are parallel rings of 30 entries, indexed by frameOutCnt % 30
	 * and passed to showStats.
	 */
	private long[] frameOutTime = new long[30]; // recent frame output times
	private long[] frameOutSize = new long[30]; // recent frame output sizes
	/**
	 * Set when the floor is granted to me; cleared on revoke, on watchdog recovery and on the
	 * release tail of event 13, each of which also removes the self view.
	 */
	private boolean haveTheFloor = false;
	private ViewInf mainView = null;
	/**
	 * Holds the -32767 sentinel until a successful connect, and is set back to it on disconnect.
	 */
	private short myAddr = -32767;
	private boolean playingRecording = false;
	private boolean previewForPropertiesDialog = false;
	/**
	 * Created on connect with this bean as its listener; aborted and set to null on disconnect, or
	 * when creating it fails.
	 */
	private ReceiveQueue recvQ = null;
	private int sendBurstByteCnt = 0; // bytes sent in current burst
	private int sendBurstFrameCnt = 0; // frames sent in current burst
	/**
	 * Reset to 0 on each floor grant to me.
	 */
	private byte seqNum = 0; // next transmitted frame sequence number
	/**
	 * Runs requestCamera away from the calling thread after a floor grant in state 2, and for a
	 * preview requested from the Swing event thread.
	 */
	private SerializerThread serialThread = new SerializerThread("Video Access Thread");
	/**
	 * Starts in 4, the state that event 1 treats as already disconnected and the only one that
	 * event 2 (connect) advances, to 3.
	 */
	private int state = 4;
	/**
	 * Guards state and the event history; it is taken only inside updateState.
	 */
	private Object stateLock = new Object(); // lock for state manipulation
	private VideoSupport videoSupport = null;
	private ViewInf[] viewsInf = new ViewInf[10];
	/**
	 * Latched in event 6 and cleared in event 8 once no filmers remain.
	 */
	private boolean wasAutoShown = false;  // view was automatically shown...
	private boolean childWindowShowing = false;
	/**
	 * In milliseconds; the debug floor-request stall waits twice this, 10000 ms with the default.
	 */
	private int watchdogPeriod = 5000;
	/**
	 * Copied into each filmer's FilmerInf when it is granted the floor; the value 1 selects the
	 * preview-pixels path for locally captured frames.
	 */
	private int encodingMode = 1;
	/**
	 * These eight-entry statistics arrays are indexed by encoding mode; the suspend report covers
	 * modes 1 to 7 and then zeroes them.
	 */
	private long[] recvDeltaCumEncodingLen = new long[8]; // deltas sum of encoding lengths
	private long[] recvDeltaEncodingCnt = new long[8]; // number of delta frames received
	private long[] recvFullCumEncodingLen = new long[8]; // fulls sum of encoding lengths
	private long[] recvFullEncodingCnt = new long[8]; // number of full frames received
	private long[] sendDeltaCumEncodingLen = new long[8]; // deltas sum of encoding lengths
	private long[] sendDeltaEncodingCnt = new long[8]; // number of delta frames sent
	private long[] sendFullCumEncodingLen = new long[8]; // fulls sum of encoding lengths
	private long[] sendFullEncodingCnt = new long[8]; // number of full frames sent


	/**
	 * Handles a state-machine event. Synchronizes on 'stateLock' so that a sequence
	 * of state-change events cannot interleave. Events and states are numeric codes.
	 */
	private void updateState(int eventCode, Object eventData) {
		// Paired with lockLeave at the end of the method; these calls bracket the monitor on
		// stateLock for debugging.
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);

		// Java monitors are reentrant, so the nested updateState(12, null) calls made while
		// handling another event take this lock again on the same thread without deadlock.
		synchronized(stateLock) {
			// The same text becomes the message of the IllegalStateException that the default
			// branches log for an unknown state.
			String operation = "Got " + getEventName(eventCode) + " in " + getStateName(state);

			stateMessage(operation);

			// eventHistCnt counts every update, and the modulo makes the arrays a ring; for
			// example, the 250th update (count 249) writes slot 49, overwriting the entry from
			// update 150.
			int histIdx = (eventHistCnt++) % 100;
			eventHistEvents[histIdx] = eventCode;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = Platform.currentTimeMillis();

			// A break inside an inner state switch leaves only that switch, but a break taken
			// before the inner switch (at 261, 410, 430 or 512) leaves the whole event, so the
			// state stays unchanged.
			switch(eventCode) {
				case 1: { // channel disconnected
					// Disconnecting when not connected does nothing, not even a log entry.
					if(connected) {
						//
						// Reset internal state and close device

						recvQ.abort();
						printQueStats();
						recvQ = null;

						// The address, floor and filming flags are reset for every state before
						// the state itself is updated, and clearAllFilmers drops every filmer
						// slot.
						myAddr = -32767;
						connected = false;
						awaitingFloorRelease = false;
						filmingAllowed = false;
						haveTheFloor = false;
						clearAllFilmers();

						//
						// Update state machine

						switch(state) {
							case 1:
							case 7:
							case 9:
							case 12:
							case 14:
							{
								// do nothing
								break;
							}
							case 2:
							case 13:
							{
								// States 2 and 13, like 8 and 10 below, quench the watchdog before
								// moving on; the others in this switch have no such step.
								quenchWatchdog();
								setState(4);
								break;
							}
							case 3:
							case 15:
							{
								setState(4);
								break;
							}
							case 4:
							{
								String msg = "Channel already disconnected in state " +
								             getStateName(state);

								LogSupport.message(this, "updateState",
									new IllegalStateException(msg) + "\n" +
									formatEventHistory());
								break;
							}
							case 5:
							case 6:
							{
								// States 5 and 6 go to 12 and states 8, 10 and 11 go to 9, and
								// each of them then releases the camera.
								setState(12);
								releaseCamera();
								break;
							}
							case 8:
							case 10:
							{
								quenchWatchdog();
								setState(9);
								releaseCamera();
								break;
							}
							case 11:
							{
								setState(9);
								releaseCamera();
								break;
							}
							default: {
								//
								// Unknown state

								LogSupport.message(this, "updateState",
									new IllegalStateException(operation) + "\n" +
									formatEventHistory());
								break;
							}
						}
					}
					break;
				}
				case 2: { // channel connected
					if(!connected) {
						// If creating the queue fails, recvQ is set to null and the break leaves
						// the whole event, so connected stays false and the state does not change.
						try {
							printQueStats();
							recvQ = new ReceiveQueue();
							recvQ.addReceiveListener(this);
						}
						catch(Throwable t) {
							LogSupport.exception(this, "updateState", t, false);
							printQueStats();
							recvQ = null;
							break;
						}

						// The address and the connected flag are set only after the queue exists.
						myAddr = clients.getMyAddress();
						connected = true;
						// A playback session is detected when the client's toString() contains
						// ".PlaybackClient"; a null client counts as live.
						playingRecording = this.getClient() != null && this.getClient().toString().indexOf(".PlaybackClient") >= 0;

						if ( playingRecording ){
							// setVideoQuality(5) is queued to run later instead of being called
							// while stateLock is held.
							SwingRunnerSupport.invokeLater(
									new Runnable() {
										public void run() {
											setVideoQuality(5);
										}
									}
							);
						}

						switch(state) {
							case 1:
							case 12:
							case 14:
							{
								// do nothing
								break;
							}
							case 2:
							case 3:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 13:
							case 15:
							{
								String msg = "Channel already connected in state " +
								             getStateName(state);

								LogSupport.message(this, "updateState",
									new IllegalStateException(msg) + "\n" +
									formatEventHistory());
								break;
							}
							// Only state 4 moves on, to 3; a suspend deferred earlier, with
							// suspending still true, is re-issued from the new state.
							case 4: {
								setState(3);
								if(suspending) {
									updateState(12, null);
								}
								break;
							}
							default: {
								//
								// Unknown state

								LogSupport.message(this, "updateState",
									new IllegalStateException(operation) + "\n" +
									formatEventHistory());
								break;
							}
						}
					}
					break;
				}
				case 3: { // filming enabled
					// The permission is recorded in every state; only 3, 11 and 15 redraw the
					// buttons.
					filmingAllowed = true;
					switch(state) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						case 14:
						{
							// do nothing
							break;
						}
						case 3:
						case 11:
						case 15:
						{
							refreshButtonState();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 4: { // filming disabled
					// Losing the permission in 5 or 6 ends transmission as a release does: the
					// state goes to 12 and the camera is released.
					filmingAllowed = false;
					switch(state) {
						case 1:
						case 2:
						case 4:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						case 14:
						{
							// do nothing
							break;
						}
						case 3:
						case 11:
						case 15:
						{
							refreshButtonState();
							break;
						}
						case 5:
						case 6:
						{
							setState(12);
							releaseCamera();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 5: { // floor granted to me
					// With this debug flag on, the grant is dropped before any bookkeeping.
					if(VideoDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
						stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
						break;
					}
					else if(awaitingFloorRelease) {
						//
						// If we just sent a floor-release, a delayed floor-grant may
						// arrive before we've processed the floor-release but after
						// setting 'awaitingFloorRelease'. If so, discard it.

						break;
					}
					// The main-view reservation is cleared before the self filmer is added.
					reserveMainView(false);
					{
						byte[] floorData = (byte[])eventData;
						// The filmer slot comes from an optional third byte and defaults to 0 when
						// the data has only two bytes; for example, {0x00,0x05,0x03} selects slot
						// 3, while a third byte 0xFF gives 255, which is rejected.
						int filmerIdx = floorData.length < 3 ? 0 : floorData[2] & 0xff;
						if(filmerIdx >= filmersInf.length) {
							String msg = "Invalid filmer index: " + filmerIdx;

							LogSupport.message(this, "updateState",
								new IllegalArgumentException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						// The self filmer is registered under my own address in the granted slot.
						addFilmer(myAddr, filmerIdx);
						// The outgoing frame sequence starts again at 0 on each grant.
						seqNum = 0;
						FilmerInf filmerInf = filmersInf[filmerIdx];
						filmerInf.encodingMode = encodingMode;
						haveTheFloor = true;
					}
					// The grant is expected only in states 2 and 8, and state 14 ignores it; the
					// others log, but haveTheFloor and the filmer slot have already been set
					// above.
					switch(state) {
						case 1:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 15:
						{
							String msg = "Floor granted in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						// From 2 the state moves to 1, the burst counters and the data-ack flag
						// are cleared, and the camera request is handed to serialThread so it runs
						// after this handler returns.
						case 2: {
							quenchWatchdog();
							setState(1);
							sendBurstByteCnt = 0;
							sendBurstFrameCnt = 0;
							setAwaitingVideoDataAck(false);
							serialThread.invokeLater(
								new Runnable() {
									public void run() {
										requestCamera();
									}
								}
							);
							break;
						}
						// State 8 is reached from preview (11), so the camera is already
						// delivering frames and no request is made; the state becomes 5 when
						// countFilmers(true) > 0, otherwise 6.
						case 8: {
							quenchWatchdog();
							setState((countFilmers(true) > 0) ? 5 : 6);
							sendBurstByteCnt = 0;
							sendBurstFrameCnt = 0;
							setAwaitingVideoDataAck(false);
							break;
						}
						case 14: {
							// do nothing
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 6: { // floor granted to another client
					// The view is marked as automatically shown only if it was hidden when the
					// first filmer arrived; once set, later grants leave it alone.
					if((playingRecording || isShowAutomatic()) && !wasAutoShown) {
						wasAutoShown = !contentVisible;
					}
					{
						byte[] floorData = (byte[])eventData;
						// The filmer address is built from a signed high byte and an unsigned low
						// byte; for example, 0x01,0x02 gives 258 and 0xFF,0xFE gives -2.
						short filmerAddr = (short)(floorData[0] * 256 + (floorData[1] & 0xff));
						int filmerIdx = floorData.length < 3 ? 0 : floorData[2] & 0xff;
						if(filmerIdx >= filmersInf.length) {
							String msg = "Invalid filmer index: " + filmerIdx;

							LogSupport.message(this, "updateState",
								new IllegalArgumentException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						addFilmer(filmerAddr,filmerIdx);
						FilmerInf filmerInf = filmersInf[filmerIdx];
						filmerInf.encodingMode = encodingMode;
					}
					// States 3 and 15 go to 15, 6 goes to 5, 4 and 14 do nothing, and the
					// remaining known states only redraw the buttons.
					switch(state) {
						case 1:
						case 2:
						case 5:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						{
							refreshButtonState();
							break;
						}
						case 3:
						case 15:
						{
							setState(15);
							break;
						}
						case 4:
						case 14:
						{
							// do nothing
							break;
						}
						// State 6 becomes 5, the same pair the grant chooses between by
						// countFilmers(true).
						case 6: {
							setState(5);
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 7: { // floor revoked from me
					if(VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
						break;
					}
					// The self view is removed only while the floor is held, so a repeated revoke
					// does nothing more here.
					if(haveTheFloor) {

						//
						// Remove the self view.

						haveTheFloor = false;
						removeFilmer(myAddr, true);
						clearStatusIndicators();
					}
					if(awaitingFloorRelease) {
						//
						// If we just sent a floor-release, a delayed floor-grant may
						// arrive before we've processed the floor-release but after
						// setting 'awaitingFloorRelease'. If so, the floor-revoke will
						// arrive after the floor-grant. Reset variables and allow the
						// release to finish as it normally would.

						awaitingFloorRelease = false;
						refreshButtonState();
					}
					switch(state) {
						case 1:
						case 3:
						case 7:
						case 9:
						case 11:
						case 12:
						case 14:
						case 15:
						{
							// do nothing
							break;
						}
						// The return state depends on the conditions in turn: 4 when disconnected,
						// otherwise 3 when countFilmers(true) < 1, otherwise 15; several handlers
						// below use the same pattern.
						case 2:
						case 13:
						{
							quenchWatchdog();
							// For example, connected with two filmers remaining gives 15,
							// connected with none gives 3, and disconnected gives 4 regardless of
							// the filmers.
							setState(!connected ? 4 :
										( countFilmers(true) < 1 ? 3 :
											15));
							if(suspending) {
								updateState(12, null);
							}
							break;
						}
						case 4:
						{
							String msg = "Floor revoked in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 5:
						case 6:
						{
							setState(12);
							releaseCamera();
							break;
						}
						case 8: {
							quenchWatchdog();
							setState(9);
							releaseCamera();
							break;
						}
						// From 10 the revoke returns to preview: the state becomes 11 and the main
						// view is reserved, while the camera keeps running.
						case 10: {
							quenchWatchdog();
							setState(11);
							reserveMainView(true);
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 8: { // floor revoked from another client
					// The revoked filmer is removed whatever the current state, before the state
					// switch runs.
					byte[] floorData = (byte[])eventData;
					short revokedAddr = (short)(floorData[0] * 256 + (floorData[1] & 0xff));
					removeFilmer(revokedAddr, true);
					// A client that is no longer known is skipped; a known one has its videoStatus
					// property set to 0.
					ClientInfo ci = clients.get(revokedAddr);
					if(ci != null) {
						// Indicate no video available for this client
						ci.setProperty("videoStatus", new Integer(0));
					}
					// The && operators bind tighter than ||, so the condition is (playingRecording
					// || (wasAutoShown && isHideAutomatic())), and it applies only outside 7 and
					// 11, with no filmers left and no child window showing.
					if((playingRecording || wasAutoShown && isHideAutomatic()) &&
							state != 11 &&
							state != 7 &&
							countFilmers(false) < 1 && !childWindowShowing) {
						wasAutoShown = false;
					}
					switch(state) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 8:
						case 10:
						case 12:
						case 13:
						case 14:
						{
							// do nothing
							break;
						}
						case 3:
						case 15:
						{
							// States 3 and 15 are chosen again from the remaining filmers, and a
							// deferred suspend is re-issued.
							setState((countFilmers(true) > 0) ? 15 : 3);
							if(suspending) {
								updateState(12, null);
							}
							break;
						}
						case 7:
						case 9:
						case 11:
						{
							refreshButtonState();
							break;
						}
						default: {

							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 9: { // preview button pressed
					// Pressing preview is valid only in 3 or 15, which start a preview, and in 5
					// or 6, which stop transmitting and preview instead.
					switch(state) {
						case 1:
						case 2:
						case 4:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						{
							String msg = "Preview button pressed in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 3:
						case 15:
						{
							setState(7);
							setMutedForPreview(true);
							// On the Swing event thread the camera request is moved to
							// serialThread; on any other thread it runs right away while stateLock
							// is held.
							if(SwingUtilities.isEventDispatchThread()) {
								serialThread.invokeLater(
									new Runnable() {
										public void run() {
											requestCamera();
										}
									}
								);
							}
							else {
								requestCamera();
							}
							break;
						}
						case 5:
						case 6:
						{
							// Transmission changes into preview: the state becomes 10 and the
							// floor is released while the camera stays open.
							setMutedForPreview(true);
							setState(10);
							releaseFloor();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 10: { // preview button released
					switch(state) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						case 14:
						case 15:
						{
							String msg = "Preview button released in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						// Releasing preview is valid only in 11, which goes to 9 and releases the
						// camera.
						case 11:
						{
							setState(9);
							releaseCamera();
							break;
						}
						default: {

							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 11: { // resume
					switch(state) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 15:
						{
							// Outside 14, a resume only cancels a pending suspend; if no suspend
							// is pending it is logged as unexpected.
							if(suspending) {
								suspending = false;
							}
							else {
								String msg = "Got RESUME in " + getStateName(state);

								LogSupport.message(this, "updateState",
									new IllegalStateException(msg) + "\n" +
									formatEventHistory());
							}
							break;
						}
						case 14: {
							// mainView must already be set, because this dereferences it.
							mainView.clearViewPane();
							suspended = false;
							suspending = false;
							if(connected) {
								stateMessage("Firing VideoProtocol.RESUME");
								// Byte 12 is fired, as the "RESUME" message says, only while
								// connected; without a channel the state drops to 4.
								fireChannelData((byte) 12);
								setState((countFilmers(true) < 1) ? 3 : 15);
							}
							else {
								setState(4);
							}
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 12: { // suspend
					// Only states 3, 15 and 4 set this, which runs the shutdown code below at
					// once; the others defer, log, or release the camera first.
					boolean suspendNow = false;
					switch(state) {
						case 1:
						case 2:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						{
							// States that are in the middle of a transition only note the request,
							// and a later handler re-issues it.
							suspending = true;
							break;
						}
						case 3:
						case 15:
						{
							stateMessage("Firing VideoProtocol.SUSPEND");
							// States 3 and 15 tell the channel with byte 13 and suspend at once;
							// state 4 has no channel, so it suspends without firing.
							fireChannelData((byte) 13);
							suspendNow = true;
							break;
						}
						case 4:
						{
							suspendNow = true;
							break;
						}
						case 5:
						case 6:
						case 11:
						{
							// States that are capturing release the camera first; the suspend is
							// re-issued once the camera stop has been handled.
							suspending = true;
							releaseCamera();
							break;
						}
						case 14:
						{
							String msg = "Got SUSPEND in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						default: {

							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					// Deferred, rejected and unknown cases end here without touching the camera.
					if(!suspendNow) {
						break;
					}
					// Each flag is cleared only after its call succeeds, so a failed close leaves
					// cameraIsOpen true and is only logged.
					setState(14);
					if(cameraIsOpen) {
						try {
							videoSupport.close();
							cameraIsOpen = false;
						}
						catch(Throwable t) {
							LogSupport.exception(this, "updateState", t, false,
								formatEventHistory());
						}
					}
					// The camera is disconnected after it is closed.
					if(cameraIsConnected) {
						try {
							videoSupport.disconnect();
							cameraIsConnected = false;
						}
						catch(Throwable t) {
							LogSupport.exception(this, "updateState", t, false,
								formatEventHistory());
						}
					}

					// The report and the counter reset both happen only when LOG_STATS is enabled;
					// otherwise the counters keep growing across suspends.
					if(VideoDebug.LOG_STATS.isEnabled()) {
						VideoFrame.logStatistics();

						String title = "------- High-Quality Video Stats -------";

						// This loop variable hides the encodingMode field inside the loop and
						// covers modes 1 to 7.
						for(int encodingMode = 1;
						    encodingMode < 8;
						    encodingMode++) {
							// This local hides the prefix field.
							String prefix = "VideoBean." +
							                VideoProtocol.modeName(encodingMode);
							double avg;
							// Setting title to null after logging it means the header is printed
							// once, before the first mode that has any counts.
							if(recvFullEncodingCnt[encodingMode] > 0L) {
								if(title != null) {
									LogSupport.log(title);
									title = null;
								}
								long pixelCnt = getFrameWidth(encodingMode, 0) *
								                getFrameHeight(encodingMode, 0);

								//
								// Log average number of bits per pixel

								avg = 100L * recvFullCumEncodingLen[encodingMode] /
								      (pixelCnt *recvFullEncodingCnt[encodingMode]);
								// Integer division keeps two decimal places before this scaling;
								// for example, a total of 5000 over 19200 pixels and 1 frame gives
								// 500000/19200 = 26, then 0.26.
								avg = avg / 100.;
								LogSupport.message(prefix +
								                   ".recvFullAvgBitsPerPixel = " + avg);

								//
								// Log average length of frame

								avg = 10L * recvFullCumEncodingLen[encodingMode] /
								      recvFullEncodingCnt[encodingMode];
								// The same trick keeps one decimal place; for example, a total of
								// 1234 over 10 frames gives 12340/10 = 1234, then 123.4.
								avg = avg / 10.;
								LogSupport.message(prefix +
								                   ".recvFullAvgEncodingLen = " + avg);

								//
								// Log total number of frames

								LogSupport.message(prefix +
								                   ".recvFullEncodingCnt = " +
								                   recvFullEncodingCnt[encodingMode]);
							}
							// The delta-frame receive counters are reported in the same way.
							if(recvDeltaEncodingCnt[encodingMode] > 0L) {
								if(title != null) {
									LogSupport.log(title);
									title = null;
								}
								long pixelCnt = getFrameWidth(encodingMode, 0) *
								                getFrameHeight(encodingMode, 0);

								//
								// Log average number of bits per pixel

								avg = 100L * recvDeltaCumEncodingLen[encodingMode] /
								      (pixelCnt *recvDeltaEncodingCnt[encodingMode]);
								avg = avg / 100.;
								LogSupport.message(prefix +
								                   ".recvDeltaAvgBitsPerPixel = " + avg);

								//
								// Log average length of frame

								avg = 10L * recvDeltaCumEncodingLen[encodingMode] /
								      recvDeltaEncodingCnt[encodingMode];
								avg = avg / 10.;
								LogSupport.message(prefix +
								                   ".recvDeltaAvgEncodingLen = " + avg);

								//
								// Log total number of frames

								LogSupport.message(prefix +
								                   ".recvDeltaEncodingCnt = " +
								                   recvDeltaEncodingCnt[encodingMode]);
							}
							// The full-frame send counters are reported in the same way.
							if(sendFullEncodingCnt[encodingMode] > 0L) {
								if(title != null) {
									LogSupport.log(title);
									title = null;
								}
								long pixelCnt = getFrameWidth(encodingMode, 0) *
								                getFrameHeight(encodingMode, 0);

								//
								// Log average number of bits per pixel

								avg = 100L * sendFullCumEncodingLen[encodingMode] /
								      (pixelCnt *sendFullEncodingCnt[encodingMode]);
								avg = avg / 100.;
								LogSupport.message(prefix +
								                   ".sendFullAvgBitsPerPixel = " + avg);

								//
								// Log average length of frame

								avg = 10L * sendFullCumEncodingLen[encodingMode] /
								      sendFullEncodingCnt[encodingMode];
								avg = avg / 10.;
								LogSupport.message(prefix +
								                   ".sendFullAvgEncodingLen = " + avg);

								//
								// Log total number of frames

								LogSupport.message(prefix +
								                   ".sendFullEncodingCnt = " +
								                   sendFullEncodingCnt[encodingMode]);
							}
							// The delta-frame send counters are reported in the same way.
							if(sendDeltaEncodingCnt[encodingMode] > 0L) {
								if(title != null) {
									LogSupport.log(title);
									title = null;
								}
								long pixelCnt = getFrameWidth(encodingMode, 0) *
								                getFrameHeight(encodingMode, 0);

								//
								// Log average number of bits per pixel

								avg = 100L * sendDeltaCumEncodingLen[encodingMode] /
								      (pixelCnt *sendDeltaEncodingCnt[encodingMode]);
								avg = avg / 100.;
								LogSupport.message(prefix +
								                   ".sendDeltaAvgBitsPerPixel = " + avg);

								//
								// Log average length of frame

								avg = 10L * sendDeltaCumEncodingLen[encodingMode] /
								      sendDeltaEncodingCnt[encodingMode];
								avg = avg / 10.;
								LogSupport.message(prefix +
								                   ".sendDeltaAvgEncodingLen = " + avg);

								//
								// Log total number of frames

								LogSupport.message(prefix +
								                   ".sendDeltaEncodingCnt = " +
								                   sendDeltaEncodingCnt[encodingMode]);
							}
							// All eight counters for this mode are zeroed, so the next report
							// covers only what happened after this suspend.
							recvFullCumEncodingLen[encodingMode] = 0L;
							recvFullEncodingCnt[encodingMode] = 0L;
							recvDeltaCumEncodingLen[encodingMode] = 0L;
							recvDeltaEncodingCnt[encodingMode] = 0L;
							sendFullCumEncodingLen[encodingMode] = 0L;
							sendFullEncodingCnt[encodingMode] = 0L;
							sendDeltaCumEncodingLen[encodingMode] = 0L;
							sendDeltaEncodingCnt[encodingMode] = 0L;
						}
					}

					//
					// Set local states.

					suspended = true;
					// suspending is cleared here because the suspend it deferred has now
					// completed.
					suspending = false;
					break;
				}
				case 13: { // watchdog timeout
					// Set by states 8 and 10 to run the shared release tail after the switch.
					boolean releaseAfterFloor = false;
					switch(state) {
						// A camera request in 1 that times out goes to 12 and releases the camera.
						case 1: {
							setState(12);
							releaseCamera();
							break;
						}
						case 2: {
							// The state passes through 13 while FLOOR_RELEASE (byte 2) is fired,
							// and is then chosen again at once after awaitFloorRelease.
							setState(13);
							// With this debug flag on, the request and release bytes are both sent
							// after 2 * watchdogPeriod, not at once.
							if(VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
								new LightweightTimer(
									new Runnable() {
										public void run() {
											stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
											fireChannelData((byte) 1);
											stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
											fireChannelData((byte) 2);
										}
									}
								).scheduleIn(2 * watchdogPeriod);
							}
							else {
								stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
							// This is called after firing the release, so a late grant arriving
							// afterwards is discarded by event 5.
							awaitFloorRelease();
							setState(!connected ? 4 :
										(countFilmers(true) < 1 ? 3 :
											15));
							break;
						}
						case 3:
						case 4:
						case 5:
						case 6:
						case 11:
						case 14:
						case 15:
						{
							String msg = "Watchdog timeout in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						// A preview whose camera never started goes to 9 and releases the camera.
						case 7: {
							setState(9);
							releaseCamera();
							break;
						}
						case 8: {
							// State 8 fires the release as state 2 does, then goes through the
							// shared tail, which moves it on to 9.
							setState(13);
							if(VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
								new LightweightTimer(
									new Runnable() {
										public void run() {
											stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
											fireChannelData((byte) 1);
											stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
											fireChannelData((byte) 2);
										}
									}
								).scheduleIn(2 * watchdogPeriod);
							}
							else {
								stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
							releaseAfterFloor = true;
							break;
						}
						// A preview teardown that timed out restores the idle state, unmutes, and
						// re-issues any deferred suspend.
						case 9: {
							setState(!connected ? 4 :
										(countFilmers(true) < 1 ? 3 :
											15));
							setMutedForPreview(false);
							if(suspending) {
								updateState(12, null);
							}
							break;
						}
						// State 10 has already released the floor, so it goes straight to the
						// tail.
						case 10: {
							releaseAfterFloor = true;
							break;
						}
						// From 12 the floor is released now that the camera step has timed out.
						case 12: {
							setState(13);
							awaitFloorRelease();
							releaseFloor();
							break;
						}
						case 13: {
							// Waiting for the floor release has timed out: the state is chosen
							// again and any self view still present is dropped.
							awaitFloorRelease();
							setState(!connected ? 4 :
										(countFilmers(true) < 1 ? 3 :
											15));
							if(haveTheFloor) {

								//
								// Remove the self view.

								haveTheFloor = false;
								removeFilmer(myAddr, true);
								clearStatusIndicators();
							}
							if(suspending) {
								updateState(12, null);
							}
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					// For both 8 and 10 the tail ends in 9 with the camera released and the self
					// view removed.
					if(!releaseAfterFloor) {
						break;
					}
					awaitFloorRelease();
					setState(9);
					releaseCamera();
					if(haveTheFloor) {
						haveTheFloor = false;
						removeFilmer(myAddr, true);
						clearStatusIndicators();
					}
					break;
				}
				case 14: { // transmit button pressed
					// Transmit is valid from 3 or 15, which go to 2 and request the floor, and
					// from 11, which unmutes and goes to 8 while keeping the camera.
					switch(state) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						case 14:
						{
							String msg = "Transmit button pressed in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 3:
						case 15:
						{
							setState(2);
							requestFloor();
							break;
						}
						case 11: {
							setMutedForPreview(false);
							setState(8);
							requestFloor();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 15: { // transmit button released
					// Only states 5 and 6 can stop transmitting; they go to 12 and release the
					// camera.
					switch(state) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						{
							String msg =
								"Transmit button released in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 5:
						case 6:
						{
							setState(12);
							releaseCamera();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 16: { // video begin
					// The output frame count restarts on every begin, whatever the state.
					frameOutCnt = 0;
					switch(state) {
						case 1: {
							// The camera started in 1: if the floor is still held and no suspend
							// is pending, the state becomes 5 or 6; otherwise it becomes 12 and
							// the camera is released.
							if(haveTheFloor && !suspending) {
								setState((countFilmers(true) > 0) ? 5 : 6);
							}
							else {
								setState(12);
								releaseCamera();
							}
							break;
						}
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						{
							String msg = "Got VIDEO_BEGIN in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 7: {
							// A preview start with a pending suspend releases the camera at once;
							// otherwise the state becomes 11 and the main view is reserved.
							if(suspending) {
								setState(9);
								releaseCamera();
							}
							else {
								setState(11);
								reserveMainView(true);
							}
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 17: { // video end
					// These two flags are cleared on every video end, before the state is checked.
					previewForPropertiesDialog = false;
					reserveMainView(false);
					switch(state) {
						case 1:
						case 5:
						case 6:
						case 10:
						case 12:
						{
							// After the camera has stopped, a floor still held is released through
							// 13; otherwise the idle state is chosen again and a deferred suspend
							// is re-issued.
							mainView.clearViewPane();
							if(haveTheFloor) {
								setState(13);
								releaseFloor();
							}
							else {
								setState(!connected ? 4 :
											(countFilmers(true) < 1 ? 3 :
												15));
								if(suspending) {
									updateState(12, null);
								}
							}
							break;
						}
						case 2:
						case 3:
						case 4:
						case 13:
						case 14:
						case 15:
						{
							String msg = "Got VIDEO_END in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 7:
						case 9:
						case 11:
						{
							// The preview states end by clearing the view, choosing the idle state
							// again and unmuting.
							mainView.clearViewPane();
							setState(!connected ? 4 :
										(countFilmers(true) < 1 ? 3 :
											15));
							setMutedForPreview(false);
							if(suspending) {
								updateState(12, null);
							}
							break;
						}
						case 8: {
							// State 8 had the camera without the floor yet, so it goes to 10 and
							// releases the floor.
							mainView.clearViewPane();
							setState(10);
							releaseFloor();
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
								new IllegalStateException(operation) + "\n" +
								formatEventHistory());
							break;
						}
					}
					break;
				}
				case 18: { // video frame
					// Frames are used only in 5, 6 and 11; in 8, 9, 10 and 12 they are dropped
					// without a log entry.
					switch(state) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 7:
						case 13:
						case 14:
						case 15:
						{
							String msg = "Got VIDEO_FRAME in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case 5:
						case 6:
						case 11:
						{
							// With a suspend pending, a frame triggers the camera release instead
							// of being displayed.
							if(suspending) {
								releaseCamera();
							}
							else {
								ViewInf viewInf;
								// Preview (11) draws into the main view; states 5 and 6 draw into
								// the view assigned to myAddr, and if there is none the break
								// drops the frame.
								if(state == 11) {
									viewInf = mainView;
								}
								else {
									int viewIdx = getViewIndex(myAddr);
									if(viewIdx < 0) {
										break;
									}
									viewInf = viewsInf[viewIdx];
								}
								int[] frameOut = (int[])eventData;
								// Frame timing and size are recorded only for the main view.
								if(viewInf == mainView) {
									frameOutCnt++;
									// frameOutCnt is incremented before the index is taken, so the
									// first frame lands in slot 1; for example, the 31st frame
									// lands in slot 1 again.
									int index = frameOutCnt % frameOutTime.length;
									frameOutTime[index] = Platform.currentTimeMillis();
									frameOutSize[index] = frameOut.length;
								}
								int filmerIdx = getFilmerIndex(myAddr);
								int displayWidth;
								int displayHeight;
								// A frame is encoded for sending only while transmitting (5 or 6)
								// and only when my filmer slot exists.
								if(filmerIdx >= 0 &&
								   (state == 6 ||
								    state == 5)) {
									FilmerInf filmerInf = filmersInf[filmerIdx];

									filmerInf.videoFrame.putPixels(captureRes, frameOut);

									//
									// Fill the transmit buffer with the encoding of the frame.

									try {
										int maxEncodingLen = VideoFrame.getMaxEncodingLength();
										// The scratch buffer grows to the maximum encoding length
										// and never shrinks.
										if(encodingOutBuf.length < maxEncodingLen) {
											encodingOutBuf = new byte[maxEncodingLen];
										}
										encodingOutLen = filmerInf.videoFrame.getEncoding(false, encodingOutBuf);
									}
									catch(Throwable t) {
										// A failed encoding leaves nothing to send for this frame,
										// but the frame is still displayed.
										encodingOutLen = 0;
										LogSupport.exception(this, "updateState", t, true);
									}

									//
									// Get the encoding's geometry for sizing the video display.

									int displayRes = filmerInf.videoFrame.getPixels(frameOut);
									// The display size comes from the resolution that getPixels
									// returns, not from the capture size.
									displayWidth = VideoFrame.getWidth(displayRes);
									displayHeight = VideoFrame.getHeight(displayRes);
								}
								else {
									encodingOutLen = 0;
									// This frame produces no outgoing encoding; in mode 1 the
									// display size follows the resolution of the preview path.
									if(encodingMode == 1) {
										int displayRes = captureRes;
										// The preview for the properties dialog shows the capture
										// resolution directly; otherwise the pixels go through
										// filmer slot 0's previewPixels.
										if(!previewForPropertiesDialog) {
											//
											// Run the captured pixels through the preview
											// path of the first filmer's frame.

											displayRes = filmersInf[0].videoFrame.previewPixels(
												captureRes, frameOut);
										}
										displayWidth = VideoFrame.getWidth(displayRes);
										displayHeight = VideoFrame.getHeight(displayRes);
									}
									else {
										// Other modes display at the raw capture dimensions.
										displayWidth = captureWidth;
										displayHeight = captureHeight;
									}
								}
								// These locals hide the displayWidth and displayHeight fields.
								viewInf.viewPane.newFrame(displayWidth, displayHeight,
									frameOut);
								// Statistics are drawn only on the main view, and never for the
								// properties-dialog preview.
								if(viewInf == mainView && !previewForPropertiesDialog) {
									showStats(viewInf, frameOutCnt, frameOutTime,
										frameOutSize, 1);
								}
							}
							break;
						}
						case 8:
						case 9:
						case 10:
						case 12:
						{
							// do nothing
							break;
						}
						default: {
							//
							// Unknown state

							LogSupport.message(this, "updateState",
									new IllegalStateException(operation) + "\n" +
									formatEventHistory());
							break;
						}
					}
					break;
				}
				default: {
					//
					// Invalid event index

					String msg = "Invalid event index: " + eventCode;

					// An event code outside 1 to 18 is logged as an exception together with the
					// event history.
					LogSupport.exception(this, "updateState", new IllegalArgumentException(msg),
						false, formatEventHistory());
					break;
				}
			}
		}
		// This runs after the monitor on stateLock has been released.
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}

}
