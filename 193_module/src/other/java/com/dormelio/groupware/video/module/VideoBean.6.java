/*
 * Runs local camera capture and arranges the remote video views for a video conferencing bean. It
 * asks for and gives up the floor through channel commands, each guarded by a watchdog. It opens
 * the camera and starts a reader thread that paces frame reads, passes each frame to updateState,
 * and sends the encoded bytes at a pace set by the client's transmit speed. The viewsInf slots
 * hold filmer addresses in display order. Removing a filmer, rotating the views or reserving the
 * main view reorders those slots and resends the main-view filmer. View rotation and frame reads
 * share stateLock.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeListener;

public class VideoBean extends ApplicationBean implements
	       ChannelDataListener, ChannelListener,
	       ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{
	private final I18n i18n = new I18n(this);
	private final String DeviceLabel;

	/**
	 * Set by requestCamera to 1 when videoQuality is below 4 and to 2 otherwise, then used to pick
	 * the capture width and height from VideoFrame.
	 */
	private volatile int captureRes = 1;

	/**
	 * Set true only while an error dialog from requestCamera is open on the Swing thread. Volatile
	 * because other threads read it.
	 */
	private volatile boolean ignoreTransmitHotkey = false;
	/**
	 * reserveMainView compares its argument with this flag and returns at once when they match, so
	 * repeated calls do not rotate the views again.
	 */
	private volatile boolean reservingMainView = false;

	private Runnable auxTipUpdater = null;
	private Box beanBox = Box.createVerticalBox();

	private boolean cameraIsConnected = false;
	private boolean cameraIsOpen = false;

	private ArrayList changeListeners = new ArrayList();
	private String currentCameraHandle = null;
	private String currentCameraName = null;
	private byte[] encodingOutBuf = null;
	private int encodingOutLen = 0;
	/**
	 * Filmer slots are reset in place by removeFilmer and never replaced, so every slot is
	 * expected to be non-null.
	 */
	private FilmerInf[] filmersInf = new FilmerInf[9];
	private JCheckBox followMeCheckBox = new JCheckBox();
	private ViewInf mainView = null;
	private int mainViewSize = 1;
	private int maxFrameRate = 10;
	private VideoModule module = null;
	/**
	 * -32767 is the value the code treats as NULL_ADDRESS, as the exception in removeFilmer
	 * states.
	 */
	private short myAddr = -32767;
	private boolean playingRecording = false;
	private Thread readerThread = null;
	private boolean showMoreDlg = false;

	private JSlider sigChgSlider = null;
	/**
	 * Held around each frame read and state update, and around view rotation and main-view
	 * reservation, so a frame is never processed while the slot order is changing.
	 */
	private Object stateLock = new Object();
	private int videoQuality = -1;
	private VideoSupport videoSupport = null;
	/**
	 * The slots are filled from index 0 upward. Slots holding -32767 are empty, and
	 * countActiveViews gives how many leading slots are in use.
	 */
	private ViewInf[] viewsInf = new ViewInf[10];
	private int watchdogPeriod = 5000;


	/**
	 * Links one view slot to the filmer whose video it shows. A filmerAddr of -32767 marks the
	 * slot as unused.
	 */
	class ViewInf
	{
		short filmerAddr = -32767;
		VideoDisplayPanel viewPane = null;
		JPanel viewPanel = null;


		/**
		 * Clears the pane while holding receiveVideoDataLock. Any other code that holds that lock
		 * sees the pane either before or after the clear, never partway through it.
		 */
		void clearViewPane()
		{
			synchronized (receiveVideoDataLock) {
				viewPane.clear();
			}
		}
	}


	/**
	 * When the reader thread is alive, the ack wait is dropped and the thread is interrupted; the
	 * thread then closes the camera and reports state 17 itself. Otherwise state 17 is reported
	 * here, so each path reports it once.
	 */
	private void releaseCamera()
	{
		stateMessage("releasing camera");

		if ((readerThread != null) && readerThread.isAlive()) {
			setAwaitingVideoDataAck(false);
			readerThread.interrupt();
		} else {
			updateState(17, null);
		}

		Debug.swingInvokeLater(auxTipUpdater);
	}


	/**
	 * Debug flags choose the behaviour. Suppress starts only the watchdog. Stall sends after three
	 * periods, past the watchdog. Delay doubles the watchdog and sends after one period. Otherwise
	 * the release is sent at once. With watchdogPeriod 5000, stall sends at 15000 ms against a
	 * 5000 ms watchdog, and delay sends at 5000 ms against a 10000 ms watchdog.
	 */
	private void releaseFloor()
	{
		if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(watchdogPeriod);

			stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
		} else if (VideoDebug.STALL_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(watchdogPeriod);

			new LightweightTimer(new Runnable() {
				public void run()
				{
					stateMessage("Firing VideoProtocol.FLOOR_RELEASE");

					fireChannelData((byte) 2);
				}
			}).scheduleIn(3 * watchdogPeriod);
		} else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);

			new LightweightTimer(new Runnable() {
				public void run()
				{
					stateMessage("Firing VideoProtocol.FLOOR_RELEASE");

					fireChannelData((byte) 2);
				}
			}).scheduleIn(watchdogPeriod);
		} else {
			startWatchdog(watchdogPeriod);

			stateMessage("Firing VideoProtocol.FLOOR_RELEASE");

			fireChannelData((byte) 2);
		}
	}


	public void removeChangeListener(ChangeListener lst)
	{
		// The lockEnter and lockLeave calls only trace lock use for debugging. The list itself is
		// guarded by synchronizing on it.
		Debug.lockEnter(this, "removeChangeListener", "changeListeners",
				changeListeners);

		synchronized (changeListeners) {
			changeListeners.remove(lst);
		}

		Debug.lockLeave(this, "removeChangeListener", "changeListeners",
				changeListeners);
	}


	/**
	 * Resets the filmer's slot and removes its view by shifting every later view left by one. It
	 * then relays out the window if more than one view was active, and refreshes the filmer
	 * description. A filmer missing from either array is logged, not treated as an error.
	 */
	private void removeFilmer(short filmerAddr)
	{
		if (filmerAddr == -32767) {
			throw new IllegalArgumentException(
					"filmerAddr = NULL_ADDRESS");
		}

		int filmerIdx = getFilmerIndex(filmerAddr);

		if (filmerIdx < 0) {
			ClientInfo ci = clients.get(filmerAddr);

			Debug.message(this, "removeFilmer",
					"Filmer not found in filmersInf: "
					+ ((ci == null) ? "Unknown" : ci.getDisplayName()));
		} else {
			filmersInf[filmerIdx].reset();
		}

		boolean layoutChanged = false;
		int viewIdx = getViewIndex(filmerAddr);

		if (viewIdx < 0) {
			ClientInfo ci = clients.get(filmerAddr);

			Debug.message(this, "removeFilmer",
					"Filmer not found in viewsInf: "
					+ ((ci == null) ? "Unknown" : ci.getDisplayName()));
		} else {
			// Checked before the shift, while the removed view still counts as active.
			layoutChanged = (countActiveViews() > 1);

			// Example: with views [A, B, C, empty, ...], removing B (index 1) gives slot 1 = C and
			// slot 2 = empty, and the last slot is always set empty. Every slot from the removed
			// index onward has its tooltip reset and its pane cleared.
			for (int i = viewIdx; i < viewsInf.length; i++) {
				ViewInf viewInf = viewsInf[i];

				if ((i + 1) < viewsInf.length) {
					viewInf.filmerAddr = viewsInf[i + 1].filmerAddr;

					ClientInfo ci = clients.get(viewInf.filmerAddr);
					String filmerName = (ci == null) ? null
							: ci.getDisplayName();

					viewInf.viewPane.setToolTipText(filmerName);
				} else {
					viewInf.filmerAddr = -32767;
					viewInf.viewPane.setToolTipText(null);
				}

				viewInf.clearViewPane();
			}

			// When the removed view was at index 0 and mainView still has a filmer, that filmer is
			// announced with command 21 if follow-me is checked, or 20 otherwise.
			if ((viewIdx == 0)
					&& (mainView.filmerAddr != -32767)) {
				byte cmd = followMeCheckBox.isSelected()
						? (byte) 21
						: (byte) 20;

				fireChannelData(cmd, mainView.filmerAddr);
			}
		}

		if (layoutChanged) {
			layoutWindow();
		}

		updateFilmerDesc();
	}


	@Override
	public void removeNotify()
	{
		// The root pane is null when the bean was never added to a window. In that case there are
		// no key bindings to remove.
		JRootPane rootPane = beanBox.getRootPane();

		if (rootPane != null) {
			rootPane.getLayeredPane().unregisterKeyboardAction(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			rootPane.getLayeredPane().unregisterKeyboardAction(
					VideoModule.SHOW_VIDEO_ACCELERATOR);
		}

		super.removeNotify();
	}


	/**
	 * Works in three stages that may each carry over from an earlier call. First it connects,
	 * choosing a camera implicitly if needed. Then it opens the camera if it is connected but not
	 * open. Then it starts the reader thread if the camera is open. A failure at any stage shows
	 * an error dialog on the Swing thread and ends in state 17.
	 */
	private void requestCamera()
	{
		stateMessage("requesting camera");

		if (!cameraIsConnected) {
			if (selectCamera(beanBox, true)) {
				try {
					videoSupport.connect(currentCameraHandle);
					cameraIsConnected = true;
				} catch (final Throwable t) {
					Debug.swingInvokeLater(new Runnable() {
						public void run()
						{
							ignoreTransmitHotkey = true;
							ModalDialog.showMessageDialog(beanBox,
									i18n.getString(
											StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
											new Object[] {
												currentCameraName,
												t.toString()
											}),
									i18n.getString(
											StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
									JOptionPane.ERROR_MESSAGE);
							ignoreTransmitHotkey = false;
						}
					});
				}
			}
		}

		if (cameraIsConnected && !cameraIsOpen) {
			try {
				// Example: quality 3 gives 1, quality 5 gives 2, and the unset value -1 gives 1.
				captureRes = videoQuality < 4
						? 1
						: 2;

				maxFrameRate = getPreferredMaxFrameRate(module.getPrefix(),
						module.getPreferences());
				videoSupport.open(VideoFrame.getWidth(captureRes),
						VideoFrame.getHeight(captureRes), maxFrameRate);

				cameraIsOpen = true;
			} catch (final Throwable t) {
				Debug.swingInvokeLater(new Runnable() {
					public void run()
					{
						ignoreTransmitHotkey = true;
						ModalDialog.showMessageDialog(beanBox,
								i18n.getString(
										StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
										new Object[] {
											currentCameraName,
											t.toString()
										}),
								i18n.getString(
										StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
								JOptionPane.ERROR_MESSAGE);
						ignoreTransmitHotkey = false;
					}
				});
			}
		}

		if (cameraIsOpen) {
			readerThread = new CThread(new Runnable() {
				public void run()
				{
					long earliestReadTime = 0;

					// Create the single pixel array to be used for all reads
					int[] pixels = new int[76800];

					// Allocated once at the maximum encoding length and reused by later reader
					// threads.
					if (encodingOutBuf == null) {
						encodingOutBuf = new byte[VideoFrame
								.getMaxEncodingLength()];
					}

					// Reset so that a frame left over from an earlier run is not sent.
					encodingOutLen = 0;

					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

					updateState(16, null);

					// maxFrameRate is read again on every pass, so a change made by
					// sendMaximumFrameRate takes effect on the next frame. Example at 10 fps:
					// minMillisPerFrame is 100. When the thread is early it sleeps until
					// earliestReadTime, then moves that time forward by 100. When it is late it
					// sets earliestReadTime to now + 100.
					while (!readerThread.isInterrupted()) {
						int minMillisPerFrame = 1000 / maxFrameRate;
						long now = Platform.currentTimeMillis();

						if (now < earliestReadTime) {
							try {
								Thread.sleep(earliestReadTime - now);

								earliestReadTime += minMillisPerFrame;
							} catch (InterruptedException ie) {
								// An interrupt from releaseCamera while sleeping ends the loop.
								// The loop test catches an interrupt that arrives at any other
								// point.
								break;
							}
						} else {
							earliestReadTime = now + minMillisPerFrame;
						}

						long lastFrameGetTime;

						synchronized (stateLock) {
							try {
								videoSupport.read(pixels);
								lastFrameGetTime = Platform
										.currentTimeMillis();
							} catch (IllegalStateException x) {
								// Lost connection to the camera somehow
								if (VideoDebug.GENERAL.show()) {
									Debug.message(this, "run", Debug
											.getStackTrace(x));
								}

								// Marks the camera as not open, so the close after the loop is
								// skipped for a camera already lost.
								cameraIsOpen = false;
								break;
							} catch (Throwable t) {
								if (VideoDebug.GENERAL.show()) {
									Debug.message(this, "run", Debug
											.getStackTrace(t));
								}

								// Uses the asynchronous dialog because this runs on the reader
								// thread, not the Swing thread.
								ModalDialog.showMessageDialogAsync(
										-1, beanBox,
										i18n.getString(
												StringsProperties.VIDEOBEAN_CANNOTREADMSG,
												new Object[] {t.toString()}),
										i18n.getString(
												StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
										JOptionPane.ERROR_MESSAGE);
								break;
							}

							try {
								updateState(18, pixels);
							} catch (Throwable t) {
								Debug.exception(this, "run", t, true);
								break;
							}
						}

						// Nothing is sent unless the update step left encoded bytes in
						// encodingOutLen.
						if (encodingOutLen > 0) {
							// Hold back the next read until the encoded frame
							// can have been sent at a scaled-down share of the
							// client's transmit speed.
							int maxBytesPerSec = (int)(0.7097791798107256
									* getClient().getMaxXmitSpeed() / 8.0 + 0.5);
							long sendDoneTime = lastFrameGetTime + 1000L
									* encodingOutLen / maxBytesPerSec;

							if (earliestReadTime < sendDoneTime) {
								earliestReadTime = sendDoneTime;
							}

							// When the send reports failure, the loop stops and the camera is
							// closed below.
							if (!fireChannelData(encodingOutBuf,
									encodingOutLen)) {
								break;
							}

							encodingOutLen = 0;
						}

						Thread.yield();
					}

					// The camera is closed only if it is still marked open. It is disconnected as
					// well only when disconnectOnClose returns true, so it can stay connected for
					// the next requestCamera.
					if (cameraIsOpen) {
						try {
							videoSupport.close();
							cameraIsOpen = false;

							if (disconnectOnClose()) {
								videoSupport.disconnect();
								cameraIsConnected = false;
							}
						} catch (Throwable t) {
							Debug.exception(this, "run", t, false);
						}
					}

					// Reached on every exit from the loop, so waiting code always gets state 17
					// when capture stops.
					updateState(17, null);
					Debug.swingInvokeLater(auxTipUpdater);
				}
			}, "VideoFrameReader");

			// Daemon, so this thread alone does not keep the JVM running.
			readerThread.setDaemon(true);
			readerThread.start();
		} else {
			updateState(17, null);
		}

		Debug.swingInvokeLater(auxTipUpdater);
	}


	/**
	 * Same debug pattern as releaseFloor. Deny fakes state 7 after half a watchdog period. Stall
	 * starts only the watchdog and never sends. Delay doubles the watchdog and sends after one
	 * period. Otherwise the request is sent at once.
	 */
	private void requestFloor()
	{
		if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);

			stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
		} else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);

			new LightweightTimer(new Runnable() {
				public void run()
				{
					stateMessage("Faking floor request denial");

					updateState(7, null);
				}
			}).scheduleIn(watchdogPeriod / 2);
		} else if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);
		} else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);

			new LightweightTimer(new Runnable() {
				public void run()
				{
					stateMessage("Firing VideoProtocol.FLOOR_REQUEST");

					fireChannelData((byte) 1);
				}
			}).scheduleIn(watchdogPeriod);
		} else {
			startWatchdog(watchdogPeriod);

			stateMessage("Firing VideoProtocol.FLOOR_REQUEST");

			fireChannelData((byte) 1);
		}
	}


	/**
	 * Reserving puts myAddr into the first empty slot, then rotates right so it moves to index 0.
	 * Releasing acts only when mainView shows myAddr: it rotates left and then empties the slot
	 * now holding myAddr. layoutWindow runs after the lock is released.
	 */
	private void reserveMainView(boolean reserve)
	{
		boolean layoutChanged = false;

		Debug.lockEnter(this, "reserveMainView", "stateLock", stateLock);
		synchronized (stateLock) {
			if (reserve == reservingMainView) {
				// The early return must emit its own lockLeave trace because it skips the one at
				// the end.
				Debug.lockLeave(this, "reserveMainView", "stateLock",
						stateLock);
				return;
			}

			if (reserve) {
				int viewIdx = getViewIndex((short) -32767);

				viewsInf[viewIdx].filmerAddr = myAddr;
				layoutChanged = rotateActiveViews('R');
			} else if (mainView.filmerAddr == myAddr) {
				layoutChanged = rotateActiveViews('L');

				int viewIdx = getViewIndex(myAddr);

				viewsInf[viewIdx].filmerAddr = -32767;
			}

			reservingMainView = reserve;
		}

		Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);

		if (layoutChanged) {
			layoutWindow();
		}
	}


	/**
	 * Rotates only the active slots. Example with [A, B, C]: 'R' gives [C, A, B] and 'L' gives [B,
	 * C, A]. Every rotated pane is cleared and retitled, and the main-view filmer is resent.
	 * Returns true when a rotation happened so the caller relays out the window.
	 */
	private boolean rotateActiveViews(char direction)
	{
		Debug.lockEnter(this, "rotateActiveViews", "stateLock", stateLock);
		synchronized (stateLock) {
			int viewCnt = countActiveViews();

			//////////////////////////////////////////////////
			//
			// Don't rotate views if there is no main view or
			// only a main view
			//
			if (viewCnt < 2) {
				return false;
			}

			if (direction == 'L') {
				short oldFirstFilmerAddr = viewsInf[0].filmerAddr;

				for (int i = 1; i < viewCnt; i++) {
					viewsInf[i - 1].filmerAddr = viewsInf[i].filmerAddr;
					viewsInf[i - 1].clearViewPane();
				}

				viewsInf[viewCnt - 1].filmerAddr = oldFirstFilmerAddr;
				viewsInf[viewCnt - 1].clearViewPane();
			} else {
				short oldLastFilmerAddr = viewsInf[viewCnt - 1].filmerAddr;

				for (int i = viewCnt - 1; i > 0; i--) {
					viewsInf[i].filmerAddr = viewsInf[i - 1].filmerAddr;
					viewsInf[i].clearViewPane();
				}

				viewsInf[0].filmerAddr = oldLastFilmerAddr;
				viewsInf[0].clearViewPane();
			}

			for (int i = 0; i < viewCnt; i++) {
				ClientInfo ci = clients
						.get(viewsInf[i].filmerAddr);
				String filmerName = (ci == null) ? null : ci.getDisplayName();

				viewsInf[i].viewPane.setToolTipText(filmerName);
			}

			byte cmd = followMeCheckBox.isSelected()
					? (byte) 21
					: (byte) 20;

			fireChannelData(cmd, mainView.filmerAddr);
		}

		Debug.lockLeave(this, "rotateActiveViews", "stateLock", stateLock);
		return true;
	}


	public void savePreferences(String prefix, Preferences preferences)
	{
		// Nothing is saved while a recording is playing.
		if (playingRecording) {
			return;
		}

		if (currentCameraHandle != null) {
			preferences.setSetting(prefix + ".defaultCamera",
					currentCameraHandle);
		}

		// Quality codes 0 to 5 map to the letter pairs below. Any other value, such as the unset
		// -1, is stored as "?".
		preferences.setSetting(prefix + ".defaultQuality",
				(videoQuality == 1) ? "cc"
						: (videoQuality == 0)
								? "cg"
								: (videoQuality == 5)
										? "fc"
										: (videoQuality == 4)
												? "fg"
												: (videoQuality == 3)
														? "mc"
														: (videoQuality == 2)
																? "mg"
																: "?");
		preferences.setSetting(prefix + ".showMoreDlg", showMoreDlg);
		preferences.setSetting(prefix + ".sigChg", sigChgSlider.getValue());

		// Sizes 3, 2 and 1 are stored as "l", "m" and "s", and any other value as "?".
		preferences.setSetting(prefix + ".mainViewSize",
				(mainViewSize == 3) ? "l"
						: (mainViewSize == 2) ? "m"
								: (mainViewSize == 1) ? "s"
										: "?");

		preferences.setSetting(prefix + ".adjustDeltaFilter",
				VideoDebug.ADJUST_DELTA_FILTER.isEnabled());
		preferences.setSetting(prefix + ".logStats",
				VideoDebug.LOG_STATS.isEnabled());
		preferences.setSetting(prefix + ".testPattern",
				VideoDebug.TEST_PATTERN.isEnabled());
		preferences.setSetting(prefix + ".useAverageFilter",
				VideoDebug.USE_AVERAGE_FILTER.isEnabled());
		preferences.setSetting(prefix + ".useDeltaFilter",
				VideoDebug.USE_DELTA_FILTER.isEnabled());

		if (videoSupport != null) {
			videoSupport.savePreferences(prefix, preferences);
		}
	}


	/**
	 * Returns true once currentCameraHandle names an available camera. An implicit call keeps the
	 * current handle if it is still listed, or takes the only camera without asking. Otherwise a
	 * list dialog is shown until a row is selected. Cancel or close returns false. A failed
	 * enumeration counts as no cameras and shows the error dialog.
	 */
	public boolean selectCamera(Component parent, boolean implicit)
	{
		if (videoSupport == null) {
			return false;
		}

		String[] cameras = new String[0];

		try {
			cameras = videoSupport.enumerate();
		} catch (Throwable t) {
			Debug.exception(this, "selectCamera", t, false);
		}

		if (cameras.length < 1) {
			ModalDialog.showMessageDialog(parent,
					i18n.getString(StringsProperties.VIDEOBEAN_NOVIDEOSOURCESMSG),
					DeviceLabel, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (implicit) {
			for (int i = 0; i < cameras.length; i++) {
				if (cameras[i].equals(currentCameraHandle)) {
					return true;
				}
			}

			if (cameras.length == 1) {
				currentCameraHandle = cameras[0];
				return true;
			}
		}

		String[] cameraNames = new String[cameras.length];

		for (int i = 0; i < cameras.length; i++) {
			cameraNames[i] = videoSupport.getDisplayName(cameras[i]);
		}

		final CList list = new CList(cameraNames);

		list.setToolTipText(i18n
				.getString(StringsProperties.VIDEOBEAN_DEVICELISTTIP));
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first camera is preselected, and the previously chosen name takes over when one is
		// set.
		list.setSelectedValue(cameraNames[0], true);

		if (currentCameraName != null) {
			list.setSelectedValue(currentCameraName, true);
		}

		// A double-click presses the dialog's default button, which accepts the selection in one
		// action.
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.getClickCount() == 2) {
					JRootPane rootPane = list.getRootPane();

					if (rootPane != null) {
						JButton defaultBtn = rootPane.getDefaultButton();

						if (defaultBtn != null) {
							defaultBtn.doClick();
						}
					}
				}
			}
		});

		Object[] message = {new JLabel(i18n
				.getString(StringsProperties.VIDEOBEAN_DEVICELIST)), new JScrollPane(list)};
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		int messageType = JOptionPane.PLAIN_MESSAGE;
		Icon icon = null;
		Object[] options = null;
		Object initialValue = null;

		// Repeats the dialog while OK is pressed with nothing selected, so the index read below is
		// never -1.
		do {
			int action = ModalDialog.showOptionDialog(parent, message,
					DeviceLabel, optionType, messageType, icon, options,
					initialValue);

			if ((action == JOptionPane.CANCEL_OPTION) || (action == JOptionPane.CLOSED_OPTION)) {
				return false;
			}
		} while (list.isSelectionEmpty());

		// cameraNames was built in the same order as cameras, so one index selects both the handle
		// and its name.
		currentCameraHandle = cameras[list.getSelectedIndex()];
		currentCameraName = cameraNames[list.getSelectedIndex()];

		return true;
	}


	/**
	 * Reads the preferred rate again and sends it as a one-byte payload with command 19,
	 * FRAME_RATE, to address 0. The stored maxFrameRate also paces the reader thread.
	 */
	private void sendMaximumFrameRate()
	{
		maxFrameRate = getPreferredMaxFrameRate(module.getPrefix(),
				module.getPreferences());

		stateMessage("Firing VideoProtocol.FRAME_RATE(" + maxFrameRate + ')');

		byte[] data = new byte[] {(byte)maxFrameRate};
		ChannelDataEvent event = ChannelDataEvent.getInstance(this,
				(short) 0,
				(byte) 19, data, 0,
				data.length);

		fireChannelData(0, event, true,
				(byte) 1);
	}
}
