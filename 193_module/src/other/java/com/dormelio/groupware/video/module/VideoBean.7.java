package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import java.beans.PropertyChangeListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class VideoBean extends ApplicationBean implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener,
                                                          PropertyChangeListener, ReceiveListener
{
    /**
     * Per-filmer receive and decode state. reset() restores every field under
     * receiveVideoDataLock.
     */
    class FilmerInf
    {
        /** Set while incoming data is skipped until the next frame header. */
        volatile boolean awaitingFrameSync;
        /** A time for the frame to be displayed (throttle updates). */
        long earliestShowTime;
        /** Frame encoding buffer. Shared between acknowledger and decoders. */
        byte[] encodingInBuf;
        /** Length of the data in {@link #encodingInBuf}. */
        int encodingInLen;
        /** Indicates frame hdr received for the encode Buf being used. */
        boolean encodingStarted;
        /** Current filmer information. */
        short filmerAddr;
        /** The last sequence number to have it's video data acknowledged. */
        byte seqNum;
        /** Shared with acknowledge. Only true following a video frame hdr. Value is ignored on video data without hdr. */
        boolean usingCRC;
        /** Decoded video for display */
        VideoFrame videoFrame;

        FilmerInf()
        {
            // The frame must exist before reset(), because reset() calls videoFrame.clear().
            videoFrame = new VideoFrame();
            reset();
        }

        void reset()
        {
            // The reset runs under the same lock the receive path uses, so a decoder never sees a
            // half-cleared filmer. The -32767 matches the initial ViewInf.filmerAddr.
            synchronized(receiveVideoDataLock)
            {
                awaitingFrameSync = false;
                earliestShowTime = 0;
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
     * Information associated with a receiving/view window.
     */
    class ViewInf
    {
        /** Current viewer information. */
        short filmerAddr = -32767;
        /** User interface component. */
        VideoDisplayPanel viewPane = null;
        /** User interface component. */
        JPanel viewPanel = null;

        /**
         * viewPane must be set before this is called.
         */
        void clearViewPane()
        {
            synchronized(receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }

    private final I18n i18n = new I18n(this);

    /** Indicates the dialog button that must have focus when it is re-enabled. */
    private JToggleButton lastToggledBtn = null;

    /** Indicates that a request has been queued to release the floor. */
    private volatile boolean awaitingFloorRelease = false;
    /** A video data packet accepted by the chair needs to be ack'd. */
    private volatile boolean awaitingVideoDataAck = false;
    /** Indicates the number of buttons waiting to have their state updated. */
    private volatile int buttonUpdatesPending = 0;
    /** Indicates that the transmission is being put on hold. */
    private volatile boolean isMuted = false;
    /** Indicates a search is being performed within a pre-recorded video stream. */
    private volatile boolean isSeeking = false;
    /** Indicates the module is suspended. */
    private volatile boolean suspended = false;
    /** Indicates the module is being suspended. */
    private volatile boolean suspending = false;

    /** Interface button. */
    private JButton advancedBtn = new JButton();
    /** Propogates data to thin-clients. */
    private AttendeeService attendeeServer;
    /** Auxiliary box selector button. */
    private JToggleButton auxSelector = new CToolBarToggleButton();
    /**
     * Guards awaitingVideoDataAck and serves as its wait/notify monitor.
     */
    private Object awaitingVideoDataAckLock = new Object();
    /** Indicates that content is being displayed. */
    private boolean contentVisible = false;
    /** Used to connect and specify settings for the video device. */
    private JButton deviceBtn = new JButton();
    /** Camera frame encoding registration information. */
    private FilmerInf[] filmersInf = new FilmerInf[9];
    /** The current local filmer may be allowed to have the floor. */
    private boolean filmingAllowed = false;
    /** The main receiving component. */
    private ViewInf mainView = null;
    /** The size of the main view. */
    private int mainViewSize = 1;
    /** Indicates a properties dialog may exist for this bean. */
    private boolean mayHavePropsDialog = true;
    /** Pointer to the video module. */
    private VideoModule module = null;
    /** Listens for auxiliary changes */
    private ModuleUIStatusListener modListener = null;
    /** A playback slider event has occurred that will play video. */
    private boolean playingRecording = false;
    /** Indicates if the preview is shown for the properties dialog. */
    private boolean previewForPropsDlg = false;
    /** Used to start or stop the preview. */
    private JToggleButton previewBtn = new JToggleButton();
    /** Used to move serialization of video access requests off the Swing Event Queue thread. */
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");
    /** Indicates that the state of one or more buttons is being set. */
    private boolean settingButtonState = false;
    /** Used to snapshot. */
    private ImageAcceptAPI snapshotAPI = null;
    /** Used to snapshot. */
    private JButton snapshotBtn = new JButton();
    /** The current state of the bean. */
    private int state = 4;
    /**
     * Guards state and the resync in waitSync, and must be taken before receiveVideoDataLock.
     */
    private Object stateLock = new Object();
    /** Use to start or stop transmission. */
    private JToggleButton transmitBtn = new JToggleButton();
    /** Current video quality setting. */
    private int videoQuality = -1;
    /** Used to connect and obtain service. */
    private VideoSupport videoSupport = null;
    /** Receiving video window information. */
    private ViewInf[] viewsInf = new ViewInf[10];

    private final String GetFlrLabel;
    private final String PreviewLabel;
    private final String RelFlrLabel;
    private final String StartLabel;
    private final String StopLabel;
    private final String TransmitLabel;

    /**
     * Sends the highest video quality that may be used. A main view of size one
     * or less is capped at quality level 3.
     */
    private void sendMaximumQuality()
    {
        int maxQuality;
        // A main view of size one or less never asks for more than level 3. For example,
        // videoQuality 5 with mainViewSize 1 sends byte 9, while videoQuality 5 with mainViewSize
        // 2 sends byte 7.
        if(mainViewSize <= 1 && videoQuality >= 4)
            maxQuality = 3;
        else
            maxQuality = videoQuality;

        // The byte sent is not in the same order as the quality level (1→5, 2→10, 3→9, 4→8, 5→7).
        // Any other value, including the initial -1 and 0, falls to the default and sends 6.
        switch(maxQuality)
        {
            case 1:
            {
                stateMessage("Firing VideoProtocol.QUALITY_CC");
                fireChannelData((byte)5);
                break;
            }

            case 2:
            {
                stateMessage("Firing VideoProtocol.QUALITY_MG");
                fireChannelData((byte)10);
                break;
            }

            case 3:
            {
                stateMessage("Firing VideoProtocol.QUALITY_MC");
                fireChannelData((byte)9);
                break;
            }

            case 4:
            {
                stateMessage("Firing VideoProtocol.QUALITY_FG");
                fireChannelData((byte)8);
                break;
            }

            case 5:
            {
                stateMessage("Firing VideoProtocol.QUALITY_FC");
                fireChannelData((byte)7);
                break;
            }

            default:
            {
                stateMessage("Firing VideoProtocol.QUALITY_CG");
                fireChannelData((byte)6);
                break;
            }
        }
    }

    /**
     * Allows the auxiliary content button highlighting to be controlled.
     * 
     * @param state A value of <code>true</code> turns
     *            highlighting on for this button; <code>false</code> turns it off.
     */
    public void setAuxSelected(boolean state)
    {
        // The selection is set directly, not queued through setButtonState.
        auxSelector.setSelected(state);
    }

    /** Sets the awaiting video data acknowledgement flag and wakes any waiters. */
    private void setAwaitingVideoDataAck(boolean value)
    {
        // The debug lock markers sit outside the synchronized block. notifyAll wakes every waiter
        // on both set and clear, so waiters must check the flag again.
        Debug.lockEnter(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        synchronized(awaitingVideoDataAckLock)
        {
            awaitingVideoDataAck = value;
            awaitingVideoDataAckLock.notifyAll();
        }
        Debug.lockLeave(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
    }

    /**
     * Sets the <code>enabled</code> state of the specified button and ensures that its
     * visual state is updated on the Swing Event Queue thread.
     * 
     * @param context Context of request (used for debug).
     * @param button The button to update.
     * @param enabled Indicates if the button should be enabled.
     */
    private void setButtonState(final String context, final JButton button, boolean enabled)
    {
        // The enabled value is fixed when the call is made, not when the runnable runs. Without
        // videoSupport the button is always disabled, whatever the caller asked for.
        final boolean enabled2 = enabled && (videoSupport != null);
        // The count goes up on the calling thread and down only when the queued update has run on
        // the Swing Event Queue thread. While it is above zero, some button has not caught up with
        // the latest state.
        buttonUpdatesPending++;
        // The value returned for the scheduling message is logged again when the update runs, so
        // the two debug lines can be matched.
        final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                stateMessage("setButtonState for " + (button == advancedBtn ? "advancedBtn" : "deviceBtn") + ": "
                        + context + " deferred from " + deferredFrom + "\n" + "Enabled: " + button.isEnabled() + " -> "
                        + enabled2);
                // The flag is set only around the changes made here. It marks that the button
                // events fired in between come from this code, not from the user.
                settingButtonState = true;

                // A button is only touched when its state differs, so repeated calls fire no extra
                // change events.
                if(button.isEnabled() != enabled2)
                {
                    button.setEnabled(enabled2);
                    stateMessage("Set enabled = " + enabled2);
                }

                settingButtonState = false;
                buttonUpdatesPending--;
            }
        });
    }

    /**
     * Sets several <code>true/false</code> state settings on the specified button and
     * ensures the visual component is updated on the Swing Event Queue thread.
     * 
     * @param context Context of the request (used for debug).
     * @param button The button to update.
     * @param enabled Indicates if the button should be enabled.
     * @param selected Indicates if the button should be selected.
     * @param icon The <code>ImageIcon</code> Icon for the button.
     * @param text Text to be displayed for the button (may be an empty String).
     */
    private void setButtonState(final String context, final JToggleButton button, boolean enabled, boolean selected,
            final ImageIcon icon, final String text)
    {
        buttonUpdatesPending++;
        final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                stateMessage("setButtonState for " + (button == transmitBtn ? "transmitBtn" : "previewBtn") + ": "
                        + context + " deferred from " + deferredFrom + "\n" + "Enabled: " + button.isEnabled() + " -> "
                        + enabled + "\n" + "Icon: " + button.getIcon() + " -> " + icon + "\n" + "Selected: "
                        + button.isSelected() + " -> " + selected + "\n" + "Text: " + button.getText() + " -> "
                        + text);
                settingButtonState = true;

                if(button.isEnabled() != enabled)
                {
                    button.setEnabled(enabled);
                    stateMessage("Set enabled = " + enabled);

                    // Focus goes back only to the button last toggled, and only at the moment it
                    // becomes enabled again.
                    if(enabled && button == lastToggledBtn)
                        button.requestFocus();
                }

                if(button.isSelected() != selected)
                {
                    button.setSelected(selected);
                    stateMessage("Set selected = " + selected);
                }

                // Icons are compared by reference. The disabled icon is cleared first so Swing
                // derives it from the new icon instead of keeping the old one.
                if(button.getIcon() != icon)
                {
                    button.setDisabledIcon(null);
                    button.setIcon(icon);
                    stateMessage("Set icon = " + icon);
                }

                // This comparison is null-safe both ways. The text is replaced when exactly one
                // side is null or when the strings differ.
                if(((text != null) && !text.equals(button.getText()))
                        || ((button.getText() != null) && !button.getText().equals(text)))
                {
                    button.setText(text);
                    stateMessage("Set text = " + text);
                }

                settingButtonState = false;
                buttonUpdatesPending--;
            }
        });
    }

    /**
     * Sets several <code>true/false</code> state settings on the specified button and
     * ensures the visual component is updated on the Swing Event Queue thread.
     * The button's icon is cleared.
     * 
     * @param context Context of the request (used for debug).
     * @param button The button to update.
     * @param enabled Indicates if the button should be enabled.
     * @param selected Indicates if the button should be selected.
     * @param text Text to be displayed for the button (may be an empty String).
     */
    private void setButtonState(final String context, final JToggleButton button, boolean enabled, boolean selected,
            String text)
    {
        // The cast selects the icon overload. Passing null clears any icon the button had.
        setButtonState(context, button, enabled, selected, (ImageIcon)null, text);
    }

    /**
     * Connect the bean to the Jinx client.
     * <p>
     * 
     * @param theClient The Jinx client to which this bean will be connected.
     */
    public void setClient(Client theClient)
    {
        // This bean is passed as the data, channel and receive listener in one call.
        setClient(theClient, new VideoProtocol(false), this, this, this);

        // Chair changes are reported through propertyChange on this bean.
        clients.addPropertyChangeListener("chair", this);

        // register with the attendee service when data is being captured
        if(AttendeeService.isCapturingData())
        {
            // mainView must already be built before the client is set, because its view pane is
            // registered here.
            attendeeServer = AttendeeService.registerImageModule("Video", "Video", mainView.viewPane,
                    i18n.getIcon("VideoBean.thinClientIcon"), (byte)3, (byte)70);

            // set initial state of server
            attendeeServer.setFeedVisible(false);
            attendeeServer.setConditionData(new byte[]
            {
                0, 1
            });
        }
    }

    /**
     * Sets whether this bean is contributing content to the owning module.
     * <p>
     * 
     * @param isVisible Whether this bean is contributing visual content.
     */
    public void setContentVisible(boolean isVisible)
    {
        // Repeated calls with the same value do nothing, so the state event below is sent at most
        // once per change.
        if(contentVisible == isVisible)
            return;

        contentVisible = isVisible;

        if(contentVisible)
        {
            // The auxiliary selector is highlighted only when the auxiliary area is showing and
            // not already used by other content.
            if((module.getAuxAPI() != null) && module.getAuxAPI().isAuxiliaryShowing()
                    && !module.getAuxAPI().isAuxiliaryContentInUse() && !auxSelector.isSelected())
            {
                auxSelector.setSelected(true);
            }

            layoutWindow();

            // The event is handed to the serial thread so it is ordered with the other video
            // access requests. The caller blocks until it has run. A failure is only logged, so
            // the visibility change still completes.
            if(suspended || suspending)
            {
                try
                {
                    serialThread.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            updateState(11, null);
                        }
                    });
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "setContentVisible", t, false);
                }
            }
        }
        else
        {
            if(auxSelector.isSelected())
                auxSelector.setSelected(false);

            // Hiding sends its event only when the module is not suspended or suspending.
            if(!(suspended || suspending))
            {
                try
                {
                    serialThread.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            updateState(12, null);
                        }
                    });
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "setContentVisible", t, false);
                }
            }
        }

        // attendeeServer exists only when setClient saw capturing enabled. This relies on the same
        // condition still holding.
        if(AttendeeService.isCapturingData())
            attendeeServer.setFeedVisible(isVisible);
    }

    /**
     * Provides the video module so that future invocations can rely on its presence.
     * Also sets for Auxiliary Content, if applicable.
     * 
     * @param module The video module holding this bean.
     */
    void setModule(VideoModule module)
    {
        // The listener is removed from the old module before the new one is stored, so a replaced
        // module stops sending status to this bean. Passing null only detaches it.
        if(this.module != null)
            this.module.removeModuleUIStatusListener(modListener);

        this.module = module;

        if(module != null)
            module.addModuleUIStatusListener(modListener);

    }

    /**
     * Set whether transmission should be put on hold.
     * <p>
     * 
     * @param muted <code>true</code> to temporarily stop transmitting data,
     *            <code>false</code> otherwise.
     */
    public void setMuted(boolean muted)
    {
        if(muted == isMuted)
            return;

        // The resync happens before the flag changes. Frames that were half received when muting
        // began are then thrown away instead of being finished later. Unmuting does no resync.
        if(muted)
            waitSync();

        isMuted = muted;
    }

    /**
     * Waits for synchronization of all video display panels. Any currently displayed
     * content will be removed.
     */
    private void waitSync()
    {
        // The whole resync runs under stateLock. clearViewPane then takes receiveVideoDataLock
        // inside it, so code that needs both locks must take stateLock first.
        synchronized(stateLock)
        {
            /*
             * Wait until next frame header.
             */
            for(int i = 0; i < filmersInf.length; i++)
            {
                FilmerInf filmerInf = filmersInf[i];
                filmerInf.awaitingFrameSync = true;
                filmerInf.encodingInLen = 0;
                filmerInf.encodingStarted = true;
            }

            /*
             * Clear all video displays
             */
            for(int i = 0; i < viewsInf.length; i++)
            {
                ViewInf viewInf = viewsInf[i];
                if(viewInf != null)
                    viewInf.clearViewPane();
            }
        }
    }

    /**
     * Set whether seeking through a video recording is in progress.
     * <p>
     * 
     * @param seeking <code>true</code> while seeking,
     *            <code>false</code> otherwise.
     */
    public void setSeeking(boolean seeking)
    {
        if(seeking == isSeeking)
            return;

        // Same order as setMuted: resync first, then set the flag. Leaving seek mode keeps
        // whatever resync is pending.
        if(seeking)
            waitSync();

        isSeeking = seeking;
    }

    /**
     * Used to set the 'autoHide' property when the video bean is not active.
     * <p>
     * 
     * @param moduleName The unique name of the context in which to read and update
     *            settings.
     * @param preferences The preferences object to use when setting the preference.
     * @param autoClose if <code>true</code> then close is automatic.
     */
    static void setPreferredCloseAutomatically(String moduleName, Preferences preferences, boolean autoClose)
    {
        // The key is the module name plus a suffix. For example, module name "Video" writes
        // "Video.autoHide".
        String root = moduleName;
        preferences.setSetting(root + ".autoHide", autoClose);
    }

    /**
     * Used to set the 'disconnectOnClose' property when the video bean is not active.
     * <p>
     * 
     * @param moduleName The unique name of the context in which to read and update
     *            settings.
     * @param preferences The preferences object to use when setting the preference.
     * @param disconnect if <code>true</code> then disconnecting on close will be used.
     */
    static void setPreferredDisconnectOnClose(String moduleName, Preferences preferences, boolean disconnect)
    {
        String root = moduleName;
        preferences.setSetting(root + ".disconnectOnClose", disconnect);
    }

    /**
     * Used to set the 'defaultMaxFrameRate' property when the video bean is not active.
     * <p>
     * 
     * @param moduleName The unique name of the context in which to read and update
     *            settings.
     * @param preferences The preferences object to use when setting the preference.
     * @param maxFrameRate the maximum frame rate to set.
     */
    static void setPreferredMaxFrameRate(String moduleName, Preferences preferences, int maxFrameRate)
    {
        String root = moduleName;
        preferences.setSetting(root + ".defaultMaxFrameRate", maxFrameRate);
    }

    /**
     * Used to set the 'autoShow' property when the video bean is not active.
     * <p>
     * 
     * @param moduleName The unique name of the context in which to read and update
     *            settings.
     * @param preferences The preferences object to use when setting the preference.
     * @param autoOpen if <code>true</code> then open is automatic.
     */
    static void setPreferredOpenAutomatically(String moduleName, Preferences preferences, boolean autoOpen)
    {
        String root = moduleName;
        preferences.setSetting(root + ".autoShow", autoOpen);
    }

    /**
     * Used to set the 'defaultShowFrameRate' property when the video bean is not active.
     * <p>
     * 
     * @param moduleName The unique name of the context in which to read and update
     *            settings.
     * @param preferences The preferences object to use when setting the preference.
     * @param showFrameRate the new setting for showing a frame rate.
     */
    static void setPreferredShowFrameRate(String moduleName, Preferences preferences, boolean showFrameRate)
    {
        String root = moduleName;
        preferences.setSetting(root + ".defaultShowFrameRate", showFrameRate);
    }

    /**
     * Sets the current state and updates the watermark and the buttons to match it.
     * 
     * @param newState The new state value.
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        // State and watermark change under stateLock. The button changes are only queued from here
        // and are applied later on the Swing Event Queue thread, in the order queued.
        synchronized(stateLock)
        {
            stateMessage(getStateName(state) + " -> " + getStateName(newState));
            state = newState;

            // Only state 11 (ST_PREVIEWING) shows the preview watermark. Every other state clears
            // it, including an unknown one.
            if(state == 11)
                mainView.viewPane.setWatermarkText(i18n.getString(StringsProperties.VIDEOBEAN_PREVIEWINGWATERMARK));
            else
                mainView.viewPane.setWatermarkText(null);

            switch(state)
            {
                case 1: // ST_AWAITING_CAMERA
                {
                    setButtonState("ST_AWAITING_CAMERA", advancedBtn, false);
                    setButtonState("ST_AWAITING_CAMERA", deviceBtn, false);
                    setButtonState("ST_AWAITING_CAMERA", snapshotBtn, false);
                    // In the awaiting states the transmit button shows as selected but disabled,
                    // so the request stays visible while it cannot be pressed.
                    setButtonState("ST_AWAITING_CAMERA", transmitBtn, false, true, StartLabel); // disable
                    setButtonState("ST_AWAITING_CAMERA", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 2: // ST_AWAITING_FLOOR
                {
                    setButtonState("ST_AWAITING_FLOOR", advancedBtn, false);
                    setButtonState("ST_AWAITING_FLOOR", deviceBtn, false);
                    setButtonState("ST_AWAITING_FLOOR", snapshotBtn, false);
                    setButtonState("ST_AWAITING_FLOOR", transmitBtn, false, true, GetFlrLabel); // disable
                    setButtonState("ST_AWAITING_FLOOR", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 3: // ST_CONNECTED
                {
                    setButtonState("ST_CONNECTED", advancedBtn, canAcquireVideo() && !playingRecording
                            && mayHavePropsDialog);
                    setButtonState("ST_CONNECTED", deviceBtn, canAcquireVideo() && !playingRecording);
                    setButtonState("ST_CONNECTED", snapshotBtn, false);
                    setButtonState("ST_CONNECTED", transmitBtn, filmingAllowed && canAcquireVideo()
                            && !awaitingFloorRelease && !playingRecording, false, TransmitLabel);
                    setButtonState("ST_CONNECTED", previewBtn, !playingRecording && canAcquireVideo(), false,
                            PreviewLabel);
                    break;
                }

                case 4: // ST_DISCONNECTED
                {
                    setButtonState("ST_DISCONNECTED", advancedBtn, false);
                    setButtonState("ST_DISCONNECTED", deviceBtn, false);
                    setButtonState("ST_DISCONNECTED", snapshotBtn, false);
                    setButtonState("ST_DISCONNECTED", transmitBtn, false, false, TransmitLabel);
                    setButtonState("ST_DISCONNECTED", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 5: // ST_EXCHANGING
                {
                    setButtonState("ST_EXCHANGING", advancedBtn, false);
                    setButtonState("ST_EXCHANGING", deviceBtn, false);

                    // With no snapshotAPI the snapshot button is not touched at all, so it keeps
                    // whatever state an earlier transition gave it.
                    if(snapshotAPI != null)
                        setButtonState("ST_EXCHANGING", snapshotBtn, snapshotAPI.isAccessible(8));
                    setButtonState("ST_EXCHANGING", transmitBtn, !playingRecording && canAcquireVideo(), true,
                            TransmitLabel);
                    setButtonState("ST_EXCHANGING", previewBtn,
                            !playingRecording && canAcquireVideo() && !previewForPropsDlg, false, PreviewLabel);
                    break;
                }

                case 6: // ST_FILMING
                {
                    setButtonState("ST_FILMING", advancedBtn, false);
                    setButtonState("ST_FILMING", deviceBtn, false);

                    if(snapshotAPI != null)
                        setButtonState("ST_FILMING", snapshotBtn, snapshotAPI.isAccessible(8));
                    setButtonState("ST_FILMING", transmitBtn, !playingRecording && canAcquireVideo(), true,
                            TransmitLabel);
                    setButtonState("ST_FILMING", previewBtn,
                            !playingRecording && canAcquireVideo() && !previewForPropsDlg, false, PreviewLabel);
                    break;
                }

                case 7: // ST_PREVIEW_AWAITING_CAMERA
                {
                    setButtonState("ST_PREVIEW_AWAITING_CAMERA", advancedBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_CAMERA", deviceBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_CAMERA", snapshotBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_CAMERA", transmitBtn, false, false, TransmitLabel);
                    setButtonState("ST_PREVIEW_AWAITING_CAMERA", previewBtn, false, !previewForPropsDlg, StartLabel);

                    break;
                }

                case 8: // ST_PREVIEW_AWAITING_FLOOR
                {
                    setButtonState("ST_PREVIEW_AWAITING_FLOOR", advancedBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_FLOOR", deviceBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_FLOOR", snapshotBtn, false);
                    setButtonState("ST_PREVIEW_AWAITING_FLOOR", transmitBtn, false, true, GetFlrLabel);
                    setButtonState("ST_PREVIEW_AWAITING_FLOOR", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 9: // ST_PREVIEW_RELEASING_CAMERA
                {
                    setButtonState("ST_PREVIEW_RELEASING_CAMERA", advancedBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_CAMERA", deviceBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_CAMERA", snapshotBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_CAMERA", transmitBtn, false, false, TransmitLabel);
                    setButtonState("ST_PREVIEW_RELEASING_CAMERA", previewBtn, false, false, StopLabel);

                    break;
                }

                case 10: // ST_PREVIEW_RELEASING_FLOOR
                {
                    setButtonState("ST_PREVIEW_RELEASING_FLOOR", advancedBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_FLOOR", deviceBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_FLOOR", snapshotBtn, false);
                    setButtonState("ST_PREVIEW_RELEASING_FLOOR", transmitBtn, false, false, RelFlrLabel);
                    setButtonState("ST_PREVIEW_RELEASING_FLOOR", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 11: // ST_PREVIEWING
                {
                    setButtonState("ST_PREVIEWING", advancedBtn, false);
                    setButtonState("ST_PREVIEWING", deviceBtn, false);

                    if(snapshotAPI != null)
                        setButtonState("ST_PREVIEWING", snapshotBtn, snapshotAPI.isAccessible(8));
                    // While previewing, transmit is also blocked by a full floor and by a preview
                    // run for the properties dialog.
                    setButtonState("ST_PREVIEWING", transmitBtn, !previewForPropsDlg && filmingAllowed
                            && canAcquireVideo() && !awaitingFloorRelease && !playingRecording && !floorIsFull(), false,
                            TransmitLabel);
                    setButtonState("ST_PREVIEWING", previewBtn,
                            !playingRecording && canAcquireVideo() && !previewForPropsDlg, !previewForPropsDlg,
                            PreviewLabel);
                    break;
                }

                case 12: // ST_RELEASING_CAMERA
                {
                    setButtonState("ST_RELEASING_CAMERA", advancedBtn, false);
                    setButtonState("ST_RELEASING_CAMERA", deviceBtn, false);
                    setButtonState("ST_RELEASING_CAMERA", snapshotBtn, false);
                    setButtonState("ST_RELEASING_CAMERA", transmitBtn, false, false, StopLabel);
                    setButtonState("ST_RELEASING_CAMERA", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 13: // ST_RELEASING_FLOOR
                {
                    setButtonState("ST_RELEASING_FLOOR", advancedBtn, false);
                    setButtonState("ST_RELEASING_FLOOR", deviceBtn, false);
                    setButtonState("ST_RELEASING_FLOOR", snapshotBtn, false);
                    setButtonState("ST_RELEASING_FLOOR", transmitBtn, false, false, RelFlrLabel);
                    setButtonState("ST_RELEASING_FLOOR", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 14: // ST_SUSPENDED
                {
                    setButtonState("ST_SUSPENDED", advancedBtn, false);
                    setButtonState("ST_SUSPENDED", deviceBtn, false);
                    setButtonState("ST_SUSPENDED", snapshotBtn, false);
                    setButtonState("ST_SUSPENDED", transmitBtn, false, false, TransmitLabel);
                    setButtonState("ST_SUSPENDED", previewBtn, false, false, PreviewLabel);

                    break;
                }

                case 15: // ST_WATCHING
                {
                    setButtonState("ST_WATCHING", advancedBtn, canAcquireVideo() && !playingRecording
                            && mayHavePropsDialog);
                    setButtonState("ST_WATCHING", deviceBtn, canAcquireVideo() && !playingRecording);

                    if(snapshotAPI != null)
                        setButtonState("ST_WATCHING", snapshotBtn, snapshotAPI.isAccessible(8));
                    setButtonState("ST_WATCHING", transmitBtn, filmingAllowed && !playingRecording && canAcquireVideo()
                            && !floorIsFull(), false, TransmitLabel);
                    setButtonState("ST_WATCHING", previewBtn, !playingRecording && canAcquireVideo(), false,
                            PreviewLabel);
                    break;
                }

                // An unknown state is logged, not thrown. The state has already been stored and
                // the watermark cleared, but the buttons keep their previous settings.
                default:
                {
                    String msg = "No code for state " + state;
                    Debug.exception(this, "setState", new RuntimeException(msg), false);
                }
            }
        }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }
}
