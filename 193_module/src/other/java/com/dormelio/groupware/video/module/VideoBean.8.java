package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Video module bean. Camera, floor and preview are driven through a numbered state machine guarded
 * by stateLock, and the video shows either in the bean or as auxiliary content.
 */
public class VideoBean extends ApplicationBean implements ReceiveListener, ChannelListener,
		ImageAcceptAccessibleListener, ChannelDataListener, PropertyChangeListener {

	private final I18n i18n = new I18n(this);

	/**
	 * Capture resolution of the open camera: 1 for qualities 0 to 3, 2 for 4 and 5.
	 */
	private volatile int captureRes = 1;

	/**
	 * True while a camera error dialog is showing, during which toggleTransmit does nothing.
	 */
	private volatile boolean ignoreTransmitHotkey = false;

	private volatile boolean isMutedForPreview = false;

	private volatile int msgNumber = 1;

	private AttendeeService attendeeServer;

	/** Mouse listener attached to the primary panel while it is shown as auxiliary content */
	private MouseListener auxMouseListener = null;

	/** The quality items of the auxiliary context menu */
	private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[6];

	/** The aux selector button */
	private JToggleButton auxSelector = new CToolBarToggleButton();

	/**  The beanBox container */
	private Box beanBox = Box.createVerticalBox();

	private boolean cameraIsConnected = false;

	private boolean cameraIsOpen = false;

	private String currentCameraHandle = null;

	/** Name of the camera that is currently in use */
	private String currentCameraName = null;

	/** Panel holding the icon buttons */
	private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

	/** The number of people allowed to send video at the same time */
	private int maxFilmers = 1;

	/** The upper limit on maxFilmers */
	private int maxFilmersLimit = 6;

	/** Number of frames per second we allow it to transmit */
	private int maxFrameRate = 10;

	/** The stored information about who is broadcasting to me. */
	private FilmerInf[] filmersInf = new FilmerInf[9];

	/**
	 * Frame counts since the last quality change.
	 */
	private int frameInCnt = 0;

	private int frameOutCnt = 0;

	private VideoModule module = null;

	/** The button that opens the options dialog */
	private JButton moreDlgBtn = new JButton();

	/** My client address */
	private short myAddr = -32767;

	private boolean previewForPropsDlg = false;

	private Box primaryPanel = Box.createVerticalBox();

	/** The video quality selector */
	private JComboBox qualityCombo = new JComboBox();

	/** The aux quality context menu */
	private JMenu qualityMenu = null;

	/** The serial invokeLater thread we use to reopen the camera */
	private SerializerThread serialThread = new SerializerThread("Video Access Thread");

	/** True while the primary panel is shown as auxiliary content. */
	private boolean showingAuxContent = false;

	private int state = 4;

	/** The object we use as a mutex to wrap state changes. */
	private Object stateLock = new Object();

	/** The Transmit button */
	private JToggleButton transmitBtn = new JToggleButton();

	private boolean usingAuxCon = false;

	/** The quality we are using */
	private int videoQuality = -1;

	private VideoSupport videoSupport = null;

	/** Watchdog timer for state changes */
	private LightweightTimer watchdogTimer = null;

	/**
	 * Page Up rotates the active views left.
	 */
	ActionListener pageUpAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			rotateActiveViews('L');
		}
	};

	ActionListener pageDownAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			rotateActiveViews('R');
		}
	};

	private void setVideoQuality(int q) {

		// Validate the argument
		if ((q < 0) || (q >= 6)) {
			Debug.exception(this, "setVideoQuality",
					new IllegalArgumentException("Invalid quality: " + q), true);
			return;
		}

		// If the quality is unchanged, we're finished
		if (q == videoQuality) {
			return;
		}

		// Set the new quality attribute
		videoQuality = q;

		// Make sure the combo and the aux quality menu have the right selection
		if (qualityCombo.getSelectedIndex() != q) {
			qualityCombo.setSelectedIndex(q);
		}
		if (!auxQualityItem[q].isSelected()) {
			auxQualityItem[q].setSelected(true);
		}

		// Reset the frame counters
		frameInCnt = 0;
		frameOutCnt = 0;

		// Reopen the camera if the capture resolution changes
		final int newCaptureRes = (q < 4) ? 1 : 2;
		// Capture resolution depends only on the quality band: qualities 0 to 3 use resolution 1,
		// and 4 and 5 use resolution 2. Going from 2 to 3 keeps the open camera, while going from
		// 3 to 4 reopens it.
		if (cameraIsOpen && (newCaptureRes != captureRes)) {
			// Both quality selectors stay disabled until the queued reopen re-enables them on the
			// Swing thread, so no second change can start partway through.
			qualityCombo.setEnabled(false);
			qualityMenu.setEnabled(false);
			// The reopen runs on the serial thread under stateLock, so it cannot interleave with a
			// state change or with another queued reopen.
			serialThread.invokeLater(new Runnable() {
				public void run() {

					Debug.lockEnter(this, "setVideoQuality", "stateLock", stateLock);
					synchronized (stateLock) {

						try {
							videoSupport.close();
							cameraIsOpen = false;

							// Reconnect the camera if it has to be disconnected on close
							if (disconnectOnClose()) {
								videoSupport.disconnect();
								cameraIsConnected = false;
								videoSupport.connect(currentCameraHandle);
								cameraIsConnected = true;
							}

							// Refresh the maximum video frame rate from the preferences
							maxFrameRate = getPreferredMaxFrameRate(module.getPrefix(), module.getPreferences());

							// captureRes changes only after close and reconnect succeed, so if one
							// of them throws it keeps the old value and a later change is still
							// seen as new.
							captureRes = newCaptureRes;
							videoSupport.open(VideoFrame.getWidth(captureRes), VideoFrame.getHeight(captureRes), maxFrameRate);
							cameraIsOpen = true;
						} catch (final Throwable t) {
							updateState(17, null);
							// The dialog goes to the Swing thread, so neither the serial thread
							// nor stateLock waits for the user to close it.
							Debug.swingInvokeLater(new Runnable() {
								public void run() {
									// While the error dialog is up, toggleTransmit ignores the hotkey. The
									// flag is cleared once the modal dialog returns.
									ignoreTransmitHotkey = true;
									ModalDialog.showMessageDialog(beanBox, i18n.getString(
											StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
											new Object[]{currentCameraName, t.toString()}),
											i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE), JOptionPane.ERROR_MESSAGE);
									ignoreTransmitHotkey = false;
								}
							});
						}

						// Update the VideoFrame displays
						for (int i = 0; i < filmersInf.length; i++) {
							filmersInf[i].videoFrame.setQuality(q);
						}

						// Tell the other clients about our new quality
						sendMaximumQuality();

						// This always runs after the locked work, success or failure, so the
						// selectors never stay disabled.
						Debug.swingInvokeLater(new Runnable() {
							public void run() {
								qualityMenu.setEnabled(true);
								qualityCombo.setEnabled(true);
								updateAuxConToolTips();
							}
						});
					}
					Debug.lockLeave(this, "setVideoQuality", "stateLock", stateLock);
				}
			});
		} else {
			// Update the VideoFrame displays
			for (int i = 0; i < filmersInf.length; i++) {
				filmersInf[i].videoFrame.setQuality(q);
			}

			// Tell the other clients about our new quality
			sendMaximumQuality();
		}
	}

	/**
	 * Shows or hides auxiliary content as specified in the argument.
	 */
	private void showAuxContent(boolean showAux) {

		// This check runs before the thread hop, so a redundant request is dropped on any thread.
		if (showAux == showingAuxContent) {
			return;
		}

		// If not on the Swing thread, schedule and return
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-run on the Swing thread, where the component changes below must happen.
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					showAuxContent(showAux);
				}
			});
			return;
		}

		if (showAux) {
			module.getAuxAPI().setAuxiliaryContent(module, primaryPanel);
			auxSelector.setSelected(true);

			// Listen for mouse clicks and the pagedown and pageup keystrokes
			primaryPanel.addMouseListener(auxMouseListener);
			// Page Down rotates the views right and Page Up rotates them left, while focus is
			// anywhere inside the panel.
			primaryPanel.registerKeyboardAction(pageDownAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			primaryPanel.registerKeyboardAction(pageUpAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		} else {
			primaryPanel.removeMouseListener(auxMouseListener);
			// Unregistering matches on the keystroke, so these must stay identical to the ones
			// registered above.
			primaryPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(
					KeyEvent.VK_PAGE_DOWN, 0));
			primaryPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(
					KeyEvent.VK_PAGE_UP, 0));
			module.getAuxAPI().removeAuxiliaryContent(module, primaryPanel);
			auxSelector.setSelected(false);
		}

		// Set before the tooltip update, which reads this flag.
		showingAuxContent = showAux;

		// Update tooltips
		updateAuxConToolTips();

	}

	/**
	 * Moves the video content out of the bean for display as auxiliary content.
	 */
	private void showInAuxCon() {

		// Take the primary panel and the options button out of the bean
		if (primaryPanel.getParent() == beanBox) {
			beanBox.remove(primaryPanel);
		}
		if (iconBtnsCore.isAncestorOf(moreDlgBtn)) {
			iconBtnsCore.remove(moreDlgBtn);
		}

		// The guards above make repeated calls harmless. The flag is set before layout and
		// tooltips, which depend on it.
		usingAuxCon = true;

		// Make sure we are laid out properly
		layoutWindow();

		// Configure the tooltips
		updateAuxConToolTips();
	}

	/**
	 * Shows the video content in the bean itself.
	 */
	private void showInBean() {

		// Put the primary panel and the options button back into the bean
		if (primaryPanel.getParent() != beanBox) {
			// Index 0 puts the video panel back at the top of the vertical box.
			beanBox.add(primaryPanel, 0);
		}
		if (!iconBtnsCore.isAncestorOf(moreDlgBtn)) {
			iconBtnsCore.add(moreDlgBtn);
		}

		usingAuxCon = false;

		// Make sure we are laid out properly
		layoutWindow();

	}

	/**
	 * Displays a window for the user to change the maximum number of filmers.
	 */
	public void showMaxFilmersDialog() {

		// Create the components
		MultilineLabel blurb = new MultilineLabel(i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSMSG));
		JSlider slider = new JSlider(1, maxFilmersLimit, maxFilmers);
		// Major ticks stay at about eight or fewer. A limit of 6 gives spacing 1 (5/8+1), and a
		// limit of 17 gives 3 (16/8+1).
		slider.setMajorTickSpacing(((maxFilmersLimit - 1) / 8) + 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(true);

		Component parent = getAppFrame();
		String title = i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSTITLE);

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(blurb, BorderLayout.NORTH);
		content.add(slider, BorderLayout.CENTER);

		// Show the resulting panel in a dialog
		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(1), true);
		d.addCancelButton(d.makeButton(0));
		d.setInitialFocus(slider);
		d.show();

		if (!d.wasCanceled()) {
			int newMaxFilmers = slider.getValue();

			// Publish the new limit as a client property
			if (maxFilmers != newMaxFilmers) {
				// The property is published only on a real change, so confirming an unmoved slider
				// sends nothing.
				maxFilmers = newMaxFilmers;
				clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
			}
		}
	}

	/**
	 * Starts a preview for the properties dialog.
	 */
	public void startPreview() {
		// Set before the state update so the handling of state 9 can see the preview is for the
		// properties dialog.
		previewForPropsDlg = true;
		updateState(9, null);
	}

	/**
	 * Handles a command to start the video preview.
	 * Returns whether the command was accepted in the current state.
	 */
	public boolean startVideoPreviewCmd() {
		synchronized (stateLock) {
			switch (state) {
				// The camera or floor is already held, so switch to the matching preview state and
				// mute.
				case 1:
					setState(7);
					isMutedForPreview = true;
					return true;
				case 2:
					setState(8);
					isMutedForPreview = true;
					return true;
				// These states open the video window and then request state 9, both on the Swing
				// thread.
				case 3:
				case 5:
				case 6:
				case 14:
				case 15:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							cmdVideoWindowControl(true);
							updateState(9, null);
						}
					});
					return true;
				// Already previewing or in state 11, so only the mute flag changes.
				case 7:
				case 8:
				case 11:
					isMutedForPreview = true;
					return true;
			}
			// Any other state rejects the command.
			return false;
		}
	}

	/**
	 * Handles a command to start transmitting video.
	 * Returns whether the command was accepted in the current state.
	 */
	public boolean startTransmitVideoCmd() {
		synchronized (stateLock) {
			switch (state) {
				case 1:
				case 5:
				case 6:
					// These states need nothing more and are accepted at the end. State 2 only
					// needs a free floor first.
					break;
				case 2:
					if (floorIsFull()) return false;
					break;
				// State 15 also needs a free floor, then is handled like 3, 11 and 14.
				case 15:
					if (floorIsFull()) return false;
					// falls through
				case 3:
				case 11:
				case 14:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							cmdVideoWindowControl(true);
							updateState(14, null);
						}
					});
					return true;
				// While previewing, transmitting only unmutes, and only if a floor slot is free.
				case 7:
				case 8:
					if (floorIsFull()) return false;
					isMutedForPreview = false;
					return true;
				default:
					return false;
			}
			return true;
		}
	}

	/**
	 * Starts a state watchdog timer.
	 */
	private void startWatchdog(int delay) {
		// A zero or negative delay sets no watchdog, and a timer already scheduled keeps its first
		// deadline.
		if ((delay > 0) && !watchdogTimer.isScheduled()) {
			watchdogTimer.scheduleIn(delay);
			stateMessage("Watchdog timer set at " + delay);
		}
	}

	private int stateMessage(String msg) {
		int msgNum = 0;

		if (VideoDebug.STATE.show()) {
			// Numbers start at 1 and advance only while state debugging is on. A return of 0 means
			// nothing was logged.
			msgNum = msgNumber++;
			Debug.message(new StringBuilder().append(msgNum).append(": ").append(msg).toString());
		}

		return msgNum;
	}

	/**
	 * Stops the preview.
	 */
	public void stopPreview() {
		updateState(10, null);
	}

	/**
	 * Opens the video window, or closes it when it hides automatically
	 * and no one else is filming.
	 */
	private void cmdVideoWindowControl(boolean open) {

		// Make sure we are executing on the Swing thread
		if (!SwingUtilities.isEventDispatchThread()) {
			Debug.exception(this, "cmdVideoWindowControl", new IllegalThreadStateException(
					"Must be called from Swing Thread"), true);
		}

		if (open) {
			module.showVideoWindow(true);
		} else {
			// The window closes only when it hides automatically and both filmer counts allow it.
			// Otherwise the close request does nothing.
			if (isHideAutomatic() && (countFilmers(true) == 0)
					&& (countFilmers(false) <= 1)) {
				module.showVideoWindow(false);
				// Hiding the window while in state 14 moves to state 11.
				if (state == 14) updateState(11, null);
			}
		}
	}

	/**
	 * Handles a command to stop the video.
	 * Returns whether the command was accepted in the current state.
	 */
	public boolean stopVideoCmd() {

		synchronized (stateLock) {
			// Every accepted case defers its work to the Swing thread and returns at once, so the
			// state may move on before that work runs.
			switch (state) {
				// States 1 and 2 release the camera or the floor. States 7 and 8 release the same
				// things but land in 9 and 10.
				case 1:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							setState(12);
							releaseCamera();
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 2:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							setState(13);
							releaseFloor();
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 3:
				case 4:
				case 14:
				case 15:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 5:
				case 6:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							updateState(15, null);
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 7:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							setState(9);
							releaseCamera();
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 8:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							setState(10);
							releaseFloor();
							cmdVideoWindowControl(false);
						}
					});
					return true;
				case 9:
				case 10:
				case 12:
				case 13:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							cmdVideoWindowControl(false);
						}
					});
					return true;
				// State 11 goes to 10 before the window check.
				case 11:
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							updateState(10, null);
							cmdVideoWindowControl(false);
						}
					});
					return true;
			}

			// Unlisted states reject the stop.
			return false;

		}

	}

	void toggleTransmit() {
		Debug.swingInvokeLater(new Runnable() {
			public void run() {
				// Suppressed while the camera error dialog is showing.
				if (!ignoreTransmitHotkey) {
					if ((transmitBtn != null) && transmitBtn.isEnabled()) {
						// doClick runs the button's own listeners, so the hotkey acts like a
						// click. The aux selector is mirrored only while the aux view is showing.
						transmitBtn.doClick();
						if (module.getAuxAPI() != null) {
							if (module.getAuxAPI().isAuxiliaryShowing()) {
								auxSelector.setSelected(transmitBtn.isSelected());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Sets the tooltip of the aux selector based on the current context.
	 * Does nothing unless we are using the auxiliary content.
	 */
	private void updateAuxConToolTips() {
		if (!usingAuxCon) {
			return;
		}

		if (showingAuxContent) {
			if (cameraIsOpen) {
				if (transmitBtn.isSelected()) {
					auxSelector.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_AUXSELECTORSHOWNXMITTIP));
				} else {
					auxSelector.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_AUXSELECTORSHOWNPREVIEWTIP));
				}
			} else {
				auxSelector.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_AUXSELECTORSHOWNTIP));
			}
		} else {
			auxSelector.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_AUXSELECTORHIDDENTIP));
		}
	}

	/**
	 * Updates our display annotation for the current transmitters.
	 */
	private void updateFilmerDesc() {
		// Make sure we are working on the Swing thread
		if (!SwingUtilities.isEventDispatchThread()) {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					updateFilmerDesc();
				}
			});
			return;
		}

		// Count the number of filmers, ignoring my own entry in the filmers list
		int filmerCnt = 0;
		String firstFilmerName = null;
		for (int i = 0; i < filmersInf.length; i++) {
			// Slots holding -32767 are empty, and my own address is skipped, so only remote
			// filmers count.
			if ((filmersInf[i].filmerAddr != -32767)
					&& (filmersInf[i].filmerAddr != myAddr)) {
				ClientInfo ci = clients.get(filmersInf[i].filmerAddr);
				// Filmers without client info are not counted.
				if (ci != null) {
					if (filmerCnt < 1) {
						firstFilmerName = ci.getDisplayName();
					}
					++filmerCnt;
				}
			}
		}

		// Compose a descriptive string
		String filmerDesc;
		// Zero filmers clear the annotation, one shows that filmer's name as "- <name>", and more
		// show a generic text.
		if (filmerCnt < 1) {
			filmerDesc = null;
		} else if (filmerCnt == 1) {
			filmerDesc = firstFilmerName;
		} else {
			filmerDesc = i18n.getString(StringsProperties.VIDEOBEAN_MULTIPLEFILMERSDESC);
		}

		synchronized (this) {
			module.getApplication().setModuleDisplayAnnotation(module, filmerDesc == null ? null : "- " + filmerDesc);
		}

		if (attendeeServer != null) {
			if ((filmerDesc != null) && (filmerDesc.length() > 0)) {
				// The title is "Video" alone or "Video - " plus the description.
				attendeeServer.setTitle("Video" + " - " + filmerDesc);
			} else {
				attendeeServer.setTitle("Video");
			}
		}

	}
}
