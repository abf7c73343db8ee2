package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.StatusBarPane;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

/**
 * Application-sharing bean. It listens for channel data and app-share messages, and it receives
 * the host-side tile, cursor, input, area-of-interest and shutdown events through the listener
 * interfaces.
 */
public final class AppShareBean extends ApplicationBean
     implements ChannelListener, ChannelDataListener, AppShareMessageHandler,
        TilesEncodingListener, CursorMoveListener, CursorDefinitionListener,
        CursorChangeListener, KeyInputListener, ButtonInputListener,
        MouseMoveListener, ScrollWheelListener, AOIChangeListener,
        ShutDownListener, RunningApplictaionListener,ModularAppSizeNegotiator
{

    public static final int ESCAPE_KEY_CODE          = 32;
    public static final int ESCAPE_KEY_MASK          = 2;

    public static final long STATS_LONG_INTERVAL     = 10000L; // ms
    public static final long STATS_SHORT_INTERVAL    =  2000L; // ms
    public static final long STATS_UPDATE_INTERVAL   =  1000L; // ms

    public static final Color BACKGROUND_COLOR       = Color.darkGray;

    public static final int DEFAULT_CACHE_SIZE       = 20480;

    /**
     * Read once at class load. If the property is missing or is not a valid integer,
     * DEFAULT_CACHE_SIZE is used.
     */
    public static final int MAX_CACHE_SIZE =
                Integer.getInteger("com.dormelio.appshare.cache", DEFAULT_CACHE_SIZE);


    public static final int DEFAULT_WINDOW_SIZE      = 8192;

    public static final int ASSEMBLY_SIZE            = 500;
    public static final long ASSEMBLY_DELAY_LIMIT    = 10L;

    public static final long AOI_DELAY_LIMIT_EAGER   = 250L;
    public static final long AOI_DELAY_LIMIT_LAZY    = 6000L;
    public static final long AOI_DELAY_LIMIT_INITIAL = 1000L;

    public static final int STATE_INVALID            = 0;
    public static final int STATE_IDLE               = 1;
    public static final int STATE_ONLINE             = 2;
    public static final int STATE_CONTROL            = 3;
    public static final int STATE_SELECTING          = 4;
    public static final int STATE_HOST_REQ           = 5;
    public static final int STATE_HOST               = 6;
    public static final int STATE_SHARE_SETUP        = 7;
    public static final int STATE_SHARED             = 8;
    public static final int STATE_PAUSE              = 9;

    /**
     * This must equal the highest STATE_* constant and the last index of STATE_NAME.
     */
    private static final int LAST_STATE_VALUE        = 9;

    private static final byte HIGH_PRIORITY          = 0;
    private static final byte LOW_PRIORITY           = 1;

    /**
     * This array is indexed by the STATE_* values, so its order must match them. It has
     * LAST_STATE_VALUE + 1 = 10 entries.
     */
    private static final String[] STATE_NAME =
    {
        "Invalid State",
        "Idle",
        "Online",
        "In Control",
        "Selecting",
        "Host Pending",
        "Hosting",
        "Share Setup",
        "Sharing",
        "Paused"
    };

    public static final String STATE_PROPERTY        = "state";
    public static final String SIZE_PROPERTY         = "size";
    public static final String SCALE_PROPERTY        = "scale";
    public static final String RMT_START_PROPERTY    = "remoteStarter"; //NOI18N

    /**
     * Checked once at class load. It is not re-evaluated per instance.
     */
    public static final boolean CAN_SCALE            = Platform.checkJavaVersion("1.2+");

    /**
     * This is the same OS test the constructor uses to choose the macosx host class.
     */
    private static final boolean IS_MAC_OS_X         = Platform.getOS() == 202;

    public static final int RMT_START_MODE_PROMPT    = 0;
    public static final int RMT_START_MODE_ALWAYS    = 1;
    public static final int RMT_START_MODE_PASSWORD  = 2;


    final static String KEYSTROKE_PREF         = ".keystrokes";
    final static String HOST_KEY_FILTER_PREF   = ".keyfilter";
    final static String KEY_FILTER_ENABLED_PREF   = ".keyfilterEnabled";
    final static boolean KEY_FILTER_ENABLED_DEFAULT   = true;
    final static String COLOR_COMPRESSION_PREF = ".colorCompression";
    final static String DESC_EXTRA_PRIVS_PREF  = ".describeExtraPrivileges";

    private static final int PROTOCOL_VERSION = 2;

    private static final Point ORIGIN_POINT = new Point(0, 0);

    private DebugFlag NO_TILE_DELAY = Debug.getDebugFlag("appShare.noTileDelay");

    private static int vScrollBarWidth  = -1;
    private static int hScrollBarHeight = -1;


    private int              state           = STATE_IDLE;
    private volatile boolean flushing        = false;
    private boolean   hidden          = false;
    private boolean   suspended       = false;
    private Runnable  resumeHostingAction = null;

    private short    controller     = -32767;
    private short    host           = -32767;
    private short    remoteStarter  = -32767;
    private int      hostType       = 0;
    volatile Thread  rmtStartQuery  = null;
    private boolean  autoPresent    = false;

    boolean          hasBorder      = false;
    Color            borderColour   = null;
    String           watermark      = null;

    I18n             i18n           = new I18n(this);

    AppShareModule   appMod         = null;
    JScrollPane      appViewScroller = new JScrollPane();
    BorderLayout     appViewLayout   = new BorderLayout();
    AppSharingObserverPanel   
                     appView         = new AppSharingObserverPanel();

    AppSharingHost   appHost         = null;
    AppShareHostActions   hostActions  = new AppShareHostActions();
    Object           hostState       = null;

    JToggleButton    previewTool    = new JToggleButton(
            i18n.getIcon("AppShareBean.previewIcon"));

    JMenuItem        previewItem = new JMenuItem();

    JMenuItem        sendOtherMenuItem =
                            new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));
    JMenuItem        sendOtherPopupItem =
                            new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));

    JButton          keySendTool    = new JButton(
            i18n.getIcon("AppShareBean.keySendToolIcon"));
    JPopupMenu       keySendPopup   = new CPopupMenu(
                            i18n.getString("AppShareBean.sendKeyMenu"));
    JMenu            keySendMenu    = new CMenu(
                            i18n.getString("AppShareBean.sendKeyMenu"));

    JMenuItem        shareDesktopItem =
                            new CMenuItem(i18n.getString("AppShareBean.shareDesktopMenuItem"));
    JMenu            shareAppsMenu  = new CMenu(
                            i18n.getString("AppShareBean.shareAppsMenu"));
    JMenuItem        dftShareAppsItem =
                            new CMenuItem(i18n.getString("AppShareBean.shareAppsDefaultItem"));
    JMenuItem        noAppsItem     =
                            new CMenuItem(i18n.getString("AppShareBean.shareAppsNoneItem"));

    long         shareAppsTime       = 0;

    boolean      extraPrivilegesAvailable    = false;
    boolean      haveExtraPrivileges         = false;
    JMenuItem    requestExtraPrivilegesItem  =
            new CMenuItem(i18n.getString("AppShareBean.requestExtraPrivileges"));
    JMenuItem    releaseExtraPrivilegesItem  =
            new CMenuItem(i18n.getString("AppShareBean.releaseExtraPrivileges"));

    /**
     * The host list is built on the calling thread. Only the menu rebuild and the timestamp are
     * handed to the Swing thread. Hosts reporting capabilities below 3 are skipped, and the menu
     * is left as it is.
     */
    private final Runnable updateMacAppList = new Runnable()
    {
        public void run()
        {
            if (appHost == null) return;
            if (appHost.getCapabilities() < 3)
                return;

            final ApplicationInformation[] appList = appHost
                    .getApplicationList(null, getAppFrame().getTitle());

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    shareAppsTime = System.currentTimeMillis();
                    populateSharedAppsMenu(appList);
                }
            });
        }
    };

    /**
     * This refresh never runs on Mac OS X. It only does work while the share-apps submenu is
     * showing.
     */
    private final Runnable updateAppMenu =  new Runnable()
    {
        // Holds the last list shown. It persists across timer runs and is passed back to the host
        // with each request.
        ApplicationInformation[] prevList = null;
        public void run()
        {
            if (IS_MAC_OS_X) return;
            if (appHost == null) return;
            if (appHost.getCapabilities() < 3)
                return;
            if (!shareAppsMenu.isPopupMenuVisible()) return;

            ApplicationInformation[] appList
                    = appHost.getApplicationList(prevList, getAppFrame().getTitle());
            // A null or empty result keeps the current menu. An identical array, meaning the same
            // reference, skips the rebuild.
            if (appList == null) return;
            if (appList.length == 0) return;
            if (appList == prevList) return;
            prevList = appList;

            populateSharedAppsMenu(appList);

        }
    };

    /**
     * Timer that drives updateAppMenu.
     */
    LightweightTimer   shareAppsUpdater  = new LightweightTimer((byte) 2,
            updateAppMenu);

    short            bgColor        = 0;
    private int      hostHistoryLen = 0;
    ProtocolWindow   xmitWindow     = new ProtocolWindow();
    ProtocolWindow   recvWindow     = new ProtocolWindow();
    /**
     * The short and long windows feed the host rating in statsTask. The short one reacts quickly
     * and the long one smooths over 10 seconds.
     */
    WindowStats      xmitShortAvg   = new WindowStats(STATS_SHORT_INTERVAL);
    WindowStats      xmitLongAvg    = new WindowStats(STATS_LONG_INTERVAL);

    SerializerThread asyncHelper    = new SerializerThread("AppSharing Async Helper");
    SerializerThread resendHelper   = new SerializerThread("AppSharing Resend Helper");

    short            lastX          = 0;
    short            lastY          = 0;

    volatile byte    aoiID          = -1;
    volatile Rectangle
                     aoiRect        = null;
    volatile Rectangle
                     aoiPrev        = null;
    volatile long    aoiTime        = 0L;
    long             startTime      = 0L;

    /**
     * The buffer holds 600 bytes, which is 100 more than ASSEMBLY_SIZE.
     */
    byte[]           assemblyBuf    = new byte[600];
    int              nAssembled     = 0;
    LightweightTimer tileTask       = null;
    LightweightTimer aoiTask        = null;
    LightweightTimer statsTask      = null;

    MTPriorityQueue  msgQueue       = null;
    AppShareMessage  pendingMsg     = null;
    SubscriptionManager
                     subscription   = null;

    AppShareMessageHandler
                     handler        = this;

    volatile ShareSelectDialog
                     selector       = null;
    Rectangle        region         = null;

    Object[]         sharedApps     = null;

    ArrayList        keysDown       = null;
    boolean[]        buttonsDown    = null;
    int              modifiersDown  = 0;
    ArrayList        liveKeystrokes = new ArrayList();
    IntKeyedCollection
                     filterKeystrokes = null;
    volatile boolean
                     initialSizing  = false;

    private AttendeeService attendeeServer = null;
    private String          hostName       = "";

    private StatusBarPane.StatusBar statusBar = new StatusBarPane.StatusBar(0, 3);
    private StatusBarPane   statusPane  = new StatusBarPane(appViewScroller,
                                            statusBar, 0);

    private JToggleButton   scaleChkBox    = new JToggleButton();
    private ImageIcon       scaleOnIcon    = i18n.getIcon("AppShareBean.statusBar.scalingOnIcon");
    private ImageIcon       scaleOffIcon   = i18n.getIcon("AppShareBean.statusBar.scalingOffIcon");

    private JButton         reqControl     = new JButton(
            i18n.getIcon("AppShareBean.statusBar.reqControlIcon"));

    private JButton         repaintBtn     = new JButton();
    private JButton         refreshBtn     = new JButton();
    private JButton         resetBtn       = new JButton();

    private JButton         markupTool     = new JButton(i18n.getIcon("AppShareBean.markupToolIcon"));
    private JSeparator      markupSep      = new JSeparator();
    private JMenuItem       markupItem     =
            new CMenuItem(i18n.getString("AppShareBean.markupMenuItem"));
    private JMenuItem       delayMarkupItem =
            new CMenuItem(i18n.getString("AppShareBean.delayMarkupMenuItem"));

    private JLabel          hostInfoLbl         = new JLabel("");

    private JToggleButton   previewSelector     = new JToggleButton(
            i18n.getIcon("AppShareBean.auxPreviewIcon"));
    private JButton         auxStopBtn          = new JButton(
            i18n.getIcon("AppShareBean.auxStopIcon"));
    private JToggleButton   auxPauseBtn         = new JToggleButton(
            i18n.getIcon("AppShareBean.auxPauseIcon"));
    private JButton         auxMarkupBtn        = new JButton(
            i18n.getIcon("AppShareBean.auxMarkupIcon"));

    JMenuItem delay10MarkupItem = new CMenuItem(i18n.getString("AppShareBean.delay10MarkupItem"));

    private JPopupMenu      auxMarkupMenu       = new CPopupMenu();
    private MouseListener   auxPopupListener    = null;
    private JPopupMenu      auxPopupMenu        = new CPopupMenu();

    JMenu                   auxGiveMenu         =
            new CMenu(i18n.getString("AppShareBean.auxGiveControlMenu"));
    JMenuItem               auxRevokeItem       =
            new CMenuItem(i18n.getString("AppShareBean.auxRevokeItem"));

    private JCheckBoxMenuItem
                            previewNormalItem   =
            new CCheckBoxMenuItem(i18n.getString("AppShareBean.auxNormalPreviewItem"));
    private JCheckBoxMenuItem
                            previewDoubleItem   =
            new CCheckBoxMenuItem(i18n.getString("AppShareBean.auxDoublePreviewItem"));

    MonitorPane             monitor             = null;
    private CDialog         previewDialog       = null;

    private LightweightTimer delaySnap          = null;
    private int             delaySnapCount      = -1;
    private Color           snapToolBkg         = null;
    private Color           snapAuxBkg          = null;
    private Color           delaySnapBkg0       = Color.red;
    private Color           delaySnapBkg1       = Color.yellow;

    ImageAcceptAPI          imageAcceptor       = null;
    private int             snapCount           = 1;
    public AppShareBean()
    {
        // Load the platform-specific host implementation, if any, and ask it
        // whether extra privileges are available.
        try
        {
            Class cls = null;

            // The host class is looked up by name relative to this class's own package. Renaming
            // or moving this class changes which names are loaded.
            String myName = this.getClass().getName();
            String pkg = myName.substring(0, myName.lastIndexOf('.'));

            // The NO_HOST debug flag forces hosting off. Platforms that match none of the branches
            // also leave cls null.
            if (AppShareDebug.NO_HOST.show())
                cls = null;

            else if (Platform.getPlatform() == 1)
                cls = Class.forName(pkg + ".windows.WinASHost"); //NOI18N

            else if (Platform.getOS() == 202)
                cls = Class.forName(pkg + ".macosx.MacXHost"); //NOI18N

            else if (Platform.getOS() == 210
                     || Platform.getOS() == 211)
                cls = Class.forName(pkg + ".x11.X11AppSharingHost"); //NOI18N

            if (AppShareDebug.HOST.show())
                Debug.message(this, "<init>", //NOI18N
                             "Host class for " + Platform.getInfo() + ": " + cls); //NOI18N

            // Creation and the privilege query happen together. If either throws, appHost is
            // cleared and extraPrivilegesAvailable stays false.
            if (cls != null)
            {
                appHost = (AppSharingHost) cls.newInstance();
                extraPrivilegesAvailable = appHost.extraPrivilegesAvailable();
            }
        }
        catch (Throwable ex)
        {
            appHost = null;
            if (AppShareDebug.HOST.show()) Debug.message(this, "<init>", Debug.getStackTrace(ex)); //NOI18N
        }

        // Pack the background color into 15 bits (5 bits per channel)
        short bgR = (short) ((BACKGROUND_COLOR.getRed() >> 3) & 0x1F);
        short bgG = (short) ((BACKGROUND_COLOR.getGreen() >> 3) & 0x1F);
        short bgB = (short) ((BACKGROUND_COLOR.getBlue() >> 3) & 0x1F);
        // With Color.darkGray (64,64,64), each channel gives 64 >> 3 = 8, so bgColor = 8 << 10 | 8
        // << 5 | 8 = 8192 + 256 + 8 = 8456.
        bgColor = (short) (bgR << 10 | bgG << 5 | bgB);

        // The snapshot timer and the markup menu actions are only wired when a host was loaded.
        if (appHost != null)
        {
            delaySnap = new LightweightTimer((byte) 2, new Runnable()
            {
                public void run()
                {
                    snapCountdown();
                }
            });

            markupItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // The one-step snapshot is queued on the Swing thread. The delayed variant
                    // calls snapImage(10) directly from the action handler.
                    Debug.swingInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            snapImage(1);
                        }
                    });
                }
            });
            delayMarkupItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    snapImage(10);
                }
            });
        } /* appHost != null */

        // Mouse and keyboard listeners for host behaviour/input control
        appView.addButtonInputListener(this);
        appView.addKeyInputListener(this);
        appView.addMouseMoveListener(this);
        appView.addScrollWheelListener(this);

        // task for sending tile updates
        tileTask = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                sendAssembled();
            }
        });

        aoiTask = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                sendAOI();
            }
        });

        statsTask = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                // Both averages are fed the same sample of the transmit window on each run, so
                // their open fractions stay comparable.
                xmitShortAvg.setOpen(xmitWindow.isOpen());
                xmitLongAvg.setOpen(xmitWindow.isOpen());

                // The rating is published only when it changes. If the property has never been
                // set, it is read as 1.
                byte prev = getClientList().getProperty("AppSharing.hostUpToDate", (byte) 1); //NOI18N
                byte now;

                // Rate the host from how often its transmit window has been open
                if (xmitShortAvg.getOpenFraction() > 0.5)
                    now = 1;

                else if (xmitLongAvg.getOpenFraction() < 0.15)
                    now = 3;

                else
                    now = 2;

                if (now != prev)
                    getClientList().setProperty("AppSharing.hostUpToDate", now); //NOI18N
            }
        });

        // queue of messages awaiting processing
        msgQueue = new MTPriorityQueue("AppSharing Message Processor", new MTPriorityQueue.Processor()
        {
            public void process(Object obj, byte priority)
            {
                try
                {
                    AppShareMessage msg = (AppShareMessage) obj;
                    // Dispatch goes through the handler field, which starts as this bean, rather
                    // than calling this bean directly.
                    msg.process(handler);

                }
                catch (ClassCastException ex)
                {
                    Debug.exception(AppShareBean.this, "process", ex); //NOI18N
                }
            }
        });

        // Only HIGH_PRIORITY (0) and LOW_PRIORITY (1) are used. Anything enqueued without an
        // explicit priority is processed as low priority.
        msgQueue.setPriorityRange(LOW_PRIORITY);
        msgQueue.setDefaultPriority(LOW_PRIORITY);

        // A failure while building the components is logged, and the constructor still completes.
        try
        {
            initComponents();
        }
        catch (Exception e)
        {
            Debug.exception(this, "AppShareBean", e, true); //NOI18N
        }
    }

}
