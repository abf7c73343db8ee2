/*
 * Drives a video-conferencing bean through a numbered state machine, with each channel, floor,
 * button, watchdog, suspend and capture event going through updateState under stateLock. The event
 * code picks a branch, and an inner switch on the current state picks the next state and its side
 * effects: requesting or releasing the floor and camera, firing protocol bytes on the channel, and
 * showing or hiding the video window. Every event is first logged and recorded in a 100-entry ring
 * history, and formatEventHistory attaches that history to the diagnostics raised for unexpected
 * event/state pairs. Camera requests are handed to serialThread, and Swing work is posted through
 * Debug.swingInvokeLater, so neither runs in the caller's thread inside the lock. FilmerInf and
 * ViewInf hold per-filmer decoding data and per-view display components. Their resets and clears
 * synchronize on receiveVideoDataLock, not stateLock.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class VideoBean extends ApplicationBean implements ChannelDataListener,
		ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener,
		ReceiveListener {
	/**
	 * Per-filmer receive and decoding state. reset() both initialises and recycles a slot, so a
	 * reused slot starts with no buffered encoding and an empty frame.
	 */
	class FilmerInf {

		volatile boolean awaitingFrameSync;

		long earliestShowTime;
		byte[] encodingInBuf;
		int encodingInLen;
		boolean encodingStarted;
		/**
		 * -32767 is the same placeholder myAddr takes after a disconnect, so a reset slot matches
		 * no assigned client address.
		 */
		short filmerAddr;
		byte seqNum;
		boolean usingCRC;
		VideoFrame videoFrame = new VideoFrame();

		FilmerInf() {
			reset();
		}

		/**
		 * Holding receiveVideoDataLock means code synchronized on that lock sees either the old
		 * fields or the fully reset ones, never a mix.
		 */
		void reset() {
			synchronized (receiveVideoDataLock) {
				awaitingFrameSync = false;
				earliestShowTime = 0L;
				encodingInBuf = null;
				encodingInLen = 0;
				encodingStarted = false;
				filmerAddr = -32767;
				seqNum = 0;
				usingCRC = false;
				videoFrame.clear();
			}
		}
	}

	/**
	 * Pairs a filmer address with the Swing components that display that filmer's frames.
	 */
	class ViewInf {

		/** address of the filmer shown in this view */
		short filmerAddr = -32767;
		/** component showing video frames */
		VideoDisplayPanel viewPane = null;
		/** panel holding viewPane */
		JPanel viewPanel = null;

		/**
		 * Clears under receiveVideoDataLock so the clear does not interleave with frame data being
		 * handled under the same lock.
		 */
		void clearViewPane() {
			synchronized (receiveVideoDataLock) {
				viewPane.clear();
			}
		}
	}

	/**
	 * While true, a floor grant to this client is ignored. It is cleared by a revoke-from-me event
	 * and by a disconnect.
	 */
	private volatile boolean awaitingFloorRelease = false;
	/**
	 * Resolution code passed to the VideoFrame pixel methods. It is also the display resolution
	 * when a preview frame skips conversion.
	 */
	private volatile int captureRes = 1;
	private volatile boolean connected = false;

	/**
	 * Set when preview starts. Cleared on transmit from state 11, on video end from states 7, 9 or
	 * 11, and on a watchdog timeout in state 9.
	 */
	private volatile boolean isMutedForPreview = false;

	private volatile boolean suspended = false;

	/**
	 * Marks a suspend that could not finish in the current state. Branches that settle into an
	 * idle state check it and replay event 12.
	 */
	private volatile boolean suspending = false;

	private Runnable auxTipUpdater = null;

	/** vertical Box of the bean */
	private Box beanBox = Box.createVerticalBox();

	/** true while videoSupport is connected */
	private boolean cameraIsConnected = false;

	/** true while videoSupport is open */
	private boolean cameraIsOpen = false;

	/**
	 * true iff the Window containing the video portion of the bean is visible
	 */
	private boolean contentVisible = false;

	/**
	 * getEncoding writes into this buffer and returns the byte count. The count is kept at 0 while
	 * only previewing or after an encoding failure.
	 */
	private byte[] encodingOutBuf = null;

	private int encodingOutLen = 0;

	// recent events, with the state and time of each
	private int eventHistCnt = 0;
	/**
	 * Parallel ring buffers indexed by eventHistCnt % 100, recording each event code, the state it
	 * arrived in, and its time.
	 */
	private int[] eventHistEvents = new int[100];
	private int[] eventHistStates = new int[100];
	private long[] eventHistTimes = new long[100];

	/**
	 * Nine filmer slots. Slot 0's frame also converts local preview pixels.
	 */
	private FilmerInf[] filmersInf = new FilmerInf[9];

	private boolean filmingAllowed = false;

	/** number of frames output; reset when video begins */
	private int frameOutCnt = 0;

	/**
	 * times when frames were output, used to compute frames per second. This
	 * array wraps around.
	 */
	private long[] frameOutTime = new long[30];

	private boolean haveTheFloor = false;

	private ViewInf mainView = null;

	/** owning module */
	private VideoModule module = null;

	/** button to show the more settings dialog */
	private JButton moreDlgBtn = new JButton();

	/** my client address */
	private short myAddr = -32767;

	/**
	 * Detected on connect from the client's toString containing ".PlaybackClient". It forces
	 * auto-show and auto-hide of the video window.
	 */
	private boolean playingRecording = false;

	/**
	 * Cleared on video end. While true, preview frames skip pixel conversion and no frame rate is
	 * shown.
	 */
	private boolean previewForPropsDlg = false;

	/** queue of received data */
	private ReceiveQueue recvQ = null;

	/**
	 * Both burst counters are zeroed whenever this client is granted the floor.
	 */
	private int sendBurstByteCnt = 0;

	private int sendBurstFrameCnt = 0;

	/**
	 * Reset to 0 on each floor grant to this client.
	 */
	private byte seqNum = 0;

	/** thread that runs camera requests */
	private SerializerThread serialThread = new SerializerThread(
			"Video Access Thread");

	/**
	 * When playing a recording and true, the dialog button is clicked once on connect before it is
	 * disabled.
	 */
	private boolean showMoreDlg = false;

	/**
	 * Initial state. A disconnect returns states 2, 3, 13 and 15 here, and a connect moves it to
	 * 3.
	 */
	private int state = 4;

	/** synchronizes all state changes */
	private Object stateLock = new Object();

	/** camera support in use */
	private VideoSupport videoSupport = null;

	/**
	 * Ten display slots, looked up by filmer address through getViewIndex.
	 */
	private ViewInf[] viewsInf = new ViewInf[10];

	/** true iff we initiated the showing of our video window */
	private boolean wasAutoShown = false;

	/**
	 * While true, the automatic hide after the last remote filmer stops is skipped.
	 */
	private boolean childWindowShowing = false;

	/** watchdog period in milliseconds */
	private int watchdogPeriod = 5000;

	/**
	 * Advances the state machine for the given event.
	 * 
	 * @param eventCode
	 *            the event
	 * @param eventData
	 *            data associated with the event, or <code>null</code>
	 */
	private void updateState(int eventCode, Object eventData) {
		// lockEnter/lockLeave bracket the synchronized block for lock tracing. Recursive
		// updateState(12, null) calls re-enter stateLock, which Java monitors allow.
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);
		synchronized (stateLock) {
			// Also used as the message of the IllegalStateException that each default branch
			// reports.
			String operation = "Got " + getEventName(eventCode)
					+ " in " + getStateName(state);
			stateMessage(operation);

			// save this event in our event history
			int histIdx = eventHistCnt++ % 100;
			eventHistEvents[histIdx] = eventCode;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = Platform.currentTimeMillis();
			String diagnostic;
			byte[] floorData;
			int filmerIdx;
			short filmerAddr;
			// Labeled so that inner switches for events 12 and 13 can use break eventSwitch to
			// skip the shared tail code after their state switch.
			eventSwitch: switch (eventCode) {

			// Acts only if connected. Repeated disconnects are ignored, and the connection flags
			// and filmers are cleared before the state is chosen.
			case 1:
				// channel disconnected
				if (connected) {
					recvQ.abort();
					printQueStats();
					recvQ = null;
					myAddr = -32767;
					connected = false;
					awaitingFloorRelease = false;
					filmingAllowed = false;
					haveTheFloor = false;
					clearAllFilmers();
					switch (state) {
					case 1:
					case 7:
					case 9:
					case 12:
					case 14:
						break;
					case 2:
					case 13:
						// States 2 and 13 are the ones whose watchdog timeout is handled, so the
						// timer is quenched as they are left.
						quenchWatchdog();
						setState(4);
						break;
					case 3:
					case 15:
						setState(4);
						break;
					case 4:
						diagnostic = "Channel already disconnected in state "
								+ getStateName(state);
						Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
						break;
					// States 5 and 6 go to 12 and states 8 and 10 go to 9, releasing the camera.
					// The camera-release path finishes the transition from there.
					case 5:
					case 6:
						setState(12);
						releaseCamera();
						break;
					case 8:
					case 10:
						quenchWatchdog();
						setState(9);
						releaseCamera();
						break;
					case 11:
						setState(9);
						releaseCamera();
						break;
					default:
						Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
						break;
					}
				}
				break;

			case 2:
				// channel connected
				if (!connected) {
					try {
						printQueStats();
						recvQ = new ReceiveQueue();
						recvQ.addReceiveListener(this);
					} catch (Throwable thr) {
						Debug.exception(this, "updateState", thr, false);
						printQueStats();
						recvQ = null;
						break;
					}
					myAddr = clients.getMyAddress();
					connected = true;
					playingRecording = getClient() != null
							&& getClient().toString().indexOf(
									".PlaybackClient") >= 0;
					if (playingRecording) {
						// Swing components are changed on the event thread. The dialog is opened
						// once if requested, then its button is disabled.
						Debug.swingInvokeLater(new Runnable() {

							public void run() {
								setVideoQuality(5);
								if (showMoreDlg) {
									moreDlgBtn.doClick();
								}
								moreDlgBtn.setEnabled(false);
							}
						});
					}
					switch (state) {
					case 1:
					case 12:
					case 14:
						break;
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
						diagnostic = "Channel already connected in state "
								+ getStateName(state);
						Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
						break;
					// Moves 4 to 3. A suspend left pending while disconnected is replayed now that
					// state 3 can handle it.
					case 4:
						setState(3);
						if (suspending) {
							updateState(12, null);
						}
						break;
					default:
						Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
						break;
					}
				}
				break;

			// Only records the flag. States 3, 11 and 15 refresh buttons so the change becomes
			// visible.
			case 3:
				// filming allowed
				filmingAllowed = true;
				switch (state) {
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
					break;
				case 3:
				case 11:
				case 15:
					refreshButtonState();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			case 4:
				// filming no longer allowed
				filmingAllowed = false;
				switch (state) {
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
					break;
				case 3:
				case 11:
				case 15:
					refreshButtonState();
					break;
				// Filming in progress in states 5 and 6 stops: the state drops to 12 and the
				// camera is released.
				case 5:
				case 6:
					setState(12);
					releaseCamera();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Floor granted to this client. The grant is ignored under a debug switch or while a
			// release is still awaited.
			case 5:
				// floor granted to this client
				if (VideoDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
					stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
					break;
				}
				if (awaitingFloorRelease) {
					break;
				}
				reserveMainView(false);
				floorData = (byte[]) eventData;
				// The optional third payload byte is the unsigned filmer index, so {a, b, 5} gives
				// 5 and a two-byte payload gives 0.
				filmerIdx = floorData.length < 3 ? 0 : floorData[2]
						& 0xff;
				// This bookkeeping runs before the state switch, so it happens even in states that
				// then only report an error.
				addFilmer(myAddr, filmerIdx);
				seqNum = 0;
				haveTheFloor = true;

				switch (state) {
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
					diagnostic = "Floor granted in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				// From 2 (floor requested), moves to 1. requestCamera runs later on serialThread,
				// not inside this synchronized block.
				case 2:
					quenchWatchdog();
					setState(1);
					sendBurstByteCnt = 0;
					sendBurstFrameCnt = 0;
					setAwaitingVideoDataAck(false);
					serialThread.invokeLater(new Runnable() {
						public void run() {
							requestCamera();
						}
					});
					break;
				// From 8 the camera is already held from preview, so filming starts at once: state
				// 5 if countFilmers(true) is positive, else 6.
				case 8:
					quenchWatchdog();
					setState(countFilmers(true) > 0 ? 5 : 6);
					sendBurstByteCnt = 0;
					sendBurstFrameCnt = 0;
					setAwaitingVideoDataAck(false);
					Debug.swingInvokeLater(auxTipUpdater);
					break;
				case 14:
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

				// Floor granted to a remote client. The window is auto-shown only for playback or
				// when the automatic-show preference is set.
				case 6:
					// floor granted to a remote client
					if (playingRecording || isShowAutomatic()) {
						// Set only once per auto-show cycle: true if the content was hidden, so
						// the later auto-hide undoes only a show this bean caused.
						if (!wasAutoShown) {
							wasAutoShown = !contentVisible;
						}
						if (module.getAuxAPI() != null
								&& module.getAuxAPI().isAuxiliaryShowing()) {
							showAuxContent(true);
						} else if (wasAutoShown) {
							// One-shot listener: it removes itself on the first focus gain and,
							// when echoing data, re-shows the window that lost focus, or the
							// application frame.
							final WindowFocusListener focusListener =
								new WindowFocusListener() {
									public void windowGainedFocus(WindowEvent we) {
										we.getWindow().removeWindowFocusListener(this);
										Window prevWindow = we.getOppositeWindow();
										if (AttendeeService.isEchoingData()) {
											if (prevWindow != null) {
												prevWindow.setVisible(true);
											} else {
												getAppFrame().setVisible(true);
											}
										}
									}
									public void windowLostFocus(WindowEvent we) {
										// not interested.
									}
								};
							Debug.swingInvokeLater(new Runnable() {
								public void run() {
									// The listener is attached to the Window whose root pane holds
									// beanBox, before showVideoWindow(true) can move focus.
									JRootPane rootPane = beanBox.getRootPane();
									if (AttendeeService.isEchoingData()) {
										Window window = rootPane == null
												? null
												: (Window) rootPane
													.getParent();
										if (window != null) {
											window
												.addWindowFocusListener(focusListener);
										}
									}
									module.showVideoWindow(true);
								}
							});
						}
					}
					floorData = (byte[]) eventData;
					// Big-endian address from the first two bytes, with the high byte signed.
					// {0x01, 0xFE} gives 256 + 254 = 510, and {0xFF, 0x10} gives -256 + 16 = -240.
					filmerAddr = (short) (256 * floorData[0] + (floorData[1] & 0xff));
					filmerIdx = floorData.length < 3 ? 0
							: floorData[2] & 0xff;
					addFilmer(filmerAddr, filmerIdx);
					// While this client also films, the arrival that makes countFilmers(false)
					// equal 2 moves the remote filmer into the main view.
					if (haveTheFloor && countFilmers(false) == 2) {
						moveFilmerToMainView(filmerAddr, true);
					}

					switch (state) {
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
						refreshButtonState();
						break;
					// Idle states 3 and 15 both become 15 once a remote filmer exists. State 6
					// becomes 5.
					case 3:
					case 15:
						setState(15);
						break;
					case 4:
					case 14:
						break;
					case 6:
						setState(5);
						break;
					default:
						Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
						break;
					}
					break;

				// Floor revoked from this client. A debug switch can ignore it, and a pending
				// release wait ends here.
				case 7:
					// floor revoked from this client
					if (VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
						break;
					}

					if (haveTheFloor) {
						haveTheFloor = false;
						removeFilmer(myAddr);
						clearStatusIndicators();
					}
					if (awaitingFloorRelease) {
						awaitingFloorRelease = false;
						refreshButtonState();
					}

					switch (state) {
					case 1:
					case 3:
					case 7:
					case 9:
					case 11:
					case 12:
					case 14:
					case 15:
						break;
					case 2:
					case 13:
						quenchWatchdog();
						// The idle state is 4 when disconnected, else 3 when countFilmers(true) is
						// below 1, else 15. The same rule recurs below.
						setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
						if (suspending) {
							updateState(12, null);
						}
						break;
					case 4:
						diagnostic = "Floor revoked in state "
								+ getStateName(state);
						Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
						break;
					case 5:
					case 6:
						setState(12);
						releaseCamera();
						break;
					case 8:
						quenchWatchdog();
						setState(9);
						releaseCamera();
						break;
					// From 10 the floor is gone but preview continues, so the state goes to 11
					// with the main view reserved for the local camera.
					case 10:
						quenchWatchdog();
						setState(11);
						reserveMainView(true);
						Debug.swingInvokeLater(auxTipUpdater);
						break;
					default:
						Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
						break;
					}
					break;

				// Floor revoked from a remote client. Its filmer slot is freed, and its
				// videoStatus property is reset to 0 if the client is known.
				case 8: {
					// floor revoked from a remote client
					floorData = (byte[]) eventData;
					filmerAddr = (short) (256 * floorData[0] + (floorData[1] & 0xff));
					removeFilmer(filmerAddr);
					ClientInfo ci = clients.get(filmerAddr);
					if (ci != null) {
						ci.setProperty("videoStatus", 0);
					}

					// && binds tighter than ||, so this reads (playingRecording || (wasAutoShown
					// && isHideAutomatic())), further limited to no preview, no filmers and no
					// child window.
					if ((playingRecording || wasAutoShown && isHideAutomatic())
							&& state != 11 && state != 7
							&& countFilmers(false) < 1
							&& !childWindowShowing) {
						wasAutoShown = false;
						if (module.getAuxAPI() != null
								&& module.getAuxAPI().isAuxiliaryShowing()) {
							showAuxContent(false);
						} else {
							module.showVideoWindow(false);
						}
					}
					switch (state) {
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
						break;
					case 3:
					case 15:
						setState(countFilmers(true) > 0 ? 15 : 3);
						if (suspending) {
							updateState(12, null);
						}
						break;
					case 7:
					case 9:
					case 11:
						refreshButtonState();
						break;
					default:
						Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
						break;
					}
					break;
				}

			// Preview pressed. Only idle states 3 and 15 and filming states 5 and 6 accept it.
			case 9:
				// preview button pressed
				switch (state) {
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
					diagnostic = "Preview button pressed in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 3:
				case 15:
					setState(7);
					isMutedForPreview = true;
					// keep camera access off the Swing thread
					if (SwingUtilities.isEventDispatchThread()) {
						serialThread.invokeLater(new Runnable() {
							public void run() {
								requestCamera();
							}
						});
						break;
					}
					requestCamera();
					break;
				// Preview while filming keeps the camera but gives up the floor, via state 10.
				case 5:
				case 6:
					isMutedForPreview = true;
					setState(10);
					releaseFloor();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			case 10:
				// preview button released
				switch (state) {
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
					diagnostic = "Preview button released in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 11:
					setState(9);
					releaseCamera();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Resume outside state 14 only cancels a pending suspend. If none is pending, it is
			// reported as an error.
			case 11:
				// resume
				switch (state) {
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
					if (suspending) {
						suspending = false;
						break;
					}
					diagnostic = "Got RESUME in " + getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				// From 14, fires the RESUME protocol byte only when connected and returns to the
				// matching idle state, or to 4 if disconnected.
				case 14:
					mainView.clearViewPane();
					suspended = false;
					suspending = false;
					if (connected) {
						stateMessage("Firing VideoProtocol.RESUME");
						fireChannelData((byte) 12);
						setState(countFilmers(true) < 1 ? 3 : 15);
						break;
					}
					setState(4);
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Suspend. States 3, 15 and 4 fall through to the shared tail. Busy states only mark
			// the suspend as pending, and the camera-holding states 5, 6 and 11 also start
			// releasing the camera.
			case 12:
				// suspend
				switch (state) {
				case 1:
				case 2:
				case 7:
				case 8:
				case 9:
				case 10:
				case 12:
				case 13:
					suspending = true;
					break eventSwitch;
				case 3:
				case 15:
					stateMessage("Firing VideoProtocol.SUSPEND");
					fireChannelData((byte) 13);
					break;
				case 4:
					break;
				case 5:
				case 6:
				case 11:
					suspending = true;
					releaseCamera();
					break eventSwitch;
				case 14:
					diagnostic = "Got SUSPEND in " + getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break eventSwitch;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break eventSwitch;
				}
				// release the camera and enter the suspended state
				setState(14);
				if (cameraIsOpen) {
					try {
						videoSupport.close();
						cameraIsOpen = false;
					} catch (Throwable thr) {
						Debug.exception(this, "updateState", thr, false,
								formatEventHistory());
					}
					Debug.swingInvokeLater(auxTipUpdater);
				}
				if (cameraIsConnected) {
					try {
						videoSupport.disconnect();
						cameraIsConnected = false;
					} catch (Throwable thr) {
						Debug.exception(this, "updateState", thr, false,
								formatEventHistory());
					}
				}
				if (VideoDebug.LOG_STATS.isEnabled()) {
					VideoFrame.logStatistics();
				}
				suspended = true;
				suspending = false;
				break;

			// Watchdog timeout. States 8 and 10 break only the inner switch, so they reach the
			// give-up tail below and end in state 9.
			case 13:
				// watchdog timeout
				switch (state) {
				case 1:
					setState(12);
					releaseCamera();
					break eventSwitch;
				case 2:
					setState(13);
					// The debug stall sends request and release late, at 2 * watchdogPeriod, which
					// is 10000 ms with the 5000 ms default.
					if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
						new LightweightTimer(new Runnable() {

							public void run() {
								stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
								fireChannelData((byte) 1);
								stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
						}).scheduleIn(2 * watchdogPeriod);
					} else {
						stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
						fireChannelData((byte) 2);
					}
					awaitFloorRelease();
					setState(!connected ? 4
							: countFilmers(true) < 1 ? 3
									: 15);
					break eventSwitch;
				case 3:
				case 4:
				case 5:
				case 6:
				case 11:
				case 14:
				case 15:
					diagnostic = "Watchdog timeout in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break eventSwitch;
				case 7:
					setState(9);
					releaseCamera();
					break eventSwitch;
				// State 8 passes briefly through 13 to fire FLOOR_RELEASE, then the tail waits for
				// the release and settles in 9 with the camera released.
				case 8:
					setState(13);
					if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
						new LightweightTimer(new Runnable() {

							public void run() {
								stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
								fireChannelData((byte) 1);
								stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
						}).scheduleIn(2 * watchdogPeriod);
						break;
					}
					stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
					fireChannelData((byte) 2);
					break;
				case 9:
					setState(!connected ? 4
							: countFilmers(true) < 1 ? 3
									: 15);
					isMutedForPreview = false;
					if (suspending) {
						updateState(12, null);
					}
					break eventSwitch;
				case 10:
					break;
				// From 12 the camera is released but the floor is still held, so the state moves
				// to 13 and the floor is released.
				case 12:
					setState(13);
					awaitFloorRelease();
					releaseFloor();
					break eventSwitch;
				// A second timeout in 13 stops waiting and drops local floor bookkeeping directly.
				case 13:
					awaitFloorRelease();
					setState(!connected ? 4
							: countFilmers(true) < 1 ? 3
									: 15);
					if (haveTheFloor) {
						haveTheFloor = false;
						removeFilmer(myAddr);
						clearStatusIndicators();
					}
					if (suspending) {
						updateState(12, null);
					}
					break eventSwitch;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break eventSwitch;
				}
				// give up the floor and the camera
				awaitFloorRelease();
				setState(9);
				releaseCamera();
				if (haveTheFloor) {
					haveTheFloor = false;
					removeFilmer(myAddr);
					clearStatusIndicators();
				}
				break;

			// Transmit pressed. Idle states request the floor via state 2, and preview state 11
			// does so via 8, keeping the camera.
			case 14:
				// transmit button pressed
				switch (state) {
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
					diagnostic = "Transmit button pressed in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 3:
				case 15:
					setState(2);
					requestFloor();
					break;
				case 11:
					isMutedForPreview = false;
					setState(8);
					requestFloor();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Transmit released. Accepted only while filming in states 5 and 6, which go to 12 and
			// release the camera.
			case 15:
				// transmit button released
				switch (state) {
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
					diagnostic = "Transmit button released in state "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 5:
				case 6:
					setState(12);
					releaseCamera();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			case 16:
				// video begin
				frameOutCnt = 0;
				switch (state) {
				case 1:
					// The camera arrived after a floor request. Filming starts only if the floor
					// is still held and no suspend is pending.
					if (haveTheFloor && !suspending) {
						setState(countFilmers(true) > 0 ? 5 : 6);
						break;
					}
					setState(12);
					releaseCamera();
					break;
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
					diagnostic = "Got VIDEO_BEGIN in "
							+ getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 7:
					if (suspending) {
						setState(9);
						releaseCamera();
						break;
					}
					setState(11);
					reserveMainView(true);
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Video end. The main-view reservation and the dialog preview flag are dropped before
			// the state is chosen.
			case 17:
				// video end
				previewForPropsDlg = false;
				reserveMainView(false);
				switch (state) {
				case 1:
				case 5:
				case 6:
				case 10:
				case 12:
					mainView.clearViewPane();
					// If the floor is still held, it is released first via 13. The idle state is
					// chosen later, when the revoke arrives.
					if (haveTheFloor) {
						setState(13);
						releaseFloor();
						break;
					}
					setState(!connected ? 4
							: countFilmers(true) < 1 ? 3
									: 15);
					if (suspending) {
						updateState(12, null);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 13:
				case 14:
				case 15:
					diagnostic = "Got VIDEO_END in " + getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 7:
				case 9:
				case 11:
					mainView.clearViewPane();
					setState(!connected ? 4
							: countFilmers(true) < 1 ? 3
									: 15);
					isMutedForPreview = false;
					if (suspending) {
						updateState(12, null);
					}
					break;
				// From 8, the floor request is abandoned through 10 with releaseFloor.
				case 8:
					mainView.clearViewPane();
					setState(10);
					releaseFloor();
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Video frame captured: eventData is the int[] pixel buffer. States 8, 9, 10 and 12
			// drop frames silently.
			case 18:
				// video frame captured
				switch (state) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 7:
				case 13:
				case 14:
				case 15:
					diagnostic = "Got VIDEO_FRAME in " + getStateName(state);
					Debug.exception(this, "updateState",
							new IllegalStateException(diagnostic), false,
							formatEventHistory());
					break;
				case 5:
				case 6:
				case 11: {
					// A pending suspend turns the next frame into a camera release.
					if (suspending) {
						releaseCamera();
						break;
					}
					ViewInf viewInf;
					// Preview draws into the main view. Filming draws into this client's own view,
					// and the frame is dropped if it has none.
					if (state == 11) {
						viewInf = mainView;
					} else {
						int viewIdx = getViewIndex(myAddr);
						if (viewIdx < 0) {
							break;
						}
						viewInf = viewsInf[viewIdx];
					}
					int[] frameOut = (int[]) eventData;
					if (viewInf == mainView) {
						frameOutCnt++;
						// frameOutCnt is incremented before use, so the first frame's time goes
						// into slot 1 and frame 31 overwrites slot 1.
						frameOutTime[frameOutCnt % frameOutTime.length] = Platform.currentTimeMillis();
					}
					int displayRes = captureRes;
					// In preview nothing is encoded. previewPixels converts through slot 0 unless
					// this preview is for the properties dialog.
					if (state != 6 && state != 5) {
						// previewing only: nothing to encode
						encodingOutLen = 0;
						if (!previewForPropsDlg) {
							displayRes = filmersInf[0].videoFrame.previewPixels(captureRes, frameOut);
						}
					} else {
						// While filming, the frame is stored in this client's filmer slot and
						// encoded into encodingOutBuf, and displayRes comes from getPixels on the
						// same buffer.
						FilmerInf filmerInf = filmersInf[getFilmerIndex(myAddr)];
						filmerInf.videoFrame.putPixels(captureRes, frameOut);
						try {
							encodingOutLen = filmerInf.videoFrame.getEncoding(false, encodingOutBuf);
						} catch (Throwable thr) {
							encodingOutLen = 0;
							Debug.exception(this, "updateState", thr, true);
						}
						displayRes = filmerInf.videoFrame.getPixels(frameOut);
					}
					viewInf.viewPane.newFrame(VideoFrame.getWidth(displayRes),
							VideoFrame.getHeight(displayRes), frameOut);
					if (viewInf == mainView) {
						boolean showFrameRate = getPreferredShowFrameRate(
								module.getPrefix(), module.getPreferences());
						// With 10 frames, newest is slot 10, oldest is slot 1 and sampSize is 10,
						// so 9 intervals over 300 ms give 1000 * 9 / 300 = 30. At 45 frames, slot
						// 16 is oldest and slot 15 is newest.
						if (showFrameRate && frameOutCnt >= 3
								&& !previewForPropsDlg) {
							int sampSize = frameOutTime.length;
							int newest = frameOutCnt % sampSize;
							int oldest = 1;
							if (frameOutCnt >= sampSize) {
								oldest = (frameOutCnt + 1) % sampSize;
							} else {
								sampSize = frameOutCnt;
							}
							float fps = 1000f * (sampSize - 1)
									/ (frameOutTime[newest] - frameOutTime[oldest]);
							// Rounds to one decimal: 29.96 gives (int)(299.6 + 0.5) = 300, shown
							// as "30.0 fps".
							viewInf.viewPane
									.setText(((int) ((fps * 10) + 0.5)) / 10d + " fps");
						} else {
							viewInf.viewPane.setText(null);
						}
					}
					break;
				}
				case 8:
				case 9:
				case 10:
				case 12:
					break;
				default:
					Debug.exception(this, "updateState",
							new IllegalStateException(operation), false,
							formatEventHistory());
					break;
				}
				break;

			// Codes outside 1 to 18 are reported with the event history and otherwise ignored.
			default:
				diagnostic = "Invalid event index: " + eventCode;
				Debug.exception(this, "updateState",
						new IllegalArgumentException(diagnostic), false,
						formatEventHistory());
				break;
			}
		}
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}
}
