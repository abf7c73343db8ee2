package com.dormelio.groupware.video.module;

import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Guice creates one instance per injector, so all video state here is shared.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener,
										ReceiveListener
{

	private CRSession session;
	private Preferences preferences;
	private DialogParentProvider dialogParentProvider;

	private String prefix=null;


	private FollowTheSpeakerAPI followTheSpeakerAPI=null;

    /**
     * True only while the connect-failure message is displayed.
     */
    private volatile boolean ignoreTransmitHotkey = false;

    private volatile boolean isMutedForPreview = false;

	/** <code>true</code> if a camera device is open and *must* be closed. */
	private volatile boolean cameraIsOpen = false;


	/**
	 * Guards the cameraIsOpen and cameraIsConnected check-and-disconnect in selectCamera.
	 */
	private Object stateLock = new Object();



	/**
	 * Disables all device buttons on the calling thread before queueing the dialog, so no second
	 * action starts while it is open. The dialog and any disconnect run on serialThread. Buttons
	 * are restored afterwards on the Swing thread.
	 */
	public void selectCamera()
	{
		childWindowShowing = true;
		stateMessage("disabling buttons before device dialog");
		advancedEnabled = false;
		deviceEnabled = false;
		previewEnabled = false;
		transmitEnabled = false;
		serialThread.invokeLater(new Runnable() {
			public void run()
			{
				// When a new device is chosen, the current connection is dropped, so the next
				// connect uses the new currentCameraHandle. On cancel the connection is left as it
				// was.
				if (selectCameraPrivate(dialogParentProvider.getDialogParent(), false)) {
					Debug.lockEnter(this, "actionPerformed", "stateLock", stateLock);
					synchronized (stateLock) {
						// An open camera is only logged here and is never disconnected.
						if (cameraIsOpen) {
							// this should never happen
							String diagnostic = "Camera is open";
							LogSupport.exception(this, "actionPerformed", new IllegalStateException(diagnostic), false);
						} else if (cameraIsConnected) {
							try {
								videoSupport.disconnect();
								cameraIsConnected = false;
							} catch (Throwable t) {
								LogSupport.exception(this, "actionPerformed", t, false);
							}
						}
					}
					Debug.lockLeave(this, "actionPerformed", "stateLock", stateLock);
				}
				// Cleared on serialThread before the button refresh is queued, so
				// refreshButtonState sees the dialog as closed.
				childWindowShowing = false;
				SwingRunnerSupport.invokeLater(new Runnable() {
					public void run()
					{
						stateMessage("restoring buttons after device dialog");
						refreshButtonState();
					}
				});
			}
		});
	}

	/**
	 * Displays a modal dialog box containing a list of available cameras and
	 * waits for the user to select one.  The capture device display names are
	 * shown for the user to identify the devices.
	 *
	 * @param parent parent window for all dialogs.
	 * @param implicit <code>true</code> if dialog should not appear when
	 * 		the current device is still available or only one device is available.
	 *
	 * @return <code>true</code> if the user selected a device or if a device
	 *		was implicitly kept or selected.  Otherwise <code>false</code> is
	 *		returned.
	 */
	private boolean selectCameraPrivate(Component parent, boolean implicit)
	{
		if (videoSupport == null) {
			return false;
		}

		// Starts empty, so a failure inside enumerate() ends in the same "no video sources"
		// message as an empty device list.
		String[] cameras = new String[0];
		try {
			cameras = videoSupport.enumerate();
		} catch (Throwable t) {
			LogSupport.exception(this, "selectCameraPrivate", t, false);
		}
		if (cameras.length < 1) {
			ModalDialog.showMessageDialog(parent,
				i18n.getString(StringsProperties.VIDEOBEAN_NOVIDEOSOURCESMSG),
				DeviceLabel, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The implicit path never shows a dialog when the current handle is still among the
		// enumerated devices. It also skips the dialog when exactly one device exists, and adopts
		// that one.
		if (implicit) {
			for(int i = 0; i < cameras.length; i++) {
				if (cameras[i].equals(currentCameraHandle)) {
					return true;
				}
			}
			if (cameras.length == 1) {
				currentCameraHandle = cameras[0];
				currentCameraName = videoSupport.getDisplayName(cameras[0]);
				return true;
			}
		}
		String[] cameraNames = new String[cameras.length];
		for(int ix = 0; ix < cameras.length; ix++) {
			cameraNames[ix] = videoSupport.getDisplayName(cameras[ix]);
		}

		final CList list = new CList(cameraNames);
		list.setToolTipText
			(i18n.getString(StringsProperties.VIDEOBEAN_DEVICELISTTIP));
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselect the first entry so getSelectedIndex cannot come back as -1. The current
		// device, if one is set, replaces it on the next line.
		list.setSelectedValue(cameraNames[0], true); // avoid out of range -1
		if (currentCameraName != null) {
			list.setSelectedValue(currentCameraName, true);
		}

		// add double-click listener
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// A double-click presses the root pane's default button, which accepts the
				// highlighted device without a separate click.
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

		Object[] message = {
			new JLabel(i18n.getString(StringsProperties.VIDEOBEAN_DEVICELIST)),
			new JScrollPane(list)
		};
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		int messageType = JOptionPane.PLAIN_MESSAGE;
		Icon icon = null;
		Object[] options = null;
		Object initialValue = null;
		// Pressing OK with nothing selected shows the dialog again. Only Cancel or closing the
		// window ends the loop without a device, and both return false.
		do {
			int action = ModalDialog.showOptionDialog(parent, message,
				DeviceLabel, optionType, messageType,
				icon, options, initialValue);
			if (action == JOptionPane.CANCEL_OPTION
			|| action == JOptionPane.CLOSED_OPTION) {
				return false;
			}
		} while (list.isSelectionEmpty());

		// The list and the cameras array were filled in the same order, so one selected index
		// picks both the handle and its display name. If two devices share a display name,
		// selecting by name below marks the first of them.
		currentCameraHandle = cameras[list.getSelectedIndex()];
		currentCameraName = cameraNames[list.getSelectedIndex()];
		return true;
	}


	/**
	 * Invokes the video capture device's implementation of the "advanced
	 * properties" dialog if it has one.  The dialog is intended to provide
	 * some means for configuring the capture device.  This is usually a
	 * vendor-specific feature.  If the dialog is not supported a message
	 * to this effect is displayed.
	 */
	public void advancedProperties()
	{
		// Ignored while button updates are still pending, so the dialog never starts from a stale
		// button state.
		if (buttonUpdatesPending > 0) {
			return;
		}
		childWindowShowing = true;
		stateMessage("disabling buttons before properties dialog");
		advancedEnabled = false;
		deviceEnabled = false;
		previewEnabled = false;
		transmitEnabled = false;
		// Released again on the Swing thread once the dialog work on serialThread has finished.
		reserveMainView(true);

		serialThread.invokeLater(new Runnable() {
			public void run()
			{
				try {
					// connect only if not already connected and a device
					// could be selected, implicitly if possible.
					if (!cameraIsConnected) {
						// Connects only when nothing is connected yet. A device is chosen
						// implicitly when possible.
						if (selectCameraPrivate(dialogParentProvider.getDialogParent(), true)) {
							try {
								videoSupport.connect(currentCameraHandle);

								cameraIsConnected= true;
							} catch (Throwable t) {
								SwingRunnerSupport.invokeLater(new Runnable() {
									public void run()
									{
										// Set while the error dialog is up, and cleared again once
										// the modal call returns.
										ignoreTransmitHotkey = true;
										ModalDialog.showMessageDialog
											(dialogParentProvider.getDialogParent(),
											i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
												new Object[] {currentCameraName, t.toString()}),
											i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
											JOptionPane.ERROR_MESSAGE);
										ignoreTransmitHotkey = false;
									}
								});
							}
						}
					}

					if (cameraIsConnected) {
						if (videoSupport.havePropsDialog()) {
							try {
								videoSupport.showPropsDialog(mainView.viewPane);
							} catch (Throwable t) {
								SwingRunnerSupport.invokeLater(new Runnable() {
									public void run()
									{
										ModalDialog.showMessageDialog
											(dialogParentProvider.getDialogParent(),
											i18n.getString(StringsProperties.VIDEOBEAN_DIALOGFAILEDMSG,
												new Object[]{currentCameraName, t.toString()}),
											i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
											JOptionPane.ERROR_MESSAGE);
									}
								});
							}
						} else {
								SwingRunnerSupport.invokeLater(new Runnable() {
									public void run()
									{
										ModalDialog.showMessageDialog
											(dialogParentProvider.getDialogParent(),
											i18n.getString(StringsProperties.VIDEOBEAN_DIALOGMISSINGMSG,
												new Object[]{currentCameraName}),
											i18n.getString(StringsProperties.VIDEOBEAN_ADVANCED),
											JOptionPane.INFORMATION_MESSAGE);
										// Only when the device has no properties dialog is a
										// connection made here dropped again. That happens after
										// the user closes the message.
										if (cameraIsConnected) {
											try {
												videoSupport.disconnect();
												cameraIsConnected = false;
											} catch (Throwable t) {
												LogSupport.exception(this, "run", t, false);
											}
										}
									}
								});
						}
					}
				} catch (Throwable t) {
					// Catches everything so that childWindowShowing is always reset and the
					// buttons and main view are always restored below.
					LogSupport.exception(this, "actionPerformed", t, false);
				}
				childWindowShowing = false;
				SwingRunnerSupport.invokeLater(new Runnable() {
					public void run()
					{
						stateMessage("restoring buttons after properties dialog");
						refreshButtonState();
						reserveMainView(false);
					}
				});
			}
		});
	}

	/**
	 * Checks if the maximum video quality setting is published.
	 *
	 * @return <code>true</code> if the maximum quality setting is visible.
	 */
	public boolean maximumQualityPublished()
	{
		return qualityVisible;
	}

	/**
	 * Check if advanced properties button is enabled.
	 *
	 * @return <code>true</code> if the advanced properties button is currently
	 * allowed to be enabled.
	 */
	public boolean advancedEnabled()
	{
		return advancedEnabled;
	}

	/**
	 * Checks if the maximum video quality combo box is enabled
	 *
	 * @return <code>true</code> if the maximum quality setting should be enabled.
	 */
	public boolean maximumQualityEnabled()
	{
		return qualityEnabled;
	}

	/**
	 * Checks if the device button is enabled.
	 *
	 * @return <code>true</code> if the device selection button should be enabled.
	 */
	public boolean selectCameraEnabled()
	{
		return deviceEnabled;
	}

	/**
     * Checks if publishing a snapshot to the whiteboard is enabled.
	 *
	 * @return <code>true</code> if the snapshot button should be enabled.
	 */
	public boolean publishToWhiteboardEnabled()
	{
		return snapshotEnabled;
	}



	/**
	 * Checks if the preview push button should be enabled.
	 *
	 * @return <code>true</code> if preview button should be enabled.
	 */
	public boolean previewStartStopEnabled()
	{
		return previewEnabled;
	}


	/**
	 * Checks if the transmit push button should be enabled.
	 *
	 * @return <code>true</code> if transmit button should be enabled.
	 */
	public boolean transmitStartStopEnabled()
	{
		return transmitEnabled;
	}



	/**
	 * Checks if the transmit button should be pushed.
	 *
	 * @return <code>true</code> if transmit button should be shown pushed.
	 */
	public boolean isTransmitting()
	{
		return transmitSelected;
	}

	/**
	 * Checks if the preview button should be pushed.
	 *
	 * @return <code>true</code> if preview button should be shown pushed.
	 */
	public boolean isPreviewing()
	{
		return previewSelected;
	}

	/**
	 * Checks if the follow moderator button should be pushed.
	 *
	 * @return <code>true</code> if follow moderator button should be shown pushed.
	 */
	public boolean isVideoFollowingModerator()
	{
		return followModeratorSelected;
	}


	/**
	 * Checks if the follow speaker button should be pushed.
	 *
	 * @return <code>true</code> if follow speaker button should be shown pushed.
	 */
	public boolean isVideoFollowingSpeaker()
	{
		return followSpeakerSelected;
	}

	/**
	 * Returns the text of the maximum quality combo box
	 *
	 * @return An indicator of the current quality level.
	 */
	public String getMaximumQuality()
	{
		return maximumQualityIndexToString(videoQuality);
	}

	//----------------------------------------------------------------------
	// The Video Annotation Provider
	//----------------------------------------------------------------------

	private class VideoAnnotationProvider
		implements PropertyChangeListener
	{

		/**
		 * Events whose owner is not a known client are ignored, as are all events while clients is
		 * null.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (clients == null) {
				return;
			}
			String propertyName = evt.getPropertyName();
			short ownerId = clients.getPropertyOwner(evt.getSource());
			ClientInfo ci = clients.get(ownerId);
			if (ci == null) {
				return;
			}
			if (propertyName.equals("videoActive")) {
				boolean active = ci.getProperty("videoActive", false);
				if (active) {
					session.setAnnotationValue(ownerId, "VideoActivityAnnotation", 1);
				} else {
					session.setAnnotationValue(ownerId, "VideoActivityAnnotation", 0);
				}
			} else if (propertyName.equals("videoStatus")) {
				int status = ci.getProperty("videoStatus", 0);
				// videoStatus 1 and 3 both give lag annotation 2, and 2 gives 1. Any other value,
				// including the default 0, gives 0.
				switch (status) {
				case 1:
				case 3:
					session.setAnnotationValue(ownerId, "VideoLagAnnotation", 2);
					break;
				case 2:
					session.setAnnotationValue(ownerId, "VideoLagAnnotation", 1);
					break;
				default:
					session.setAnnotationValue(ownerId, "VideoLagAnnotation", 0);
				}
			}
		}
	}

	CRSession getSession() {
		return session;
	}



	/*
	 * The main view.
	 */
	private ViewInf mainView = null;

	private Object viewsInfLock = new Object();


	private final I18n i18n = I18n.create(this);

	/**
	 * Volatile because it is written on serialThread and read on the Swing thread.
	 */
	private volatile boolean cameraIsConnected = false;

	/**
	 * All device access is queued on this one thread, so connect, dialog and disconnect steps run
	 * one at a time and in order.
	 */
	private SerializerThread serialThread =
		new SerializerThread("Video Access Thread");

	/**
	 * Describes the video device.
	 */
	private final String DeviceLabel;

	private volatile int buttonUpdatesPending = 0;

	/**
	 * True from the moment a device or properties dialog is requested until its work on
	 * serialThread has ended.
	 */
	private boolean childWindowShowing = false;

	//----------------------------------------------------------------------
	// Device Access and Device-Related Buttons
	//----------------------------------------------------------------------

	/**
	 * Member that holds the video capture implementation.
	 */
	private VideoSupport videoSupport = null;

	/**
	 * Whether the button for the vendor-specific properties dialog is enabled.
	 */
	private boolean advancedEnabled = true;

	/**
	 * Whether the button for selecting a video device is enabled.
	 */
	private boolean deviceEnabled = true;

	/**
	 * The handle for the current capture device.
	 */
	private String currentCameraHandle = null;

	/**
	 * The name of the current capture device.
	 */
	private String currentCameraName = null;

	//----------------------------------------------------------------------
	// Preview-Related Buttons and Menus
	//----------------------------------------------------------------------

	/**
	 * Whether the local video preview button is enabled.
	 */
	private boolean previewEnabled = true;

	/**
	 * Whether the local video preview button is pushed.
	 */
	private boolean previewSelected = false;

	/**
	 * Whether the local video transmit button is enabled.
	 */
	private boolean transmitEnabled = true;

	/**
	 * Whether the local video transmit button is pushed.
	 */
	private boolean transmitSelected = false;

	/**
	 * Whether follow moderator is selected.
	 */
	private boolean followModeratorSelected = false;

	/**
	 * Whether follow speaker is selected.
	 */
	private boolean followSpeakerSelected = true;

	/**
	 * The video quality setting sent over the wire.
	 */
	private int videoQuality = -1;

	/**
	 * Whether the maximum video quality setting is visible.
	 */
	private boolean qualityVisible = true;
    /**
	 * Whether the maximum video quality setting is enabled.
	 */
	private boolean qualityEnabled = true;

	/**
	 * Whether the whiteboard snapshot button is enabled.
	 */
	private boolean snapshotEnabled = true;

	private String QualityDesc0Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC0);
	private String QualityDesc1Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC1);
	private String QualityDesc2Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC2);
	private String QualityDesc3Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC3);
	private String QualityDesc4Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC4);
	private String QualityDesc5Text = i18n.getString(StringsProperties.VIDEOBEAN_QUALITYDESC5);

	public String getPreferredQuality()
	{
		// Preference codes "cg", "cc", "mg", "mc", "fg" and "fc" map to quality descriptions 0
		// through 5. A missing or unknown code falls back to description 0.
		String qualityStr = preferences.getSetting(prefix + ".defaultQuality","cg");
		String maximumQuality = QualityDesc0Text;
		if (qualityStr.equals("cg")) {
			maximumQuality = QualityDesc0Text;
		} else if (qualityStr.equals("cc")) {
			maximumQuality = QualityDesc1Text;
		} else if (qualityStr.equals("mg")) {
			maximumQuality = QualityDesc2Text;
		} else if (qualityStr.equals("mc")) {
			maximumQuality = QualityDesc3Text;
		} else if (qualityStr.equals("fg")) {
			maximumQuality = QualityDesc4Text;
		} else if (qualityStr.equals("fc")) {
			maximumQuality = QualityDesc5Text;
		}
		return maximumQuality;
	}
	/**
	 * Reverse of getPreferredQuality. For example, description 3 becomes quality 3 and is stored
	 * as "mc". Text matching no description is saved as quality 0 and "cg". maximumQuality must
	 * not be null.
	 */
	public void setMaximumQuality(String maximumQuality)
	{
		int q = 0;
		String qualityStr = "cg";

		if (maximumQuality.equals(QualityDesc0Text)) {
			q = 0; qualityStr = "cg";
		} else if (maximumQuality.equals(QualityDesc1Text)) {
			q = 1; qualityStr = "cc";
		} else if (maximumQuality.equals(QualityDesc2Text)) {
			q = 2; qualityStr = "mg";
		} else if (maximumQuality.equals(QualityDesc3Text)) {
			q = 3; qualityStr = "mc";
		} else if (maximumQuality.equals(QualityDesc4Text)) {
			q = 4; qualityStr = "fg";
		} else if (maximumQuality.equals(QualityDesc5Text)) {
			q = 5; qualityStr = "fc";
		}
		setVideoQuality(q);
		preferences.setSetting(prefix + ".defaultQuality", qualityStr);
	}

	/**
	 * Stores the display info for a video window.
	 */
	class ViewInf
	{

		/**
		 * Short.MIN_VALUE + 1 is -32767. clearViewInf restores this same value.
		 */
		short filmerAddr = Short.MIN_VALUE + 1;
		VideoDisplayPanel viewPane = null;
		JPanel viewPanel = null;

		void clearViewPane()
		{
			// Clearing holds receiveVideoDataLock, so it never runs at the same time as other code
			// holding that lock.
			synchronized(receiveVideoDataLock) {
				viewPane.clear();
			}
		}
	}

	private void copyViewInf(ViewInf dstView, ViewInf srcView, int index)
	{
		synchronized(viewsInfLock) {
			// A cleared source (filmerAddr Short.MIN_VALUE + 1) is not copied, and dstView keeps its previous state.
			if (srcView.filmerAddr == Short.MIN_VALUE + 1) {
				return;
			}

			dstView.filmerAddr = srcView.filmerAddr;
			dstView.viewPane.setFrameText(srcView.viewPane.getFrameText());
			dstView.viewPane.setNameText(srcView.viewPane.getNameText());
			dstView.viewPane.setAvatarPicture(srcView.viewPane.getAvatarPicture());
			dstView.viewPane.setDisplayIndex(index);
			dstView.viewPane.setDisplayMode(srcView.viewPane.getDisplayMode());
			dstView.viewPane.setDisplayName(srcView.viewPane.getDisplayName());

		}
	}

	private void clearViewInf(ViewInf view)
	{
		synchronized (viewsInfLock) {

			view.filmerAddr = Short.MIN_VALUE + 1;
			view.viewPane.setFrameText(null);
			view.viewPane.setNameText(null);
			view.viewPane.setAvatarPicture(null);
			view.viewPane.setDisplayIndex(-1);
			view.viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.NONE);
			view.viewPane.setDisplayName(true);
		}
	}

	private void swapViewInfs(ViewInf view1, ViewInf view2, int index1, int index2)
	{
		synchronized (viewsInfLock) {
			VideoDisplayPanel.VideoDisplayPanelInfo videoDisplayPanelInfo = new VideoDisplayPanel.VideoDisplayPanelInfo();
			//save the info in v1
			videoDisplayPanelInfo.getViewDisplayPanelInfo(view1.viewPane, view1.filmerAddr);
			//copy the others
			if (view2.filmerAddr == Short.MIN_VALUE + 1) {
				clearViewInf(view1);
			} else {
				copyViewInf(view1, view2, index1);
			}
			//set the info from v1 into v2
			view2.filmerAddr = videoDisplayPanelInfo.setViewDisplayPanelInfo(view2.viewPane);
			view2.viewPane.setDisplayIndex(index2);

		}
	}


	/**
	 * Re-applies the current speaker immediately so the new mute state takes effect.
	 * followTheSpeakerAPI must be set by then, since it starts as null.
	 */
	private void setMutedForPreview(boolean isMutedForPreview)
	{
		this.isMutedForPreview = isMutedForPreview;
		speakerChanged(this.followTheSpeakerAPI.getSpeaker());
	}

	private boolean isMutedForPreview()
	{
		return isMutedForPreview;
	}

}
