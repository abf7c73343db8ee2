package com.dormelio.groupware.video.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.groupware.imps.FollowTheSpeakerListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.GuiUtils;
import com.dormelio.jinx.ClientEvent;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.SwingUtilities;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.jinx.Client;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import java.lang.reflect.InvocationTargetException;
import com.dormelio.gui.swing.CList;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * This class is the main bean of the {@code Video} module. It receives the
 * video channel data, keeps the receive-side state of each filmer and the
 * local preview and transmit state, and holds the video preferences.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video
    implements ChannelDataListener, ChannelListener,
               ImageAcceptAccessibleListener,
               PropertyChangeListener, ReceiveListener
{
    private static final long serialVersionUID = 1L;

    private String prefix = null;

    private Preferences preferences;
    private DialogParentProvider dialogParentProvider;
    private ChairProtocol chairProtocol;
    private static ContentCapture contentCapture;

    private ImageAcceptAPI snapshotAPI = null;

    private FollowTheSpeakerAPI followTheSpeakerAPI = null;

    private VideoPublisher videoPublisher;

    private boolean followModeratorFromNetwork;
    
    /**
     * Together with the hysteresis below, this bounds the receive event queue; events that must be
     * discarded are counted in eventDropCount.
     */
    private static final int MAX_QUEUED_EVENTS    = 4096;
    private static final int MAX_QUEUE_HYSTERESIS = 0;
    private static final boolean PRINT_QUEUE_STATS = false;

    /** This constant is not a valid value. */
    private static final int EV_INVALID                   = 0;

    /** Indicates a disconnection from the session server. */
    private static final int EV_CHANNEL_DOWN              = 1;

    /** Indicates a connection to the session server. */
    private static final int EV_CHANNEL_UP                = 2;

    /** Indicates that the Moderator has granted us filming permission. */
    private static final int EV_FILMING_ALLOWED           = 3;

    /** Indicates that the Moderator has revoked our filming permission. */
    private static final int EV_FILMING_BANNED            = 4;

    /** Indicates that the floor was granted to me successfully. */
    private static final int EV_FLOOR_GRANTED_ME          = 5;

    /** Indicates that the floor was granted to someone else. */
    private static final int EV_FLOOR_GRANTED_OTHER       = 6;

    /** Indicates that I was revoked from the floor. */
    private static final int EV_FLOOR_REVOKED_ME          = 7;

    /** Indicates that someone else has been revoked from the floor. */
    private static final int EV_FLOOR_REVOKED_OTHER       = 8;

    /** Indicates that the user has pushed the preview button. */
    private static final int EV_PREVIEW_BUTTON_PRESSED    = 9;

    /** Indicates that the user has released the preview button. */
    private static final int EV_PREVIEW_BUTTON_RELEASED   = 10;

    /** Indicates a request to resume. */
    private static final int EV_RESUME                    = 11;

    /** Indicates a request to suspend. */
    private static final int EV_SUSPEND                   = 12;

    /** Indicates that the watchdog timer has expired. */
    private static final int EV_TIMEOUT                   = 13;

    /** Indicates that the user has pressed the Transmit/Filming button. */
    private static final int EV_TRANSMIT_BUTTON_PRESSED   = 14;

    /** Indicates that the user has released the Transmit/Filming button. */
    private static final int EV_TRANSMIT_BUTTON_RELEASED  = 15;

    /** Indicates the reception of out-of-band data (start of Video stream). */
    private static final int EV_VIDEO_BEGIN               = 16;

    /** Indicates the reception of out-of-band data (end of Video stream). */
    private static final int EV_VIDEO_END                 = 17;

    /** Indicates the arrival of a Video frame which needs to displayed. */
    private static final int EV_VIDEO_FRAME               = 18;

    /** This table maps encoded event value to a human readable string. */
    private static final String[] decodeEvent = new String[] {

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
        "EV_VIDEO_FRAME",
    };

    /** This constant is not a valid value. */
    private static final int ST_INVALID                   = 0;

    /** Indicates that we are waiting for the camera. */
    private static final int ST_AWAITING_CAMERA           = 1;

    /** Indicates that we are waiting for permission to use filming. */
    private static final int ST_AWAITING_FLOOR            = 2;

    /** Indicates that we are watching/listening but not previewing/filming. */
    private static final int ST_CONNECTED                 = 3;

    /** Indicates that we are disconnected from the Chair/network. */
    private static final int ST_DISCONNECTED              = 4;

    /** Indicates that we are in the preview<->transmit state-change. */
    private static final int ST_EXCHANGING                = 5;

    /** Indicates that we are currently sending video. */
    private static final int ST_FILMING                   = 6;

    /** Indicates that we are waiting for the camera prior to previewing. */
    private static final int ST_PREVIEW_AWAITING_CAMERA   = 7;

    /** Indicates that we are waiting for permission to use filming. */
    private static final int ST_PREVIEW_AWAITING_FLOOR    = 8;

    /** Indicates that the preview session is in the releasing camera state. */
    private static final int ST_PREVIEW_RELEASING_CAMERA  = 9;

    /** Indicates that the preview session is in the releasing floor state. */
    private static final int ST_PREVIEW_RELEASING_FLOOR   = 10;

    /** Indicates that we are currently previewing our own video. */
    private static final int ST_PREVIEWING                = 11;

    /** Indicates that we are releasing the camera. */
    private static final int ST_RELEASING_CAMERA          = 12;

    /** Indicates that we are shutting down filming and releasing the floor. */
    private static final int ST_RELEASING_FLOOR           = 13;

    /** Indicates that the video playback is suspended. */
    private static final int ST_SUSPENDED                 = 14;

    /** Indicates that we are currently receiving video. */
    private static final int ST_WATCHING                  = 15;

    /** This table maps encoded state value to a human readable string. */
    private static final String[] decodeState = new String[] {

        "ST_INVALID",
        "ST_AWAITING_CAMERA",
        "ST_AWAITING_FLOOR",
        "ST_CONNECTED",
        "ST_DISCONNECTED",
        "ST_EXCHANGING",
        "ST_FILMING",
        "ST_PREVIEW_AWAITING_CAMERA",
        "ST_PREVIEW_AWAITING_FLOOR",
        "ST_PREVIEW_RELEASING_CAMERA",
        "ST_PREVIEW_RELEASING_FLOOR",
        "ST_PREVIEWING",
        "ST_RELEASING_CAMERA",
        "ST_RELEASING_FLOOR",
        "ST_SUSPENDED",
        "ST_WATCHING",
    };

    /** The default setting for how video windows should be handled. */
    static final boolean CLOSE_AUTOMATICALLY_DEFAULT = false;

    /** The preference key controlling automatic receive video hiding. */
    private static final String CLOSE_AUTOMATICALLY_PREF =
        ".autoHide";

    /** Default duration for watchdog (EV_TIMEOUT) alarm. */
    private static final int DEFAULT_WATCHDOG_PERIOD = 5000;

    /** Indicates that the object is in an enabled state. */
    private static final boolean ENABLED                  = true;

    /** Indicates that excluded slots are preserved in current scheme. */
    private static final boolean EXCLUDE_RESERVED         = true;

    /** Indicates that the current scheme excludes own slot. */
    private static final boolean EXCLUDE_SELF             = true;

    /** Specifies the number of entries kept in the event history. */
    private static final int EVENT_HIST_LEN = 100;

    /** Specifies the desired height (in pixels) for the proposed capture. */
    private static final int FINE_FRAME_HEIGHT = 240;

    /** Specifies the desired width (in pixels) for the proposed capture. */
    private static final int FINE_FRAME_WIDTH = 320;

    /** This constant represents the upper limit for frames/second. */
    public static final int HIGHEST_FRAME_RATE = 30;

    /** This constant represents the frame rate for high quality streaming. */
    public static final int HQ_FRAME_RATE = 15;

    /** Indicates that the current scheme includes own slot. */
    private static final boolean INCLUDE_SELF             = false;

    /** The time at which this class was loaded. */
    private static final long LOAD_TIME = Platform.currentTimeMillis();

    /** Defines the absolute limit of simultaneous filmers. */
    private static final int MAX_FILMERS_LIMIT_ABSOLUTE = 9;

    /** Limits the maximum size of messages to be exchanged. */
    private static final int MAX_MSG_LEN = 500;

    /** Defines the number of video modes tracked by the encoding statistics. */
    private static final int MAX_VIDEO_MODES = 8;

    /**
     * These size values are ordered from 1 for small to 3 for large.
     */
    static final int MVS_LARGE  = 3;
    static final int MVS_MEDIUM = 2;
    static final int MVS_SMALL  = 1;

    /** This constant denotes the null frame address. */
    private static final short NULL_ADDRESS = (short) 0x8001;

    /** Used to size the video quality list. */
    private static final int NUM_QUALITY_LEVELS = 6;

    /** Indicates whether video should open automatically by default. */
    static final boolean OPEN_AUTOMATICALLY_DEFAULT = true;

    /** The preference key controlling automatic receive video showing. */
    private static final String OPEN_AUTOMATICALLY_PREF =
        ".autoShow";

    /** Indicates that the button was pressed. */
    private static final boolean PRESSED = true;

    /** Amount of time allotted to each frame send-burst. */
    private static final int SEND_BURST_MILLIS = 750;

    /** Frame limit for each send-burst. */
    private static final int SEND_BURST_FRAME_LIM = 4;

    /** Indicates that small changes in the video are significant. */
    private static final boolean SMALL_CHANGES_SIGNIFICANT = true;

    /** Specifies the number of thumbnails to arrange on ONE row. */
    private static final int THUMBS_PER_ROW = 5;

    /** Indicates that the object is currently visible. */
    private static final boolean VISIBLE                  = true;

    /**
     * Set by initSession after construction, so it is null while the constructor runs.
     */
    private CRSession session;
    private VideoPermissionDelegate videoPermissionDelegate;
    private final String DeviceLabel;

    /**
     * Guice calls injected methods only after the constructor has returned, so nothing run from
     * the constructor can rely on preferences, dialogParentProvider, chairProtocol, session or the
     * other injected fields.
     */
    @Inject
    public void initPreferences(Preferences preferences)
    {
        this.preferences = preferences;
    }
    
    @Inject
    protected void initDialogParentProvider(DialogParentProvider dialogParentProvider)
    {
        this.dialogParentProvider = dialogParentProvider;
    }
    
    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol)
    {
        this.chairProtocol = chairProtocol;
    }
    
    /**
     * contentCapture is static, so assigning it through this still writes the one shared field,
     * and each injection replaces the value for every instance.
     */
    @Inject
    public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
    {
        // Each call asks the provider again for the ContentCapture instance.
        this.contentCapture = contentCaptureProvider.get();
    }
    
    @Inject
    public void initVideoPublisher(VideoPublisher videoPublisher)
    {
        this.videoPublisher = videoPublisher;
    }
    
    @Inject
    protected void initImps(Imps imps)
    {
        // Kept in a local because inside the anonymous listeners below, this refers to the
        // listener rather than to the bean.
        final VideoBean bean = this;

        imps.addImpsAvailableListener(
            new ImpsAvailableListener<ImageAcceptAPI>()
            {
                public void available(ImageAcceptAPI instance)
                {
                    // The field is set before the listener is added. A null instance is stored but
                    // never registered.
                    snapshotAPI = instance;

                    if (snapshotAPI != null)
                    {
                        snapshotAPI.addAccessibleListener(bean);
                    }
                }

                public void removed(ImageAcceptAPI instance)
                {
                    // Detaches from the instance currently held, which is the one registered in
                    // available(), not from the argument.
                    if (snapshotAPI != null)
                    {
                        snapshotAPI.removeAccessibleListener(bean);
                    }

                    snapshotAPI = null;
                }
            },
            ImageAcceptAPI.class);

        imps.addImpsAvailableListener(
            new ImpsAvailableListener<FollowTheSpeakerAPI>()
            {
                @Override
                public void available(FollowTheSpeakerAPI instance)
                {
                    // Each availability registers another listener created by
                    // createFollowTheSpeakerListener.
                    followTheSpeakerAPI = instance;

                    // Here the instance is used without a null check, unlike the snapshot API
                    // above.
                    followTheSpeakerAPI.addFollowTheSpeakerListener(createFollowTheSpeakerListener());
                }

                // Nothing is detached on removal, so followTheSpeakerAPI keeps the removed
                // instance and its listener.
                @Override
                public void removed(FollowTheSpeakerAPI instance) { }
            },
            FollowTheSpeakerAPI.class);
    }

    /**
     * Instances of this class manage the recovery of encoded video and its
     * associated frame extraction.
     */
    class FilmerInf
    {
        /** Indicates that the stream is waiting for a frame sync. */
        volatile boolean         awaitingFrameSync;

        /** Defines the earliest time at which the next image may be shown. */
        long                     earliestShowTime;

        /** Encoded image settings - byte array. Grows as needed. */
        byte[]                   encodingInBuf;

        /** Encoded image settings - length. This value may be less than the
         *  array length since the buffer may be amortized. */
        int                      encodingInLen;

        /** Encoded image settings - mode. This value indicates the encoding
         *  algorithm used for the image contained within the
         *  {@link #encodingInBuf} array. */
        int                      encodingMode;

        /** Encoded image settings - started. This value indicates that the
         *  recovery of an encoded image has begun. */
        boolean                  encodingStarted;

        /** Specifies the filmer for frames being recovered and decoded. */
        short                    filmerAddr;

        /** Specifies the sequence number for frames being recovered and
         *  decoded. */
        byte                     seqNum;

        /** Indicates whether or not we are currently using CRC checks on this stream. */
        boolean                  usingCRC;

        /** Frame descriptor during decoding. */
       VideoFrame videoFrame;

       /**
        * videoFrame must be created before reset() runs, because reset() calls videoFrame.clear()
        * and would throw on a null frame.
        */
       FilmerInf()
       {
          videoFrame = new VideoFrame();
          reset();
       }

        /**
         * This method unconditionally clears/frees/initializes all instance
         * variables managed by the new class.
         */
        void reset()
        {
            // Resetting under receiveVideoDataLock means a receiving thread holding the lock never
            // sees a filmer that is only partly cleared.
            synchronized(receiveVideoDataLock)
            {
                awaitingFrameSync               = false;
                earliestShowTime                = 0;
                // The old buffer is dropped rather than reused. The new one starts empty and grows
                // as frames are recovered.
                encodingInBuf                   = new byte[ 0 ];
                encodingInLen                   = 0;
                encodingMode                    = 0;
                encodingStarted                 = false;
                // NULL_ADDRESS marks this filmer slot as not bound to any filmer.
                filmerAddr                      = NULL_ADDRESS;
                seqNum                          = 0;
                usingCRC                        = false;
                videoFrame.clear();
            }
        }
    }

    /**
     * Instances of this class describe one video view and the filmer shown
     * in it.
     */
    class ViewInf
    {
        /** Specifies the filmer shown in this view. */
        short                    filmerAddr = NULL_ADDRESS;

        VideoDisplayPanel        viewPane = null;

        JPanel                   viewPanel = null;

        /**
         * viewPane starts as null, so this method may only be called after a pane has been
         * assigned.
         */
        void clearViewPane()
        {
            // Clearing the pane is done under the same lock that guards the receive-side video
            // data.
            synchronized(receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }

    /**
     * i18n must stay declared above the QualityDesc fields, because field initializers run in
     * textual order and those fields read it.
     */
    private final I18n i18n = I18n.create(this);

    /**
     * These flags are volatile so that a change made on one thread is seen on others without a
     * lock. Read-modify-write updates such as counters are still not atomic.
     */
    private volatile boolean awaitingFloorRelease = false;
    private volatile boolean awaitingVideoDataAck = false;
    private volatile int buttonUpdatesPending = 0;
    private volatile boolean cameraIsConnected = false;
    private volatile boolean cameraIsOpen = false;
    private volatile int captureHeight;
    private volatile int captureWidth;
    private volatile int captureRes;
    private volatile int transmitWidth;
    private volatile int transmitHeight;
    private volatile boolean connected = false;
    private volatile boolean ignoreTransmitHotkey = false;
    private volatile boolean isMuted = false;
    private volatile boolean isMutedForPreview = false;
    private volatile boolean isSeeking = false;
    private volatile int msgNumber = 1;
    private volatile boolean reservingMainView = false;
    private volatile boolean suspended = false;
    private volatile boolean suspending = false;

    /** Indicates if the Advanced menu will be built. */
    private boolean advancedEnabled = ENABLED;

    /**
     * Separate lock for the video-data acknowledgement flag, apart from stateLock and
     * receiveVideoDataLock.
     */
    private Object awaitingVideoDataAckLock = new Object();

    /** References all outstanding {@link ChangeListener} instances. */
    private ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /** Indicates that the video screen content is currently displayed. */
    private boolean contentVisible = false;

    /** Local message buffers used by CRC functions. */
    private byte[] crcRecvMsgBuf = new byte [ MAX_MSG_LEN ];
    /**
     * Like the receive buffer, this is fixed at MAX_MSG_LEN (500) bytes.
     */
    private byte[] crcSendMsgBuf = new byte [ MAX_MSG_LEN ];

    /** Indicates if this module can ever be enabled. */
    private boolean deviceEnabled = ENABLED;

    /** The height to set the display to in the viewPane. */
    private int displayHeight = 120;

    /** The width to set the display to in the viewPane. */
    private int displayWidth = 160;

    /** Indicates whether the displayWidth and displayHeight are valid. */
    private boolean displaySizeValid = false;

    /** Outgoing encoded image settings - byte array. Grows as needed. */
    private byte[] encodingOutBuf = new byte[ 0 ];

    /** Outgoing encoded image settings - length. This value may be less than
     *  the array length since the buffer may be amortized. */
    private int encodingOutLen = 0;

    /** Tracks the number of queued events which had to be discarded. */
    private int eventDropCount = 0;

    /** A ring of recent events, with the state and the time at which each
     *  event arrived. */
    private int eventHistCnt = 0;
    /**
     * These three arrays are parallel: the same index holds the event, the state and the arrival
     * time of one history entry. Each holds EVENT_HIST_LEN (100) entries.
     */
    private int[] eventHistEvents = new int[ EVENT_HIST_LEN ];
    private int[] eventHistStates = new int[ EVENT_HIST_LEN ];
    private long[] eventHistTimes = new long[ EVENT_HIST_LEN ];

    /** Receiver-side states (one per filmer). */
    private FilmerInf[] filmersInf = new FilmerInf[ MAX_FILMERS_LIMIT_ABSOLUTE ];

    /** Indicates that the Moderator has granted us filming permission. */
    private boolean filmingAllowed = false;

    /** Indicates if the follow moderator menu item is selected. */
    private boolean followModeratorSelected = false;

    /** Indicates if the follow speaker menu item is selected. */
    private boolean followSpeakerSelected = true;

    /** Scratch space used when decoding received video images. */
    private int[] frameIn = new int[ 0 ];

    /** Incoming video frame history. */
    private int frameInCnt = 0;
    /**
     * Sized by HIGHEST_FRAME_RATE, so each history holds 30 entries, one second's worth of frames
     * at the highest rate.
     */
    private long[] frameInTime = new long[HIGHEST_FRAME_RATE];
    private long[] frameInSize = new long[HIGHEST_FRAME_RATE];

    /** Outgoing video frame history. */
    private int frameOutCnt = 0;
    /**
     * Same 30-entry sizing as the incoming history, for frames sent.
     */
    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];
    private long[] frameOutSize = new long[HIGHEST_FRAME_RATE];

    /** Time that next bandwidth display update must occur. */
    private long[] nextBandWidthDisplayTime = new long[ 2 ];

    /** Indicates that we are to be the next sender of video. */
    private boolean haveTheFloor = false;

    /** Describes the view that is or will be used as the main video view */
    private ViewInf mainView = null;
    private int mainViewSize = -1;

    /** Indicates that it might be possible to show properties dialog. */
    private boolean mayHavePropsDialog = true;

    /** References a video module instance. */
    private VideoModule module = null;

    /** Holds the local address. */
    private short myAddr = NULL_ADDRESS;

    /** Access to available native video handlers. */
    private VideoSupport nativeVideoSupport = null;

    /** Indicates that we are in the middle of playing a recording. */
    private boolean playingRecording = false;

    private PropertyChangeListener preferenceChangeListener;

    /** Indicates whether use of the preview feature is permitted. */
    private boolean previewEnabled = ENABLED;

    /** Indicates that the menu option will initiate preview. */
    private boolean previewSelected = false;

    /** Indicates whether the preview toolbar toggle button should be shown. */
    private boolean previewVisible = true;

    /** Indicates that the preview was started for the properties dialog. */
    private boolean previewForPropertiesDialog = false;

    /** Indicates whether the quality toolbar toggle button should be shown. */
    private boolean qualityVisible = true;

    /** Indicates whether the quality menu item should be enabled. */
    private boolean qualityEnabled = true;

    /** The reader thread, if any. */
    private Thread readerThread = null;

    /** Guards the receive-side video data and the view panes. */
    private Object receiveVideoDataLock = new Object();

    /** Queue of received channel events. */
    private ReceiveQueue recvQ = null;

    /** Byte count used for send-burst throttling. */
    private int sendBurstByteCnt = 0;

    /** Frame count used for send-burst throttling. */
    private int sendBurstFrameCnt = 0;

    /** Indicates the sequence number of the next image to be sent. */
    private byte seqNum = 0;

    /** Synchronize commands going out to the video window so that they can
     *  be guaranteed to be received and processed in the correct order. */
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");

    /** Indicates if snapshot is enabled */
    private boolean snapshotEnabled = ENABLED;

    private ImageAcceptData snapshotData = null;

    /** The current operational state. */
    private int state = ST_DISCONNECTED;

    /** Synchronized access to the {@link #state} value. */
    private Object stateLock = new Object();

    /** Indicates whether use of the transmit feature is permitted. */
    private boolean transmitEnabled = ENABLED;

    /** Indicates that the menu option will initiate transmission/filming. */
    private boolean transmitSelected = false;

    /** Describes which video size the user previously selected. */
    private int videoQuality = -1;

    /** Indicates the native capability object in use. */
    private VideoSupport videoSupport = null;

    /** The viewsInf array holds the information for the available views. */
    private ViewInf[] viewsInf = new ViewInf[10];

    /** Guards the assignment of the viewsInf array. */
    private Object viewsInfLock = new Object();

    /** Layout of the views panel. */
    private GridBagLayout viewsLayout = new GridBagLayout();

    /**
     * viewsLayout is declared above, so it is already set when this panel is built. Moving this
     * field above it would pass a null layout.
     */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    /** Indicates whether this bean was automatically shown when a remote
     *  video stream began. */
    private boolean wasAutoShown = false;

    /** Indicates that a child window is showing. */
    private boolean childWindowShowing = false;

    /** Constrains the duration of states transitions (such as awaiting a
     *  platform response, or awaiting messages from peers). */
    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;

    /** Raises the EV_TIMEOUT event when it fires. */
    private LightweightTimer watchdogTimer = null;

    /** Holds the address of the last speaker. */
    private short lastSpeaker = NULL_ADDRESS;

    /** Indicates if a video window has been opened. */
    private boolean neverOpened = true;

    /** Indicates if the profile picture annotation listener has been added. */
    private boolean profilePictureListenerAdded = false;

    /* preferences */

    /** The default camera. */
    static final String CAMERA_DEFAULT = null;
    private static final String CAMERA_PREF =
        ".defaultCamera";

    static final boolean DISPLAY_USERNAME_DEFAULT = true;
    private static final String DISPLAY_USERNAME_PREF =
        ".displayUserName";

    /** Indicates whether the video should be disconnected when the associated window is closed. */
    static final boolean DISCONNECT_ON_CLOSE_DEFAULT = false;
    private static final String DISCONNECT_ON_CLOSE_PREF =
        ".disconnectOnClose";

    /** The default maximum video streams to watch simultaneously. */
    private static final int MAXFILMERS_DEFAULT = 1;

    /** The default maximum video stream limit. */
    private static final int MAXFILMERSLIMIT_DEFAULT = 6;

    /** Index into the transmitSizeList to select small size. */
    static final int TRANSMITSIZE_MENUITEM_SMALL = 0;

    /** Index into the transmitSizeList to select medium size. */
    static final int TRANSMITSIZE_MENUITEM_MEDIUM = TRANSMITSIZE_MENUITEM_SMALL + 1;

    /** Index into the transmitSizeList to select large size. */
    static final int TRANSMITSIZE_MENUITEM_LARGE = TRANSMITSIZE_MENUITEM_MEDIUM + 1;

    /**
     * The default is the large size, index 2 (SMALL 0, MEDIUM 1, LARGE 2) into transmitSizeList.
     */
    private static final int TRANSMITSIZE_DEFAULT = TRANSMITSIZE_MENUITEM_LARGE;
    private static final String TRANSMITSIZE_PREF =
        ".transmitSize";

    /** Indicates whether the display transmit size should be enabled. */
    static final boolean DISPLAY_TRANSMITSIZE_DEFAULT = false;
    private static final String DISPLAY_TRANSMITSIZE_PREF =
        ".displayTransmitSize";

    /** The default maximum frame rate. */
    static final int MAXIMUMFRAMERATE_DEFAULT = 10;
    private static final String MAXIMUMFRAMERATE_PREF =
        ".defaultMaxFrameRate";

    /** Indicates whether the display frame rate should be enabled. */
    static final boolean DISPLAY_FRAMERATE_DEFAULT = false;
    private static final String DISPLAY_FRAMERATE_PREF =
        ".defaultDisplayFrameRate";

    /** Index into the encodingModeList to select 'Classic' algorithm. */
    static final int ENCODINGMODE_MENUITEM_CLASSIC = 0;

    /** Index into the encodingModeList to select 'HQ - Small' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQSMALL = 1;

    /** Index into the encodingModeList to select 'HQ - Medium' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQMEDIUM = 2;

    /** Index into the encodingModeList to select 'HQ - Large' algorithm. */
    static final int ENCODINGMODE_MENUITEM_HQLARGE = 3;

    /** The encoding mode to use if not otherwise specified. */
    private static final int ENCODINGMODE_DEFAULT = ENCODINGMODE_MENUITEM_HQSMALL;
/**
 * Handles and names of the available cameras.
 */
    private String[] cameraHandleList;

    /**
     * Read together with cameraHandleList, which holds the handles of the same cameras.
     */
    private String[] cameraNameList;

/**
 * Handle and name of the currently selected camera.
 */
    private String currentCameraHandle = null;
    /**
     * Read together with currentCameraHandle, which holds the handle of the same camera.
     */
    private String currentCameraName = null;

    private boolean displayUserName = DISPLAY_USERNAME_DEFAULT;

    /** Indicates whether the video should be disconnected when its associated window is closed. */
    private boolean disconnectOnClose = DISCONNECT_ON_CLOSE_DEFAULT;

    private int maxFilmers = MAXFILMERS_DEFAULT;

    private int maxFilmersLimit = MAXFILMERSLIMIT_DEFAULT;

    private String[] transmitSizeList;

    private int transmitSize;

    /** Indicates whether the display transmit size should be enabled. */
    private boolean displayTransmitSize = DISPLAY_TRANSMITSIZE_DEFAULT;

    private int maximumFrameRate = MAXIMUMFRAMERATE_DEFAULT;

    /** Indicates whether the display frame rate should be enabled. */
    private boolean displayFrameRate = DISPLAY_FRAMERATE_DEFAULT;

    private String[] encodingModeList;

    private int encodingMode = ENCODINGMODE_DEFAULT;

    /**
     * These statistics arrays are indexed by encoding mode and hold MAX_VIDEO_MODES (8) entries,
     * so a mode must be in the range 0 to 7.
     */
    private long[] recvDeltaCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] recvDeltaEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] recvFullCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] recvFullEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] sendDeltaCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] sendDeltaEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private long[] sendFullCumEncodingLen = new long[ MAX_VIDEO_MODES ];

    private long[] sendFullEncodingCnt = new long[ MAX_VIDEO_MODES ];

    private String QualityDesc0Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC0 );
    private String QualityDesc1Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC1 );
    private String QualityDesc2Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC2 );
    private String QualityDesc3Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC3 );
    private String QualityDesc4Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC4 );
    private String QualityDesc5Text = i18n.getString( StringsProperties.VIDEOBEAN_QUALITYDESC5 );

    /**
     * The six entries match NUM_QUALITY_LEVELS (6), and the array must be built after the
     * description fields it copies.
     */
    private String[] QualityList =
        new String[] {QualityDesc0Text, QualityDesc1Text, QualityDesc2Text, QualityDesc3Text, QualityDesc4Text, QualityDesc5Text};

    /**
     * The default quality is the first entry of QualityList.
     */
    private String QualityDefault = QualityDesc0Text;

    /**
     * ActionListener that pages up in the video window selection.
     */
    ActionListener pageUpAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // 'L' rotates the active views one way for page up, and 'R' at line 833 the other
                // way for page down. Both keep reserved slots out of the rotation.
                rotateActiveViews('L', EXCLUDE_RESERVED);
            }
        };
    /**
     * ActionListener that pages down in the video window selection.
     */
    ActionListener pageDownAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                rotateActiveViews('R', EXCLUDE_RESERVED);
            }
        };

    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;
    }

    @Inject
    protected void initVideoPermissionDelegate(VideoPermissionDelegate videoPermissionDelegate)
    {
        this.videoPermissionDelegate = videoPermissionDelegate;
    }
    
    /**
     * Default constructor. Creates the filmer states and the watchdog timer,
     * loads the native video support for the current platform (if any) and
     * builds the GUI components.
     */
    @Inject
    public VideoBean()
    {
        Class cls;
    	
        // This runs inside the constructor body, after all field initializers, so
        // receiveVideoDataLock already exists when each FilmerInf.reset() locks on it. Every one
        // of the MAX_FILMERS_LIMIT_ABSOLUTE (9) slots is filled, so no entry of filmersInf is null
        // afterwards.
        for (int i = 0; i < this.filmersInf.length; i++)
            this.filmersInf[ i ] = new FilmerInf();

        // DeviceLabel is final, so this must be its only assignment and must happen on every path
        // through the constructor.
        DeviceLabel =
            i18n.getString( StringsProperties.VIDEOBEAN_DEVICE );

        // The timer fires on its own thread and feeds EV_TIMEOUT into the same updateState path as
        // every other event.
        this.watchdogTimer =
            new LightweightTimer(new Runnable()
                {
                    public void run()
                    {
                        updateState(EV_TIMEOUT, null);
                    }
                });

        // Load platform-dependent interface (if platform allows). The native
        // class is instantiated by reflection. If the creation of an instance
        // fails for any reason, the reference will be NULL.

        try {
            // Cleared here so that it stays null unless a platform branch below picks a class.
            cls = null;

            if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS) {
                cls = Class.forName("com.dormelio.groupware.video.module.windows.WinVideo");
            }
            else if (Platform.getOS() == 300) {
                cls = Class.forName("com.dormelio.groupware.video.module.linux.LinuxVideo");
            }
            else if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH) {
                // QTKit is used on 10.5 and later, the older QT module
                // otherwise.

                if (Platform.checkOSVersion(202, "10.5+")) {
                    // The properties dialog is ruled out only on this branch; every other platform
                    // keeps the default of true.
                    mayHavePropsDialog = false;
                    cls = Class.forName("com.dormelio.groupware.video.module.qtkit.QTKitVideo");
                }
                else {
                    cls = Class.forName("com.dormelio.groupware.video.module.macos.MacVideo");
                }
            }

            // cls is null when no branch above matched, and then no native support is loaded.
            if (cls != null) {
                // This inner catch takes any Throwable from newInstance, errors included, leaves
                // nativeVideoSupport null and always logs the failure. A Class.forName failure
                // goes to the outer catch instead, which logs only when general debugging is on.
                try {
                    nativeVideoSupport = (VideoSupport)cls.newInstance();

                    if (VideoDebug.GENERAL.show()) {
                        LogSupport.message(this, "<init>", "Loaded video: " + nativeVideoSupport.getClass().getName());
                    }
                }
                catch (Throwable ex) {
                    LogSupport.message(this, "<init>", "Cannot instantiate class " + cls + ": " + ex);
                }
            }
        }
        catch (Throwable ex) {
            if (VideoDebug.GENERAL.show()) {
                LogSupport.message(this, "<init>", "Cannot create class: " + ex);
            }
        }

        // The wrapper is created even when nativeVideoSupport stayed null, so videoSupport is
        // never null once the constructor finishes, whatever the platform.
        this.videoSupport = new VideoSupportExt(nativeVideoSupport);
        this.videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());

        // Keeps the wrapper's debug setting in step with the native debug flag after construction.
        VideoDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
                }
            });

        // This listener reads dialogParentProvider only when it fires, so it depends on injection
        // having finished by then.
        VideoDebug.TEST_PATTERN.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    String    propertyName   = event.getPropertyName();
                    Boolean   debugPatternIsOn  = (Boolean) event.getNewValue();
                    Boolean   debugPatternWasOn = (Boolean) event.getOldValue();
                    // Acts only on a true-to-false change of the debug flag. The casts above
                    // assume both values are Booleans, and unboxing a null would throw.
                    if (propertyName.equals("debugEnabled") && !debugPatternIsOn && debugPatternWasOn)
                    {
                        // Both fields are cleared first, so the selection that follows cannot keep
                        // the test-pattern camera.
                        currentCameraHandle = null;
                        currentCameraName = null;

                        // After turning off test pattern, we need to select
                        // a real video camera.
                        selectCameraPrivate(dialogParentProvider.getDialogParent(), ENABLED);
                    }
                    // Runs on every change event from this flag, not only when the pattern is
                    // switched off.
                    refreshButtonState();
                }
            });

        // Finish constructing the GUI Components and assign fixed values.

        try {
            // A failure here is logged and the constructor still completes, so the bean can exist
            // with its GUI only partly built.
            jbInit();
        }
        catch (Exception ex) {
            LogSupport.exception(this, "VideoBean", ex, true);
        }
    }


  private FollowTheSpeakerListener createFollowTheSpeakerListener()
  {
    return new FollowTheSpeakerListener() {
      public void speakerChanged(short newSpeaker) {
        VideoBean.this.speakerChanged(newSpeaker);
      }
    };
  }

  private void speakerChanged(final short newSpeaker)
  {
    SwingRunnerSupport.invokeOnEventThread(new Runnable() {
      public void run() {
        // Runs on the event thread under stateLock so view changes do not interleave with other
        // state updates.
        Debug.lockEnter(this, "speakerChanged", "stateLock", stateLock);
        synchronized (stateLock) {
          short saveLastSpeaker = lastSpeaker;

          // An unset new speaker changes nothing: no view move and no removal.
          if (newSpeaker != -32767) {
            addSpeaker(newSpeaker);
            lastSpeaker = newSpeaker;
          }

          if (!followModeratorSelected && followSpeakerSelected
              && !isMutedForPreview() && newSpeaker != -32767)
          {
            moveFilmerToMainView(newSpeaker, true);
          }

          // Check if we need to remove an old speaker
          if (saveLastSpeaker != newSpeaker && saveLastSpeaker != -32767
              && newSpeaker != -32767)
          {
            removeSpeaker(saveLastSpeaker);
          }
        }
        Debug.lockLeave(this, "speakerChanged", "stateLock", stateLock);
      }
      }
    );
  }

  private void updateProfileData(final int index)
  {
    short filmerAddr = viewsInf[index].filmerAddr;
    // Address 1 gets no name or avatar; the listener below skips it too.
    if (filmerAddr == 1) {
      return;
    }
    ClientInfo ci = clients.get(filmerAddr);
    String filmerName = (ci == null ? null : ci.getDisplayName());
    viewsInf[index].viewPane.setNameText(filmerName);
    viewsInf[index].viewPane.setDisplayName(displayUserName);
    CRParticipant participant = session.getParticipantById(filmerAddr);
    Image filmerImage = (participant == null ? null :
        (Image)participant.getAnnotationValue("ProfilePictureAnnotation"));
    viewsInf[index].viewPane.setAvatarPicture(filmerImage);
    // The listener resolves the view by address when the annotation changes, so the picture
    // follows the filmer to whichever view it is in.
    if (!profilePictureListenerAdded) {
    profilePictureListenerAdded = true;
    session.addAnnotationChangeListener("ProfilePictureAnnotation",
        new CRAnnotationChangeListener() {
          public void onAnnotationValueChange(CRAnnotationChangeEvent event)
          {
            CRAnnotation annotation = event.getNewAnnotation();
            Object value = annotation.getValue();
            if (value instanceof Image) {
              Image picture = (Image)value;
              short filmerAddr = annotation.getID();
              if (filmerAddr == 1) {
                return;
              }
              Debug.lockEnter(this, "onAnnotationValueChange", "stateLock", stateLock);
              synchronized (stateLock) {
                int index = getViewIndex(filmerAddr);
                if (index >= 0) {
                  viewsInf[index].viewPane.setAvatarPicture(picture);
                }
              }
              Debug.lockLeave(this, "onAnnotationValueChange", "stateLock", stateLock);
            }
          }
        });
    }
  }

  private void updateTooltips(final int index)
  {
    // Only the main view follows the displayUserName setting.
    if (index == 0) {
      if (mainView.viewPane.getDisplayName() != displayUserName) {
        mainView.viewPane.setDisplayName(displayUserName);
      }
    }
    String filmerName = viewsInf[index].viewPane.getNameText();
    if (index == 0) {
      // the main view shows no tooltip in ST_PREVIEWING or while the user name
      // is displayed
      if (state == ST_PREVIEWING) {
        viewsInf[index].viewPane.setToolTipText(null);
      }
      else {
        viewsInf[index].viewPane.setToolTipText(
            displayUserName ? null : filmerName);
      }
    }
    else {
      viewsInf[index].viewPane.setToolTipText(filmerName);
    }
  }

  private void clearTooltips(int index)
  {
    viewsInf[index].viewPane.setToolTipText(null);
  }

  @Override
  public void addNotify()
  {
    super.addNotify();

    // Hands the bean to videoSupport again each time the bean is added to a container.
    if (videoSupport != null) {
      videoSupport.setBean(this);
    }

    JRootPane rootPane = viewsPanel.getRootPane();
    // Keys are registered only once a root pane exists; PageDown rotates right, PageUp left.
    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(
          pageDownAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
              KeyEvent.VK_UNDEFINED),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(
          pageUpAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
              KeyEvent.VK_UNDEFINED),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
  }

  private void awaitFloorRelease()
  {
    // The warning is shown once until awaitingFloorRelease is cleared; it is asynchronous so the
    // caller is not blocked.
    if (!awaitingFloorRelease) {
      awaitingFloorRelease = true;
      ModalDialog.showMessageDialogAsync(-1,
          dialogParentProvider.getDialogParent(),
          i18n.getString(StringsProperties.VIDEOBEAN_SERVICENOTRESPONDING),
          i18n.getString(StringsProperties.VIDEOBEAN_VIDEOWARNINGTITLE),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  private void jbInit()
  {
    setLayout(new GridBagLayout());
    setOpaque(false);

    buildViewsPanel();

    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e)
      {
        // The whole bean size is handed on as the video display size.
        VideoBean component = (VideoBean)e.getSource();
        Dimension videoSize = component.getSize();
        setVideoDisplaySize(videoSize);
      }
    });

    // Every feature starts disabled here.
    snapshotEnabled  = false;
    previewEnabled   = false;
    transmitEnabled  = false;
    deviceEnabled    = false;
    advancedEnabled  = false;
  }

  private void buildViewsPanel()
  {
    ViewInf viewInf;

    for (int i = 0; i < viewsInf.length; i++) {
      viewsInf[i] = viewInf = new ViewInf();

      // View 0 is the main view and gets the large 1280x960 pane; the other views are 320x240.
      if (i == 0) {
        viewInf.viewPane = new VideoDisplayPanel(1280, 960);
        mainView = viewInf;
      }
      else {
        viewInf.viewPane =
            new VideoDisplayPanel(320, 240);
      }

      viewInf.viewPane.addMouseListener(new MouseAdapter()
        {
        public void mouseClicked(MouseEvent me)
        {
            Component source = me.getComponent();
            for (int i = 0; i < viewsInf.length; i++) {
            if (source == viewsInf[i].viewPane) {
              // Handle the click based on which view has been selected
              short filmerAddr = viewsInf[i].filmerAddr;
                // Clicks on empty views are ignored.
                if (filmerAddr != -32767) {
                  if (i == 0) {
                    // Clicking the main view sends op 21 with the filmer's address, only while
                    // following the moderator and not reserving the main view.
                    if (!reservingMainView && followModeratorSelected) {
                    fireChannelData((byte)21, filmerAddr);
                    }
                  }
                  else {
                  if (canMoveFilmer()) {
                    moveFilmerToMainView(filmerAddr, true);
                  }
                  }
                }
              break;
            }
            }
        }
        });

      JPanel viewPanelCore = new JPanel(new BorderLayout());
      viewPanelCore.setOpaque(false);
      viewPanelCore.add(viewInf.viewPane, BorderLayout.CENTER);
      viewInf.viewPanel = new JPanel(new BorderLayout());
      viewInf.viewPanel.setOpaque(false);
      viewInf.viewPanel.add(viewPanelCore, BorderLayout.CENTER);
    }
  }

  protected boolean canMoveFilmer()
  {
    // Filmers can be moved by hand only when not following the speaker, and, when following the
    // moderator, only by the chair.
    return !followSpeakerSelected && (!followModeratorSelected
      || chairProtocol.fetchChair(clients).isMe());
  }

  private boolean canAcquireVideo()
  {
    if (videoSupport == null) {
      return false;
    }

    // Needs videoSupport plus either native support or the test pattern.
    return nativeVideoSupport != null ||
                   VideoDebug.TEST_PATTERN.isEnabled();
  }

  public void channelStateChanged(ChannelEvent event)
  // This method serves to implement the ChannelListener interface.
  // The channel (command stream) state has changed.
  // This implementation is not synchronized on any locks.
  {
    // Channel state 1 maps to EV_CHANNEL_UP and 2 to EV_CHANNEL_DOWN; any other value is logged
    // and leaves the state unchanged.
    switch (event.getState()) {
      case 1: {
        updateState(EV_CHANNEL_UP, null);
        break;
      }
      case 2: {
        updateState(EV_CHANNEL_DOWN, null);
        break;
      }
      default: {
        String msg = "Invalid channel state: " + event.getState();
        LogSupport.exception(this, "channelStateChanged", new RuntimeException(msg), false);
        break;
      }
    }
  }

  private void clearAllFilmers()
  {
    short filmerAddr;

    for (int i = 0; i < filmersInf.length; i++) {
      filmerAddr = filmersInf[i].filmerAddr;
      if (filmerAddr != -32767) {
        removeFilmer(filmerAddr, false);
      }
    }
    updateFilmerDesc();
  }

  private void clearStatusIndicators()
  {
    Iterator<ClientInfo> iter = clients.iterator();
    while (iter.hasNext()) {
      ClientInfo ci = iter.next();
      ci.setProperty("videoStatus", 0);
    }
  }

  public void close()
  // A closer thread waits up to 2 seconds for the bean to become suspended,
  // then closes and disconnects the camera.
  {
    printQueStats();

    // Non-daemon, so the JVM does not exit before the camera is closed and disconnected.
    Thread closerThread = new WorkerThread(new Runnable() {
      public void run() {
        // Requests suspension only if none is under way; the change is asynchronous, hence the
        // polling.
        if (!suspended && !suspending) {
          updateState(EV_SUSPEND, null);    // Asynch so need to wait.
        }

        long start = Platform.currentTimeMillis();
        // Gives up after 2 s and closes the camera anyway.
        while (!suspended && Platform.currentTimeMillis() - start < 2000) {
          try {
            Thread.sleep(50);
          } catch (Throwable t) { }
        }

        if (cameraIsOpen) {
          try {
            videoSupport.close();
          } catch (Throwable t) {
            LogSupport.exception(this, "close", t, false);
          }
        }
        // Separate try so a failing close still lets disconnect run.
        if (cameraIsConnected) {
          try {
            videoSupport.disconnect();
          } catch (Throwable t) {
            LogSupport.exception(this, "close", t, false);
          }
        }
      }
    }, "VideoCloser");

    closerThread.setDaemon(false);
    closerThread.start();

  }

  private int countActiveViews()
  {
    int viewCnt = 0;
    for (int i = 0; i < viewsInf.length; i++) {
      if (viewsInf[i].filmerAddr != -32767) {
        viewCnt++;
      }
    }
    return viewCnt;
  }

  private int countFilmers(boolean excludeSelf)
  {
    int filmerCnt = 0;
    for (int i = 0; i < filmersInf.length; i++) {
      // Our own entry is counted only when excludeSelf is false; while myAddr is unset no slot is
      // treated as ours.
      if (filmersInf[i].filmerAddr == myAddr &&
          myAddr != -32767)
      {
        if (!excludeSelf) {
          filmerCnt++;
        }
      }
      else if (filmersInf[i].filmerAddr != -32767) {
        filmerCnt++;
      }
    }
    return filmerCnt;
  }

    // Change event stuff

    protected void fireChangeEvent() {
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
        synchronized (changeListeners) {
            Iterator<ChangeListener> i = changeListeners.iterator();
            ChangeEvent e = new ChangeEvent(this);
            while (i.hasNext()) {
                ChangeListener cl = i.next();
               // A failing listener is logged so the remaining listeners are still notified;
               // listeners run while changeListeners is locked.
               try {
                    cl.stateChanged(e);
                } catch (Exception ex) {
                    LogSupport.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

  protected boolean fireChannelData(byte[] data, int dataLen,
      int encodingMode, boolean isKeyframe)
  {
    // Burst limit is 750 ms worth of the maximum transmit speed: 128000 gives 16 bytes per ms and
    // a 12000-byte limit. Below 8000 the limit is 0, so every message first waits for the pending
    // acknowledgement.
    int xmitBytesPerMilli = getClient().getMaxXmitSpeed() / 8000;
    int sendBurstByteLim = xmitBytesPerMilli * SEND_BURST_MILLIS;

    for (int dataOff = 0; dataOff < dataLen; ) {
      if (sendBurstByteCnt >= sendBurstByteLim ||
            sendBurstFrameCnt >= SEND_BURST_FRAME_LIM)
      {
        Debug.lockEnter(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        synchronized (awaitingVideoDataAckLock) {
          int status = 0;
          // Waits only while an acknowledgement is pending and we still hold the floor, waking at
          // least once a second to update the status shown to others.
          for (long waitStart = Platform.currentTimeMillis(); awaitingVideoDataAck && haveTheFloor; ) {
            long waited = Platform.currentTimeMillis() - waitStart;
            int newStatus;

            // Status 2 up to 5 s, 3 up to 15 s, then 1; the property is written only when the
            // value changes.
            if (waited <= 5000L) {
              newStatus = 2;
            }
            else if (waited <= 15000L) {
              newStatus = 3;
            }
            else {
              newStatus = 1;
            }

            if (newStatus != status) {
              try {
                clients.getMyClient().setProperty("videoStatus", newStatus);
                status = newStatus;
              }
              catch (Throwable t) { }
            }

            try {
              awaitingVideoDataAckLock.wait(1000);
            }
            catch (InterruptedException ie) {
              // An interrupt abandons the rest of the frame with the burst counters left as they
              // were.
              return(false);
            }
          }

          if (status != 0) {
            try {
              clients.getMyClient().setProperty("videoStatus", 0);
            }
            catch (Throwable t) { }
          }

          // Counters restart even when the wait ended because the floor was lost rather than
          // because the acknowledgement arrived.
          awaitingVideoDataAck = false;
          sendBurstByteCnt = 0;
          sendBurstFrameCnt = 0;
        }
        Debug.lockLeave(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
      }

      // Set msgLen to the number of bytes we are attempting to send.
      // With CRC enabled, 4 bytes are kept free for type, sequence and CRC.
      int msgLen = (dataLen - dataOff);
      boolean usingCRC = VideoDebug.USE_CRC.isEnabled();
      // With CRC, 496 payload bytes plus type, sequence and two CRC bytes exactly fill the
      // 500-byte crcSendMsgBuf.
      int maxMsgLen = (usingCRC ? 496 : MAX_MSG_LEN);

      if (msgLen > maxMsgLen) {
        msgLen = maxMsgLen;
      }

      ChannelDataEvent event;
      // Encoding mode occupies the top three bits; the low two bits give the position: 3 whole
      // frame, 2 first, 0 middle, 1 last. Without CRC, 1200 bytes go out as 500 (2), 500 (0) and
      // 200 (1).
      byte msgType = (byte)(encodingMode << 5);

      // Tested against the whole frame length, so a frame that fits in one message is always sent
      // as type 3.
      if (dataLen <= maxMsgLen) {
        msgType |= 3;
        sendBurstFrameCnt++;
      }
      else {
        if (dataOff == 0) {
          msgType |= 2;
        }
        else {
          // Check for intermediate message
          if (dataOff + msgLen < dataLen) {
            msgType |= 0;
          }
          else {
            // Last message
            msgType |= 1;
            // A frame counts toward the burst frame limit only once, on its last or only message.
            sendBurstFrameCnt++;
          }
        }
      }

      if (isKeyframe) {
        msgType |= 4;
      }

      // The first message of each burst carries flag 8 and marks an acknowledgement as pending,
      // which the next burst must wait for.
      if (sendBurstByteCnt == 0) {
        msgType |= 8;
        setAwaitingVideoDataAck(true);
      }

      try {
        if (usingCRC) {
          int crc;

          msgType |= 0x10;
          System.arraycopy(data, dataOff, crcSendMsgBuf, 0, msgLen);
          crcSendMsgBuf[msgLen] = msgType;
          crcSendMsgBuf[msgLen + 1] = seqNum++;
          // CRC covers the payload, type and sequence bytes and is appended high byte first;
          // seqNum wraps as a byte.
          crc = VideoDebug.crc16(crcSendMsgBuf, 0, msgLen + 2);
          crcSendMsgBuf[msgLen + 2] = (byte)(crc >> 8);
          crcSendMsgBuf[msgLen + 3] = (byte)crc;
          event = ChannelDataEvent.getInstance(this,
            (short)0, msgType, crcSendMsgBuf, 0,
            msgLen + 4);
          sendBurstByteCnt += msgLen + 4;
        }
        else {
          event = ChannelDataEvent.getInstance(this,
            (short)0, msgType, data, dataOff,
            msgLen);
          sendBurstByteCnt += msgLen;
        }

        fireChannelData(0, event, true, (byte)1);
        dataOff += msgLen;
      }
      catch (Throwable t) {
        LogSupport.exception(this, "fireChannelData", t, false);
        // Any send failure stops the frame part way through.
        return(false);
      }
    }

    return(true);
  }

  protected void fireChannelData(byte op)
  {
    // Control messages are dropped while not connected.
    if (connected) {
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op);

      fireChannelData(0, event, true, (byte)1);
    }
  }

  protected void fireChannelData(byte op, short who)
  {
    if (connected) {
      byte[] data = new byte[2];
      // Address is sent high byte first.
      data[0] = (byte)(who >> 8);
      data[1] = (byte)who;
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op, data);

      fireChannelData(0, event, true, (byte)1);
    }
  }

  protected void fireChannelData(byte op, byte b)
  {
    byte[] data = new byte[1];
      data[0] = b;
    if (connected) {
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op, data);

      fireChannelData(0, event, true, (byte)1);
    }
  }

  private boolean floorIsFull()
  {
    int filmerCnt = 0;
    for (int i = 0; i < filmersInf.length; i++) {
      if (filmersInf[i].filmerAddr != -32767) {
        filmerCnt++;
      }
    }
    // Counts every occupied slot, including our own, against maxFilmers.
    return(filmerCnt >= maxFilmers);
  }

  private String formatEventHistory()
  {
    String msg = "Recent Event History:\n";
    int oldestIdx = 0;
    long prevTime = 0L;
    int retainedCnt = eventHistCnt;

    if (retainedCnt > EVENT_HIST_LEN) {
      // The history is a ring of 100 entries; with eventHistCnt 250 the oldest kept entry is at
      // index 50.
      oldestIdx = (eventHistCnt % EVENT_HIST_LEN);
      retainedCnt = EVENT_HIST_LEN;
    }

    for (int retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++) {
      msg += "  ";

      if (retainedIdx == 0) {
        // First entry is timed from class load, later ones as the gap from the previous entry.
        msg += (eventHistTimes[histIdx] - LOAD_TIME);
      }
      else {
        msg += "+" + (eventHistTimes[histIdx] - prevTime);
      }

      msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " +
          getStateName(eventHistStates[histIdx]) + "\n";
      prevTime = eventHistTimes[histIdx];
      histIdx = ((histIdx + 1) % EVENT_HIST_LEN);
    }

    return(msg);
  }

  private String getEventName(int event)
  {
    // Unknown event codes are shown as their number instead of failing.
    return(
        ((event >= 0) && (event < decodeEvent.length)) ? decodeEvent[event] :
        "Event #" + event
    );
  }

  private int getFilmerIndex(short filmerAddr)
  {
    for (int i = 0; i < filmersInf.length; i++) {
      if (filmersInf[i].filmerAddr == filmerAddr) {
        return i;
      }
    }
    return -1;
  }

  private int getFrameHeight(int encodingMode, int classicRes)
  {
    // Only mode 1 depends on classicRes; an unknown mode throws.
    switch (encodingMode) {
      case 1:
        return (VideoFrame.getHeight(classicRes));

      case 2:
        return (60);

      case 3:
        return 120;

      case 4:
        return 240;

      case 5:
        return 480;

      default:
        throw new IllegalArgumentException("Invalid encodingMode: " +
            encodingMode);
    }
  }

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
        return (mainViewSize == MVS_SMALL)
                ? "80 x 60"
                : ((mainViewSize == MVS_MEDIUM)
                ? "160 x 120"
                : ((mainViewSize == MVS_LARGE)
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
        int thumbRows = ((paneCnt - 1) + THUMBS_PER_ROW -
                1) / THUMBS_PER_ROW;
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
                        mainMinHeight * thumbRows / THUMBS_PER_ROW +
                        (thumbRows)) {
            height =
                    mainMinHeight +
                            mainMinHeight * thumbRows / THUMBS_PER_ROW +
                            (thumbRows);
        }

        if (width > mainMaxWidth) {
            width = mainMaxWidth;
        }

        if (height >
                mainMaxHeight +
                        mainMaxHeight * thumbRows / THUMBS_PER_ROW +
                        (thumbRows)) {
            height =
                    mainMaxHeight +
                            mainMaxHeight * thumbRows / THUMBS_PER_ROW +
                            (thumbRows);
        }

        // Pad for strips between rows.
        // width reserved for main panel
        int mainViewWidth = width;
        // height reserved for main panel
        int mainViewHeight =
                (height -
                        (thumbRows)) *
                        THUMBS_PER_ROW /
                        (THUMBS_PER_ROW + thumbRows);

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
                        THUMBS_PER_ROW;
        int thumbnailHeight =
                (mainViewHeight -
                        thumbRows) /
                        THUMBS_PER_ROW;

        // Next, calculate the various main video view size, and the quality for
        // publishing
        int oldMainViewSize = mainViewSize;
        // mainViewSize starts at -1, so the first layout always differs and always sends a quality
        // request. Mode 1 uses size 3 unless the main view is 80 pixels wide or less, then size 2.
        int newMainViewSize = oldMainViewSize;
        if (encodingMode == 3) {
            newMainViewSize = MVS_SMALL;
        } else if (encodingMode == 4) {
            newMainViewSize = MVS_MEDIUM;
        } else if (encodingMode == 5) {
            newMainViewSize = MVS_LARGE;
        } else if (encodingMode == 1) {
            final int coarseWidth = 80;
            newMainViewSize = MVS_LARGE;
            if (mainViewWidth <= coarseWidth) {
                newMainViewSize = MVS_MEDIUM;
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
                        ((thumbnailWidth / 2) * THUMBS_PER_ROW);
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
                lastRow = (paneCnt - 1) / THUMBS_PER_ROW;
        // Empty thumbnail slots in the last row. Each slot is two columns wide, so shifting the
        // row's first thumbnail right by this many columns centres the row. With 6 thumbnails, row
        // 1 holds one and is shifted 4 columns.
        int
                holesInLastRow =
                (lastRow + 1) * THUMBS_PER_ROW - (paneCnt - 1);

        // the smaller contained video views
        for (int
             i = 1;
             i < paneCnt; i++) {
            viewInf = viewsInf[i];
            viewInf.viewPane.setPanelSize(thumbnailWidth,
                    thumbnailHeight, displaySizeValid);

            // Thumbnail indexes start at 1, so i % THUMBS_PER_ROW == 1 marks the first thumbnail of
            // each row. For example, i = 1, 6 and 11 each start a new row.
            if (i % THUMBS_PER_ROW == 1) {
                gbc.gridx = 0;
                gbc.gridy += gbc.gridheight;

                // Last row is short, so the first one needs to be shifted in a
                // space on this row

                int row = (i - 1) / THUMBS_PER_ROW;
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
            // Snapshots are enabled only with the API present, access right 8, and a state of
            // ST_PREVIEWING, ST_WATCHING, ST_FILMING or ST_EXCHANGING.
            if ((snapshotAPI != null) && snapshotAPI.isAccessible(8)
                    && ((state == ST_PREVIEWING) ||
                        (state == ST_WATCHING) ||
                        (state == ST_FILMING) ||
                        (state == ST_EXCHANGING))) {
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
        // Stats for our own stream map to EV_FLOOR_GRANTED_ME and EV_FLOOR_REVOKED_ME, and stats for
        // anyone else's to EV_FLOOR_GRANTED_OTHER and EV_FLOOR_REVOKED_OTHER.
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
                            updateState(EV_FLOOR_GRANTED_ME, contents);
                        } else {
                            updateState(EV_FLOOR_REVOKED_ME, contents);
                        }
                    } else {
                        if (command == 3) {
                            updateState(EV_FLOOR_GRANTED_OTHER, contents);
                        } else {
                            updateState(EV_FLOOR_REVOKED_OTHER, contents);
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

    public boolean setMaximumCamerasCmd(int maxCamerasParameter)
    {
        // The 1-6 range is fixed here and does not follow videoMaxFilmersLimit.
        if (maxCamerasParameter < 1 || maxCamerasParameter > 6)
            return (false);

        Chair chair = chairProtocol.fetchChair(clients);
        boolean isModerator = chair != null && chair.isMe();
        if (!isModerator)
            return (false);

        // maxFilmers is not changed here; propertyChange sets it when a videoMaxTalkers change
        // arrives. True is returned even when the value is unchanged.
        if (maxCamerasParameter != maxFilmers)
            clients.setProperty("videoMaxTalkers", new Integer(maxCamerasParameter));

        return (true);
    }

    /**
     * Resets the event history count.
     */
    private void printQueStats()
    {
        // Only the history count is reset; the queue is not read.
        if (recvQ != null)
        {
        }
        eventHistCnt = 0;
    }

    /**
     * Called when the value of a client property changes.
     * Change listener for Jinx properties
     *
     * @param event an object encapsulating the change event
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        short addr = clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();
        if (GroupwareDebug.EVENTS.show())
        {
            LogSupport.message(this, "propertyChange",
                    event.toString() + ": " + pName + "(" + event.getOldValue()
                            + "->" + event.getNewValue() + ")");
        }
        if (pName.equals("chair"))
        {
            module.setVideoFollowsModeratorFocusEnabled(chairProtocol.fetchChair(clients).isMe());
        } else if (pName.equals("videoStateMachine"))
        {
            VideoDebug.STATE.setEnabled(clients.getProperty("videoStateMachine", false));
        } else if (pName.equals("videoFloor"))
        {
            // Only our own floor property drives the state machine; floor changes of other clients
            // are ignored.
            if (addr == clients.getMyAddress())
            {
                ClientInfo me = clients.getMyClient();
                if (me.getProperty("videoFloor", false))
                    updateState(EV_FILMING_ALLOWED, null);
                else
                    updateState(EV_FILMING_BANNED, null);
            }
        } else if (pName.equals("videoMaxTalkers"))
        {
            maxFilmers = (encodingMode != 1) ? 1
                    : Math.min(clients.getProperty("videoMaxTalkers", 1), maxFilmersLimit);
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("videoMaxFilmersLimit"))
        {
            maxFilmersLimit = clients.getProperty("videoMaxFilmersLimit", 6);
            // A lower limit pulls the current maximum down to it.
            if (maxFilmers > maxFilmersLimit)
                maxFilmers = maxFilmersLimit;
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("encodingMode"))
        {
            // Release the camera and wait for it to close before switching modes
            int newMode = clients.getProperty("encodingMode", 1);
            // Locks are taken as stateLock, then receiveVideoDataLock; taking both in the other
            // order elsewhere could deadlock with this block.
            synchronized (stateLock)
            {
                synchronized (receiveVideoDataLock)
                {
                    if (cameraIsOpen)
                    {
                        releaseCamera();
                        // Polls every 50 ms, for up to 5 seconds, for the camera to close while
                        // holding both locks. After the timeout the mode changes even if the
                        // camera is still open.
                        long maxWaitTime = Platform.currentTimeMillis() + 5000L;
                        while (cameraIsOpen && Platform.currentTimeMillis() < maxWaitTime)
                        {
                            try
                            {
                                Thread.sleep(50L);
                            } catch (InterruptedException ie)
                            {
                                // Restores the interrupt flag and leaves without changing the mode
                                // or the layout.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                    encodingMode = newMode;
                    captureWidth = getFrameWidth(encodingMode, captureRes);
                    captureHeight = getFrameHeight(encodingMode, captureRes);
                    // Only mode 1 allows more than one filmer; other modes are held to one.
                    if (encodingMode != 1)
                        maxFilmers = 1;
                    else
                        maxFilmers = clients.getProperty("videoMaxTalkers", 1);
                }
            }
            // Layout and buttons are refreshed after both locks are released.
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("videoWatchdogDelay"))
        {
            watchdogPeriod = clients.getProperty("videoWatchdogDelay", 5000);
        }
    }

    /**
     * Cancels the watchdog timer.
     */
    private void quenchWatchdog()
    {
        // watchdogTimer must be non-null here.
        if (watchdogTimer.cancel())
            stateMessage("Watchdog timer quenched");
        else
            stateMessage("Unable to quench watchdog timer");
    }

    /**
     * The Jinx method that receives data from the server.
     * Expects segmented data
     *
     * @param event the ChannelDataEvent fired by the channel provider.
     */
    public void receiveVideoData(ChannelDataEvent event)
    {
        // getCommand returns a signed byte, so it is masked to 0-255 before its bits are read. Bit
        // 8 asks for an ack and 0x10 marks a CRC trailer. The top three bits carry the sender's
        // mode and the low two bits the segment kind.
        int command = event.getCommand() & 0xFF;
        if ((command & 8) != 0)
        {
            stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
            // The ack goes out before the lock is taken and before any check, so messages that are
            // dropped later are still acknowledged.
            fireChannelData((byte) 18);
        }
        Debug.lockEnter(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
        synchronized (receiveVideoDataLock)
        {
            short filmerAddr = event.getSourceAddress();
            if (filmerAddr == -32767)
            {
                RuntimeException re =
                        new RuntimeException("Received video data message with null sender address");
                LogSupport.exception(this, "receiveVideoData", re, false);
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Find our filmer info
            FilmerInf filmerInf = null;
            // Every slot of filmersInf must be non-null before data arrives. A reset slot holds
            // -32767, which was rejected above, so it never matches a sender.
            for (int i = 0; i < filmersInf.length; i++)
            {
                if (filmersInf[i].filmerAddr == filmerAddr)
                {
                    filmerInf = filmersInf[i];
                    break;
                }
            }
            if (filmerInf == null)
            {
                // Unexpected filmer -- ignore message
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Do we need to validate message integrity?
            boolean usingCRC = (command & 0x10) != 0;
            if (usingCRC != filmerInf.usingCRC)
            {
                filmerInf.usingCRC = usingCRC;

                ClientInfo ci = clients.get(filmerAddr);
                String filmerName = ((ci == null) ? "Unknown" : ci.getDisplayName());
                LogSupport.message("Integrity checking " + (usingCRC ? "enabled" : "disabled") + " for " + filmerName);
            }
            int contentsLen = event.size();
            if (usingCRC)
            {
                // With fewer than 4 bytes there is no full trailer, so contentsLen keeps the full
                // size and the message goes on unchecked.
                if (contentsLen < 4)
                {
                    LogSupport.message(this, "receiveVideoData", "Message integrity check info incomplete");
                } else
                {
                    // Grab message info
                    if (crcRecvMsgBuf.length < contentsLen)
                        crcRecvMsgBuf = new byte[contentsLen];
                    event.getBuffer().writeTo(crcRecvMsgBuf, 0, contentsLen);

                    // Check the CRC
                    // Last 2 bytes
                    contentsLen -= 2;
                    // The last four bytes of a checked message are a trailer: the command byte,
                    // the sequence byte, then a big-endian CRC-16 over everything before it,
                    // including those two bytes. For a 100-byte message, the CRC sits at bytes
                    // 98-99 and covers bytes 0-97. The sequence byte is at 97 and the command byte
                    // at 96. That leaves contentsLen at 96, so only the payload is appended below.
                    int crc1 = ((crcRecvMsgBuf[contentsLen] & 0xFF) << 8) | (crcRecvMsgBuf[contentsLen + 1] & 0xFF);
                    int crc2 = VideoDebug.crc16(crcRecvMsgBuf, 0, contentsLen);

                    // 2 bytes prior
                    contentsLen--;
                    byte seqNum1 = crcRecvMsgBuf[contentsLen];
                    byte seqNum2 = filmerInf.seqNum;
                    contentsLen--;
                    byte cmd1 = crcRecvMsgBuf[contentsLen];
                    byte cmd2 = event.getCommand();

                    // Only the CRC decides pass or fail; the command and sequence bytes are
                    // compared only in the log text. A failure drops the bytes gathered so far,
                    // and this message is still handled below.
                    if (crc1 != crc2)
                    {
                        LogSupport.message(this, "receiveVideoData", "Message integrity check failed:" + " CRC bad," + " cmd  = "
                                + (cmd1 & 0xFF) + " (expected " + (cmd2 & 0xFF) + ")," + " seqNum = "
                                + (seqNum1 & 0xFF) + " (expected " + (seqNum2 & 0xFF) + ")");
                        filmerInf.encodingStarted = false;
                        filmerInf.encodingInLen = 0;
                    }
                }
            }

            // Count this message against the sequence number.
            filmerInf.seqNum++;

            // A message encoded in a mode other than the one set for this filmer is discarded,
            // after it has been counted.
            int senderMode = command >> 5;
            if (senderMode != filmerInf.encodingMode)
            {
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Outside mode 1, a message with both bits 2 and 4 set ends the out-of-sync state. In
            // mode 1 that state ends only after a complete frame, at the end of case 1.
            if (filmerInf.encodingMode != 1)
            {
                if ((command & 2) != 0)
                {
                    if ((command & 4) != 0)
                    {
                        // Clear the out-of-sync mark for non-JPEG data
                        filmerInf.awaitingFrameSync = false;
                    }
                }
            }

            // Are we out of sync? If so, we just drop messages until
            // we have been resynchronized. We also drop messages if the
            // receive queue is too large or if we are seeking.
            if (filmerInf.awaitingFrameSync || isSeeking ||
                    (recvQ != null && recvQ.getQueueLength() > MAX_QUEUED_EVENTS))
            {
                // A long queue or seeking sets the sync mark, so dropping continues after the
                // queue drains until the sender resynchronizes.
                if ((recvQ != null && recvQ.getQueueLength() > MAX_QUEUED_EVENTS) || isSeeking)
                    filmerInf.awaitingFrameSync = true;
                eventDropCount++;
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Grow buffer if necessary
            int minBufLen = filmerInf.encodingInLen + contentsLen;
            // Grows to the exact size needed and keeps the bytes already gathered; this runs
            // before the segment kind is known.
            if (filmerInf.encodingInBuf.length < minBufLen)
            {
                byte[] biggerBuf = new byte[minBufLen];
                System.arraycopy(filmerInf.encodingInBuf, 0, biggerBuf, 0, filmerInf.encodingInBuf.length);
                filmerInf.encodingInBuf = biggerBuf;
            }

            // Segment kinds: 2 starts a frame, 0 continues it, 1 ends it, and 3 is a whole frame
            // in one message. Cases 2 and 3 reset the buffer and fall through on purpose,
            // appending like 0 and 1. A continuation or end with no start in progress is ignored.
            switch (command & 3)
            {
                case 2:
                    filmerInf.encodingInLen = 0;
                    filmerInf.encodingStarted = true;

                case 0:
                    if (filmerInf.encodingStarted)
                    {
                        event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                        filmerInf.encodingInLen += contentsLen;
                    }
                    break;

                case 3:
                    filmerInf.encodingStarted = true;
                    filmerInf.encodingInLen = 0;

                case 1:
                    if (filmerInf.encodingStarted)
                    {
                        filmerInf.encodingStarted = false;

                        event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                        filmerInf.encodingInLen += contentsLen;

                        int viewIdx = getViewIndex(filmerAddr);
                        // With no view for this filmer, the frame is gathered and discarded.
                        // encodingStarted is already false, so the next frame needs a fresh start.
                        if (viewIdx < 0)
                        {
                            break;
                        }
                        ViewInf viewInf = viewsInf[viewIdx];

                        // A decode failure is logged rather than thrown, so one bad frame does not
                        // end this call.
                        try
                        {
                            int oldQuality = filmerInf.videoFrame.getTrueQuality();
                            filmerInf.videoFrame.putEncoding(filmerInf.encodingInBuf, filmerInf.encodingInLen);

                            if (VideoDebug.QUALITY.show())
                            {
                                int newQuality = filmerInf.videoFrame.getTrueQuality();
                                if (newQuality != oldQuality)
                                {
                                    ClientInfo ci = clients.get(filmerAddr);
                                    String filmerName = ((ci == null) ? "Unknown" : ci.getDisplayName());
                                    LogSupport.message("Received quality changed to " +
                                            VideoFrame.getQualityName(newQuality) + " for " + filmerName);
                                }
                            }
                        } catch (Throwable t)
                        {
                            LogSupport.exception(this, "receiveVideoData", t, true);
                        }

                        int frameHeight = getFrameHeight(filmerInf.encodingMode, captureRes);
                        int frameWidth = getFrameWidth(filmerInf.encodingMode, captureRes);
                        if (viewInf == mainView)
                        {
                            // If there would be a lag between receipt and
                            // display of this frame, sleep now ...
                            long now = Platform.currentTimeMillis();
                            // Keeps at least 33 ms between main-view frames, capping them at about
                            // 30 a second (1000 / 33 ≈ 30.3). The sleep runs while
                            // receiveVideoDataLock is held, so messages from other filmers wait as
                            // well.
                            long readDelay = filmerInf.earliestShowTime - now;
                            if (readDelay > 0)
                            {
                                try
                                {
                                    Thread.sleep(readDelay);
                                } catch (Throwable t)
                                {
                                }
                            }
                            int minDisplayMillis = 33;
                            filmerInf.earliestShowTime = Platform.currentTimeMillis() + minDisplayMillis;

                            frameInCnt++;
                            // The counter is raised first, so the 30-slot ring fills from slot 1;
                            // showStats relies on this when it starts from slot 1.
                            int index = frameInCnt % frameInTime.length;
                            frameInTime[index] = Platform.currentTimeMillis();
                            frameInSize[index] = filmerInf.encodingInLen;

                            if (!isMutedForPreview())
                            {
                                if (filmerInf.encodingMode == 1)
                                {
                                    // Mode 1 frames decode into at most 320 x 240 = 76,800 pixels;
                                    // the actual size comes back from getPixels.
                                    int maxPixelCnt = 320 * 240;
                                    if (frameIn.length < maxPixelCnt)
                                        frameIn = new int[maxPixelCnt];
                                    int frameRes = filmerInf.videoFrame.getPixels(frameIn);
                                    frameWidth = VideoFrame.getWidth(frameRes);
                                    frameHeight = VideoFrame.getHeight(frameRes);
                                }
                                viewInf.viewPane.newFrame(frameWidth, frameHeight, frameIn);
                                showStats(viewInf, frameInCnt, frameInTime, frameInSize, 0);
                            }
                        } else
                        {
                            if (filmerInf.encodingMode == 1)
                            {
                                int maxPixelCnt = 320 * 240;
                                if (frameIn.length < maxPixelCnt)
                                    frameIn = new int[maxPixelCnt];
                                int frameRes = filmerInf.videoFrame.getPixels(frameIn);
                                frameWidth = VideoFrame.getWidth(frameRes);
                                frameHeight = VideoFrame.getHeight(frameRes);
                            }
                            viewInf.viewPane.newFrame(frameWidth, frameHeight, frameIn);
                        }

                        // Once in sync, we stay in sync until something
                        // happens to make us lose count
                        filmerInf.awaitingFrameSync = isMuted ||
                                (recvQ != null && recvQ.getQueueLength() > MAX_QUEUED_EVENTS) || isSeeking;
                    }
                    break;

                default:
                {
                    String diagnostic = "command = " + VideoProtocol.commandName((byte)command);
                    LogSupport.exception(this, "assembleFrameEncoding", new IllegalArgumentException(diagnostic), false);
                    break;
                }
            }
        }
        Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
    }

    /**
     * Writes frame size and/or frame rate into the view's overlay text; frameTime is a ring
     * indexed by frameCount % length.
     */
    private void showStats(ViewInf viewInf, int frameCount, long[] frameTime, long[] frameSize, int direction)
    {
        // At least 3 frames needed before we can calculate a rate
        if (frameCount >= 3)
        {
            // Transmit size is shown only while the main view shows our own camera.
            boolean showFrameSize = getPreferredShowTransmitSize(prefix, preferences) &&
                    mainView.filmerAddr == myAddr && myAddr != -32767;
            boolean showFrameRate = getPreferredShowFrameRate(prefix, preferences);
            if (showFrameSize || showFrameRate)
            {
                String statString = "";
                if (showFrameSize)
                    statString += transmitWidth + " x " + transmitHeight;
                if (showFrameRate)
                {
                    if (showFrameSize)
                        statString += ", ";
                    int sampSize = frameTime.length;
                    // With frameCount = 10 and 30 slots: newest = 10, oldest = 1, sampSize = 10,
                    // fps = 1000 * 9 / (t[10] - t[1]). With frameCount = 45: newest = 15 and
                    // oldest = 16, the frame 29 steps back, so fps = 1000 * 29 / (t[15] - t[16]).
                    int newest = frameCount % sampSize;
                    int oldest = 1;
                    if (frameCount >= sampSize)
                        oldest = (frameCount + 1) % sampSize;
                    else
                        sampSize = frameCount;
                    float fps = 1000f * (sampSize - 1) / (frameTime[newest] - frameTime[oldest]);
                    // Rounds to one decimal, so 29.96 becomes 30.0.
                    statString += ((int)(10 * fps + 0.5)) / 10.0 + " fps";
                }
                viewInf.viewPane.setFrameText(statString);
            } else
            {
                viewInf.viewPane.setFrameText(null);
            }
            long now = Platform.currentTimeMillis();
            boolean showDataRate = false;
            if (showDataRate)
            {
                int sampSize = frameTime.length;
                int newest = frameCount % sampSize;
                int oldest = 1;
                if (frameCount >= sampSize)
                    oldest = (frameCount + 1) % sampSize;
                else
                    sampSize = frameCount;
                long bytes = 0;
                if (oldest < newest)
                {
                    for (int i = oldest; i < newest; i++)
                        bytes += frameSize[i];
                } else
                {
                    for (int i = oldest; i < frameSize.length; i++)
                        bytes += frameSize[i];
                    for (int i = 1; i < oldest; i++)
                        bytes += frameSize[i];
                }
                float bps = bytes / (frameTime[newest] - frameTime[oldest]);
                String statString = "bandwidth " + ((direction == 0) ? "in" : "out") + ": "
                        + ((int)(10 * bps + 0.5)) / 10.0 + " bps";
                LogSupport.message(this, "showStats", statString);
                nextBandWidthDisplayTime[direction] = now + 5000;
            }
        }
    }

    /**
     * Refresh button state to match current settings and state.
     *
     * @see #setState
     */
    private void refreshButtonState()
    {
        Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
        // Re-applies the current state under stateLock so the buttons match it.
        synchronized (stateLock)
        {
            setState(state);
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

    /**
     * Perform low-level release of camera.
     */
    private void releaseCamera()
    {
        stateMessage("releasing camera");

        // A live reader thread is interrupted and the ack wait cancelled; with no reader, the
        // close state is posted at once.
        if (readerThread != null && readerThread.isAlive())
        {
            setAwaitingVideoDataAck(false);
            readerThread.interrupt();
        } else
        {
            updateState(EV_VIDEO_END, null);
        }
    }

    /**
     * Perform low-level release of floor.
     */
    private void releaseFloor()
    {
        // Debug modes for testing the watchdog. With a 5000 ms period, suppress starts the
        // watchdog and never sends the release. Stall sends the release at 15000 ms, after the
        // 5000 ms watchdog. Delay doubles the watchdog to 10000 ms and sends the release at 5000
        // ms, before the watchdog fires.
        if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(watchdogPeriod);
            stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
        } else if (VideoDebug.STALL_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(watchdogPeriod);
            new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(3 * watchdogPeriod);
        } else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(2 * watchdogPeriod);
            new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(watchdogPeriod);
        } else
        {
            startWatchdog(watchdogPeriod);
            stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
            fireChannelData((byte) 2);
        }
    }

    /**
     * Removes the change listener from the list of listeners
     */
    public void removeChangeListener(ChangeListener lst)
    {
        Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
        synchronized (changeListeners)
        {
            changeListeners.remove(lst);
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
    }

  /**
   * Adds a filmer so that their video will be displayed in a view.
   *
   * @param   filmerAddr   the filmer's client address
   * @param   filmerIdx    the filmer's index in the filmersInf array
   */
  private void addFilmer(final short filmerAddr, final int filmerIdx)
    {
    if (filmerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");
    if ((filmerIdx < 0) || (filmerIdx >= filmersInf.length))
      throw new IllegalArgumentException("filmerIdx = " + filmerIdx);

    int viewIdx, oldFilmerIdx;
    ClientInfo ci;
    boolean layoutChanged;

    // An address may hold only one filmer slot, and a slot only one address. Either clash is
    // removed first without restoring an avatar.
    oldFilmerIdx = getFilmerIndex(filmerAddr);
    if (oldFilmerIdx >= 0)
      {
      ci = clients.get(filmerAddr);
      LogSupport.message(this, "addFilmer", "Duplicate filmerAddr: " +
        (ci == null ? "Unknown" : ci.getDisplayName()));
      removeFilmer(filmerAddr, false);
      }
    if (filmersInf[filmerIdx].filmerAddr != -32767)
      {
      ci = clients.get(filmerAddr);
      LogSupport.message(this, "addFilmer", "Duplicate filmerIdx: " +
        (ci == null ? "Unknown" : ci.getDisplayName()));
      removeFilmer(filmersInf[filmerIdx].filmerAddr, false);
      }

    filmersInf[filmerIdx].filmerAddr = filmerAddr;
    filmersInf[filmerIdx].seqNum = 0;

    // Assign a view..
    viewIdx = getViewIndex(filmerAddr);
    if (viewIdx < 0)
      {
      // An address of -32767 marks a free view. A filmer with no view takes the first free one,
      // and when none is free an exception is thrown.
      viewIdx = getViewIndex((short) -32767);
      if (viewIdx >= 0)
        {
        viewsInf[viewIdx].filmerAddr = filmerAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        updateProfileData(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        }
      else
        {
        ci = clients.get(filmerAddr);
        throw new RuntimeException("Cannot assign a view to the filmer: " +
          (ci == null ? "Unknown" : ci.getDisplayName()));
        }
      }
    viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.FILMING);
    updateTooltips(viewIdx);

    // View 0 is the main view. Taking it ends the local preview reservation, and the main filmer
    // is announced with command 21 when following the moderator, else 20.
    if (viewIdx == 0)  // main display
      {
      reservingMainView = false;

      final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
      fireChannelData(cmd, mainView.filmerAddr);
      }
    // Only views beyond the main one change the window layout.
    layoutChanged = (viewIdx > 0);

    if (layoutChanged)
      layoutWindow();

    updateFilmerDesc();

    // The active view count, plus one for a reserved main view, is reported only until the first
    // view becomes active. Here neverOpened is never set back to true.
    if (neverOpened)
      {
      neverOpened = ((reservingMainView ? 1 + countActiveViews() :
        countActiveViews()) == 0);
      module.setActiveViewCount(reservingMainView ? 1 +
        countActiveViews() : countActiveViews());
      }
    }

  /**
   * Adds a speaker so that their avatar will be displayed in a view.
   *
   * @param   speakerAddr   the client address of the new speaker
   */
  private void addSpeaker(final short speakerAddr)
    {
    if (speakerAddr == -32767)
      throw new IllegalArgumentException("speakerAddr = NULL_ADDRESS");

    int viewIdx;
    ClientInfo ci;
    boolean layoutChanged;

    viewIdx = getViewIndex(speakerAddr);
    // While the main view is reserved, a match at view 0 is the local preview, so the speaker is
    // looked for from view 1 on.
    if (reservingMainView && (viewIdx == 0))
      {
      viewIdx = -1;
      // The main view is reserved, so look for the speaker in the other views.
      for (int i=1; i<viewsInf.length; i++)
        if (viewsInf[i].filmerAddr == speakerAddr)
          viewIdx = i;
      }
    // Assign a view..
    if (viewIdx < 0)
      {
      viewIdx = getViewIndex((short) -32767);
      if (viewIdx >= 0)
        {
        viewsInf[viewIdx].filmerAddr = speakerAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        updateProfileData(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.AVATAR);
        updateTooltips(viewIdx);
        }
      else
        {
        ci = clients.get(speakerAddr);
        throw new RuntimeException("Cannot assign a view to the filmer: " +
          (ci == null ? "Unknown" : ci.getDisplayName()));
        }

      if (viewIdx == 0)  // main display
        {
        reservingMainView = false;

        final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
        fireChannelData(cmd, mainView.filmerAddr);
        }
      layoutChanged = (viewIdx > 0);

      if (layoutChanged)
        layoutWindow();

      updateFilmerDesc();
      }
    }

  /**
   * Removes a filmer from the viewer.
   *
   * @param   filmerAddr   the filmer's client address
   * @param   restoreProfilePicture  tells whether or not to reassign avatar to this view
   */
  private void removeFilmer(final short filmerAddr,
    final boolean restoreProfilePicture)
    {
    if (filmerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");

    boolean layoutChanged = false;
    int filmerIdx, viewIdx;

    filmerIdx = getFilmerIndex(filmerAddr);
    if (filmerIdx < 0)
      {
      ClientInfo ci = clients.get(filmerAddr);
      LogSupport.message(this, "removeFilmer", "Filmer not found in " +
        "filmersInf: " + (ci == null ? "Unknown" : ci.getDisplayName()));
      }
    else
      filmersInf[filmerIdx].reset();

    viewIdx = getViewIndex(filmerAddr);
    if (viewIdx < 0)
      {
      ClientInfo ci = clients.get(filmerAddr);
      LogSupport.message(this, "removeFilmer", "Filmer not found in " +
        "viewsInf: " + (ci == null ? "Unknown" : ci.getDisplayName()));
      }
    else if ((restoreProfilePicture && (filmerAddr == lastSpeaker)) ||
      (countActiveViews() == 1))
      {
      // If this is the last active filmer... just show the avatar of the last speaker that filmed.
      lastSpeaker = filmerAddr;

      viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.AVATAR);
      }
    else
      {
      // This is computed before the views shift, because the count drops afterwards.
      layoutChanged = (countActiveViews() > 1);

      // Later views shift left by one and the last is cleared, so active views stay packed from
      // index 0.
      for (int i=viewIdx; i<viewsInf.length; i++)
        {
        ViewInf viewInf = viewsInf[i];

        if ((i + 1) < viewsInf.length)
          {
          // Copy next viewInf to current position and update tooltips...
          copyViewInf(viewInf, viewsInf[i + 1], i);
          updateTooltips(i);
          }
        else
          {
          clearViewInf(viewInf);
          clearTooltips(i);
          }
        viewInf.clearViewPane();
        }
      // If the main view now holds someone else, it is announced again.
      if ((viewIdx == 0) &&
        (mainView.filmerAddr != -32767))
        {
        final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
        fireChannelData(cmd, mainView.filmerAddr);
        }
      }

    if (layoutChanged)
      layoutWindow();

    updateFilmerDesc();

    if (neverOpened)
      {
      neverOpened = ((reservingMainView ? 1 + countActiveViews() :
        countActiveViews()) == 0);
      module.setActiveViewCount(reservingMainView ? 1 + countActiveViews() :
        countActiveViews());
      }
    }

  /**
   * Removes a speaker from the viewer.
   *
   * @param   speakerAddr   the speaker's client address
   */
  private void removeSpeaker(short speakerAddr)
    {
    if (speakerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");

    boolean layoutChanged, isFilmer, isPreviewer;
    int i, viewIdx;

    viewIdx = getViewIndex(speakerAddr);
    // While reserving, the last match from view 1 on is used.
    if (reservingMainView)
      for (i=1; i<viewsInf.length; i++)
        if (viewsInf[i].filmerAddr == speakerAddr)
          viewIdx = i;
    if (viewIdx >= 0)
      {
      isFilmer = (getFilmerIndex(speakerAddr) >= 0);
      isPreviewer = ((viewIdx == 0) && reservingMainView);
      // Filmer views are removed through removeFilmer and the preview through reserveMainView, so
      // they are left alone here.
      if (!(isFilmer || isPreviewer))   // ignore filmers & previewers
        {
        layoutChanged = (countActiveViews() > 1);

        for (i=viewIdx; i<viewsInf.length; i++)
          {
          ViewInf viewInf = viewsInf[i];

          if ((i + 1) < viewsInf.length)
            {
            // Copy next viewInf to current position and update tooltips...
            copyViewInf(viewInf, viewsInf[i + 1], i);
            updateTooltips(i);
            }
          else
            {
            clearViewInf(viewInf);
            clearTooltips(i);
            }
          viewInf.clearViewPane();
          }
        if ((viewIdx == 0) &&
          (mainView.filmerAddr != -32767))
          {
          final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
          fireChannelData(cmd, mainView.filmerAddr);
          }

        if (layoutChanged)
          layoutWindow();

        updateFilmerDesc();
        }
      }
    }

  /**
   * Connects and opens the camera and starts the frame reader thread.
   */
  private void requestCamera()
    {
    stateMessage("requesting camera");

    if (!cameraIsConnected)
      {
      if (selectCameraPrivate(dialogParentProvider.getDialogParent(), true))
        {
        try
          {
          videoSupport.connect(currentCameraHandle);
          // The flag is set only after connect returns, so the open step below is tried only on a
          // connected camera.
          cameraIsConnected = true;
          }
        catch (final Throwable t)
          {
          // The error dialog runs on the Swing thread. Transmit hotkey presses are ignored while
          // it is showing.
          SwingRunnerSupport.invokeLater(new Runnable()
            {
            public void run()
              {
              ignoreTransmitHotkey = true;
              ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
                i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                  new Object[] {currentCameraName, t.toString()}),
                i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                0);
              ignoreTransmitHotkey = false;
              }
            });
          }
        }
      }
    // Open must not be called until after connect has succeeded.
    if (cameraIsConnected && !cameraIsOpen)
      {
      try
        {
        // The frame rate is read from the preferences again on every open.
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);

        videoSupport.open(captureWidth, captureHeight,
          (encodingMode == 1 ? maximumFrameRate : 15));
        cameraIsOpen = true;
        }
      catch (final Throwable t)
        {
        SwingRunnerSupport.invokeLater(new Runnable()
          {
          public void run()
            {
            ignoreTransmitHotkey = true;
            ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
              i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                 new Object[] {currentCameraName, t.toString()}),
              i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
              0);
            ignoreTransmitHotkey = false;

            // After a failed open the camera is disconnected again, so a later request goes
            // through connect once more.
            if (cameraIsConnected)
              try
                {
                videoSupport.disconnect();
                cameraIsConnected = false;
                }
              catch (final Throwable t1)
                {
                LogSupport.exception(this, "requestCamera", t1, false);
                }
            }
          });
        }
      }
    if (cameraIsOpen)
      {
      // Start the frame reader thread...
      readerThread = new WorkerThread(new Runnable()
        {
        public void run()
          {
          int[] pixels = new int[0];
          long earliestReadTime = 0;
          int minMillisPerFrame;

          // Discard any pending output...
          encodingOutLen = 0;
          updateState(EV_VIDEO_BEGIN, null);

          while (!readerThread.isInterrupted())
            {
            // Prepare for equalizing the framerate..
            minMillisPerFrame = Integer.MAX_VALUE;
            if (maximumFrameRate > 0)
              minMillisPerFrame = (1000 / (encodingMode == 1 ? maximumFrameRate : 15));

            final long now = Platform.currentTimeMillis();
            if (now < earliestReadTime)
              {
              try
                {
                Thread.sleep(earliestReadTime - now);
                // After sleeping, the next target moves on from the previous target rather than
                // from now, so the pacing does not drift.
                earliestReadTime += minMillisPerFrame;
                }
              catch (final InterruptedException ie)
                {
                break;
                }
              }
            else
              earliestReadTime = now + minMillisPerFrame;

            long lastFrameGetTime;
            synchronized (stateLock)
              {
              // Read the next frame from the VideoDevice
              // and reflect it back to the viewers.
              try
                {
                final int pixelCnt = captureWidth * captureHeight;
                // The pixel buffer only grows and is reused for every frame. It is resized when
                // the capture size exceeds its length.
                if (pixels.length < pixelCnt)
                  pixels = new int[pixelCnt];

                videoSupport.read(pixels);
                lastFrameGetTime = Platform.currentTimeMillis();
                }
              catch (final IllegalStateException x)
                {
                // An IllegalStateException from read marks the camera as not open, so the cleanup
                // below skips close. Any other error leaves cameraIsOpen set, so close still runs.
                if (VideoDebug.GENERAL.show())
                  LogSupport.message(this, "run", Debug.getStackTrace(x));
                cameraIsOpen = false;
                break;
                }
              catch (final Throwable t)
                {
                if (VideoDebug.GENERAL.show())
                  LogSupport.message(this, "run", Debug.getStackTrace(t));
                SwingRunnerSupport.invokeLater(new Runnable()
                  {
                  public void run()
                    {
                    ModalDialog.showMessageDialogAsync(-1,
                      dialogParentProvider.getDialogParent(),
                      i18n.getString(StringsProperties.VIDEOBEAN_CANNOTREADMSG, new Object[] {t.toString()}),
                      i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                      0);
                    }
                  });
                break;
                }

              try
                {
                updateState(EV_VIDEO_FRAME, pixels);
                }
              catch (final Throwable t)
                {
                LogSupport.exception(this, "run", t, true);
                break;
                }
              }

            // Check for encoding not necessary as there will be
            // no encoding data if encoder isn't being used...
            final int filmerIdx = getFilmerIndex(myAddr);
            // Output is sent only while this client holds a filmer slot. Otherwise it stays
            // buffered.
            if ((encodingOutLen > 0) && (filmerIdx >= 0))
              {
              FilmerInf filmerInf = filmersInf[filmerIdx];
              if (filmerInf.encodingMode == 1)
                {
                // Equalize network usage by limiting the send rate to about 71% of our xmit bandwidth.
                final int maxBytesPerSec = (int )((0.7097791798107256 * getClient().getMaxXmitSpeed()) / 8.0 + 0.5);
                // Sends are paced to about 71% of the transmit speed, which is divided by 8 as
                // bits per second. For example, a speed of 64000 gives (0.70978 * 64000) / 8 +
                // 0.5, or 5678 bytes per second, so a 2839-byte frame pushes the next read to 500
                // ms after the frame was captured.
                final long sendDoneTime = lastFrameGetTime + (1000l * encodingOutLen / maxBytesPerSec);

                // The read time only moves later here, so a frame-rate delay that is already
                // longer is kept.
                if (earliestReadTime < sendDoneTime)
                  earliestReadTime = sendDoneTime;
                }

              boolean isKeyframe = false;
              // A failed send ends the reader loop and leads to the close and cleanup below.
              if (!fireChannelData(encodingOutBuf, encodingOutLen, filmerInf.encodingMode, isKeyframe))
                break;

              // Done with the buffered packet..
              encodingOutLen = 0;
              }

            // Give other threads a chance to run.
            Thread.yield();
            }

          // Perform necessary cleanup...
          if (cameraIsOpen)
            {
            try
              {
              videoSupport.close();
              cameraIsOpen = false;

              if (disconnectOnClose())
                {
                videoSupport.disconnect();
                cameraIsConnected = false;
                }
              }
            catch (final Throwable t)
              {
              LogSupport.exception(this, "run", t, false);
              }
            }
          // Every exit from the loop ends with EV_VIDEO_END, the same event used when no camera
          // could be opened.
          updateState(EV_VIDEO_END, null);
          }
        }, "VideoFrameReader");
      // As a daemon, the reader thread does not keep the JVM alive.
      readerThread.setDaemon(true);
      readerThread.start();
      }
    else  // no video device?  Whatever the case, reset state machine.
      updateState(EV_VIDEO_END, null);
    }

  /**
   * Requests the floor, honoring the floor request debug options.
   */
  private void requestFloor()
    {
    if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
      }
    else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      // The faked denial arrives at half the watchdog period, 2500 ms by default, before the
      // watchdog expires.
      new LightweightTimer(new Runnable()
        {
        public void run()
          {
          stateMessage("Faking floor request denial");
          updateState(EV_FLOOR_REVOKED_ME, null);
          }
        }).scheduleIn(watchdogPeriod / 2);
      }
    else if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      }
    else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
      // The watchdog runs for twice the period, so it does not expire before the delayed request
      // fires at one period. With the defaults, the request goes out at 5000 ms and the watchdog
      // runs to 10000 ms.
      startWatchdog(2 * watchdogPeriod);
      new LightweightTimer(new Runnable()
        {
        public void run()
          {
          stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
          fireChannelData((byte) 1);
          }
        }).scheduleIn(watchdogPeriod);
      }
    else  // normal timing
      {
      startWatchdog(watchdogPeriod);
      stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
      fireChannelData((byte) 1);
      }
    }

  /**
   * Reserves or releases the main view for the local preview.
   *
   * @param   reserve    if true, then *this* client will reserve the main view
   */
  private void reserveMainView(boolean reserve)
    {
    int viewIdx, i;
    boolean layoutChanged = false;

    Debug.lockEnter(this, "reserveMainView", "stateLock", stateLock);
    synchronized (stateLock)
      {
      // A repeated request for the current reservation state returns early. lockLeave must still
      // be called on this path to pair with lockEnter.
      if (reserve == reservingMainView)
        {
        Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);
        return;
        }
      if (reserve)
        {
        // The preview takes the first free view and shows no frame text, name or avatar before the
        // active views are rotated.
        viewIdx = getViewIndex((short) -32767);
        viewsInf[viewIdx].filmerAddr = myAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        viewsInf[viewIdx].viewPane.setNameText(null);
        viewsInf[viewIdx].viewPane.setAvatarPicture(null);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.PREVIEWING);
        viewsInf[viewIdx].viewPane.setDisplayName(true);

        layoutChanged = rotateActiveViews('R', false);
        }
      else if (mainView.filmerAddr == myAddr)
        {
        layoutChanged = rotateActiveViews('L', false);
        viewIdx = (countActiveViews() - 1);
        // After rotating left, the preview is expected in the last active view. If it is not
        // there, any view still in PREVIEWING mode is cleared.
        if (viewsInf[viewIdx].filmerAddr == myAddr)
          clearViewInf(viewsInf[viewIdx]);
        else
          {
          for (i=0; i<viewsInf.length; i++)
            if (viewsInf[i].viewPane.getDisplayMode() == VideoDisplayPanel.DisplayMode.PREVIEWING)
              clearViewInf(viewsInf[i]);
          }
        }

      reservingMainView = reserve;
      if (neverOpened)
        {
        neverOpened = ((reservingMainView ? 1 + countActiveViews() :
          countActiveViews()) == 0);
        module.setActiveViewCount(reservingMainView ? 1 +
          countActiveViews() : countActiveViews());
        }
      }
    Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);

    // The layout is redone after stateLock is released.
    if (layoutChanged)
      layoutWindow();
    }

    /**
     * Static so the settings can be written without a bean. With prefix "video" the key is
     * "video.autoHide"; a null prefix gives "null.autoHide".
     */
    static void setPreferredCloseAutomatically(String prefix, Preferences preferences, boolean value)
    {
        preferences.setSetting(prefix + ".autoHide", value);
    }

    static void setPreferredMaxFrameRate(String prefix, Preferences preferences, int value)
    {
        preferences.setSetting(prefix + ".defaultMaxFrameRate", value);
    }

    static void setPreferredOpenAutomatically(String prefix, Preferences preferences, boolean value)
    {
        preferences.setSetting(prefix + ".autoShow", value);
    }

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
        Debug.lockEnter(this, "rotateActiveViews", "stateLock", stateLock);
        synchronized(stateLock)
        {
            // A reserved main view at index 0 stays fixed only when forTypes is set.
            int firstViewIdx = (reservingMainView && forTypes) ? 1 : 0;
            int viewCnt = countActiveViews();

            // Rotation needs at least two views. Example: main view reserved with 2 active views
            // gives 2 - 1 = 1, so nothing moves.
            if ((viewCnt - firstViewIdx) < 2)
                return false;

            VideoDisplayPanel.VideoDisplayPanelInfo videoDisplayPanelInfo = new VideoDisplayPanel.VideoDisplayPanelInfo();
            if (side == 'L') // need to rotate views to the Left
            {
                // Left rotation: save the first view, shift each later view down one slot, then
                // put the saved view last. A B C becomes B C A.
                videoDisplayPanelInfo.getViewDisplayPanelInfo(viewsInf[firstViewIdx].viewPane, viewsInf[firstViewIdx].filmerAddr);
                for (int ii = firstViewIdx + 1; ii < viewCnt; ++ii)
                {
                    copyViewInf(viewsInf[ii - 1], viewsInf[ii], ii - 1);
                    viewsInf[ii - 1].clearViewPane();
                }
                // The saved pane info goes into the last slot, which takes its filmer address from
                // what was saved.
                viewsInf[viewCnt - 1].filmerAddr = videoDisplayPanelInfo.setViewDisplayPanelInfo(viewsInf[viewCnt - 1].viewPane);
                viewsInf[viewCnt - 1].viewPane.setDisplayIndex(viewCnt - 1);
                viewsInf[viewCnt - 1].clearViewPane();
            }
            else // need to rotate views to the Right
            {
                // Right rotation: save the last view, shift each earlier view up one slot, then
                // put the saved view first. A B C becomes C A B.
                videoDisplayPanelInfo.getViewDisplayPanelInfo(viewsInf[viewCnt - 1].viewPane, viewsInf[viewCnt - 1].filmerAddr);
                for (int kk = viewCnt - 1; kk > firstViewIdx; --kk)
                {
                    copyViewInf(viewsInf[kk], viewsInf[kk - 1], kk);
                    viewsInf[kk].clearViewPane();
                }
                viewsInf[firstViewIdx].filmerAddr = videoDisplayPanelInfo.setViewDisplayPanelInfo(viewsInf[firstViewIdx].viewPane);
                viewsInf[firstViewIdx].viewPane.setDisplayIndex(firstViewIdx);
                viewsInf[firstViewIdx].clearViewPane();
            }

            // Every slot that moved gets its tooltip refreshed. A reserved main view did not move.
            for (int ii = firstViewIdx; ii < viewCnt; ++ii)
                updateTooltips(ii);

            // report the main view's filmer with the select list opcode
            byte opCode = (followModeratorSelected) ? (byte) 21 : (byte) 20;
            // mainView must be non-null here.
            fireChannelData(opCode, mainView.filmerAddr);
        }
        Debug.lockLeave(this, "rotateActiveViews", "stateLock", stateLock);
        return true;
    }

    /**
     * Send the preferred maximum frame rate to the server.
     */
    private void sendMaximumFrameRate()
    {
        // The preference is re-read on each send, so the field follows the latest setting.
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);
        stateMessage("Firing VideoProtocol.FRAME_RATE(" + maximumFrameRate + ")");
        // The rate is sent as a single byte, so only its low eight bits reach the server. For
        // example, 10 is sent as one byte of 10.
        byte[] values = { (byte) maximumFrameRate };
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 19, values, 0, values.length);
        fireChannelData(0, event, true, (byte) 1);
    }

 /* sendMaximumFrameRate() */

    /**
     * Send the maximum quality matching the current main view size.
     */
    private void sendMaximumQuality()
    {
        // mainViewSize starts at -1. Nothing is sent until a size of 1 or more is known.
        if (mainViewSize < 1)
            return; // don't know main view size yet, wait for it to be set

        // Size 1 maps to setting 1, size 3 maps to setting 5, and any other known size, such as 2,
        // maps to setting 3.
        int qualitySetting = 3;
        switch (mainViewSize)
        {
            case MVS_SMALL:
                qualitySetting = 1;
                break;
            case MVS_LARGE:
                qualitySetting = 5;
                break;
            default:
                break;
        }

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
    }

 /* sendMaximumQuality() */

    /**
     * Set the flag indicating whether or not a video data message is awaiting its
     * acknowledgement, and notify any threads waiting on the flag.
     */
    private void setAwaitingVideoDataAck(boolean awaiting)
    {
        Debug.lockEnter(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        // Flag and notifyAll share one monitor, so a thread checking the flag under this lock
        // before waiting cannot miss the change.
        synchronized(awaitingVideoDataAckLock)
        {
            awaitingVideoDataAck = awaiting;
            awaitingVideoDataAckLock.notifyAll();
        }
        Debug.lockLeave(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
    }

 /* setAwaitingVideoDataAck() */

    /**
     * Connect this bean to the specified client. Adds a property change listener for
     * the "chair" property, sets up content capture when data is being captured, and
     * registers the video permission when a permission delegate is present.
     *
     * @param theClient The <CODE>Client</CODE> with which to set up the connection.
     */
    public void setClient(Client theClient)
    {
        // This bean acts as all three listener arguments.
        setClient
            (
                theClient,
                new VideoProtocol(false),
                this,
                this,
                this
            );

        // Registered as the PropertyChangeListener for the "chair" property.
        clients.addPropertyChangeListener("chair", this);
  
        // contentCapture is static and is dereferenced without a check, so it must already be set.
        // mainView must also exist when data is being captured.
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
    
            contentCapture.setFeedVisible(false);
            contentCapture.setConditionData(new byte[]{ 0, 1 });
        }

        clients.addPropertyChangeListener((byte) 0, new VideoAnnotationProvider());

        // The video permission is registered only when a delegate was supplied.
        if (videoPermissionDelegate != null)
        {
        	// Provider and session are given to the delegate before it is registered or added as a
        	// listener, so it has both from its first callback.
        	videoPermissionDelegate.setClientProvider(this.clientProvider);
        	videoPermissionDelegate.setSession(this.session);
            CRPermissionFactory
                permissionFactory = new CRPermissionFactory
                (
                    "VideoPermission",
                    "VideoPermission",
                    CRPermissionScope.PARTICIPANT,
                    videoPermissionDelegate
                );
            session.registerPermission(permissionFactory);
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
        // Passing null clears the module but keeps the previous prefix.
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
        // Repeating the current value does nothing, so waitSync does not run twice.
        if(muted == isMuted)
            return;

        // Only muting resynchronizes. Unmuting just clears the flag, and each filmer stays
        // awaiting frame sync until its receive path clears it.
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
        // Holds stateLock so the filmer and view arrays are not rotated or reset in the middle of
        // the loop.
        synchronized(stateLock)
        {
            for(int ii = 0; ii < filmersInf.length; ++ii)
            {
                FilmerInf filmerInf = filmersInf[ii];
                filmerInf.awaitingFrameSync = true;
                // Drops any bytes of a partly assembled frame.
                filmerInf.encodingInLen = 0;
                filmerInf.encodingStarted = true;
            }
            for(int ii = 0; ii < viewsInf.length; ++ii)
            {
                ViewInf viewInf = viewsInf[ii];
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
        // Same pattern as setMuted: no-op when unchanged, and resync happens only on entering
        // seeking.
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
        // Computes every control flag for the new state, stores them, then pushes only those that
        // changed to the module.
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        synchronized(stateLock)
        {
            stateMessage(getStateName(state) + " -> " + getStateName(newState));
            state = newState;
            // Only the first view's tooltip depends on the state here.
            updateTooltips(0);

            boolean oldAdvancedEnabled = advancedEnabled;
            boolean oldDeviceEnabled = deviceEnabled;
            boolean oldSnapshotEnabled = snapshotEnabled;
            boolean oldTransmitEnabled = transmitEnabled;
            boolean oldTransmitSelected = transmitSelected;
            boolean oldPreviewEnabled = previewEnabled;
            boolean oldPreviewSelected = previewSelected;
            boolean oldPreviewVisible = previewVisible;

            // New values start as the old ones, so an unknown state leaves every control as it
            // was.
            boolean newAdvancedEnabled = oldAdvancedEnabled;
            boolean newDeviceEnabled = oldDeviceEnabled;
            boolean newSnapshotEnabled = oldSnapshotEnabled;
            boolean newTransmitEnabled = oldTransmitEnabled;
            boolean newTransmitSelected = oldTransmitSelected;
            boolean newPreviewEnabled = oldPreviewEnabled;
            boolean newPreviewSelected = oldPreviewSelected;
            boolean newPreviewVisible = oldPreviewVisible;

            switch(state)
            {
                case ST_AWAITING_CAMERA:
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
                case ST_AWAITING_FLOOR:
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
                case ST_CONNECTED:
                {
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
                case ST_DISCONNECTED:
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
                case ST_EXCHANGING:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    // Snapshot stays disabled when there is no snapshot API.
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    newTransmitEnabled = !playingRecording && canAcquireVideo();
                    newTransmitSelected = true;
                    newPreviewEnabled = !playingRecording && canAcquireVideo() && !previewForPropertiesDialog;
                    newPreviewSelected = false;
                    newPreviewVisible = false;
                    break;
                }
                case ST_FILMING:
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
                case ST_PREVIEW_AWAITING_CAMERA:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = false;
                    newTransmitEnabled = false;
                    newTransmitSelected = false;
                    newPreviewEnabled = false;
                    newPreviewSelected = !previewForPropertiesDialog;
                    newPreviewVisible = true;
                    break;
                }
                case ST_PREVIEW_AWAITING_FLOOR:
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
                case ST_PREVIEW_RELEASING_CAMERA:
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
                case ST_PREVIEW_RELEASING_FLOOR:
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
                case ST_PREVIEWING:
                {
                    newAdvancedEnabled = false;
                    newDeviceEnabled = false;
                    newSnapshotEnabled = (snapshotAPI == null) ? false : snapshotAPI.isAccessible(8);
                    newTransmitEnabled = !previewForPropertiesDialog && filmingAllowed && canAcquireVideo() && !awaitingFloorRelease && !playingRecording && !floorIsFull();
                    newTransmitSelected = false;
                    newPreviewEnabled = !playingRecording && canAcquireVideo() && !previewForPropertiesDialog;
                    newPreviewSelected = !previewForPropertiesDialog;
                    newPreviewVisible = true;
                    break;
                }
                case ST_RELEASING_CAMERA:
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
                case ST_RELEASING_FLOOR:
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
                case ST_SUSPENDED:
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
                case ST_WATCHING:
                {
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
                // Logged without throwing, so an unknown state still becomes the current state
                // with controls unchanged.
                default:
                {
                    String errorMessage = "No code for state " + state;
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

            // module must be set before any state change that alters a flag, since it is
            // dereferenced here.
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
            // Adding 0.5 before the cast rounds half up for non-negative sizes: 159.5 becomes 160
            // and 159.4 becomes 159.
            displayWidth = (int) (videoSize.getWidth() + 0.5);
            displayHeight = (int) (videoSize.getHeight() + 0.5);
        }

        // Layout runs only for a positive area. A later zero size leaves displaySizeValid true.
        if((displayWidth > 0) && (displayHeight > 0))
        {
            displaySizeValid = true;
            layoutWindow();
        }
    }

   /**
    * Changes the quality of video for this client only.
    *
    * @param q new quality of video (0 <= q <= 5)
    */
   private void setVideoQuality(final int q)
   {
      // Valid qualities are 0 to 5; anything else is only logged, and no field changes.
      if (q >= 0 && q < 6)
      {
         // A repeated quality is a no-op, so frame counters and capture settings are left alone.
         // Because videoQuality starts at -1, the first valid call always gets past this check.
         if (q == videoQuality)
         {
            return;
         }

         videoQuality = q;

         if (module != null)
         {
            module.setMaximumQuality(maximumQualityIndexToString(q));
         }

         // Qualities 0 to 3 use capture resolution 1 and 4 to 5 use resolution 2. For example,
         // going from 3 to 4 forces a camera reopen, while going from 4 to 5 does not.
         frameInCnt = frameOutCnt = 0;
         final int newCaptureRes = (q < 4) ? 1 : 2;

         // With the resolution unchanged, only the per-filmer frames need the new quality. Every
         // filmersInf slot must be non-null here.
         if (newCaptureRes == captureRes)
         {
            for (int i = 0; i < filmersInf.length; i++)
            {
               filmersInf[i].videoFrame.setQuality(q);
            }
         }
         else // ...then new capture resolution
         {
            // Only an open camera in encoding mode 1 is reopened, and that happens on the serial
            // thread. In any other case only the stored capture size changes, and it takes effect
            // at the next open.
            if (cameraIsOpen && encodingMode == 1)
            {
               // First disable options for other clients during setup.
               boolean oldQualityEnabled = qualityEnabled;

               // Quality options stay disabled for the whole reopen. They are turned back on at
               // the end of the queued task, whether or not the reopen succeeded.
               qualityEnabled = false;

               if (qualityEnabled != oldQualityEnabled)
               {
                  module.setMaximumQualityEnabled(qualityEnabled);
               }

               serialThread.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     Debug.lockEnter(this, "setVideoQuality", "stateLock", stateLock);
                     synchronized (stateLock)
                     {
                        try
                        {
                           // Close and (maybe) reconnect the video driver.

                           videoSupport.close();
                           // The flags are cleared as soon as each step is done. If a later step
                           // throws, cameraIsOpen and cameraIsConnected still match the driver,
                           // and the error handler only disconnects when a connection is really
                           // held.
                           cameraIsOpen = false;

                           if (disconnectOnClose())
                           {
                              videoSupport.disconnect();
                              cameraIsConnected = false;
                              videoSupport.connect(currentCameraHandle);
                              cameraIsConnected = true;
                           }

                           // Pick up potentially new maximum frame rate
                           // before issuing the open call.

                           maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);

                           // Open the (possibly reconnected) camera.

                           captureRes = newCaptureRes;
                           // The capture size is derived from captureRes before open() uses it.
                           // Setting captureRes alone would open the camera at the old size.
                           captureWidth = VideoFrame.getWidth(captureRes);
                           captureHeight = VideoFrame.getHeight(captureRes);

                           videoSupport.open(captureWidth, captureHeight, maximumFrameRate);
                           cameraIsOpen = true;
                        }
                        catch (final Throwable t)
                        {
                           // If the reopen fails, the state machine gets EV_VIDEO_END and the camera is
                           // left closed. The user is told on the Swing thread.
                           updateState(EV_VIDEO_END, null);
                           SwingRunnerSupport.invokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 // The transmit hotkey is ignored while the modal error dialog is
                                 // up. Otherwise toggleTransmit could start transmitting from a
                                 // camera that just failed.
                                 ignoreTransmitHotkey = true;
                                 ModalDialog.showMessageDialog(
                                       dialogParentProvider.getDialogParent(),
                                       i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                                      new Object[] {currentCameraName, t.toString()}),
                                       i18n.getString(
                                             StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                                       JOptionPane.ERROR_MESSAGE);
                                 ignoreTransmitHotkey = false;

                                 if (cameraIsConnected)
                                 {
                                    try
                                    {
                                       videoSupport.disconnect();
                                       cameraIsConnected = false;
                                    }
                                    catch (Throwable tc)
                                    {
                                       LogSupport.exception(this, "run", tc, false);
                                    }
                                 }
                              }
                           });
                        }

                        // This runs after both success and failure, so the frames always take on
                        // quality q.
                        for (int i = 0; i < filmersInf.length; i++)
                        {
                           filmersInf[i].videoFrame.setQuality(q);
                        }

                        // Now re-enable the options for other clients.

                        boolean oldQualityEnabled = qualityEnabled;

                        qualityEnabled = true;

                        if (qualityEnabled != oldQualityEnabled)
                        {
                           module.setMaximumQualityEnabled(qualityEnabled);
                        }
                     }

                     Debug.lockLeave(this, "setVideoQuality", "stateLock", stateLock);
                  }
               });

               // The capture settings and frame qualities are updated asynchronously.

               return;
            }

            // This still takes stateLock, so the capture fields never change while the serial
            // thread is reopening the camera.
            synchronized (stateLock)
            {
               captureRes = newCaptureRes;
               captureWidth = VideoFrame.getWidth(captureRes);
               captureHeight = VideoFrame.getHeight(captureRes);
            }

            for (int i = 0; i < filmersInf.length; i++)
            {
               filmersInf[i].videoFrame.setQuality(q);
            }
         }
      }
      else
      {
         LogSupport.exception(this, "setVideoQuality",
                              new IllegalArgumentException("Invalid quality: " + q), true);
      }
   }

   // ---------------
   // Camera Settings
   // ---------------

   public void showEncodingModeDialog()
   {
      final MultilineLabel blurb = new MultilineLabel(
            "Warning:  The ability of a moderator to set the encoding\n"
            + "mode is temporary.  Eventually the server will set it\n"
            + "when launching a room, and it will be immutable for the\n"
            + "life of the room.\n");
      final JRadioButton classicBtn = new JRadioButton("Classic Video", encodingMode == 1);
      final JRadioButton hqSmallBtn = new JRadioButton("High-quality small video", encodingMode == 3);
      final JRadioButton hqMediumBtn = new JRadioButton("High-quality medium video", encodingMode == 4);
      final JRadioButton hqLargeBtn = new JRadioButton("High-quality large video", encodingMode == 5);
      final ButtonGroup buttonGrp = new ButtonGroup();
      buttonGrp.add(classicBtn);
      buttonGrp.add(hqSmallBtn);
      buttonGrp.add(hqMediumBtn);
      buttonGrp.add(hqLargeBtn);

      final Box buttonBox = Box.createVerticalBox();
      buttonBox.add(classicBtn);
      buttonBox.add(hqSmallBtn);
      buttonBox.add(hqMediumBtn);
      buttonBox.add(hqLargeBtn);

      Component parent = getAppFrame();
      final String title = "Encoding Mode";
      final JPanel content = new JPanel(new BorderLayout(0, 6));

      content.add(blurb, BorderLayout.NORTH);
      content.add(buttonBox, BorderLayout.CENTER);

      final EasyDialog d = new EasyDialog(parent, title);
      d.setContent(content);
      d.addActionButton(d.makeButton(1), true);
      d.addCancelButton(d.makeButton(0));
      d.setInitialFocus(buttonBox);
      d.show();

      // Only modes 1, 3, 4 and 5 can be chosen. If nothing is selected, the result is mode 1. The
      // property is published only when the mode really changes.
      if (!d.wasCanceled())
      {
         int newMode;
         if (hqSmallBtn.isSelected())
         {
            newMode = 3;
         }
         else if (hqMediumBtn.isSelected())
         {
            newMode = 4;
         }
         else if (hqLargeBtn.isSelected())
         {
            newMode = 5;
         }
         else
         {
            newMode = 1;
         }

         if (encodingMode != newMode)
         {
            encodingMode = newMode;
            clients.setProperty("encodingMode", new Integer(newMode));
         }
      }
   }

   public void showMaxFilmersDialog()
   {

      final MultilineLabel blurb = new MultilineLabel(
            i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSMSG));

      final JSlider slider = new AccessibleTextSlider(1, maxFilmersLimit, maxFilmers);
      // Major ticks are spaced so there are at most about nine labels. With a limit of 6 the
      // spacing is 5/8+1 = 1; with 17 it would be 16/8+1 = 3.
      slider.setMajorTickSpacing((maxFilmersLimit - 1) / 8 + 1);
      slider.setMinorTickSpacing(1);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      slider.setPaintTrack(true);
      slider.setSnapToTicks(true);
      slider.getAccessibleContext().setAccessibleDescription(
            i18n.getString(StringsProperties.VIDEOBEAN_MAXCAMERA_ACCESSIBLE_DESC));

      Component parent = getAppFrame();
      final String title = i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSTITLE);

      final JPanel content = new JPanel(new BorderLayout(0, 6));
      content.add(blurb, BorderLayout.NORTH);
      content.add(slider, BorderLayout.CENTER);

      final EasyDialog d = new EasyDialog(parent, title);
      d.setContent(content);
      d.addActionButton(d.makeButton(1), true);
      d.addCancelButton(d.makeButton(0));
      d.setInitialFocus(slider);
      d.show();

      if (!d.wasCanceled())
      {
         int newMaxFilmers = slider.getValue();

         // Other clients are notified only when the value changes.
         if (maxFilmers != newMaxFilmers)
         {
            maxFilmers = newMaxFilmers;
            clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
         }
      }
   }

   /**
    * Returns whether the request was accepted. In some states the work is only queued on the Swing
    * thread and happens after stateLock has been released.
    */
   public boolean startTransmitVideoCmd()
   {
      synchronized (stateLock)
      {
         switch (state)
         {
            // In these states nothing needs to be done, and the command counts as accepted.
            case ST_AWAITING_CAMERA:
            case ST_EXCHANGING:
            case ST_FILMING:
            {
               break;
            }

            case ST_AWAITING_FLOOR:
            {
               // Transmitting needs a free place on the floor. If the floor is full, the request
               // is refused.
               if (floorIsFull())
               {
                  return false;
               }

               break;
            }

            // ST_WATCHING has to pass the floor check first and then follows the same path as
            // ST_CONNECTED, ST_PREVIEWING and ST_SUSPENDED.
            case ST_WATCHING:
            {
               if (floorIsFull())
               {
                  return false;
               }
               // Fall through.
            }
            case ST_CONNECTED:
            case ST_PREVIEWING:
            case ST_SUSPENDED:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // The video window must be open before EV_TRANSMIT_BUTTON_PRESSED is handled.
                     cmdVideoWindowControl(true); // before transmitting
                     updateState(EV_TRANSMIT_BUTTON_PRESSED, null);
                  }
               });
               return true;
            }

            case ST_PREVIEW_AWAITING_CAMERA:
            case ST_PREVIEW_AWAITING_FLOOR:
            {
               // From a preview state, transmitting only unmutes the preview, provided the floor
               // has room.
               if (floorIsFull())
               {
                  return false;
               }
               // Set my preview state inactive.
               setMutedForPreview(false);
               return true;
            }

            default:
               // can't do anything else
               return false;
         }

         return true;
      }
   }

   public boolean startVideoPreviewCmd()
   {
      synchronized (stateLock)
      {
         switch (state)
         {
            // From ST_AWAITING_CAMERA or ST_AWAITING_FLOOR, preview moves to
            // ST_PREVIEW_AWAITING_CAMERA or ST_PREVIEW_AWAITING_FLOOR respectively and mutes this
            // client's outgoing video.
            case ST_AWAITING_CAMERA:
            {
               setState(ST_PREVIEW_AWAITING_CAMERA);
               setMutedForPreview(true);
               return true;
            }

            case ST_AWAITING_FLOOR:
            {
               setState(ST_PREVIEW_AWAITING_FLOOR);
               setMutedForPreview(true);
               return true;
            }

            case ST_CONNECTED:
            case ST_EXCHANGING:
            case ST_FILMING:
            case ST_SUSPENDED:
            case ST_WATCHING:
            {
               // The window is opened first, then EV_PREVIEW_BUTTON_PRESSED is handled. Both steps run
               // later on the Swing thread.
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(true);
                     updateState(EV_PREVIEW_BUTTON_PRESSED, null);
                  }
               });
               return true;
            }

            case ST_PREVIEW_AWAITING_CAMERA:
            case ST_PREVIEW_AWAITING_FLOOR:
            case ST_PREVIEWING:
            {
               setMutedForPreview(true);
               return true;
            }

            default:
               break;
         }
         // can't do anything else
         return false;
      }
   }

   public boolean stopVideoCmd()
   {
      synchronized (stateLock)
      {
         // The transitions are: ST_AWAITING_CAMERA to ST_RELEASING_CAMERA with the camera released,
         // ST_AWAITING_FLOOR to ST_RELEASING_FLOOR with the floor released,
         // ST_PREVIEW_AWAITING_CAMERA to ST_PREVIEW_RELEASING_CAMERA with the camera released,
         // ST_PREVIEW_AWAITING_FLOOR to ST_PREVIEW_RELEASING_FLOOR with the floor released,
         // ST_EXCHANGING and ST_FILMING to EV_TRANSMIT_BUTTON_RELEASED, and ST_PREVIEWING to
         // EV_PREVIEW_BUTTON_RELEASED. Other accepted states only close the window. None of this
         // runs until the Swing thread gets to it.
         switch (state)
         {
            case ST_AWAITING_CAMERA:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // The new state is set before the resource is released, so anything reacting
                     // to the release already sees the new state.
                     setState(ST_RELEASING_CAMERA);
                     releaseCamera();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_AWAITING_FLOOR:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(ST_RELEASING_FLOOR);
                     releaseFloor();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_CONNECTED:
            case ST_DISCONNECTED:
            case ST_SUSPENDED:
            case ST_WATCHING:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_EXCHANGING:
            case ST_FILMING:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateState(EV_TRANSMIT_BUTTON_RELEASED, null);
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_PREVIEW_AWAITING_CAMERA:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(ST_PREVIEW_RELEASING_CAMERA);
                     releaseCamera();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_PREVIEW_AWAITING_FLOOR:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(ST_PREVIEW_RELEASING_FLOOR);
                     releaseFloor();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_PREVIEW_RELEASING_CAMERA:
            case ST_PREVIEW_RELEASING_FLOOR:
            case ST_RELEASING_CAMERA:
            case ST_RELEASING_FLOOR:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case ST_PREVIEWING:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateState(EV_PREVIEW_BUTTON_RELEASED, null);
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            default:
               break;
         }
         // can't do anything else
         return false;
      }
   }

   private void startWatchdog(int delay)
   {
      // A timer that is already scheduled is never pushed back, and a delay of zero or less never
      // arms it.
      if (delay > 0 && !watchdogTimer.isScheduled())
      {
         watchdogTimer.scheduleIn(delay);
         stateMessage("Watchdog timer set at " + delay);
      }
   }

   // ----------------
   // Support Methods
   // ----------------

   private int stateMessage(String msg)
   {
      // This returns 0 when state debugging is off. The message counter only advances for messages
      // that are actually logged.
      int msgNum = 0;

      if (VideoDebug.STATE.show())
      {
         StringBuilder builder = new StringBuilder();

         msgNum = msgNumber++;
         LogSupport.message(builder.append(msgNum).append(": ").append(msg).toString());
      }

      return msgNum;
   }

   // called from the Swing event thread

   private void cmdVideoWindowControl(boolean open)
   {
      // A call from the wrong thread is logged but still carried out.
      if (!SwingUtilities.isEventDispatchThread())
      {
         LogSupport.exception(
               this, "cmdVideoWindowControl",
               new IllegalThreadStateException("Must be called from Swing Thread"), true);
      }

      if (open)
      {
         // On the first open only, one active view is requested.
         if (neverOpened)
         {
            neverOpened = false;

            module.setActiveViewCount(1);
         }
      }
      else if (isHideAutomatic()
            && countFilmers(true) == 0
            && countFilmers(false) <= 1)
      {
         if (!neverOpened)
         {
            // neverOpened becomes true again only when there are no active views and the main view
            // is not being reserved.
            neverOpened = countActiveViews() + (reservingMainView ? 1 : 0) == 0;

            module.setActiveViewCount(countActiveViews() + (reservingMainView ? 1 : 0));
         }

         // Closing the window while in ST_SUSPENDED sends EV_RESUME.
         if (state == ST_SUSPENDED)
         {
            updateState(EV_RESUME, null);
         }
      }
   }

   void toggleTransmit()
   {
      SwingRunnerSupport.invokeLater(new Runnable()
      {
         public void run()
         {
            // The toggle is ignored while the error dialog is showing and while transmitting is
            // disabled.
            if (!ignoreTransmitHotkey
                  && transmitEnabled)
            {
               transmitSelected = !transmitSelected;
               setTransmitting(transmitSelected);
            }
         }
      });
   }

   private void updateFilmerDesc()
   {
      // This re-posts itself, so the scan below always runs on the Swing thread.
      if (!SwingUtilities.isEventDispatchThread())
      {
         SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               updateFilmerDesc();
            }
         });
         return;
      }

      int filmerCnt = 0;
      String firstFilmerName = null;

      for (int i = 0; i < filmersInf.length; i++)
      {
         // Empty slots (-32767) and this client's own slot are skipped. Until myAddr is assigned
         // it holds the same -32767 sentinel, so no extra slot gets skipped.
         if (filmersInf[i].filmerAddr == -32767
               || filmersInf[i].filmerAddr == myAddr)
         {
            continue;
         }

         ClientInfo ci = clients.get(filmersInf[i].filmerAddr);
         // Filmers whose client is not known are not counted.
         if (ci == null)
         {
            continue;
         }

         if (filmerCnt < 1)
         {
            firstFilmerName = ci.getDisplayName();
         }

         filmerCnt++;
      }

      final String filmerDesc;
      // With no filmers the title is "Video". With one filmer it uses that filmer's display name,
      // and with two or more it uses a generic description.
      if (filmerCnt < 1)
      {
         filmerDesc = null;
      }
      else if (filmerCnt == 1)
      {
         filmerDesc = firstFilmerName;
      }
      else
      {
         filmerDesc = i18n.getString(StringsProperties.VIDEOBEAN_MULTIPLEFILMERSDESC);
      }

      // The title is only updated when content capture has been set up.
      if (contentCapture != null)
      {
         if (filmerDesc != null && filmerDesc.length() > 0)
         {
            contentCapture.setTitle("Video - " + filmerDesc);
         }
         else
         {
            contentCapture.setTitle("Video");
         }
      }
   }

 // number of full frames sent


	/**
	 * Handles a state-machine event. Synchronizes on 'stateLock' so that a sequence
	 * of state-change events cannot interleave. Events and states are numeric codes.
	 */
	private void updateState(int eventCode, Object eventData) {
		// Logged before the monitor on stateLock is taken, so a blocked caller shows up as entered
		// but not yet inside.
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);

		synchronized(stateLock) {
			String operation = "Got " + getEventName(eventCode) + " in " + getStateName(state);

			stateMessage(operation);

			// Ring buffer of the last 100 events, indexed by the count before the increment. For
			// example, the 250th update (count 249) lands in slot 49.
			int histIdx = (eventHistCnt++) % EVENT_HIST_LEN;
			eventHistEvents[histIdx] = eventCode;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = Platform.currentTimeMillis();

			switch(eventCode) {
				case EV_CHANNEL_DOWN: { // channel disconnected
					if(connected) {
						//
						// Reset internal state and close device

						recvQ.abort();
						// Statistics are printed before the queue is discarded.
						printQueStats();
						recvQ = null;

						myAddr = -32767;
						connected = false;
						awaitingFloorRelease = false;
						filmingAllowed = false;
						haveTheFloor = false;
						clearAllFilmers();

						//
						// Update state machine

						switch(state) {
							case ST_AWAITING_CAMERA:
							case ST_PREVIEW_AWAITING_CAMERA:
							case ST_PREVIEW_RELEASING_CAMERA:
							case ST_RELEASING_CAMERA:
							case ST_SUSPENDED:
							{
								// do nothing
								break;
							}
							case ST_AWAITING_FLOOR:
							case ST_RELEASING_FLOOR:
							{
								// ST_AWAITING_FLOOR and ST_RELEASING_FLOOR are the ones the watchdog timeout acts
								// on, so it is quenched before leaving them.
								quenchWatchdog();
								setState(ST_DISCONNECTED);
								break;
							}
							case ST_CONNECTED:
							case ST_WATCHING:
							{
								setState(ST_DISCONNECTED);
								break;
							}
							case ST_DISCONNECTED:
							{
								String msg = "Channel already disconnected in state " +
								             getStateName(state);

								LogSupport.message(this, "updateState",
									new IllegalStateException(msg) + "\n" +
									formatEventHistory());
								break;
							}
							case ST_EXCHANGING:
							case ST_FILMING:
							{
								setState(ST_RELEASING_CAMERA);
								releaseCamera();
								break;
							}
							case ST_PREVIEW_AWAITING_FLOOR:
							case ST_PREVIEW_RELEASING_FLOOR:
							{
								quenchWatchdog();
								setState(ST_PREVIEW_RELEASING_CAMERA);
								releaseCamera();
								break;
							}
							case ST_PREVIEWING:
							{
								setState(ST_PREVIEW_RELEASING_CAMERA);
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
				case EV_CHANNEL_UP: { // channel connected
					if(!connected) {
						// If the receive queue cannot be built, the event is abandoned.
						// 'connected' stays false and the state is unchanged.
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

						myAddr = clients.getMyAddress();
						connected = true;
						// Playback is detected from the client's string form containing
						// ".PlaybackClient". The quality change is deferred to the Swing thread.
						playingRecording = this.getClient() != null && this.getClient().toString().indexOf(".PlaybackClient") >= 0;

						if ( playingRecording ){
							SwingRunnerSupport.invokeLater(
									new Runnable() {
										public void run() {
											setVideoQuality(5);
										}
									}
							);
						}

						switch(state) {
							case ST_AWAITING_CAMERA:
							case ST_RELEASING_CAMERA:
							case ST_SUSPENDED:
							{
								// do nothing
								break;
							}
							case ST_AWAITING_FLOOR:
							case ST_CONNECTED:
							case ST_EXCHANGING:
							case ST_FILMING:
							case ST_PREVIEW_AWAITING_CAMERA:
							case ST_PREVIEW_AWAITING_FLOOR:
							case ST_PREVIEW_RELEASING_CAMERA:
							case ST_PREVIEW_RELEASING_FLOOR:
							case ST_PREVIEWING:
							case ST_RELEASING_FLOOR:
							case ST_WATCHING:
							{
								String msg = "Channel already connected in state " +
								             getStateName(state);

								LogSupport.message(this, "updateState",
									new IllegalStateException(msg) + "\n" +
									formatEventHistory());
								break;
							}
							case ST_DISCONNECTED: {
								setState(ST_CONNECTED);
								if(suspending) {
									// Suspend was requested while the connect was in progress, so
									// it is finished now by re-entering updateState. The monitor
									// on stateLock is reentrant, so this recursive call does not
									// block.
									updateState(EV_SUSPEND, null);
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
				case EV_FILMING_ALLOWED: { // filming enabled
					filmingAllowed = true;
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						{
							// do nothing
							break;
						}
						case ST_CONNECTED:
						case ST_PREVIEWING:
						case ST_WATCHING:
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
				case EV_FILMING_BANNED: { // filming disabled
					filmingAllowed = false;
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_DISCONNECTED:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						{
							// do nothing
							break;
						}
						case ST_CONNECTED:
						case ST_PREVIEWING:
						case ST_WATCHING:
						{
							refreshButtonState();
							break;
						}
						case ST_EXCHANGING:
						case ST_FILMING:
						{
							setState(ST_RELEASING_CAMERA);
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
				case EV_FLOOR_GRANTED_ME: { // floor granted to me
					// Debug switch that drops floor grants so the watchdog path can be exercised.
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
					// The main view reservation is dropped before the filmer index is validated,
					// so it is released even for a grant that is then rejected.
					reserveMainView(false);
					{
						byte[] floorData = (byte[])eventData;
						// The filmer slot comes from an optional third byte, read as unsigned
						// 0..255. A two-byte message means slot 0, and any value of 9 or more is
						// rejected below.
						int filmerIdx = floorData.length < 3 ? 0 : floorData[2] & 0xff;
						if(filmerIdx >= filmersInf.length) {
							String msg = "Invalid filmer index: " + filmerIdx;

							LogSupport.message(this, "updateState",
								new IllegalArgumentException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						addFilmer(myAddr, filmerIdx);
						// The transmitted frame sequence restarts at 0 with each floor grant.
						seqNum = 0;
						FilmerInf filmerInf = filmersInf[filmerIdx];
						filmerInf.encodingMode = encodingMode;
						haveTheFloor = true;
					}
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_WATCHING:
						{
							String msg = "Floor granted in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_AWAITING_FLOOR: {
							quenchWatchdog();
							setState(ST_AWAITING_CAMERA);
							sendBurstByteCnt = 0;
							sendBurstFrameCnt = 0;
							setAwaitingVideoDataAck(false);
							// The camera is opened on the serial thread, not while handling the
							// grant.
							serialThread.invokeLater(
								new Runnable() {
									public void run() {
										requestCamera();
									}
								}
							);
							break;
						}
						case ST_PREVIEW_AWAITING_FLOOR: {
							quenchWatchdog();
							// Go to ST_EXCHANGING when countFilmers(true) reports other filmers,
							// otherwise to ST_FILMING.
							setState((countFilmers(true) > 0) ? ST_EXCHANGING : ST_FILMING);
							sendBurstByteCnt = 0;
							sendBurstFrameCnt = 0;
							setAwaitingVideoDataAck(false);
							break;
						}
						case ST_SUSPENDED: {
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
				case EV_FLOOR_GRANTED_OTHER: { // floor granted to another client
					// The flag is set only once per auto-show. It stays true only if the content
					// was not already visible when the first filmer appeared.
					if((playingRecording || isShowAutomatic()) && !wasAutoShown) {
						wasAutoShown = !contentVisible;
					}
					{
						byte[] floorData = (byte[])eventData;
						// Rebuilds a signed 16-bit client address from two bytes. The high byte
						// keeps its sign and the low byte is masked to unsigned. For example,
						// 0x01,0x02 gives 258 and 0xFF,0xFE gives -256 + 254 = -2.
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
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_EXCHANGING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						{
							refreshButtonState();
							break;
						}
						case ST_CONNECTED:
						case ST_WATCHING:
						{
							setState(ST_WATCHING);
							break;
						}
						case ST_DISCONNECTED:
						case ST_SUSPENDED:
						{
							// do nothing
							break;
						}
						case ST_FILMING: {
							setState(ST_EXCHANGING);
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
				case EV_FLOOR_REVOKED_ME: { // floor revoked from me
					// Debug switch that drops floor revokes.
					if(VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
						break;
					}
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
						case ST_AWAITING_CAMERA:
						case ST_CONNECTED:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							// do nothing
							break;
						}
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
						{
							quenchWatchdog();
							// Returns to the idle state that fits the connection and remaining
							// filmers: ST_DISCONNECTED, ST_CONNECTED or ST_WATCHING.
							setState(!connected ? ST_DISCONNECTED :
										( countFilmers(true) < 1 ? ST_CONNECTED :
											ST_WATCHING));
							if(suspending) {
								// A suspend that arrived while the floor request or release was
								// pending is completed now that the state is back to an idle one.
								updateState(EV_SUSPEND, null);
							}
							break;
						}
						case ST_DISCONNECTED:
						{
							String msg = "Floor revoked in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_EXCHANGING:
						case ST_FILMING:
						{
							setState(ST_RELEASING_CAMERA);
							releaseCamera();
							break;
						}
						case ST_PREVIEW_AWAITING_FLOOR: {
							quenchWatchdog();
							setState(ST_PREVIEW_RELEASING_CAMERA);
							releaseCamera();
							break;
						}
						case ST_PREVIEW_RELEASING_FLOOR: {
							quenchWatchdog();
							setState(ST_PREVIEWING);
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
				case EV_FLOOR_REVOKED_OTHER: { // floor revoked from another client
					byte[] floorData = (byte[])eventData;
					short revokedAddr = (short)(floorData[0] * 256 + (floorData[1] & 0xff));
					removeFilmer(revokedAddr, true);
					ClientInfo ci = clients.get(revokedAddr);
					if(ci != null) {
						// Indicate no video available for this client
						ci.setProperty("videoStatus", new Integer(0));
					}
					// Here && binds tighter than ||, so this reads as playingRecording ||
					// (wasAutoShown && isHideAutomatic()). The auto-shown flag is cleared only
					// when no filmers remain, no preview state (ST_PREVIEW_AWAITING_CAMERA or
					// ST_PREVIEWING) is active and no child window is showing.
					if((playingRecording || wasAutoShown && isHideAutomatic()) &&
							state != ST_PREVIEWING &&
							state != ST_PREVIEW_AWAITING_CAMERA &&
							countFilmers(false) < 1 && !childWindowShowing) {
						wasAutoShown = false;
					}
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						{
							// do nothing
							break;
						}
						case ST_CONNECTED:
						case ST_WATCHING:
						{
							setState((countFilmers(true) > 0) ? ST_WATCHING : ST_CONNECTED);
							if(suspending) {
								updateState(EV_SUSPEND, null);
							}
							break;
						}
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEWING:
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
				case EV_PREVIEW_BUTTON_PRESSED: { // preview button pressed
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_DISCONNECTED:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						{
							String msg = "Preview button pressed in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_CONNECTED:
						case ST_WATCHING:
						{
							setState(ST_PREVIEW_AWAITING_CAMERA);
							setMutedForPreview(true);
							// On the Swing event thread, opening the camera is handed to the
							// serial thread. Elsewhere it runs directly while stateLock is held.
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
						case ST_EXCHANGING:
						case ST_FILMING:
						{
							setMutedForPreview(true);
							setState(ST_PREVIEW_RELEASING_FLOOR);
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
				case EV_PREVIEW_BUTTON_RELEASED: { // preview button released
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg = "Preview button released in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_PREVIEWING:
						{
							setState(ST_PREVIEW_RELEASING_CAMERA);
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
				case EV_RESUME: { // resume
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_WATCHING:
						{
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
						case ST_SUSPENDED: {
							mainView.clearViewPane();
							suspended = false;
							suspending = false;
							if(connected) {
								stateMessage("Firing VideoProtocol.RESUME");
								// RESUME is sent to the channel only when connected. A
								// disconnected bean resumes straight into ST_DISCONNECTED.
								fireChannelData((byte) 12);
								setState((countFilmers(true) < 1) ? ST_CONNECTED : ST_WATCHING);
							}
							else {
								setState(ST_DISCONNECTED);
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
				case EV_SUSPEND: { // suspend
					boolean suspendNow = false;
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						{
							suspending = true;
							break;
						}
						case ST_CONNECTED:
						case ST_WATCHING:
						{
							stateMessage("Firing VideoProtocol.SUSPEND");
							fireChannelData((byte) 13);
							suspendNow = true;
							break;
						}
						case ST_DISCONNECTED:
						{
							suspendNow = true;
							break;
						}
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEWING:
						{
							suspending = true;
							// Releasing the camera leads to a VIDEO_END, whose handler re-issues
							// the suspend once the state has settled.
							releaseCamera();
							break;
						}
						case ST_SUSPENDED:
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
					// Busy states only record 'suspending'. The matching later event sees that
					// flag and re-enters with EV_SUSPEND once the bean is idle.
					if(!suspendNow) {
						break;
					}
					// The state becomes ST_SUSPENDED before the device is closed. Each device flag is
					// cleared only when its close or disconnect succeeds, so a failure leaves the
					// flag set.
					setState(ST_SUSPENDED);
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

					if(VideoDebug.LOG_STATS.isEnabled()) {
						VideoFrame.logStatistics();

						String title = "------- High-Quality Video Stats -------";

						// This loop variable shadows the encodingMode field. Only modes 1..7 are
						// logged and reset, and slot 0 of each statistics array is never touched.
						for(int encodingMode = 1;
						    encodingMode < 8;
						    encodingMode++) {
							String prefix = "VideoBean." +
							                VideoProtocol.modeName(encodingMode);
							double avg;
							if(recvFullEncodingCnt[encodingMode] > 0L) {
								// The title is logged once, before the first mode that has any
								// counts, and is then nulled so it does not repeat.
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
								avg = avg / 100.;
								LogSupport.message(prefix +
								                   ".recvFullAvgBitsPerPixel = " + avg);

								//
								// Log average length of frame

								avg = 10L * recvFullCumEncodingLen[encodingMode] /
								      recvFullEncodingCnt[encodingMode];
								avg = avg / 10.;
								LogSupport.message(prefix +
								                   ".recvFullAvgEncodingLen = " + avg);

								//
								// Log total number of frames

								LogSupport.message(prefix +
								                   ".recvFullEncodingCnt = " +
								                   recvFullEncodingCnt[encodingMode]);
							}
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
							// The counters are cleared for every mode whether or not it was
							// logged, so each suspend starts fresh statistics.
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
					suspending = false;
					break;
				}
				case EV_TIMEOUT: { // watchdog timeout
					boolean releaseAfterFloor = false;
					switch(state) {
						case ST_AWAITING_CAMERA: {
							setState(ST_RELEASING_CAMERA);
							releaseCamera();
							break;
						}
						case ST_AWAITING_FLOOR: {
							setState(ST_RELEASING_FLOOR);
							if(VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
								// Debug path. The floor request and release are sent late, after
								// twice the watchdog period, to mimic a stalled request.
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
							// In ST_AWAITING_FLOOR no floor was granted yet. After the release is sent, the
							// bean waits for it and returns to idle: ST_DISCONNECTED if disconnected,
							// ST_CONNECTED with no other filmers, otherwise ST_WATCHING.
							awaitFloorRelease();
							setState(!connected ? ST_DISCONNECTED :
										(countFilmers(true) < 1 ? ST_CONNECTED :
											ST_WATCHING));
							break;
						}
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEWING:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg = "Watchdog timeout in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_PREVIEW_AWAITING_CAMERA: {
							setState(ST_PREVIEW_RELEASING_CAMERA);
							releaseCamera();
							break;
						}
						case ST_PREVIEW_AWAITING_FLOOR: {
							setState(ST_RELEASING_FLOOR);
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
						case ST_PREVIEW_RELEASING_CAMERA: {
							setState(!connected ? ST_DISCONNECTED :
										(countFilmers(true) < 1 ? ST_CONNECTED :
											ST_WATCHING));
							setMutedForPreview(false);
							if(suspending) {
								updateState(EV_SUSPEND, null);
							}
							break;
						}
						case ST_PREVIEW_RELEASING_FLOOR: {
							releaseAfterFloor = true;
							break;
						}
						case ST_RELEASING_CAMERA: {
							setState(ST_RELEASING_FLOOR);
							// awaitFloorRelease is called before releaseFloor, so a late floor
							// grant arriving in between is discarded by the check in EV_FLOOR_GRANTED_ME.
							awaitFloorRelease();
							releaseFloor();
							break;
						}
						case ST_RELEASING_FLOOR: {
							awaitFloorRelease();
							setState(!connected ? ST_DISCONNECTED :
										(countFilmers(true) < 1 ? ST_CONNECTED :
											ST_WATCHING));
							if(haveTheFloor) {

								//
								// Remove the self view.

								haveTheFloor = false;
								removeFilmer(myAddr, true);
								clearStatusIndicators();
							}
							if(suspending) {
								updateState(EV_SUSPEND, null);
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
					// Only the watchdog timeouts in ST_PREVIEW_AWAITING_FLOOR and
					// ST_PREVIEW_RELEASING_FLOOR reach this point. They wait for the floor release, drop to
					// ST_PREVIEW_RELEASING_CAMERA, release the camera and remove the
					// self view. Every other state has already finished inside the switch.
					if(!releaseAfterFloor) {
						break;
					}
					awaitFloorRelease();
					setState(ST_PREVIEW_RELEASING_CAMERA);
					releaseCamera();
					if(haveTheFloor) {
						haveTheFloor = false;
						removeFilmer(myAddr, true);
						clearStatusIndicators();
					}
					break;
				}
				case EV_TRANSMIT_BUTTON_PRESSED: { // transmit button pressed
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						{
							String msg = "Transmit button pressed in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_CONNECTED:
						case ST_WATCHING:
						{
							setState(ST_AWAITING_FLOOR);
							requestFloor();
							break;
						}
						case ST_PREVIEWING: {
							setMutedForPreview(false);
							setState(ST_PREVIEW_AWAITING_FLOOR);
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
				case EV_TRANSMIT_BUTTON_RELEASED: { // transmit button released
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg =
								"Transmit button released in state " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_EXCHANGING:
						case ST_FILMING:
						{
							setState(ST_RELEASING_CAMERA);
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
				case EV_VIDEO_BEGIN: { // video begin
					frameOutCnt = 0;
					switch(state) {
						case ST_AWAITING_CAMERA: {
							// The camera came up in ST_AWAITING_CAMERA. It goes to transmitting only if the
							// floor is still held and no suspend is pending. Otherwise the camera
							// is released.
							if(haveTheFloor && !suspending) {
								setState((countFilmers(true) > 0) ? ST_EXCHANGING : ST_FILMING);
							}
							else {
								setState(ST_RELEASING_CAMERA);
								releaseCamera();
							}
							break;
						}
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_PREVIEWING:
						case ST_RELEASING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg = "Got VIDEO_BEGIN in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_PREVIEW_AWAITING_CAMERA: {
							if(suspending) {
								setState(ST_PREVIEW_RELEASING_CAMERA);
								releaseCamera();
							}
							else {
								setState(ST_PREVIEWING);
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
				case EV_VIDEO_END: { // video end
					previewForPropertiesDialog = false;
					reserveMainView(false);
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
						{
							mainView.clearViewPane();
							if(haveTheFloor) {
								setState(ST_RELEASING_FLOOR);
								releaseFloor();
							}
							else {
								setState(!connected ? ST_DISCONNECTED :
											(countFilmers(true) < 1 ? ST_CONNECTED :
												ST_WATCHING));
								if(suspending) {
									updateState(EV_SUSPEND, null);
								}
							}
							break;
						}
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg = "Got VIDEO_END in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEWING:
						{
							mainView.clearViewPane();
							setState(!connected ? ST_DISCONNECTED :
										(countFilmers(true) < 1 ? ST_CONNECTED :
											ST_WATCHING));
							setMutedForPreview(false);
							if(suspending) {
								updateState(EV_SUSPEND, null);
							}
							break;
						}
						case ST_PREVIEW_AWAITING_FLOOR: {
							mainView.clearViewPane();
							setState(ST_PREVIEW_RELEASING_FLOOR);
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
				case EV_VIDEO_FRAME: { // video frame
					switch(state) {
						case ST_AWAITING_CAMERA:
						case ST_AWAITING_FLOOR:
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_PREVIEW_AWAITING_CAMERA:
						case ST_RELEASING_FLOOR:
						case ST_SUSPENDED:
						case ST_WATCHING:
						{
							String msg = "Got VIDEO_FRAME in " + getStateName(state);

							LogSupport.message(this, "updateState",
								new IllegalStateException(msg) + "\n" +
								formatEventHistory());
							break;
						}
						case ST_EXCHANGING:
						case ST_FILMING:
						case ST_PREVIEWING:
						{
							if(suspending) {
								releaseCamera();
							}
							else {
								ViewInf viewInf;
								if(state == ST_PREVIEWING) {
									viewInf = mainView;
								}
								else {
									// Frames arriving before this client has a view of its own are
									// dropped.
									int viewIdx = getViewIndex(myAddr);
									if(viewIdx < 0) {
										break;
									}
									viewInf = viewsInf[viewIdx];
								}
								int[] frameOut = (int[])eventData;
								if(viewInf == mainView) {
									frameOutCnt++;
									// The count is bumped before indexing, so the first frame
									// after VIDEO_BEGIN goes into slot 1 of the 30-slot ring.
									// VIDEO_BEGIN resets frameOutCnt to 0.
									int index = frameOutCnt % frameOutTime.length;
									frameOutTime[index] = Platform.currentTimeMillis();
									frameOutSize[index] = frameOut.length;
								}
								int filmerIdx = getFilmerIndex(myAddr);
								int displayWidth;
								int displayHeight;
								// Frames are encoded only while transmitting (ST_EXCHANGING and ST_FILMING)
								// and only when this client owns a filmer slot. In ST_PREVIEWING
								// the frame is displayed but nothing is queued to send, so
								// encodingOutLen is 0.
								if(filmerIdx >= 0 &&
								   (state == ST_FILMING ||
								    state == ST_EXCHANGING)) {
									FilmerInf filmerInf = filmersInf[filmerIdx];

									filmerInf.videoFrame.putPixels(captureRes, frameOut);

									//
									// Fill the transmit buffer with the encoding of the frame.

									try {
										int maxEncodingLen = VideoFrame.getMaxEncodingLength();
										// The output buffer only grows, to the largest maximum
										// encoding length seen, and is reused for every frame.
										if(encodingOutBuf.length < maxEncodingLen) {
											encodingOutBuf = new byte[maxEncodingLen];
										}
										encodingOutLen = filmerInf.videoFrame.getEncoding(false, encodingOutBuf);
									}
									catch(Throwable t) {
										// A failed encoding leaves zero bytes to send, but the
										// frame is still displayed below.
										encodingOutLen = 0;
										LogSupport.exception(this, "updateState", t, true);
									}

									//
									// Get the encoding's geometry for sizing the video display.

									int displayRes = filmerInf.videoFrame.getPixels(frameOut);
									displayWidth = VideoFrame.getWidth(displayRes);
									displayHeight = VideoFrame.getHeight(displayRes);
								}
								else {
									encodingOutLen = 0;
									if(encodingMode == 1) {
										int displayRes = captureRes;
										// The properties-dialog preview shows the raw capture.
										// Otherwise, the pixels go through filmer 0's frame, so
										// the preview matches what encoding mode 1 would produce.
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
										displayWidth = captureWidth;
										displayHeight = captureHeight;
									}
								}
								viewInf.viewPane.newFrame(displayWidth, displayHeight,
									frameOut);
								if(viewInf == mainView && !previewForPropertiesDialog) {
									showStats(viewInf, frameOutCnt, frameOutTime,
										frameOutSize, 1);
								}
							}
							break;
						}
						case ST_PREVIEW_AWAITING_FLOOR:
						case ST_PREVIEW_RELEASING_CAMERA:
						case ST_PREVIEW_RELEASING_FLOOR:
						case ST_RELEASING_CAMERA:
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

					LogSupport.exception(this, "updateState", new IllegalArgumentException(msg),
						false, formatEventHistory());
					break;
				}
			}
		}
		// Logged after the monitor on stateLock has been released.
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}

    public void publishToWhiteboard()
    {
        if (snapshotAPI == null)
            return;
        snapshotData = new ImageAcceptData((byte) 8, (byte) 0, (byte) 0);
        // The name overlay and display name flag are cleared so the snapshot holds only the
        // picture, then restored once setImage returns.
        mainView.viewPane.setFrameText(null);
        String nameText = mainView.viewPane.getNameText();
        mainView.viewPane.setNameText(null);
        boolean displayName = mainView.viewPane.getDisplayName();
        mainView.viewPane.setDisplayName(false);
        // The returned object replaces the request, and its exception, if any, is shown without
        // blocking.
        snapshotData = snapshotAPI.setImage(mainView.viewPane,
                i18n.getString(StringsProperties.VIDEOBEAN_SNAPSHOTTITLE), snapshotData);
        mainView.viewPane.setNameText(nameText);
        mainView.viewPane.setDisplayName(displayName);
        if (snapshotData.getException() != null)
            ModalDialog.showMessageDialogAsync(-1, dialogParentProvider.getDialogParent(),
                    snapshotData.getException().getMessage(),
                    i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                    JOptionPane.ERROR_MESSAGE);
    }

    public void setFollowModerator(boolean follow)
    {
        // Update the main channel.
        followModeratorSelected = follow;
        // If the choice matches the value last received from or sent to the network, nothing is
        // sent, so applying a remote change does not echo it back out.
        if (followModeratorSelected == followModeratorFromNetwork)
            return;
        followModeratorFromNetwork = follow;
        fireChannelData((byte) 22, follow ? (byte) 1 : (byte) 0);
        // The current main view filmer is announced only when the view has one (filmerAddr not
        // -32767) and no main view reservation is in progress.
        if (follow && (mainView.filmerAddr != -32767) && !reservingMainView)
            fireChannelData((byte) 21, mainView.filmerAddr);
    }

    public void setFollowSpeaker(boolean followSpeaker)
    {
        // Do nothing if unchanged.
        if (followSpeaker == followSpeakerSelected)
            return;

        // Update the selection.
        followSpeakerSelected = followSpeaker;

        // The current speaker is re-evaluated at once so the new choice takes effect without
        // waiting for the next speaker change.
        if (followTheSpeakerAPI != null)
            speakerChanged(followTheSpeakerAPI.getSpeaker());
    }

    public boolean setTransmitting(boolean transmitting)
    {
        boolean status = false;
        if (transmitting) {
            status = startTransmitVideoCmd();
            // The on or off message goes out only when the command reports success, and that
            // status is returned to the caller.
            if (status)
                videoPublisher.sendVideoOnMessage(i18n.getString(StringsProperties.VIDEOPUBLISHER_VIDEO_ON), true);
        } else {
            status = stopVideoCmd();
            if (status)
                videoPublisher.sendVideoOffMessage(i18n.getString(StringsProperties.VIDEOPUBLISHER_VIDEO_OFF), true);
        }
        return status;
    }

    public void setPreviewing(boolean previewing)
    {
        if (previewing) {
            // This is an ordinary preview, not one for the properties dialog; startPreview sets
            // the flag the other way.
            previewForPropertiesDialog = false;
            startVideoPreviewCmd();
        } else {
            stopVideoCmd();
        }
    }

    public void startPreview()
    {
        previewForPropertiesDialog = true;
        updateState(EV_PREVIEW_BUTTON_PRESSED, null);
    }

    public void stopPreview()
    {
        updateState(EV_PREVIEW_BUTTON_RELEASED, null);
    }

    public boolean isChair()
    {
        Chair chair = chairProtocol.fetchChair(clients);
        // True only when a chair exists and it is this client.
        return ((chair != null) && chair.isMe());
    }

    public boolean isHideAutomatic()
    {
        return getPreferredCloseAutomatically(prefix, preferences);
    }

    public boolean isShowAutomatic()
    {
        return getPreferredOpenAutomatically(prefix, preferences);
    }

    static boolean getPreferredCloseAutomatically(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".autoHide", false);
    }

    static boolean getPreferredOpenAutomatically(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".autoShow", true);
    }

    static boolean getPreferredShowFrameRate(String prefix, Preferences preferences)
    {
        // Shown only when the preference is set and content capture is either echoing data or not
        // capturing at all.
        return preferences.getBooleanSetting(prefix + ".defaultDisplayFrameRate", false)
                && (contentCapture.isEchoingData() || !contentCapture.isCapturingData());
    }

    static int getPreferredMaxFrameRate(String prefix, Preferences preferences)
    {
        return preferences.getIntegerSetting(prefix + ".defaultMaxFrameRate", MAXIMUMFRAMERATE_DEFAULT);
    }

    static boolean getPreferredShowTransmitSize(String prefix, Preferences preferences)
    {
        // Same rule as for the frame rate display: the preference must be set, and content capture
        // must be echoing or idle.
        return preferences.getBooleanSetting(prefix + ".displayTransmitSize", false)
                && (contentCapture.isEchoingData() || !contentCapture.isCapturingData());
    }

    /**
     * The title of the window that shows the video views, or null while they are in none; the
     * Windows capture support names its video window after it.
     */
    public String getVWTitle()
    {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof Dialog)
            return ((Dialog) w).getTitle();
        return (w instanceof Frame) ? ((Frame) w).getTitle() : null;
    }

    private void loadPreferenceCamera(String prefix, Preferences preferences)
    {
        try {
            currentCameraHandle = preferences.getSetting(prefix + ".defaultCamera", null);
            currentCameraName = null;
            if (videoSupport != null)
                currentCameraName = videoSupport.getDisplayName(currentCameraHandle);
        } catch (Throwable t) {
            currentCameraHandle = null;
            currentCameraName = null;
            LogSupport.exception(this, "loadPreferenceCamera", t, true);
        }
        if (VideoDebug.GENERAL.show())
            LogSupport.message(this, "loadPreferenceCamera",
                    "default camera: " + currentCameraName
                            + (currentCameraHandle != currentCameraName ? " (" + currentCameraHandle
                                    + ")" : ""));
    }

    private void savePreferenceCamera(String prefix, Preferences preferences)
    {
        // A null handle leaves any stored camera setting untouched.
        if (currentCameraHandle != null)
            preferences.setSetting(prefix + ".defaultCamera", currentCameraHandle);
    }

    public String[] getCameraList()
    {
        try {
            // Camera enumeration runs on the serial video thread, and the caller waits for it.
            serialThread.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    // Without video support the previous name list is returned unchanged, which is
                    // null if none was ever built.
                    if (videoSupport == null)
                        return;
                    // If enumeration fails, both lists end up empty rather than null. Names are
                    // kept index for index with handles.
                    cameraHandleList = new String[] {};
                    try {
                        cameraHandleList = videoSupport.enumerate();
                    } catch (Throwable t) {
                        LogSupport.exception(this, "selectCameraPrivate", t, false);
                    }
                    cameraNameList = new String[cameraHandleList.length];
                    for (int ix = 0; ix < cameraHandleList.length; ix++)
                        cameraNameList[ix] = videoSupport.getDisplayName(cameraHandleList[ix]);
                }
            });
        } catch (InvocationTargetException e) {
            // Return whatever name list is currently available.
        }
        return cameraNameList;
    }

    public int getDefaultCameraIndex()
    {
        return 0;
    }

    public int getPreferredCameraIndex(String prefix, Preferences preferences)
    {
        String cameraHandle = preferences.getSetting(prefix + ".defaultCamera", null);
        // This reads cameraHandleList as last filled by getCameraList. With no cameras it returns
        // -1. A missing or unknown stored handle falls back to index 0.
        if ((cameraHandleList == null) || (cameraHandleList.length == 0))
            return -1;
        for (int ix = 0; ix < cameraHandleList.length; ix++) {
            if (cameraHandleList[ix].equals(cameraHandle))
                return ix;
        }
        return 0;
    }

    public void setPreferredCameraIndex(String prefix, Preferences preferences,
            int preferredCamera)
    {
        // preferredCamera must be a valid index into the last enumerated list, otherwise the array
        // access throws.
        if ((cameraHandleList != null) && (cameraHandleList.length > 0))
            preferences
                    .setSetting(prefix + ".defaultCamera", cameraHandleList[preferredCamera]);
    }

    private void loadPreferenceDisplayUserName(String prefix, Preferences preferences)
    {
        displayUserName = getPreferredDisplayUserName(prefix, preferences);
    }

    private void savePreferenceDisplayUserName(String prefix, Preferences preferences)
    {
        setPreferredDisplayUserName(prefix, preferences, displayUserName);
    }

    private boolean displayUserName()
    {
        // Reads the stored preference directly, not the cached displayUserName field.
        return getPreferredDisplayUserName(prefix, preferences);
    }

    public boolean getDefaultDisplayUserName()
    {
        return true;
    }

    public boolean getPreferredDisplayUserName(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".displayUserName", true);
    }

    public void setPreferredDisplayUserName(String prefix, Preferences preferences,
            boolean preferredDisplayUserName)
    {
        preferences.setSetting(prefix + ".displayUserName", preferredDisplayUserName);
    }

    private void loadPreferenceDisconnectOnClose(String prefix, Preferences preferences)
    {
        disconnectOnClose = getPreferredDisconnectOnClose(prefix, preferences);
    }

    private void savePreferenceDisconnectOnClose(String prefix, Preferences preferences)
    {
        setPreferredDisconnectOnClose(prefix, preferences, disconnectOnClose);
    }

    private boolean disconnectOnClose()
    {
        return getPreferredDisconnectOnClose(prefix, preferences);
    }

    public boolean getDefaultDisconnectOnClose()
    {
        return false;
    }

    public boolean getPreferredDisconnectOnClose(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".disconnectOnClose", false);
    }

    public void setPreferredDisconnectOnClose(String prefix, Preferences preferences,
            boolean disconnect)
    {
        preferences.setSetting(prefix + ".disconnectOnClose", disconnect);
    }

    public int getMaxFilmersLimit()
    {
        return maxFilmersLimit;
    }

    public int getDefaultMaxFilmers()
    {
        return maxFilmers;
    }

    public int getPreferredMaxFilmers(String prefix, Preferences preferences)
    {
        // The stored preference is not read; the current value is returned clamped to
        // 1..maxFilmersLimit.
        return ((maxFilmers > maxFilmersLimit) ? maxFilmersLimit
                : ((maxFilmers < 1) ? 1 : maxFilmers));
    }

    public void setPreferredMaxFilmers(String prefix, Preferences preferences,
            int preferredMaxFilmers)
    {
        // Clamps to the range 1..maxFilmersLimit. For example, 0 becomes 1 and 9 becomes 6.
        preferredMaxFilmers = (preferredMaxFilmers > maxFilmersLimit) ? maxFilmersLimit
                : ((preferredMaxFilmers < 1) ? 1 : preferredMaxFilmers);
        if (preferredMaxFilmers != maxFilmers) {
            // Only the chair may change the limit, and other callers are silently ignored. The new
            // value is shared with every client through the "videoMaxTalkers" property.
            if (!isChair())
                return;
            maxFilmers = preferredMaxFilmers;
            clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
        }
    }

    private void loadPreferenceTransmitSize(String prefix, Preferences preferences)
    {
        transmitSize = getPreferredTransmitSize(prefix, preferences);
        // Transmit width and height are derived from the size index by VideoFrame.
        transmitWidth = VideoFrame.getWidth(transmitSize);
        transmitHeight = VideoFrame.getHeight(transmitSize);
    }

    private void savePreferenceTransmitSize(String prefix, Preferences preferences)
    {
        setPreferredTransmitSize(prefix, preferences, transmitSize);
    }

    public String[] getTransmitSizeList()
    {
        transmitSizeList = new String[3];
        transmitSizeList[0] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM0);
        transmitSizeList[1] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM1);
        transmitSizeList[2] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM2);
        return transmitSizeList;
    }

    public int getDefaultTransmitSize()
    {
        return 2; // Large transmit size
    }

    public int getPreferredTransmitSize(String prefix, Preferences preferences)
    {
        return 2;
    }

    public void setPreferredTransmitSize(String prefix, Preferences preferences,
            int preferredTransmitSize)
    {
        // Stored as a letter: 0 becomes "s", 1 becomes "m", and any other value becomes "l".
        preferences.setSetting(prefix + ".transmitSize", (preferredTransmitSize == 0) ? "s"
                : (preferredTransmitSize == 1) ? "m" : "l");
    }

    private void loadPreferenceDisplayTransmitSize(String prefix, Preferences preferences)
    {
        displayTransmitSize = getPreferredDisplayTransmitSize(prefix, preferences);
    }

    private void savePreferenceDisplayTransmitSize(String prefix, Preferences preferences)
    {
        setPreferredDisplayTransmitSize(prefix, preferences, displayTransmitSize);
    }

    public boolean getDefaultDisplayTransmitSize()
    {
        return false;
    }

    public boolean getPreferredDisplayTransmitSize(String prefix, Preferences preferences)
    {
        return false;
    }

    public void setPreferredDisplayTransmitSize(String prefix, Preferences preferences,
            boolean preferredDisplayTransmitSize)
    {
        preferences.setSetting(prefix + ".displayTransmitSize", preferredDisplayTransmitSize);
    }

    private void loadPreferenceMaximumFrameRate(String prefix, Preferences preferences)
    {
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);
    }

    private void savePreferenceMaximumFrameRate(String prefix, Preferences preferences)
    {
        setPreferredMaximumFrameRate(prefix, preferences, maximumFrameRate);
    }

    public int getMaximumFrameRateLimit()
    {
        return 30;
    }

    public int getDefaultMaximumFrameRate()
    {
        return 10;
    }

    public int getPreferredMaximumFrameRate(String prefix, Preferences preferences)
    {
        // The fallback of 10 matches getDefaultMaximumFrameRate and the field's initial value.
        return preferences.getIntegerSetting(prefix + ".defaultMaxFrameRate", 10);
    }

    public void setPreferredMaximumFrameRate(String prefix, Preferences preferences,
            int preferredMaximumFrameRate)
    {
        preferences.setSetting(prefix + ".defaultMaxFrameRate", preferredMaximumFrameRate);
    }

    private void loadPreferenceDisplayFrameRate(String prefix, Preferences preferences)
    {
        displayFrameRate = getPreferredDisplayFrameRate(prefix, preferences);
    }

    private void savePreferenceDisplayFrameRate(String prefix, Preferences preferences)
    {
        setPreferredDisplayFrameRate(prefix, preferences, displayFrameRate);
    }

    public boolean getDefaultDisplayFrameRate()
    {
        return false;
    }

    public boolean getPreferredDisplayFrameRate(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".defaultDisplayFrameRate", false);
    }

    public void setPreferredDisplayFrameRate(String prefix, Preferences preferences,
            boolean preferredDisplayFrameRate)
    {
        preferences.setSetting(prefix + ".defaultDisplayFrameRate", preferredDisplayFrameRate);
    }

    public String[] getEncodingModeList()
    {
        encodingModeList = new String[4];
        encodingModeList[0] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_CLASSIC);
        encodingModeList[1] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQSMALL);
        encodingModeList[2] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQMEDIUM);
        encodingModeList[3] = i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQLARGE);
        return encodingModeList;
    }

    public int getDefaultEncodingMode()
    {
        return 1;
    }

    // Maps the internal encoding mode to its index in the encoding mode list.
    public int getPreferredEncodingMode(String prefix, Preferences preferences)
    {
        // Example: internal mode 4 maps to list index 2. Mode 1, or any unlisted mode, maps to
        // index 0.
        switch (encodingMode) {
        case 3:
            return 1;
        case 4:
            return 2;
        case 5:
            return 3;
        default:
            return 0;
        }
    }

    public void setPreferredEncodingMode(String prefix, Preferences preferences,
            int preferredEncodingMode)
    {
        if (encodingMode != getPreferredEncodingMode(prefix, preferences)) {
            // Only the chair may change the encoding mode. It reaches the other clients through
            // the "encodingMode" property.
            if (!isChair())
                return;
            // This is the reverse of the mapping in getPreferredEncodingMode: list index 1, 2 or 3
            // becomes mode 3, 4 or 5, and any other index becomes mode 1.
            encodingMode = 1;
            switch (preferredEncodingMode) {
            case 1:
                encodingMode = 3;
                break;
            case 2:
                encodingMode = 4;
                break;
            case 3:
                encodingMode = 5;
                break;
            }
            clients.setProperty("encodingMode", new Integer(encodingMode));
        }
    }

    public String[] getQualityList()
    {
        return QualityList;
    }

    public String getDefaultQuality()
    {
        return QualityDefault;
    }

    public String maximumQualityIndexToString(int q)
    {
        // An index outside 0..5 falls back to the first quality description.
        String maximumQuality = QualityDesc0Text;
        switch (q) {
        case 0:
            maximumQuality = QualityDesc0Text;
            break;
        case 1:
            maximumQuality = QualityDesc1Text;
            break;
        case 2:
            maximumQuality = QualityDesc2Text;
            break;
        case 3:
            maximumQuality = QualityDesc3Text;
            break;
        case 4:
            maximumQuality = QualityDesc4Text;
            break;
        case 5:
            maximumQuality = QualityDesc5Text;
            break;
        }
        return maximumQuality;
    }

    /*
     * Restarts the currently selected camera with possible connection closed and re-opened
     * if directed. This method does its work asynchronously on the serial thread.
     */
    private void restartCamera(final boolean disconnect)
    {
        serialThread.invokeLater(new Runnable()
        {
            public void run()
            {
                // The whole close and reopen runs under stateLock so that no other state change
                // sees the camera half restarted. Each flag is set only after its call returns, so
                // after a failure cameraIsOpen and cameraIsConnected still match what actually
                // happened.
                Debug.lockEnter(this, "restartCamera", "stateLock", stateLock);
                synchronized (stateLock) {
                    try {
                        // A camera that is not open is left alone: no reconnect and no reopen,
                        // even when disconnect is true.
                        if (cameraIsOpen) {
                            videoSupport.close();
                            cameraIsOpen = false;
                            if (disconnect) {
                                videoSupport.disconnect();
                                cameraIsConnected = false;
                                videoSupport.connect(currentCameraHandle);
                                cameraIsConnected = true;
                            }
                            // The capture size is worked out again from captureRes on every
                            // restart, so a changed resolution takes effect here.
                            captureWidth = VideoFrame.getWidth(captureRes);
                            captureHeight = VideoFrame.getHeight(captureRes);
                            videoSupport.open(captureWidth, captureHeight, maximumFrameRate);
                            cameraIsOpen = true;
                        }
                    } catch (final Throwable t) {
                        // On any failure the state machine gets EV_VIDEO_END at once, while the
                        // message and cleanup are handed to the Swing thread so this serial thread
                        // is not blocked by a modal dialog.
                        updateState(EV_VIDEO_END, null);
                        SwingRunnerSupport.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Transmit hotkey presses are ignored while the modal error dialog
                                // is showing and are honoured again once it closes.
                                ignoreTransmitHotkey = true;
                                ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
                                        i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                                new Object[] { currentCameraName, t.toString() }),
                                        i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                                        JOptionPane.ERROR_MESSAGE);
                                ignoreTransmitHotkey = false;
                                // Disconnect only if the failure left the camera connected. A
                                // failed cleanup is logged and swallowed.
                                if (cameraIsConnected) {
                                    try {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                    } catch (Throwable tc) {
                                        LogSupport.exception(this, "run", tc, false);
                                    }
                                }
                            }
                        });
                    }
                }
                Debug.lockLeave(this, "restartCamera", "stateLock", stateLock);
            }
        });
    }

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

	private void copyViewInf(ViewInf dstView, ViewInf srcView, int index)
	{
		synchronized(viewsInfLock) {
			// A source whose filmerAddr is 1 is not copied, and dstView keeps its previous state.
			if (srcView.filmerAddr == 1) {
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
			copyViewInf(view1, view2, index1);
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
