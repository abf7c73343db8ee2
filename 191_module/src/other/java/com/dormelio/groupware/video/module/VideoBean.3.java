package com.dormelio.groupware.video.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The video ApplicationBean implementation.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video
        implements ChannelDataListener, ChannelListener,
        ImageAcceptAccessibleListener, PropertyChangeListener,
        ReceiveListener {
    /** the bean's prefix used for making preference keys */
    private String prefix = null;
    /** our application's preferences object */
    private Preferences preferences;
    /** The parent frame provider */
    private DialogParentProvider dialogParentProvider;
    /** the ImageAccept API */
    private ImageAcceptAPI snapshotAPI = null;
    /** true if video always follows the moderator focus, from network */
    private boolean followModeratorFromNetwork;
    /** the session whose participants are counted */
    private CRSession session;
    /** This class holds information about each live view. */
    class ViewInf {
        /**
         * -32767 marks a view with no filmer, the same value myAddr and lastSpeaker start with.
         */
        short filmerAddr = -32767;
        VideoDisplayPanel viewPane = null;
        JPanel viewPanel = null;

        void clearViewPane() {
            synchronized (VideoBean.this.receiveVideoDataLock) {
                viewPane.clear();
            }
        }
    }

    /** Height of capture frame */
    private volatile int captureHeight;

    /** Width of capture frame */
    private volatile int captureWidth;

    /** the capture resolution */
    private volatile int captureRes;

    /** true iff muted */
    private volatile boolean isMuted = false;

    /** true iff we have reserved the main view for self */
    private volatile boolean reservingMainView = false;

    /** true iff the client is suspended */
    private volatile boolean suspended = false;

    /** The height of the displayed window */
    private int displayHeight = 120;

    /** The width of the displayed window */
    private int displayWidth = 160;

    /** true iff displayHeight and displayWidth are valid */
    private boolean displaySizeValid = false;

    /** information about local filmersInf watching our local stream */
    private FilmerInf[] filmersInf = new FilmerInf[9];

    /** true iff followModeratorFocus is selected by the video menu */
    private boolean followModeratorSelected = false;

    /** our main view info (the one furthest to the left/top) */
    private ViewInf mainView = null;

    /** the main view size (1, 2 or 3) */
    private int mainViewSize = -1;

    /** the video module */
    private VideoModule module = null;

    /** our address in the video channel */
    private short myAddr = -32767;

    /** true iff we're in the middle of playing a recording */
    private boolean playingRecording = false;

    /** our preference change listener */
    private PropertyChangeListener preferenceChangeListener;

    /** true iff the maximum quality control is published */
    private boolean qualityVisible = true;

    /** the receive queue */
    private ReceiveQueue recvQ = null;

    /** true iff our snapshotAPI is enabled */
    private boolean snapshotEnabled = true;

    /** our current video state */
    private int state = 4;

    /** the mutex for our video state and size */
    private Object stateLock = new Object();

    /** provides video support */
    private VideoSupport videoSupport = null;

    /** an array of views, each of which holds info about a remote video */
    private ViewInf[] viewsInf = new ViewInf[10];

    /**
     * the layout used for viewsPanel (we must keep a reference so we can reset
     * the layout constraints without reinitializing the whole thing)
     */
    private GridBagLayout viewsLayout = new GridBagLayout();

    /** the panel that displays the video views */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    // last speaking user when lone wolf scenario happens

    private short lastSpeaker = -32767;

    // true if it is the golden rule to disconnect the video source whenever the
    // videoframe closes
    private boolean disconnectOnClose = false;

    // the transmit video resolution
    private int transmitSize;

    // the transmit encoding mode enum
    private int encodingMode = 1;

    /** converts encoding modes to frame widths */
    private int getFrameWidth(int encodingMode, int classicRes) {
        // Mode 1 takes its width from the classic resolution, and modes 2 to 5 have fixed widths.
        // Any other mode throws.
        switch (encodingMode) {
            case 1:
                return VideoFrame.getWidth(classicRes);
            case 2:
                return 80;
            case 3:
                return 160;
            case 4:
                return 320;
            case 5:
                return 640;
            default:
                throw new IllegalArgumentException("Invalid encodingMode: "
                        + encodingMode);
        }
    }

    /**
     * Retrieve the user friendly name of the specified state.
     *
     * @param state the state to return the name of.
     * @return the user friendly name.
     */
    private String getStateName(int state) {
        // States outside decodeState are shown as "State #n" rather than throwing.
        return ((state < 0) || (state >= decodeState.length)) ? "State #"
                + state : decodeState[state];
    }

    /**
     * Retrieves the window handle of the dialog parent window.
     *
     * @return the window handle, or null if there is no dialog parent.
     */
    public Long getVWHandle() {
        Frame dialogParent = dialogParentProvider.getDialogParent();

        // Returns null when there is no dialog parent.
        return (dialogParent != null)
                ? (Long) GuiUtils.getWindowHandle(dialogParent) : null;
    }

    /**
     * return the view index that contains the specified filmerInf address, else
     * -1 if it does not have a view
     *
     * @param filmerAddr the filmerInf address
     */
    private int getViewIndex(short filmerAddr) {
        for (int i = 0; i < viewsInf.length; i++) {
            // Returns the first matching slot. Every viewsInf slot must be non-null.
            if (viewsInf[i].filmerAddr == filmerAddr) {
                return i;
            }
        }
        return -1;
    }

    /** Returns true iff muted */
    public boolean isMuted() {
        return isMuted;
    }

    /** returns a string describing the given main view size */
    private String mainViewSizeString(int mainViewSize) {
        return (mainViewSize == 1)
                ? "80 x 60"
                : ((mainViewSize == 2)
                ? "160 x 120"
                : ((mainViewSize == 3)
                ? "320 x 240" : "undefined"));
    }

    /**
     * lay out the thumbnails to fill the current rectangle reconfigure each
     * thumbnail to display at the same time
     */
    private void layoutWindow() {
        int width;
        int height;

        // Swing components may only be touched on the event thread. Calls from other threads
        // re-post this method there and return at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingRunnerSupport.invokeLater(new Runnable() {
                @Override
                public void run() {
                    layoutWindow();
                }
            });
            return;
        }

        // calculate the sizes
        synchronized (stateLock) {
            width = displayWidth;
            height = displayHeight;
        }

        // An empty layout is laid out as if the main view were present, so the sizes below never
        // divide by zero rows.
        int paneCnt = countActiveViews();

        if (paneCnt < 1) {
            paneCnt = 1;
        }

        // rows of thumbnails, five per row
        int thumbRows = ((paneCnt - 1) + 5 -
                1) / 5;
        // The main view is clamped between 80 x 60 and 1280 x 960 before its thumbnail rows are
        // added.
        int mainMinWidth = 80;
        int mainMinHeight = 60;
        int mainMaxWidth = 1280;
        int mainMaxHeight = 960;

        if (width < mainMinWidth) {
            width = mainMinWidth;
        }

        // Clamp the height to fit the smallest main view plus its thumbnail rows. Each row is a
        // fifth of the main height, plus one pixel per row for the inset strip. With thumbRows 2
        // the floor is 60 + 24 + 2 = 86.
        if (height <
                mainMinHeight +
                        mainMinHeight * thumbRows / 5 +
                        (thumbRows)) {
            height =
                    mainMinHeight +
                            mainMinHeight * thumbRows / 5 +
                            (thumbRows);
        }

        if (width > mainMaxWidth) {
            width = mainMaxWidth;
        }

        if (height >
                mainMaxHeight +
                        mainMaxHeight * thumbRows / 5 +
                        (thumbRows)) {
            height =
                    mainMaxHeight +
                            mainMaxHeight * thumbRows / 5 +
                            (thumbRows);
        }

        // Pad for strips between rows.
        // width reserved for main panel
        int mainViewWidth = width;
        // height reserved for main panel
        int mainViewHeight =
                (height -
                        (thumbRows)) *
                        5 /
                        (5 + thumbRows);

        // Try fitting by width, otherwise fit by height
        // calculate dimension of main video pane
        if (mainViewWidth * 3 / 4 >
                mainViewHeight) {
            // fit by height
            mainViewWidth =
                    mainViewHeight * 4 / 3;
            mainViewHeight =
                    mainViewWidth * 3 / 4;
        } else {
            // fit by width
            mainViewHeight =
                    mainViewWidth * 3 / 4;
            mainViewWidth =
                    mainViewHeight * 4 / 3;
        }

        // calculate dimension of remaining video panes
        int
                thumbnailInterstitialCount = (paneCnt - 1);
        // Five thumbnails per row means at most four one-pixel gaps across. With 7 panes the count
        // is capped from 6 to 4, and the thumbnails are (112 - 4) / 5 = 21 by (84 - 2) / 5 = 16.
        if (thumbnailInterstitialCount > 4) {
            thumbnailInterstitialCount = 4;
        }
        int thumbnailWidth =
                (mainViewWidth -
                        thumbnailInterstitialCount) /
                        5;
        int thumbnailHeight =
                (mainViewHeight -
                        thumbRows) /
                        5;

        // Next, calculate the various main video view size, and the quality for
        // publishing
        int oldMainViewSize = mainViewSize;
        // mainViewSize starts at -1, so the first layout always differs and always sends a quality
        // request. Mode 1 uses size 3 unless the main view is 80 pixels wide or less, then size 2.
        int newMainViewSize = oldMainViewSize;
        if (encodingMode == 3) {
            newMainViewSize = 1;
        } else if (encodingMode == 4) {
            newMainViewSize = 2;
        } else if (encodingMode == 5) {
            newMainViewSize = 3;
        } else if (encodingMode == 1) {
            final int coarseWidth = 80;
            newMainViewSize = 3;
            if (mainViewWidth <= coarseWidth) {
                newMainViewSize = 2;
            }
        }
        mainViewSize = newMainViewSize;
        if (newMainViewSize != oldMainViewSize) {
            // we need a request quality message
            sendMaximumQuality();
        }

        // and also fix up the visibility of the max quality button
        boolean oldQualityVisible = qualityVisible;
        boolean newQualityVisible = oldQualityVisible;
        // The quality control is published only for encoding mode 1. The module is told only when
        // visibility changes.
        newQualityVisible =
                (encodingMode == 1);
        qualityVisible = newQualityVisible;
        if (newQualityVisible != oldQualityVisible) {
            module.setMaximumQualityPublished(newQualityVisible);
        }

        GridBagConstraints gbc = new GridBagConstraints();

        viewsPanel.removeAll();

        // Set up a zero-height spacer strip between rows to control thumbnail
        // placements
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        // The 9 struts give the grid half-thumbnail-wide columns, and each thumbnail spans 2 of
        // them. The first strut also takes this shim, which centres the five-wide block under the
        // main view: 112 / 2 - 10 * 5 = 6.
        int firstStrutShim =
                (mainViewWidth / 2) -
                        ((thumbnailWidth / 2) * 5);
        for (int i = 0; i < 9; ++i) {
            Component strut;

            if (i == 0) {
                strut =
                        Box.createHorizontalStrut((thumbnailWidth / 2) + firstStrutShim);
            } else {
                strut = Box.createHorizontalStrut(thumbnailWidth / 2);
            }

            viewsLayout.setConstraints(strut, gbc);
            viewsPanel.add(strut);
            ++gbc.gridx;
        }

        ViewInf viewInf;
        //
        // Set up the main video pane.
        //
        viewInf = mainView;
        // mainView must be set before any layout, since it is used without a null check.
        viewInf.viewPane.setPanelSize(mainViewWidth, mainViewHeight,
                displaySizeValid);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 10;
        gbc.gridheight = 1;

        viewsPanel.add(viewInf.viewPanel, gbc);

        // 2nd+ rows of thumbnails follow in a block, 1 pixel along and down
        // bottom+right corner for grid separation.

        // Special case when the last row doesn't fill
        gbc.insets = new Insets(1, 0, 0, 1);
        int
                lastRow = (paneCnt - 1) / 5;
        // Empty thumbnail slots in the last row. Each slot is two columns wide, so shifting the
        // row's first thumbnail right by this many columns centres the row. With 6 thumbnails, row
        // 1 holds one and is shifted 4 columns.
        int
                holesInLastRow =
                (lastRow + 1) * 5 - (paneCnt - 1);

        // the smaller contained video views
        for (int
             i = 1;
             i < paneCnt; i++) {
            viewInf = viewsInf[i];
            viewInf.viewPane.setPanelSize(thumbnailWidth,
                    thumbnailHeight, displaySizeValid);

            // Thumbnail indexes start at 1, so i % 5 == 1 marks the first thumbnail of each row.
            // For example, i = 1, 6 and 11 each start a new row.
            if (i % 5 == 1) {
                gbc.gridx = 0;
                gbc.gridy += gbc.gridheight;

                // Last row is short, so the first one needs to be shifted in a
                // space on this row

                int row = (i - 1) / 5;
                if (row == lastRow) {
                    gbc.gridx += holesInLastRow;
                }
            } else {
                gbc.gridx += gbc.gridwidth;
            }

            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            viewsLayout.setConstraints(viewInf.viewPanel, gbc);
            viewsPanel.add(viewInf.viewPanel);
        }

        viewsPanel.setBackground(Color.black);
        viewsPanel.revalidate();

        mainView.viewPane.repaint();

        // The bean holds only viewsPanel, which is re-added after clearing so it is never added
        // twice.
        removeAll();
        add(viewsPanel, new GridBagConstraints());
    }

    /** Initialize video support. */
    public void videoInit() {
        try {
            if (videoSupport != null) {
                videoSupport.setBean(this);
            }
        } catch (Throwable t) {
            LogSupport.exception(this, "videoInit", t, false);
        }
    }

    /** De-initialize video support. */
    public void videoDeinit() {
    }


    /**
     * Load this application's preferences.
     *
     * @param prefix the preferences prefix to use for the keys of all
     *        preference settings managed by this application
     * @param preferences the application's preferences
     */
    public void loadPreferences(String prefix, Preferences preferences) {
        this.prefix = prefix;
        this.preferences = preferences;
        loadPreferenceCamera(prefix, preferences);
        loadPreferenceDisplayUserName(prefix, preferences);
        loadPreferenceDisconnectOnClose(prefix, preferences);
        loadPreferenceTransmitSize(prefix, preferences);
        loadPreferenceDisplayTransmitSize(prefix, preferences);
        loadPreferenceMaximumFrameRate(prefix, preferences);
        loadPreferenceDisplayFrameRate(prefix, preferences);
        // the capture resolution follows the transmit size
        captureRes = transmitSize;
        // The capture resolution is never below 1, and the capture width and height are derived
        // from it after clamping.
        if (captureRes < 1) {
            captureRes = 1;
        }

        captureWidth = VideoFrame.getWidth(captureRes);
        captureHeight = VideoFrame.getHeight(captureRes);

        // These debug flags are only ever switched on when loading. A false setting leaves a flag
        // as it already is.
        if (preferences.getBooleanSetting(prefix + ".adjustDeltaFilter", false)) {
            VideoDebug.ADJUST_DELTA_FILTER.setEnabled(true);
        }
        if (preferences.getBooleanSetting(prefix + ".logStats", false)) {
            VideoDebug.LOG_STATS.setEnabled(true);
        }
        if (preferences.getBooleanSetting(prefix + ".testPattern", false)) {
            VideoDebug.TEST_PATTERN.setEnabled(true);
        }
        if (preferences.getBooleanSetting(prefix + ".useAverageFilter", false)) {
            VideoDebug.USE_AVERAGE_FILTER.setEnabled(true);
        }
        if (preferences.getBooleanSetting(prefix + ".useDeltaFilter", false)) {
            VideoDebug.USE_DELTA_FILTER.setEnabled(true);
        }

        if (videoSupport != null) {
            videoSupport.loadPreferences(prefix, preferences);
        }
    }


    /**
     * Applies this application's preferences.
     *
     * @param prefix the preferences prefix to use for the keys of all
     *        preference settings managed by this application
     * @param preferences the application's preferences
     */
    public void applyPreferences(String prefix, Preferences preferences) {
        restartCamera(true);
        updateTooltips(0);
        // Quality is derived from the transmit size as 2n + 1, so transmit size 2 gives 5.
        int q = (transmitSize << 1) + 1;
        setVideoQuality(q);
        restartCamera(disconnectOnClose());
        sendMaximumFrameRate();
    }

    /**
     * Save this application's preferences.
     *
     * @param prefix the preferences prefix to use for the keys of all
     *        preference settings managed by this application
     * @param preferences the application's preferences
     */
    public void savePreferences(String prefix, Preferences preferences) {
        // Settings changed during playback are never saved.
        if (playingRecording) {
            return; // don't let recording settings be saved
        }

        savePreferenceCamera(prefix, preferences);
        savePreferenceDisplayUserName(prefix, preferences);
        savePreferenceDisconnectOnClose(prefix, preferences);
        savePreferenceTransmitSize(prefix, preferences);
        savePreferenceDisplayTransmitSize(prefix, preferences);
        savePreferenceMaximumFrameRate(prefix, preferences);
        savePreferenceDisplayFrameRate(prefix, preferences);

        preferences.setSetting(prefix + ".adjustDeltaFilter",
                VideoDebug.ADJUST_DELTA_FILTER.isEnabled());
        preferences.setSetting(prefix + ".logStats", VideoDebug.LOG_STATS.isEnabled());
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

    /** Install preference change listeners. */
    public void installPreferenceListeners() {
        // Registration uses the prefix and preferences held in the fields, not the loadPreferences
        // arguments. Nothing is registered while preferences is null.
        if (this.preferences == null) {
            return;
        }

        // Instantiate our bean-specific preference change listener

        this.preferenceChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        };

        // Register our bean-specific preference change listener for
        // each preference setting that we're interested in listening for

        this.preferences.addSettingChangeListener(this.prefix +
                ".defaultCamera", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".displayUserName", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".disconnectOnClose", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".transmitSize", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".displayTransmitSize", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".defaultMaxFrameRate", this.preferenceChangeListener);
        this.preferences.addSettingChangeListener(this.prefix +
                ".defaultDisplayFrameRate", this.preferenceChangeListener);
    }

    /** Remove bean-specific preference change listeners. */
    public void removePreferenceListeners() {
        // Removal needs the same listener instance that was installed, which is why it is kept in
        // a field.
        if (this.preferences == null) {
            return;
        }

        // Remove our bean-specific preference change listener from
        // each preference setting that we're interested in listening to

        this.preferences.removeSettingChangeListener(this.prefix +
                ".defaultCamera", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".displayUserName", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".disconnectOnClose", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".transmitSize", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".displayTransmitSize", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".defaultMaxFrameRate", this.preferenceChangeListener);
        this.preferences.removeSettingChangeListener(this.prefix +
                ".defaultDisplayFrameRate", this.preferenceChangeListener);
    }

    /**
     * Property change listener for preferences changes. This only applies to
     * our bean-specific preferences.
     */
    private void preferenceChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // Settings are matched by key suffix. ".transmitSize" does not match
        // ".displayTransmitSize" because of the case of the T.
        if (prop.endsWith(".defaultCamera")) {
            loadPreferenceCamera(prefix, preferences);
            restartCamera(true);
        } else if (prop.endsWith(".displayUserName")) {
            loadPreferenceDisplayUserName(prefix, preferences);
            updateTooltips(0);
        } else if (prop.endsWith(".disconnectOnClose")) {
            loadPreferenceDisconnectOnClose(prefix, preferences);
        } else if (prop.endsWith(".transmitSize")) {
            loadPreferenceTransmitSize(prefix, preferences);
            int q = (transmitSize << 1) + 1;
            setVideoQuality(q);
        } else if (prop.endsWith(".displayTransmitSize")) {
            loadPreferenceDisplayTransmitSize(prefix, preferences);
        } else if (prop.endsWith(".defaultMaxFrameRate")) {
            loadPreferenceMaximumFrameRate(prefix, preferences);
            restartCamera(disconnectOnClose());
            sendMaximumFrameRate();
        } else if (prop.endsWith(".defaultDisplayFrameRate")) {
            loadPreferenceDisplayFrameRate(prefix, preferences);
        }
    }

    /**
     * move the video stream for 'filmerAddr' into the main view
     *
     * @param filmerAddr the filmerInf address
     * @param tellService true iff we should notify the video service
     * @return true iff successful
     */
    private boolean moveFilmerToMainView(final short filmerAddr,
                                         final boolean tellService) {
        Debug.lockEnter(this, "moveFilmerToMainView", "stateLock", stateLock); //$NON-NLS-1$ //$NON-NLS-2$
        // Lock order here is stateLock, then receiveVideoDataLock taken inside clearViewPane.
        // Other code taking both must keep this order.
        synchronized (stateLock) {
            int oldViewIdx = getViewIndex(filmerAddr);
            // -1 means the filmer has no view, and 0 means it already holds the main view. Either
            // way nothing is swapped and false is returned. The lockLeave is repeated here so the
            // Debug enter and leave calls stay paired on the early return.
            if (oldViewIdx < 1) {
                Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", //$NON-NLS-1$ //$NON-NLS-2$
                        stateLock);
                return false;
            }

            // old goes to 0, and 0 to old...
            ViewInf oldViewInf = viewsInf[oldViewIdx];
            int newViewIdx = 0;

            // While the main view is reserved for self, slot 0 stays put and the filmer goes to
            // slot 1 instead.
            if (reservingMainView) {
                newViewIdx = 1;
            }

            ViewInf newViewInf = viewsInf[newViewIdx];

            swapViewInfs(oldViewInf, newViewInf, oldViewIdx, newViewIdx);
            newViewInf.clearViewPane();
            oldViewInf.clearViewPane();
            updateTooltips(newViewIdx);
            updateTooltips(oldViewIdx);

            if (tellService) {
                // Command 21 is sent when follow-moderator is selected, otherwise 20. Incoming
                // command 20 calls this with tellService false, so a received move is never echoed
                // back.
                byte cmd = (followModeratorSelected) ? (byte) 21
                        : (byte) 20;

                fireChannelData(cmd, filmerAddr);
            } // if tellService
        } // synchronized
        Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", stateLock); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
    }

    /**
     * This method is called whenever this bean's or any ancestor components
     * access status changes. Checks to see if our access in the Snapshot ACL
     * has changed.
     */
    public void onAccessChange() {
        boolean oldSnapshotEnabled = snapshotEnabled;
        boolean newSnapshotEnabled = false;

        try {
            // Snapshots are enabled only with the API present, access right 8, and a state of 11,
            // 15, 6 or 5.
            if ((snapshotAPI != null) && snapshotAPI.isAccessible(8)
                    && ((state == 11) ||
                        (state == 15) ||
                        (state == 6) ||
                        (state == 5))) {
                newSnapshotEnabled = true;
            }
        } catch (Exception ex) {
            // The return does not skip the finally block, so a failed access check still stores
            // false and publishes the change.
            newSnapshotEnabled = false;
            return;
        } finally {
            this.snapshotEnabled = newSnapshotEnabled;

            if (oldSnapshotEnabled != newSnapshotEnabled) {
                module.setPublishToWhiteboardEnabled(newSnapshotEnabled);
            }
        }
    }

    private int countVisibleParticipants() {
        int visibleParticipants = 0;
        Iterator<CRParticipant> itr = session.getParticipantIterator();
        while (itr.hasNext()) {
            CRParticipant p = itr.next();
            if (p.isVisible()) {
                visibleParticipants++;
            }
        }
        return visibleParticipants;
    }

    /**
     * This method is invoked by the controller when a client has joined the
     * room.
     *
     * @param event an add-client event
     */
    @Override
    public void onAddClient(ClientEvent event) {
        if (!event.isMe()) {
            int visibleParticipants = countVisibleParticipants();
            // Avatar views are cleared only when a join by someone else brings the visible count
            // to exactly 3.
            switch (visibleParticipants) {
                case 3:
                    // Remove the avatar views, they can't clean up by
                    // themselves until some other user shows up
                    Debug.lockEnter(this, "onAddClient", "stateLock", stateLock); //$NON-NLS-1$ //$NON-NLS-2$
                    synchronized (stateLock) {
                        for (int i = 0; i < viewsInf.length; i++) {
                            ViewInf viewInf = viewsInf[i];
                            if (viewInf.viewPane.getDisplayMode() == VideoDisplayPanel.DisplayMode.AVATAR) {
                                removeSpeaker(viewInf.filmerAddr);
                            }
                        }

                        // Now, forget the last speaker
                        lastSpeaker = -32767;
                        break;
                    }
                default:
                    break;
            }
        } // if !addclient user is me
    }

    /**
     * This method is invoked by the controller when a client has left the room.
     *
     * @param event a remove-client event
     */
    @Override
    public void onRemoveClient(ClientEvent event) {
    }

    /**
     * This method is invoked by the controller when a Channel message is
     * received from the server; the event is handed to the receive queue.
     *
     * @param event a Channel message event from the server.
     */
    public void onChannelData(ChannelDataEvent event) {
        // queue the video data to be recv'd by the ReceiveThread
        if (recvQ == null) {
            // With no receive queue the event is logged and dropped.
            LogSupport.error(this, "onChannelData", "No receive queue"); //$NON-NLS-2$
        } else {
            recvQ.queueEvent(event);
        }
    }

    /**
     * Receive data from the Jinx library
     *
     * @param event the data to receive
     */
    public void onReceive(final ChannelDataEvent event) {
        short who;
        // Stats for our own stream map to states 5 and 7, and stats for anyone else's to 6 and 8.
        int command = event.getCommand() & 255;

        // The command is masked to 0..255. Values below 32 are control messages, and all others
        // are video data.
        if (command < 32) {
            byte[] contents = null;

            switch (command) {
                case 3:
                case 4:
                    // is it my stream's stats
                    contents = event.getContents();
                    // Contents start with a big-endian 16-bit address: signed high byte times 256
                    // plus the unsigned low byte. Bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
                    // Contents shorter than 2 bytes throw.
                    who = (short) ((contents[0] * 256) + (contents[1] & 255));
                    if (who == myAddr) {
                        if (command == 3) {
                            updateState(5, contents);
                        } else {
                            updateState(7, contents);
                        }
                    } else {
                        if (command == 3) {
                            updateState(6, contents);
                        } else {
                            updateState(8, contents);
                        }
                    }
                    break;

                // Answers command 11 by resending our frame rate and quality limits, and the
                // suspend state if we are suspended.
                case 11:
                    // Send the current maximum frame rate and quality settings
                    sendMaximumFrameRate();
                    sendMaximumQuality();

                    // If we are suspended, send the suspension message
                    if (suspended) {
                        stateMessage("Firing VideoProtocol.SUSPEND");
                        fireChannelData((byte) 13);
                    }
                    break;

                case 14:
                case 15:
                case 16:
                case 17:
                    // ignore status messages if we're configured to
                    if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled()) {
                        break;
                    }

                    // These messages convey the clients outgoing
                    // connectivity
                    int status;

                    // Command 17 maps to status 1, 14 to 0, 15 to 2 and 16 to 3. The status is
                    // stored only if the sender is a known client.
                    if (command == 17) {
                        status = 1;
                    } else if (command == 14) {
                        status = 0;
                    } else if (command == 15) {
                        status = 2;
                    } else {
                        status = 3;
                    }

                    contents = event.getContents();
                    who = (short) ((contents[0] * 256) + (contents[1] & 255));

                    ClientInfo ci = clients.get(who);
                    if (ci != null) {
                        ci.setProperty("videoStatus", status);
                    }
                    break;

                case 18:
                    // the server acknowledged our video data
                    setAwaitingVideoDataAck(false);
                    break;

                case 20:
                    // Move the stream for 'filmer' into the main view
                    contents = event.getContents();
                    who = (short) ((contents[0] * 256) + (contents[1] & 255));
                    moveFilmerToMainView(who, false);
                    break;

                case 22:
                    contents = event.getContents();
                    // Only a first byte of exactly 1 turns following on; any other value turns it
                    // off.
                    followModeratorFromNetwork = (contents[0] == 1);
                    module.setVideoFollowsModeratorFocus(followModeratorFromNetwork);
                    break;

                case 23:
                    for (int i = 0; i < filmersInf.length; i++) {
                        // Every filmersInf slot must be non-null here, or this throws.
                        filmersInf[i].awaitingFrameSync = false;
                    }
                    break;

                default:
                    // Unknown control commands are logged with a stack trace and dropped; nothing
                    // is thrown to the caller.
                    String diagnostic =
                            "command = " + VideoProtocol.commandName((byte) command);

                    LogSupport.exception(this, "onReceive", new IllegalArgumentException(diagnostic), false);
                    break;
            } // switch (command)
        } else { // video data
            receiveVideoData(event);
        }
    }
}
