package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoBlock;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.MediaBorder;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;
import com.dormelio.util.WorkerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoBean extends ApplicationBean
        implements  ChannelDataListener,
                    ChannelListener,
                    ImageAcceptAccessibleListener,
                    PropertyChangeListener,
                    ReceiveListener {

    /*--- [Fields, Static] -----------------------------------------------------*/

    /** Time of class load as returned from {@link Platform#currentTimeMillis()} */
    private static final long LOAD_TIME
        = Platform.currentTimeMillis();

    /*--- [Nested Classes] -----------------------------------------------------*/

    /**
     * This class is used to associate information with each active view.
     */

    class ViewInf {
        /**
         * -32767 marks an empty slot; every loop over views and filmers tests against it.
         */
        short  filmerAddr = -32767;
        VideoDisplayPanel  viewPane = null;
        JPanel  viewPanel = null;

        void clearViewPane() {
            // Clearing the pane holds receiveVideoDataLock so it cannot interleave with anything
            // else holding that lock.
            synchronized (receiveVideoDataLock) { viewPane.clear(); }
        }
    }

    /*--- [Fields, Instance] ---------------------------------------------------*/

    /** <code>true</code> if we're currently muted */
    private volatile boolean isMuted = false;

    /** <code>true</code> once suspension has completed */
    private volatile boolean suspended = false;

    /** <code>true</code> while suspension is in progress */
    private volatile boolean suspending = false;

    /** Main view information */
    private ViewInf mainView = null;

    /** Flag indicating if shared camera is in use */
    private boolean cameraIsOpen = false;

    /** Flag indicating if shared camera is connected */
    private boolean cameraIsConnected = false;

    /** Main box that will hold this part of the GUI */
    private Box  beanBox = Box.createVerticalBox();

    /** Auxillary selector toggle */
    private JToggleButton  auxSelector = new CToolBarToggleButton();

    /** Registered change listeners */
    private ArrayList changeListeners = new ArrayList<>();

    /**
     * counters to record bytes and frames sent for current burst
     */
    private int sendBurstByteCnt = 0, sendBurstFrameCnt = 0;

    /**
     * Lock object used to synchronize threads waiting on group member
     * acknowledgement of receipt of sent video data.
     */
    private Object awaitingVideoDataAckLock = new Object();

    /**
     * Thread conditional indicating that we've sent data and are waiting
     * for it to be acknowledged.
     */
    private volatile boolean awaitingVideoDataAck = false;

    /** Video sequence number */
    private byte seqNum = (byte) 0;

    /** CRC-protected video message buffer */
    private byte[] crcMsgBuf = new byte[500];

    private int eventHistCnt = 0;
    private int[] eventHistEvents = new int[100];
    private int[] eventHistStates = new int[100];
    private long[] eventHistTimes = new long[100];

    /** The module instance that created us */
    private VideoModule module = null;

    /** Primary volatile indicator of connectivity */
    private volatile boolean connected = false;

    /** Address of this user in the group */
    private short myAddr = -32767;

    /** <code>true</code> if we have the floor as a filmer */
    private boolean haveTheFloor = false;

    /** Flag indicating that we're in the process of reserving main display panel */
    private volatile boolean reservingMainView = false;

    /** The various filmers */
    private FilmerInf[] filmersInf = new FilmerInf[9];

    /** Designated maximum filmers */
    private int maxFilmers = 1;

    /** The various viewers */
    private ViewInf[] viewsInf = new ViewInf[10];

    /** Video support in use (or <code>null</code>) */
    private VideoSupport videoSupport = null;

    /** Native support for video access (a {@link VideoSupport} instance or <code>null</code>) */
    private VideoSupport nativeVideoSupport = null;

    /*--- [UI Fields] ----------------------------------------------------------*/

    /** Primary video panel to hold secondary panel */
    private Box secondaryPanel = Box.createVerticalBox();

    /** Secondary panel quality settings */
    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));

    /** Secondary panel device-specific settings */
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);

    /** Secondary panel signal change panel */
    private JPanel sigChgPanel = new JPanel();

    /** Signal change panel's slider */
    private JSlider sigChgSlider = null;

    /** Follow Me checkbox */
    private JCheckBox followMeCheckBox = new JCheckBox();

    /** Separator between main view and secondary panel's internal layout */
    private JSeparator  secondarySeparator = new JSeparator(JSeparator.HORIZONTAL);

    /** Core of secondary panel */
    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);

    /** Primary videos panel */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    /*--- [Construction] -------------------------------------------------------*/

    private void buildSecondaryPanel() {
        buildQualityPanel();
        buildDeviceAdvancedPanel();

        // The quality and device panels must be built before they are added to the core. The
        // separator sits between a 2-pixel strut and the core.
        secondaryCore.add(qualityPanel);
        secondaryCore.add(deviceAdvancedPanel);
        secondaryPanel.add(Box.createVerticalStrut(2));
        secondaryPanel.add(secondarySeparator);
        secondaryPanel.add(secondaryCore);
    }

    private void buildSigChgPanel() {
        // The slider runs from 0 to 32 and snaps to whole steps. It writes the static
        // VideoBlock.sigChg directly, so the value is shared by all instances.
        sigChgSlider = new JSlider(0, 32, VideoBlock.sigChg);
        sigChgSlider.setMajorTickSpacing(4);
        sigChgSlider.setMinorTickSpacing(1);
        sigChgSlider.setPaintLabels(true);
        sigChgSlider.setPaintTicks(true);
        sigChgSlider.setPaintTrack(true);
        sigChgSlider.setSnapToTicks(true);
        sigChgSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                VideoBlock.sigChg = sigChgSlider.getValue();
            }
        });
        sigChgPanel.add(sigChgSlider);
    }

    private void buildViewsPanel() {
        // prepare the main viewers panel
        for (int vi = 0; vi < viewsInf.length; vi++) {
            final ViewInf viewInf = (viewsInf[vi] = new ViewInf());
            // Slot 0 is always the main view: it is 640x480, has a media border and is stored in
            // mainView. The other slots are 160x120 thumbnails.
            if (vi == 0) {
                viewInf.viewPane =
                    new VideoDisplayPanel(640, 480);
                mainView = viewInf;
            } else {
                viewInf.viewPane =
                    new VideoDisplayPanel(160, 120);
            }
            viewInf.viewPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    Component c = me.getComponent();
                    for (int vi = 0; vi < viewsInf.length; vi++) {
                        if (c == viewsInf[vi].viewPane) {

                            // get the filmer address as of this instance
                            short viewFilmer = viewsInf[vi].filmerAddr;
                            // Clicks on an empty view do nothing. A click on the main view only
                            // tells the others to follow (op 21) when Follow Me is checked and no
                            // main-view reservation is in progress. A click on a thumbnail moves
                            // its filmer into the main view.
                            if (viewFilmer != -32767) {

                                // see if it's main or secondary
                                if (vi == 0) {

                                    // if others are to follow us then send
                                    if (!reservingMainView &&
                                        followMeCheckBox.isSelected()) {

                                        // tell the others which filmer to show
                                        fireChannelData(
                                            (byte) 21,
                                            (short) viewFilmer);
                                    }
                                } else {

                                    // bring this filmer into the main view
                                    // and tell the service
                                    moveFilmerToMainView(viewFilmer, true);
                                }
                            }

                            // we've handled the action
                            break;
                        }
                    }
                }
            });
            JPanel viewPanelCore = new JPanel(new BorderLayout());
            if (vi == 0) {
                viewPanelCore.setBorder(new MediaBorder());
            }
            viewPanelCore.add(viewInf.viewPane, BorderLayout.CENTER);
            viewInf.viewPanel = new JPanel(new FlowLayout(
                FlowLayout.CENTER,0,0));
            viewInf.viewPanel.add(viewPanelCore);
        }
        viewsPanel.setBorder(BorderFactory.createEmptyBorder(2,2,0,2));
    }

    /*--- [Class Methods] ------------------------------------------------------*/

    /**
     * Indicates if sufficient conditions are met to allow video acquisition.
     * These conditions include:
     *   1. Specification of a VideoSupport class
     *   2. Successful initialization of a native VideoSupport class instance or
     *      {@link VideoDebug#TEST_PATTERN} functionality is enabled
     *
     * @return  <code>true</code> if video acquisition is to be enabled
     */

    private boolean canAcquireVideo() {
        // A VideoSupport must be present; after that, either native support or the test pattern is
        // enough.
        if (videoSupport == null) {
            return (false);
        } else {
            return (
                (nativeVideoSupport != null)
                ||  VideoDebug.TEST_PATTERN.isEnabled());
        }
    }

    /**
     * ChannelListener implementation.
     *
     * @param   e       Channel state changed event
     */

    public void channelStateChanged(ChannelEvent e) {
        // Channel state 1 maps to state 2 and channel state 2 maps to state 1. Any other state is
        // logged and ignored.
        switch (e.getState()) {
        case 1:
            updateState(2, null);
            break;
        case 2:
            updateState(1, null);
            break;
        default:
            String msg = "Invalid channel state: " + e.getState();
            Debug.exception(
                this, "channelStateChanged", new RuntimeException(msg), false);
        }
    }

    /**
     * Clears all the active filmers.
     */

    private void clearAllFilmers() {
        // Every slot must hold a FilmerInf, or this throws. The filmer panel description is
        // refreshed once, after all removals.
        for (int fi = 0; fi < filmersInf.length; fi++) {
            short thisFilmer = filmersInf[fi].filmerAddr;
            if (thisFilmer != -32767) {
                removeFilmer(thisFilmer);
            }
        }

        // update the filmers panel
        updateFilmerDesc();
    }

    private void clearStatusIndicators() {
        Iterator iter = clients.iterator();
        while (iter.hasNext()) {
            ClientInfo ci = (ClientInfo) iter.next();
            // This resets every known client's status to 0, not just our own.
            ci.setProperty("videoStatus", 0);
        }
    }

    public void close() {
        printQueStats();

        // suspend and release the camera in the background
        Thread closerThread = new WorkerThread(new Runnable() {
            public void run() {
                if (!suspended && !suspending) {
                    updateState(12, null);
                }

                // wait for the suspension (max two seconds)
                long startTime = Platform.currentTimeMillis();
                // This polls every 50 ms for up to 2 s. The camera is closed and disconnected even
                // if suspension never completes.
                while (
                    !suspended
                    && ((Platform.currentTimeMillis()-startTime) < 2000L)) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable t) { }
                }
                // Close happens before disconnect, and each step runs only if its flag says the
                // camera is in that state.
                if (cameraIsOpen) {
                    try {
                        videoSupport.close();
                    } catch (Throwable t) {
                        Debug.exception(
                            this, "close", t, false);
                    }
                }
                if (cameraIsConnected) {
                    try {
                        videoSupport.disconnect();
                    } catch (Throwable t) {
                        Debug.exception(
                            this, "close", t, false);
                    }
                }
            }
        }, "VideoCloser");
        closerThread.setDaemon(false);
        closerThread.start();
    }

    /**
     * Returns the number of views currently showing a filmer.
     *
     * @return  number of active views
     */

    private int countActiveViews() {
        int viewCnt = 0;
        for (int vi = 0; vi < viewsInf.length; vi++) {
            if (viewsInf[vi].filmerAddr != -32767) {
                viewCnt++;
            }
        }
        return (viewCnt);
    }

    /**
     * Returns the number of active filmers.
     *
     * @param excludeSelf Whether or not to exclude <code>myAddr</code> even if
     * it's there.
     *
     * @return  number of filmers active
     */

    private int countFilmers(boolean excludeSelf) {
        int filmerCnt = 0;
        for (int fi = 0; fi < filmersInf.length; fi++) {
            // Our own address is counted only when excludeSelf is false. While myAddr is still
            // -32767, the first test never matches, so empty slots are not mistaken for ourselves.
            if ((filmersInf[fi].filmerAddr == myAddr) &&
                (myAddr != -32767)) {
                if (!excludeSelf) {
                    filmerCnt++;
                }
            } else {
                if (filmersInf[fi].filmerAddr != -32767) {
                    filmerCnt++;
                }
            }
        }
        return (filmerCnt);
    }

    private boolean disconnectOnClose() {
        return getPreferredDisconnectOnClose(module.getPrefix(), module.getPreferences());
    }

    /**
     * Fire configured change event to change listeners.
     */

    protected void fireChangeEvent() {
        // notify each registered listener
        Debug.lockEnter(
            this, "fireChangeEvent", "changeListeners", changeListeners);
        // The list stays locked for the whole notification. A listener that throws is logged, and
        // the rest are still notified.
        synchronized (changeListeners) {
            Iterator i = changeListeners.iterator();
            ChangeEvent e = new ChangeEvent(this);
            while (i.hasNext()) {
                ChangeListener cl = (ChangeListener) i.next();
                try {
                    cl.stateChanged(e);
                } catch (Exception ex) {
                    Debug.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }
        Debug.lockLeave(
            this, "fireChangeEvent", "changeListeners", changeListeners);
    }

    /** Fire channel data request. */
    protected boolean fireChannelData(byte[] data, int dataLen) {
        // Integer division: a speed below 8000 gives 0, so the byte limit becomes 0 and every
        // message, even the first, waits for an acknowledgement. For example, 128000 / 8000 = 16
        // bytes per millisecond, and 16 * 750 = 12000 bytes per burst.
        int xmitBytesPerMilli = getClient().getMaxXmitSpeed() / 8000;

        // compute the load throttle
        int sendBurstByteLim = xmitBytesPerMilli * 750;

        int dataOff = 0;

        while (dataOff < dataLen) {

            // if the burst is used up, wait for the acknowledgement
            if ((sendBurstByteCnt >= sendBurstByteLim) || (sendBurstFrameCnt >= 4)) {

                Debug.lockEnter(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
                synchronized (awaitingVideoDataAckLock) {

                    // prepare for the duration and status change update
                    int sendStatus = 0;
                    int newSendStatus;
                    long startTime = Platform.currentTimeMillis();
                    // The wait ends when the acknowledgement clears the flag or when we lose the
                    // floor. The 1000 ms timed wait lets the status below be re-evaluated even if
                    // nobody notifies.
                    while (awaitingVideoDataAck && haveTheFloor) {

                        // see what our status should be
                        long duration = (Platform.currentTimeMillis() - startTime);
                        // Status goes to 2 for the first 5 s of waiting, 3 up to 15 s, and 1 after
                        // that. It is only published when it changes.
                        if (duration <= 5000L) {
                            newSendStatus = 2;
                        } else if (duration <= 15000L) {
                            newSendStatus = 3;
                        } else {
                            newSendStatus = 1;
                        }

                        // if different, update ourselves and tell others
                        if (newSendStatus != sendStatus) {
                            try {
                                clients.getMyClient().setProperty("videoStatus", newSendStatus);
                                sendStatus = newSendStatus;
                            } catch (Throwable t) {
                            }
                        }

                        try {
                            awaitingVideoDataAckLock.wait(1000);
                        } catch (InterruptedException ie) {
                            // When interrupted, we return without resetting the burst counters or
                            // the published status.
                            return (false);
                        }
                    }

                    if (sendStatus != 0) {
                        try {
                            clients.getMyClient().setProperty("videoStatus", 0);
                        } catch (Throwable t) {
                        }
                    }

                    // The burst counters are reset even when the loop ended because the floor was
                    // lost rather than by acknowledgement.
                    awaitingVideoDataAck = false;
                    sendBurstByteCnt = 0;
                    sendBurstFrameCnt = 0;
                }
                Debug.lockLeave(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
            }

            // obviously there's some data left, so we'll send
            int msgLen;
            int maxMsgLen;
            byte msgType;

            msgLen = dataLen - dataOff;
            boolean usingCRC = VideoDebug.USE_CRC.isEnabled();
            // With CRC, 4 trailer bytes follow the payload: type, sequence number and a two-byte
            // CRC. 496 + 4 keeps every message within the 500-byte crcMsgBuf.
            maxMsgLen =
                (usingCRC
                    ? 496
                    : 500);
            if (msgLen > maxMsgLen) {
                msgLen = maxMsgLen;
            }

            // determine the fragment type
            if (dataLen <= maxMsgLen) {
                // whole frame in one message
                msgType = 67;
                sendBurstFrameCnt++;
            } else {
                if (dataOff == 0) {
                    // first fragment
                    msgType = 66;
                } else if ((dataOff + msgLen) < dataLen) {
                    // middle fragment
                    msgType = 64;
                } else {
                    // last fragment
                    msgType = 65;
                    sendBurstFrameCnt++;
                }
            }

            // first message of a burst asks for an acknowledgement
            if (sendBurstByteCnt == 0) {
                // Only the first message of a burst carries bit 4, asking for an acknowledgement.
                // Setting the flag here makes the next exhausted burst block above until it is
                // cleared.
                msgType |= 4;
                setAwaitingVideoDataAck(true);
            }

            try {
                // get a new event instance
                ChannelDataEvent dataEvent;

                // if we're to use CRC
                if (usingCRC) {
                    // 96 is added after the acknowledgement bit is set, so the type byte written
                    // into the trailer and covered by the CRC already includes both.
                    msgType += 96;
                    System.arraycopy(
                        data, dataOff, crcMsgBuf, 0, msgLen);
                    crcMsgBuf[msgLen] = msgType;
                    // The sequence number is a byte, so it wraps from 127 to -128. It only
                    // advances for CRC messages.
                    crcMsgBuf[msgLen + 1] = seqNum++;
                    // The CRC covers the payload plus the type and sequence bytes, and is stored
                    // high byte first.
                    int crc =
                        VideoDebug.crc16(crcMsgBuf, 0, msgLen + 2);
                    crcMsgBuf[msgLen + 2] = (byte) (crc >> 8);
                    crcMsgBuf[msgLen + 3] = (byte) crc;
                    dataEvent =
                        ChannelDataEvent.getInstance(
                            this,
                            (short) 0,
                            msgType,
                            crcMsgBuf,
                            0,
                            msgLen + 4);
                    // The byte count includes the 4 trailer bytes, so CRC traffic uses up the
                    // burst limit slightly faster.
                    sendBurstByteCnt += msgLen + 4;

                    // else not using CRC
                } else {
                    dataEvent =
                        ChannelDataEvent.getInstance(
                            this,
                            (short) 0,
                            msgType,
                            data,
                            dataOff,
                            msgLen);
                    sendBurstByteCnt += msgLen;
                }

                fireChannelData(0, dataEvent, true, (byte) 1);
                // The offset only advances after a successful send. On any failure the rest of the
                // frame is dropped and false is returned.
                dataOff += msgLen;
            } catch (Throwable t) {
                Debug.exception(
                    this, "fireChannelData", t, false);
                return (false);
            }
        }

        // A dataLen of 0 sends nothing and returns true.
        return (true);
    }

    protected void fireChannelData(byte op) {
        if (connected) {
            ChannelDataEvent dataReq;
            dataReq = ChannelDataEvent.getInstance(this, (short) 0, op);
            fireChannelData(0, dataReq, true, (byte) 1);
        }
    }

    protected void fireChannelData(byte op, short who) {
        if (connected) {
            // The address is sent as two bytes, high byte first.
            byte[] data = { (byte) (who >> 8), (byte) who};
            ChannelDataEvent dataReq;
            dataReq =
                ChannelDataEvent.getInstance(this, (short) 0, op, data);
            fireChannelData(0, dataReq, true, (byte) 1);
        }
    }

    /**
     * Internal utility returns <code>true</code> if the floor is full.
     *
     * @return  <code>true</code> if the floor is full
     */

    private boolean floorIsFull() {
        int filmerCnt = 0;
        for (int fi = 0; fi < filmersInf.length; fi++) {
            // Unlike countFilmers, this count always includes our own slot.
            if (filmersInf[fi].filmerAddr != -32767) {
                filmerCnt++;
            }
        }
        return (filmerCnt >= maxFilmers);
    }

    private String formatEventHistory() {
        String msg = "Recent Event History:\n";

        // figure out where in the array our oldest event is and the count
        // we'll return
        int firstIdx = 0;
        // The history arrays are a ring of 100 entries. Once more than 100 events have been
        // recorded, the oldest sits at eventHistCnt % 100; for example, after 250 events it is at
        // index 50, and only the last 100 are shown.
        int retCount = eventHistCnt;
        if (retCount > 100) {
            firstIdx = (eventHistCnt % 100);
            retCount = 100;
        }

        // prep for loop
        long lastTime = 0;
        int inx = firstIdx;
        for (int cnt = 0; cnt < retCount; cnt++) {
            msg += "  ";
            if (cnt == 0) {
                // The first entry's time is shown relative to class load, and later entries as
                // deltas from the previous one.
                msg += (eventHistTimes[inx] - LOAD_TIME);
            } else {
                msg += ("+" + (eventHistTimes[inx] - lastTime));
            }
            msg +=
                (": "
                    + getEventName(eventHistEvents[inx])
                    + " in "
                    + getStateName(eventHistStates[inx])
                    + "\n");
            lastTime = eventHistTimes[inx];
            inx = ((inx + 1) % 100);
        }

        // return what we got
        return (msg);
    }

    /**
     * Auxillary selector component accessor.
     *
     * @return  Auxillary selector component
     */

    public Component getAuxSelector() {
        return (auxSelector);
    }

    private Dialog getDialog() {
        JRootPane rootPane = beanBox.getRootPane();
        if (rootPane != null) {
            Container cont = rootPane.getParent();
            // Only a CDialog parent counts; any other container gives null.
            if (cont instanceof CDialog) {
                return ((Dialog) cont);
            }
        }
        return (null);
    }

    private String getEventName(int event) {
        // Values outside the decode table fall back to a numbered label, so old history entries
        // always format.
        return (event
            >= 0 && event < decodeEvent.length
                ? decodeEvent[event]
                : "Event #" + event);
    }

    private int getFilmerIndex(short filmerAddr) {
        for (int fi = 0; fi < filmersInf.length; fi++) {
            // Passing -32767 returns the first empty slot, or -1 when all 9 are in use.
            if (filmersInf[fi].filmerAddr == filmerAddr) return (fi);
        }
        return (-1);
    }

    /**
     * Returns the preferred value for close automatically setting.
     *
     * @param prefix prefs prefix
     * @param preferences prefs
     *
     * @return preference value
     */
    
    static boolean getPreferredCloseAutomatically(String prefix, Preferences preferences) {
        return (preferences.getBooleanSetting(prefix + ".autoHide", false));
    }

    /**
     * Returns the preferred value for disconnecting on close.
     *
     * @param prefix prefs prefix
     * @param preferences prefs
     *
     * @return preference value
     */
    
    static boolean getPreferredDisconnectOnClose(String prefix, Preferences preferences) {
        return (preferences.getBooleanSetting(prefix + ".disconnectOnClose", false));
    }

    /**
     * Returns the preferred max frame rate.
     *
     * @param prefix prefs prefix
     * @param preferences prefs
     *
     * @return preference value
     */

    static int getPreferredMaxFrameRate(String prefix, Preferences preferences) {
        return (preferences.getIntegerSetting(prefix + ".defaultMaxFrameRate", 10));
    }

    /**
     * Returns the preferred value for open automatically setting.
     *
     * @param prefix prefs prefix
     * @param preferences prefs
     *
     * @return preference value
     */

    static boolean getPreferredOpenAutomatically(String prefix, Preferences preferences) {
        return (preferences.getBooleanSetting(prefix + ".autoShow", true));
    }

    /**
     * Returns the preferred value for showing the frame rate.
     *
     * @param prefix prefs prefix
     * @param preferences prefs
     *
     * @return preference value
     */

    static boolean getPreferredShowFrameRate(String prefix, Preferences preferences) {
        // The frame rate is shown only when the preference is on and data is echoed or not
        // captured.
        return (preferences.getBooleanSetting(prefix + ".defaultShowFrameRate", false)
                    && (AttendeeService.isEchoingData()
                         || !AttendeeService.isCapturingData()));
    }

    private String getStateName(int state) {
        return (state
            >= 0 && state < decodeState.length
                ? decodeState[state]
                : "State #" + state);
    }

    /**
     * Returns the title of dialog containing bean.
     *
     * @return String containing title
     */

    public String getVWTitle() {
        Dialog d = getDialog();
        if (d != null)
            return (d.getTitle());
        else
            return (null);
    }

    /**
     * Viewer support.  Returns the index of the view showing the given
     * filmer, or -1 if none does.
     *
     * @param   filmerAddr  address of the filmer
     */

    private int getViewIndex(short filmerAddr) {
        for (int vi = 0; vi < viewsInf.length; vi++) {
            // Passing -32767 returns the first free view, or -1 when all 10 show a filmer.
            if (viewsInf[vi].filmerAddr == filmerAddr) return (vi);
        }
        return (-1);
    }

    /**
     * Returns whether the auxillary selector is selected.
     *
     * @return auxillary selector state
     */

    public boolean isAuxSelected() {
        return (auxSelector.isSelected());
    }

    /**
     * Returns <code>true</code> if this bean has been configured to be hidden
     * automatically.  This configuration value is based on the 'autoHide'
     * module preference which defaults to <code>false</code>.
     *
     * @return  <code>true</code> if this bean has been configured to be hidden
     *          automatically
     */

    public boolean isHideAutomatic() {
        return (getPreferredCloseAutomatically(module.getPrefix(), module.getPreferences()));
    }

    /**
     * Returns <code>true</code> if we've been muted.
     *
     * @return  declared mute state
     */

    public boolean isMuted() {
        return (isMuted);
    }

    /**
     * Returns <code>true</code> if this bean has been configured to be shown
     * automatically.  This configuration value is based on the 'autoShow'
     * module preference which defaults to <code>true</code>.
     *
     * @return  <code>true</code> if this bean has been configured to be shown
     *          automatically
     */

    public boolean isShowAutomatic() {
        return (getPreferredOpenAutomatically(module.getPrefix(), module.getPreferences()));
    }
}
