/*
 * Tracks incoming video per filmer and per display view, rotates which filmer appears in which
 * view, and drives the module's camera, transmit, preview and snapshot controls from an integer
 * state held in `state`. Outgoing settings such as maximum frame rate and quality go out as
 * channel data. The frame rate is read from preferences under the module's prefix. stateLock
 * guards state changes, view rotation and resynchronisation, while receiveVideoDataLock guards the
 * resetting of individual filmer records and view panes. setState calls into `module` whenever a
 * control flag changes, and setClient reads `mainView` and `contentCapture`. setModule and the
 * view setup therefore have to happen before those calls.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import javax.swing.JPanel;

/**
 * Guice binds one shared instance of this bean per injector, so every user of the injected
 * VideoBean sees the same views, filmers and state.
 */
@Singleton
public class VideoBean
	extends ApplicationBean_Video
	implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{
    /**
     * Preferences key prefix, copied from the module in setModule; it stays null until a non-null
     * module is set, and sendMaximumFrameRate passes it to the preference lookup.
     */
    private String prefix = null;
    private Preferences preferences;
    /**
     * Static, so it is shared across instances; setClient replaces it with the object returned by
     * registerImageModule when capture is active.
     */
    private static ContentCapture contentCapture;
    /**
     * While null, setState keeps the publish-to-whiteboard control disabled; otherwise
     * isAccessible(8) decides it in states 5, 6, 11 and 15.
     */
    private ImageAcceptAPI snapshotAPI = null;
    private CRSession session;
    /**
     * Optional; when non-null, setClient gives it the client provider and session, registers a
     * participant-scoped permission built on it and adds it as a property listener.
     */
    private VideoPermissionDelegate videoPermissionDelegate;

    /**
     * Inner class containing instance variables related to a "filmer". Provides methods
     * for reseting those variables and for setting defaults.
     */
    class FilmerInf
    {
        /**
         * Default constructor. Reset to defaults.
         */
        FilmerInf()
        { reset(); }

        /**
         * True when waiting for a video data frame to arrive.
         */
        volatile boolean awaitingFrameSync;

        /**
         * Earliest <CODE>System.currentTimeMillis()</CODE> value at which frame rate
         * envelope permits displaying next frame.
         */
        long earliestShowTime;

        /**
         * Buffer used to assemble the chunks of an encoded video frame.
         */
        byte[] encodingInBuf;

        /**
         * Number of bytes assembled so far into the <CODE>encodingInBuf</CODE> buffer.
         */
        int encodingInLen;

        /**
         * Codec mode being used for data arriving in this frame.
         */
        int encodingMode;

        /**
         * True if already assembling a video frame.
         */
        boolean encodingStarted;

        /**
         * Address of this filmer.
         */
        short filmerAddr;

        /**
         * Video frame assembly sequence number.
         */
        byte seqNum;

        /**
         * Flag to indicate whether or not CRC checks should be performed on received video
         * frames.
         */
        boolean usingCRC;

        /**
         * The frame being assembled for this filmer; reset clears this object rather than
         * replacing it, so the same VideoFrame lives as long as the record.
         */
        VideoFrame videoFrame = new VideoFrame();

        /**
         * Reset to default values.
         */
        void reset()
        {
            // All fields are reset under receiveVideoDataLock so a thread holding that lock never
            // sees a half-reset record; since the constructor calls reset, the lock object must
            // already exist when a FilmerInf is created.
            synchronized(receiveVideoDataLock)
            {
                awaitingFrameSync = false;
                earliestShowTime = 0L;
                // An empty array rather than null; with encodingInLen 0 it means no frame bytes
                // are held.
                encodingInBuf = new byte[0];
                encodingInLen = 0;
                encodingMode = 0;
                encodingStarted = false;
                // Same starting address value that ViewInf uses for its filmerAddr, so a fresh
                // filmer record and a fresh view start out with matching addresses.
                filmerAddr = -32767;
                seqNum = 0;
                usingCRC = false;
                videoFrame.clear();
            }
        }
    } /* VideoBean.FilmerInf */

    /**
     * Inner class containing instance variables related to a view image.
     */
    class ViewInf
    {
        /**
         * Address of the person filmed in this view.
         */
        short filmerAddr = -32767;

        /**
         * The display pane in which this view's video is displayed.
         */
        VideoDisplayPanel viewPane = null;

        /**
         * The GUI panel into which the view is placed.
         */
        JPanel viewPanel = null;

        /**
         * Reset video display panel.
         */
        void clearViewPane()
        {
            // Uses the same lock as FilmerInf.reset; viewPane must be non-null here, so a ViewInf
            // must have its pane assigned before anything clears it.
            synchronized(receiveVideoDataLock)
            { viewPane.clear(); }
        }
    } /* VideoBean.ViewInf */

    /**
     * Supplies the icon passed to content capture in setClient.
     */
    private final I18n i18n = I18n.create(this);
    /**
     * While true, states 3 and 11 keep the transmit control disabled; state 15 does not check it.
     */
    private volatile boolean awaitingFloorRelease = false;
    /**
     * Set through setAwaitingVideoDataAck, which also wakes waiters on awaitingVideoDataAckLock;
     * volatile so reads made outside that lock see the latest value.
     */
    private volatile boolean awaitingVideoDataAck = false;
    /**
     * Changed by setMuted; turning mute on resynchronises all filmers through waitSync before this
     * flag becomes true.
     */
    private volatile boolean isMuted = false;
    /**
     * Changed by setSeeking, with the same resync on entry as muting.
     */
    private volatile boolean isSeeking = false;
    /**
     * When true and rotateActiveViews is called with forTypes set, view slot 0 stays fixed and
     * only slots from index 1 take part in the rotation.
     */
    private volatile boolean reservingMainView = false;
    /**
     * This flag and the seven control flags below mirror what setState last told the module;
     * setState compares new values against them so it only calls the module for flags that
     * actually changed.
     */
    private boolean advancedEnabled = true;
    /**
     * Monitor for awaitingVideoDataAck; notifyAll on it in setAwaitingVideoDataAck wakes every
     * thread waiting for the acknowledgement so each can recheck the flag.
     */
    private Object awaitingVideoDataAckLock = new Object();
    private boolean deviceEnabled = true;
    /**
     * The 160 by 120 defaults apply until setVideoDisplaySize stores a measured size.
     */
    private int displayHeight = 120;
    private int displayWidth = 160;
    /**
     * Set to true by setVideoDisplaySize once both stored dimensions are positive, at which point
     * the window is laid out.
     */
    private boolean displaySizeValid = false;
    /**
     * Nine filmer slots, null until filled; waitSync dereferences every slot, so all of them must
     * hold a FilmerInf before it runs.
     */
    private FilmerInf[] filmersInf = new FilmerInf[9];
    /**
     * Required by states 3, 11 and 15 for the transmit control to be enabled.
     */
    private boolean filmingAllowed = false;
    /**
     * Selects opcode 21 instead of 20 when rotateActiveViews reports the main view's filmer.
     */
    private boolean followModeratorSelected = false;
    /**
     * rotateActiveViews reads its filmerAddr after rotating and setClient hands its viewPane to
     * content capture, so it must be set before either runs.
     */
    private ViewInf mainView = null;
    /**
     * Stays -1 until a main view size is known; sendMaximumQuality sends nothing while it is below
     * 1.
     */
    private int mainViewSize = -1;
    /**
     * Required by states 3 and 15 for the advanced control to be enabled.
     */
    private boolean mayHavePropsDialog = true;
    private VideoModule module = null;
    /**
     * While true, no state enables the advanced, camera, transmit or preview controls.
     */
    private boolean playingRecording = false;
    private boolean previewEnabled = true;
    private boolean previewSelected = false;
    private boolean previewVisible = true;
    /**
     * When true, states 5, 6 and 11 disable preview, state 11 also disables transmit, and states 7
     * and 11 leave preview unselected.
     */
    private boolean previewForPropertiesDialog = false;
    private boolean snapshotEnabled = true;
    /**
     * Starts at 4, one of the states in which setState disables and deselects every control while
     * keeping preview visible.
     */
    private int state = 4;
    /**
     * Guards state, the control flags, the view and filmer arrays during rotation and resync, and
     * the stored display size.
     */
    private Object stateLock = new Object();
    private boolean transmitEnabled = true;
    private boolean transmitSelected = false;
    /**
     * Ten view slots, null until filled; waitSync skips null slots, but rotateActiveViews expects
     * the first countActiveViews() slots to be present with panes.
     */
    private ViewInf[] viewsInf = new ViewInf[10];
    /**
     * The default of 10 is overwritten from preferences each time sendMaximumFrameRate runs.
     */
    private int maximumFrameRate = 10;

    /**
     * Writes under the key formed by appending ".autoHide" to the prefix; static so callers can
     * store it given only a prefix and Preferences.
     */
    static void setPreferredCloseAutomatically(String prefix, Preferences preferences, boolean value)
    {
        preferences.setSetting(prefix + ".autoHide", value);
    }

    /**
     * Writes under prefix plus ".defaultMaxFrameRate", the same prefix that sendMaximumFrameRate
     * passes to getPreferredMaximumFrameRate.
     */
    static void setPreferredMaxFrameRate(String prefix, Preferences preferences, int value)
    {
        preferences.setSetting(prefix + ".defaultMaxFrameRate", value);
    }

    /**
     * Writes under prefix plus ".autoShow".
     */
    static void setPreferredOpenAutomatically(String prefix, Preferences preferences, boolean value)
    {
        preferences.setSetting(prefix + ".autoShow", value);
    }

    /**
     * Writes under prefix plus ".defaultDisplayFrameRate".
     */
    static void setPreferredShowFrameRate(String prefix, Preferences preferences, boolean value)
    {
        preferences.setSetting(prefix + ".defaultDisplayFrameRate", value);
    }

    /**
     * Rotate active views to the left or right. When the main view is reserved and
     * <CODE>forTypes</CODE> is true, the main view is left out of the rotation.
     *
     * @param side <CODE>'L'</CODE> to rotate to the left, any other value to rotate to
     * the right.
     *
     * @param forTypes <CODE>true</CODE> to keep a reserved main view out of the rotation.
     *
     * @return <CODE>true</CODE> if there were enough active views for rotation to be
     * attempted.
     */
    private boolean rotateActiveViews(char side, boolean forTypes)
    {
        // Entry to and exit from the stateLock section are reported to Debug for lock tracing.
        Debug.lockEnter(this, "rotateActiveViews", "stateLock", stateLock);
        synchronized(stateLock)
        {
            // With the main view reserved, slot 0 is excluded and the rotation covers slots 1 to
            // viewCnt-1.
            int firstViewIdx = (reservingMainView && forTypes) ? 1 : 0;
            // Active views are taken to occupy slots 0 to viewCnt-1 with no gaps.
            int viewCnt = countActiveViews();

            // Fewer than two views cannot be rotated: for example viewCnt 2 with firstViewIdx 1
            // leaves one view, so the method returns false without sending anything.
            if ((viewCnt - firstViewIdx) < 2)
                return false;

            // Holds the one view that is displaced during the shift, so its pane contents and
            // filmer address can be written into the slot at the other end.
            VideoDisplayPanel.VideoDisplayPanelInfo videoDisplayPanelInfo = new VideoDisplayPanel.VideoDisplayPanelInfo();
            if (side == 'L') // need to rotate views to the Left
            {
                // The first rotated slot is saved before its right neighbour overwrites it.
                videoDisplayPanelInfo.getViewDisplayPanelInfo(viewsInf[firstViewIdx].viewPane, viewsInf[firstViewIdx].filmerAddr);
                // Each view moves one slot left and the destination pane is cleared after the
                // copy; for example with firstViewIdx 0 and three views A, B, C the order becomes
                // B, C, A.
                for (int ii = firstViewIdx + 1; ii < viewCnt; ++ii)
                {
                    copyViewInf(viewsInf[ii - 1], viewsInf[ii], ii - 1);
                    viewsInf[ii - 1].clearViewPane();
                }
                // The saved view fills the last active slot, and setViewDisplayPanelInfo returns
                // the saved filmer address, which becomes that slot's filmerAddr.
                viewsInf[viewCnt - 1].filmerAddr = videoDisplayPanelInfo.setViewDisplayPanelInfo(viewsInf[viewCnt - 1].viewPane);
                viewsInf[viewCnt - 1].viewPane.setDisplayIndex(viewCnt - 1);
                viewsInf[viewCnt - 1].clearViewPane();
            }
            else // need to rotate views to the Right
            {
                // The last active slot is saved before its left neighbour overwrites it.
                videoDisplayPanelInfo.getViewDisplayPanelInfo(viewsInf[viewCnt - 1].viewPane, viewsInf[viewCnt - 1].filmerAddr);
                // Views move one slot right, walking downward so no slot is overwritten before
                // being copied; for example with firstViewIdx 1 and slots 1 to 3 holding B, C, D
                // the result is D, B, C.
                for (int kk = viewCnt - 1; kk > firstViewIdx; --kk)
                {
                    copyViewInf(viewsInf[kk], viewsInf[kk - 1], kk);
                    viewsInf[kk].clearViewPane();
                }
                // The saved last view wraps around into the first rotated slot, taking its filmer
                // address from the saved info.
                viewsInf[firstViewIdx].filmerAddr = videoDisplayPanelInfo.setViewDisplayPanelInfo(viewsInf[firstViewIdx].viewPane);
                viewsInf[firstViewIdx].viewPane.setDisplayIndex(firstViewIdx);
                viewsInf[firstViewIdx].clearViewPane();
            }

            // Tooltips are refreshed for every rotated slot; a reserved slot 0 keeps its tooltip.
            for (int ii = firstViewIdx; ii < viewCnt; ++ii)
                updateTooltips(ii);

            // report the main view's filmer with the select list opcode
            byte opCode = (followModeratorSelected) ? (byte) 21 : (byte) 20;
            // mainView is read after the shift, so the address sent is that of whichever filmer
            // now sits in the main view; mainView must be non-null.
            fireChannelData(opCode, mainView.filmerAddr);
        }
        Debug.lockLeave(this, "rotateActiveViews", "stateLock", stateLock);
        // Reached only when at least two views were rotated.
        return true;
    }

    /**
     * Send the preferred maximum frame rate to the server.
     */
    private void sendMaximumFrameRate()
    {
        // Re-reading the preference on every call means a changed setting takes effect the next
        // time this runs.
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);
        stateMessage("Firing VideoProtocol.FRAME_RATE(" + maximumFrameRate + ")");
        // The rate travels as a single byte: 10 becomes byte 10, while the cast keeps only the low
        // eight bits of larger values.
        byte[] values = { (byte) maximumFrameRate };
        // Opcode 19, logged as FRAME_RATE, with the whole one-byte array as payload.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 19, values, 0, values.length);
        fireChannelData(0, event, true, (byte) 1);
    } /* sendMaximumFrameRate() */

    /**
     * Send the maximum quality matching the current main view size.
     */
    private void sendMaximumQuality()
    {
        // Because mainViewSize starts at -1, no quality is sent until a size of 1 or more has been
        // stored.
        if (mainViewSize < 1)
            return; // don't know main view size yet, wait for it to be set

        // Sizes other than 1 and 3 keep setting 3; for example mainViewSize 2 gives setting 3,
        // which sends opcode 9, logged as QUALITY_MC.
        int qualitySetting = 3;
        switch (mainViewSize)
        {
            case 1:
                qualitySetting = 1;
                break;
            case 3:
                qualitySetting = 5;
                break;
            default:
                break;
        }

        // Each setting maps to one quality opcode: mainViewSize 1 gives setting 1 and opcode 5,
        // and mainViewSize 3 gives setting 5 and opcode 7.
        switch (qualitySetting)
        {
            case 1:
                stateMessage("Firing VideoProtocol.QUALITY_CC");
                fireChannelData((byte) 5);
                break;
            case 2:
                stateMessage("Firing VideoProtocol.QUALITY_MG");
                fireChannelData((byte) 10);
                break;
            case 3:
                stateMessage("Firing VideoProtocol.QUALITY_MC");
                fireChannelData((byte) 9);
                break;
            case 4:
                stateMessage("Firing VideoProtocol.QUALITY_FG");
                fireChannelData((byte) 8);
                break;
            case 5:
                stateMessage("Firing VideoProtocol.QUALITY_FC");
                fireChannelData((byte) 7);
                break;
            default:
                stateMessage("Firing VideoProtocol.QUALITY_CG");
                fireChannelData((byte) 6);
                break;
        }
    } /* sendMaximumQuality() */

    /**
     * Set the flag indicating whether or not a video data message is awaiting its
     * acknowledgement, and notify any threads waiting on the flag.
     */
    private void setAwaitingVideoDataAck(boolean awaiting)
    {
        Debug.lockEnter(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        synchronized(awaitingVideoDataAckLock)
        {
            // The write and notifyAll share the monitor, so a thread that checks the flag and then
            // waits on this lock cannot miss the change.
            awaitingVideoDataAck = awaiting;
            awaitingVideoDataAckLock.notifyAll();
        }
        Debug.lockLeave(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
    } /* setAwaitingVideoDataAck() */

    /**
     * Connect this bean to the specified client. Adds a property change listener for
     * the "chair" property, sets up content capture when data is being captured, and
     * registers the video permission when a permission delegate is present.
     *
     * @param theClient The <CODE>Client</CODE> with which to set up the connection.
     */
    public void setClient(Client theClient)
    {
        // The five-argument setClient receives a new VideoProtocol and this bean for three
        // listener roles, matching the listener interfaces this class implements.
        setClient
            (
                theClient,
                new VideoProtocol(false),
                this,
                this,
                this
            );

        // This bean's PropertyChangeListener role receives changes to the "chair" property.
        clients.addPropertyChangeListener("chair", this);
  
        // Setup runs only if the current contentCapture already reports that it is capturing; the
        // registered module then replaces the shared static field.
        if(contentCapture.isCapturingData())
        {
            // add content capturing
            contentCapture = contentCapture.registerImageModule
                    (
                            "Video", "Video", mainView.viewPane,
                            i18n.getIcon("VideoBean.thinClientIcon"),
                            (byte) 3,
                            (byte) 70
                    );
    
            // These calls go to the object returned by registerImageModule, since the field was
            // just reassigned.
            contentCapture.setFeedVisible(false);
            contentCapture.setConditionData(new byte[]{ 0, 1 });
        }

        // A new VideoAnnotationProvider is added, keyed by byte 0, each time setClient runs.
        clients.addPropertyChangeListener((byte) 0, new VideoAnnotationProvider());

        if (videoPermissionDelegate != null)
        {
        	videoPermissionDelegate.setClientProvider(this.clientProvider);
        	videoPermissionDelegate.setSession(this.session);
            // The permission is named "VideoPermission", scoped to participants and backed by the
            // delegate; session must be non-null to register it.
            CRPermissionFactory
                permissionFactory = new CRPermissionFactory
                (
                    "VideoPermission",
                    "VideoPermission",
                    CRPermissionScope.PARTICIPANT,
                    videoPermissionDelegate
                );
            session.registerPermission(permissionFactory);
            // The delegate listens both for its own property and for that property's default
            // value, each keyed by byte 0.
            clients.addPropertyChangeListener(videoPermissionDelegate.getPropertyName(), (byte) 0, videoPermissionDelegate);
            clients.addDefaultPropertyChangeListener(videoPermissionDelegate.getPropertyName(), (byte) 0, videoPermissionDelegate);
        }
    }

    /**
     * Remember the <CODE>VideoModule</CODE> with which this <CODE>VideoBean</CODE> is
     * associated.
     *
     * @param module The <CODE>VideoModule</CODE> with which this
     * <CODE>VideoBean</CODE> is associated, or <CODE>null</CODE> if it is not associated
     * with any module.
     */
    public void setModule(VideoModule module)
    {
        // When module is null, prefix keeps its previous value, so clearing the module leaves the
        // old preference prefix in place.
        this.module = module;
        if(module != null)
            prefix = module.getPrefix();
    }

    /**
     * Set the muted state of this bean.
     *
     * @param muted <CODE>true</CODE> to mute, <CODE>false</CODE> to unmute.
     */
    public void setMuted(boolean muted)
    {
        // Repeating the current value does nothing, so waitSync runs only when mute changes from
        // off to on; unmuting does not resync.
        if(muted == isMuted)
            return;

        // The resync completes before isMuted becomes true, so panes are already cleared and
        // filmers marked as awaiting a frame when the flag is seen as set.
        if(muted)
            waitSync();

        this.isMuted = muted;
    }

    /**
     * Mark every filmer as awaiting frame sync, discard partly assembled frames and
     * clear all view panes.
     */
    private void waitSync()
    {
        synchronized(stateLock)
        {
            // Every filmer slot is dereferenced without a null check, so all nine must be
            // populated.
            for(int ii = 0; ii < filmersInf.length; ++ii)
            {
                FilmerInf filmerInf = filmersInf[ii];
                filmerInf.awaitingFrameSync = true;
                // A length of 0 discards the bytes assembled so far while keeping the buffer
                // itself.
                filmerInf.encodingInLen = 0;
                filmerInf.encodingStarted = true;
            }
            for(int ii = 0; ii < viewsInf.length; ++ii)
            {
                ViewInf viewInf = viewsInf[ii];
                // Null view slots are skipped, unlike filmer slots.
                if(viewInf != null)
                    viewInf.clearViewPane();
            }
        }
    }

    /**
     * Set the "seeking" state of this bean. Entering the seeking state resynchronizes
     * the incoming frames in the same way as muting does.
     *
     * @param seeking <CODE>true</CODE> for seeking, <CODE>false</CODE> for non-seeking.
     */
    public void setSeeking(boolean seeking)
    {
        // Follows the same rules as setMuted: only a change to true triggers waitSync, and leaving
        // seeking does not resync.
        if(seeking == isSeeking)
            return;

        if(seeking)
            waitSync();

        this.isSeeking = seeking;
    }

    /**
     * Change the state and update the module's controls to match the new state.
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        synchronized(stateLock)
        {
            // The transition is logged before state changes, so getStateName is called with both
            // the old and new values.
            stateMessage(getStateName(state) + " -> " + getStateName(newState));
            state = newState;
            // Only slot 0's tooltip is refreshed on a state change.
            updateTooltips(0);

            // Old values are captured so only changed flags reach the module, and the new values
            // start equal to them, so an unhandled state leaves every control as it was.
            boolean oldAdvancedEnabled = advancedEnabled;
            boolean oldDeviceEnabled = deviceEnabled;
            boolean oldSnapshotEnabled = snapshotEnabled;
            boolean oldTransmitEnabled = transmitEnabled;
            boolean oldTransmitSelected = transmitSelected;
            boolean oldPreviewEnabled = previewEnabled;
            boolean oldPreviewSelected = previewSelected;
            boolean oldPreviewVisible = previewVisible;

            boolean newAdvancedEnabled = oldAdvancedEnabled;
            boolean newDeviceEnabled = oldDeviceEnabled;
            boolean newSnapshotEnabled = oldSnapshotEnabled;
            boolean newTransmitEnabled = oldTransmitEnabled;
            boolean newTransmitSelected = oldTransmitSelected;
            boolean newPreviewEnabled = oldPreviewEnabled;
            boolean newPreviewSelected = oldPreviewSelected;
            boolean newPreviewVisible = oldPreviewVisible;

            // States 1, 2 and 8 keep transmit selected with every control disabled, while states
            // 4, 9, 10, 12, 13 and 14 disable and deselect everything; states 3, 5, 6, 7, 11 and
            // 15 depend on runtime flags.
            switch(state)
            {
                case 1:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = true;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 2:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = true;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 3:
                {
                    // For example, with video acquirable, filming allowed, no pending floor
                    // release and no recording playing, state 3 enables transmit, camera selection
                    // and preview; advanced also needs mayHavePropsDialog.
                    newAdvancedEnabled = canAcquireVideo() && !playingRecording && mayHavePropsDialog;
                    newDeviceEnabled = canAcquireVideo() && !playingRecording;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = filmingAllowed && canAcquireVideo() && !awaitingFloorRelease && !playingRecording;
                    newTransmitSelected = false;
                    newPreviewEnabled = !playingRecording && canAcquireVideo();
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 4:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 5:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    // States 5 and 6 set identical flags: transmit stays selected, preview is
                    // hidden, and snapshot depends on snapshotAPI.
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    newTransmitEnabled = !playingRecording && canAcquireVideo();
                    newTransmitSelected = true;
                    newPreviewEnabled = !playingRecording && canAcquireVideo() && !previewForPropertiesDialog;
                    newPreviewSelected = false;
                    newPreviewVisible = false;
                    break;
                }
                case 6:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    newTransmitEnabled = !playingRecording && canAcquireVideo();
                    newTransmitSelected = true;
                    newPreviewEnabled = !playingRecording && canAcquireVideo() && !previewForPropertiesDialog;
                    newPreviewSelected = false;
                    newPreviewVisible = false;
                    break;
                }
                case 7:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    // In state 7 only preview selection varies, following
                    // previewForPropertiesDialog.
                    newPreviewSelected = !previewForPropertiesDialog;
                    newPreviewVisible = true;
                    break;
                }
                case 8:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = true;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 9:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 10:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 11:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    // Adds the floorIsFull and previewForPropertiesDialog checks to the state 3
                    // transmit conditions.
                    newTransmitEnabled = !previewForPropertiesDialog && filmingAllowed && canAcquireVideo() && !awaitingFloorRelease && !playingRecording && !floorIsFull();
                    newTransmitSelected = false;
                    newPreviewEnabled = !playingRecording && canAcquireVideo() && !previewForPropertiesDialog;
                    newPreviewSelected = !previewForPropertiesDialog;
                    newPreviewVisible = true;
                    break;
                }
                case 12:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 13:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 14:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                case 15:
                {
                    // Like state 3, but snapshot comes from snapshotAPI, transmit checks
                    // floorIsFull, and awaitingFloorRelease is ignored.
                    newAdvancedEnabled = canAcquireVideo() && !playingRecording && mayHavePropsDialog;
                    newDeviceEnabled = canAcquireVideo() && !playingRecording;
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    newTransmitEnabled = filmingAllowed && !playingRecording && canAcquireVideo() && !floorIsFull();
                    newTransmitSelected = false;
                    newPreviewEnabled = !playingRecording && canAcquireVideo();
                    newPreviewSelected = false;
                    newPreviewVisible = true;
                    break;
                }
                default:
                {
                    String errorMessage = "No code for state " + state;
                    // An unhandled state is logged as an exception without being thrown; because
                    // the new flags still equal the old ones, no module call follows.
                    LogSupport.exception(this, "setState", new RuntimeException(errorMessage), false);
                    break;
                }
            }

            advancedEnabled = newAdvancedEnabled;
            deviceEnabled = newDeviceEnabled;
            snapshotEnabled = newSnapshotEnabled;
            transmitEnabled = newTransmitEnabled;
            transmitSelected = newTransmitSelected;
            previewEnabled = newPreviewEnabled;
            previewSelected = newPreviewSelected;
            previewVisible = newPreviewVisible;

            // Each module setter is called only for a flag that changed, so repeating a state
            // makes no module calls; module must be non-null whenever any flag changes.
            if(newAdvancedEnabled != oldAdvancedEnabled)
                module.setAdvancedEnabled(newAdvancedEnabled);
            if(newDeviceEnabled != oldDeviceEnabled)
                module.setSelectCameraEnabled(newDeviceEnabled);
            if(newSnapshotEnabled != oldSnapshotEnabled)
                module.setPublishToWhiteboardEnabled(newSnapshotEnabled);
            if(newTransmitEnabled != oldTransmitEnabled)
                module.setTransmitEnabled(newTransmitEnabled);
            if(newTransmitSelected != oldTransmitSelected)
                module.setTransmit(newTransmitSelected);
            if(newPreviewEnabled != oldPreviewEnabled)
                module.setPreviewEnabled(newPreviewEnabled);
            if(newPreviewSelected != oldPreviewSelected)
                module.setPreview(newPreviewSelected);
            if(newPreviewVisible != oldPreviewVisible)
                module.setPreviewVisible(newPreviewVisible);
        }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /**
     * Set the size of the video images and lay out the window once the size is valid.
     *
     * @param videoSize The video image area. Must not be null.
     */
    private void setVideoDisplaySize(Dimension videoSize)
    {
        synchronized(stateLock)
        {
            // Adding 0.5 and truncating rounds non-negative sizes to the nearest pixel: 159.6
            // becomes 160 and 159.4 becomes 159.
            displayWidth = (int) (videoSize.getWidth() + 0.5);
            displayHeight = (int) (videoSize.getHeight() + 0.5);
        }

        // A zero dimension, for example 0 by 120, still stores the size but leaves
        // displaySizeValid unchanged and skips layoutWindow.
        if((displayWidth > 0) && (displayHeight > 0))
        {
            displaySizeValid = true;
            layoutWindow();
        }
    }
} /* VideoBean */
