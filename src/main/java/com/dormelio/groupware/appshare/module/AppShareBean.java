package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.gui.component.StatusBarPane;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPasswordField;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Application-sharing bean. It listens for channel data and app-share messages, and it receives
 * the host-side tile, cursor, input, area-of-interest and shutdown events through the listener
 * interfaces.
 */
@Singleton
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

    /** Border colour of a presented share, until the viewing preferences set another. */
    public static final Color DFT_PRESENTED_SHARING_COLOR  = Color.YELLOW;

    /** Border colour of a controlled share, until the viewing preferences set another. */
    public static final Color DFT_CONTROLLED_SHARING_COLOR = Color.MAGENTA;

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
    private static final boolean IS_MAC_OS_X         = Platform.getOS() == Platform.OS_MAC_OS_X;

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
    short            host           = -32767;
    private short    remoteStarter  = -32767;
    private int      hostType       = 0;
    volatile Thread  rmtStartQuery  = null;
    private boolean  autoPresent    = false;

    boolean          hasBorder      = false;
    Color            borderColour   = null;
    String           watermark      = null;

    I18n             i18n           = I18n.create(this);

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
    LightweightTimer   shareAppsUpdater  = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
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

    private ContentCapture contentCapture = null;
    private ContentCapture attendeeServer = null;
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

            else if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
                cls = Class.forName(pkg + ".windows.WinASHost"); //NOI18N

            else if (Platform.getOS() == Platform.OS_MAC_OS_X)
                cls = Class.forName(pkg + ".macosx.MacXHost"); //NOI18N

            else if (Platform.getOS() == 250
                     || Platform.getOS() == 300)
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
            delaySnap = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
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
        msgQueue = new MTPriorityQueue("AppSharing Message Processor", new MessageProcessor(this));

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


   /**
    * Builds the view panel inside a scroller, the status bar buttons,
    * the menus and their listeners.
    */
   private void initComponents()
      throws Exception
   {
      clients.getProperty("AppShare.enabled", false);
      boolean access = false;

      clients.getMyClient();
      
      // view panel setup
      setPreferredSize(new Dimension(400, 300));
      setLayout(appViewLayout);
      add(statusPane, BorderLayout.CENTER);

     
      // application view panel setup
      appView.setBackground(Color.darkGray);
      
      // Replaces the plain viewport so that, while the view is paused under Java2D, the snapshot
      // is drawn stretched to the viewport before the normal children paint on top. Without
      // CAN_SCALE nothing extra is drawn and only super.paint runs.
      JViewport viewport = new JViewport()
         {
         /**
          * Paints background using scaled image if paused.
          * @param g graphics context.
          */
         public void paint(Graphics g)
            {
            if (Platform.isJava2D() && appView.isPaused())
            {
               if (CAN_SCALE)
               {
                  Graphics2D g2d = (Graphics2D) g;
                  Object scaleHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

                  // need to hide completely before we paint so
                  // app shared image will not blend with current
                  // observer
                  appView.setVisible(false);
                  appView.paint(g);
                  appView.setVisible(true);

                  Image scaleShot = appView.getSnapImage() ;
                  g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                     RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  // The snapshot is stretched to the viewport's width and height independently, so
                  // aspect ratio is not kept. For example, an 800x600 snapshot in a 400x300
                  // viewport is halved on both axes.
                  g2d.drawImage(scaleShot, 0, 0, getWidth(), getHeight(), this);
                  // Puts back the interpolation hint read above, so later painting on the same
                  // Graphics keeps the caller's setting.
                  g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scaleHint);
               }
            }
            
            // Always runs, so the live view is painted over the scaled snapshot. This only shows
            // through because the view and viewport are non-opaque.
            super.paint(g);
            }
         };
      
      PropertyChangeListener watermarkListener = new PropertyChangeListener(){
         public void propertyChange(PropertyChangeEvent ev){
            repaint();
         }
      };
      // Any change to the watermark setting repaints the whole bean.
      AppShareDebug.WATERMARK.addPropertyChangeListener(watermarkListener);

      appViewScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
      appViewScroller.setBounds(0, 0, getWidth(), getHeight());
      appViewScroller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      appViewScroller.setViewport(viewport);
      appViewScroller.getViewport().add(appView);
      // None of these three fills its background, so whatever the custom viewport paints
      // underneath stays visible. The darkGray background set above is therefore not filled by
      // Swing while the view is non-opaque.
      appView.setOpaque(false);
      appViewScroller.setOpaque(false);
      appViewScroller.getViewport().setOpaque(false);
      // Alpha 128 of 255 leaves the status bar about half transparent over the view.
      statusBar.setAlpha(128);
      statusBar.setBackground(Color.white);
      // The bar starts hidden. Its show mode is set further below.
      statusBar.setVisible(false);
      statusBar.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createMatteBorder(0, 1, 1, 1, 
                CompatibleColor.makeColor(Color.gray, 128)), 
             BorderFactory.createMatteBorder(0, 1, 1, 1, 
                CompatibleColor.makeColor(Color.white, 160))));
      statusBar.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));
      
      //Add the check box allowing user optional scale control.
      if(CAN_SCALE)
         statusBar.add(scaleChkBox);
      
      scaleChkBox.setMargin(new Insets(0, 0, 0, 0));
      // Min, preferred and max are all 28x28, so the FlowLayout does not resize the button.
      scaleChkBox.setMinimumSize(new Dimension(28, 28));
      scaleChkBox.setPreferredSize(new Dimension(28, 28));
      scaleChkBox.setMaximumSize(new Dimension(28, 28));
      
      scaleChkBox.setSelectedIcon(scaleOnIcon);
      scaleChkBox.setIcon(scaleOffIcon);
      scaleChkBox.setToolTipText(i18n.getString("AppShareBean.statusBar.scalingOffTip"));
      RollOverBehavior.install(scaleChkBox);
      
      // The action listener reacts only to user clicks. The change listener below keeps the
      // tooltip in step with any selection change, including programmatic ones.
      scaleChkBox.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            setScalingSwing(scaleChkBox.isSelected());
            }
         });
         
      scaleChkBox.addChangeListener(new ChangeListener()
         {
         public void stateChanged(ChangeEvent ev)
            {
            String tip = null;
            if(scaleChkBox.isSelected())
               tip = i18n.getString("AppShareBean.statusBar.scalingOnTip");
            else
               tip = i18n.getString("AppShareBean.statusBar.scalingOffTip");
            scaleChkBox.setToolTipText(tip);
            }
         });

      //Add the 'request control' button allowing viewers to request host control
      statusBar.add(reqControl);
      reqControl.setMargin(new Insets(0, 0, 0, 0));
      reqControl.setMinimumSize(new Dimension(28, 28));
      reqControl.setPreferredSize(new Dimension(28, 28));
      reqControl.setMaximumSize(new Dimension(28, 28));
      // The disabled look is derived from the same icon the button shows when enabled.
      reqControl.setDisabledIcon((new DisabledIcon(
            i18n.getIcon("AppShareBean.statusBar.reqControlIcon"))));
      RollOverBehavior.install(reqControl);
      reqControl.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Control is requested only in state 2 and only when a host address is found.
            // -Short.MAX_VALUE means no host.
            short hostAddr = findHostAddress();
            if(state==STATE_ONLINE && hostAddr!=-Short.MAX_VALUE)
               sendRemoteStart(hostAddr, 4, 0);
            }
         });
         
      // Shows or hides the three debug buttons whenever the debug setting changes. Each button
      // also takes its initial visibility from the same setting.
      AppShareDebug.DEBUG.addPropertyChangeListener(new PropertyChangeListener()
         {
         public void propertyChange(PropertyChangeEvent ev)
            {
            repaintBtn.setVisible(AppShareDebug.DEBUG.show());
            refreshBtn.setVisible(AppShareDebug.DEBUG.show());
            resetBtn.setVisible(AppShareDebug.DEBUG.show());
            }
         });

      //Add the 'repaint' button allowing viewers to repaint their screen from current state.
      repaintBtn.setMargin(new Insets(0, 0, 0, 0));
      repaintBtn.setMinimumSize(new Dimension(28, 28));
      repaintBtn.setPreferredSize(new Dimension(28, 28));
      repaintBtn.setMaximumSize(new Dimension(28, 28));
      repaintBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.repaintIcon")));
      repaintBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.repaintTip"));
      repaintBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(repaintBtn);
      repaintBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            appView.repaint();
            }
         });
      statusBar.add(repaintBtn);

      //Add the 'refresh' button allowing viewers to refresh their screen from current state.
      refreshBtn.setMargin(new Insets(0, 0, 0, 0));
      refreshBtn.setMinimumSize(new Dimension(28, 28));
      refreshBtn.setPreferredSize(new Dimension(28, 28));
      refreshBtn.setMaximumSize(new Dimension(28, 28));
      refreshBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.refreshIcon")));
      refreshBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.refreshTip"));
      refreshBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(refreshBtn);
      refreshBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Paints over the view in red before asking for a refresh, which makes the pending
            // refresh visible until new image data arrives.
            appView.paintOver(0xff0000);
            AppShareMessage.Refresh refresh = new AppShareMessage.Refresh();
            refresh.send((short) 0, AppShareBean.this);
            }
         });
      statusBar.add(refreshBtn);

      //Add the 'reset' button allowing viewers to clear tiles and reset from current state.
      resetBtn.setMargin(new Insets(0, 0, 0, 0));
      resetBtn.setMinimumSize(new Dimension(28, 28));
      resetBtn.setPreferredSize(new Dimension(28, 28));
      resetBtn.setMaximumSize(new Dimension(28, 28));
      resetBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.resetIcon")));
      resetBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.resetTip"));
      resetBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(resetBtn);
      resetBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Local history is purged before the Flush goes out. flushing is set only after the
            // send, and it is volatile so other threads see the change.
            appView.purgeHistory();
            AppShareMessage flusher = new AppShareMessage.Flush();
            flusher.send((short) 0, AppShareBean.this);
            flushing = true;
            }
         });
      statusBar.add(resetBtn);

      // Mode 1 is used when the bar holds no buttons and mode 2 when it does.
      if(statusBar.getComponentCount() == 0)
         statusPane.setShowMode(1);
      else
      {
         statusPane.setShowMode(2);
         
         appView.addInputEnabledListener(new AppSharingObserverPanel.InputEnabledListener()
         {
            public void inputEnableChanged(boolean inputEnabled)
            {
               boolean presentingMe = false;
               PresentationModeAPI presentationAPI = null;

               if(appMod != null)
               {
                  presentationAPI = appMod.getPresentationAPI();
                  // presentingMe is true only when a presentation API exists, a presentation is
                  // running, and the presented module is this same appMod instance.
                  if(presentationAPI != null && presentationAPI.isPresenting())
                     presentingMe = (presentationAPI.getPresentedModule() == appMod);
               }
               
               // Mode 1 is used while input is enabled or while this module is the one being
               // presented. Otherwise mode 2 is used.
               statusPane.setShowMode((inputEnabled || presentingMe) ? 1 : 2);
            }
         });
      }
         
      //Add a component listener so we know when to recalculate scale if bounds change while scaling
      if(CAN_SCALE)
      {
         appViewScroller.addComponentListener(new ComponentListener()
            {
            /** Invoked when the component's size changes. */
            public void componentResized(ComponentEvent ev)
            {
               // tell view to re-scaled image 
               appView.setScaleSize(appViewScroller.getWidth(), appViewScroller.getHeight());  
            }

            /** Invoked when the component's position changes. */
            public void componentMoved(ComponentEvent ev)
            {
            }

            /** Invoked when the component has been made visible. */
            public void componentShown(ComponentEvent ev)
            {
            }

            /** Invoked when the component has been made invisible. */
            public void componentHidden(ComponentEvent ev)
            {
            }
         });
         
         // The resize listener fires only on later size changes, so the current scroller size is
         // passed once here.
         appView.setScaleSize(appViewScroller.getWidth(), appViewScroller.getHeight());
      }

      // toolbar buttons and menu items
      
      previewTool.setSelected(false);
      previewTool.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
      previewTool.setPreferredSize(new Dimension(28, 28));
      previewTool.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The tool does nothing without a module, when this client is not hosting, or when the
            // aux panel is already showing.
            if (appMod == null)
               return;
            if (!isHosting())
               return;

            if ((appMod.getAuxAPI() != null) && appMod.getAuxAPI().isAuxiliaryShowing())
               return;

            if (previewTool.isSelected())
               showPreviewDialog();
            else
               hidePreviewDialog();
         }
      });
      
      markupTool.setToolTipText(i18n.getString("AppShareBean.markupToolBtnTip"));
      markupTool.setPreferredSize(new Dimension(28, 28));
      markupTool.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            snapImage();
         }
      });
      
      keySendTool.setToolTipText(i18n.getString("AppShareBean.keySendToolTip"));
      keySendTool.setPreferredSize(new Dimension(28, 28));
      keySendTool.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // show menu popup near the key send tool button
            keySendPopup.show(
               keySendTool, 0, keySendTool.getSize().height);
            }
         });
      
      ActionListener sendOtherAction = new ActionListener()
         {
         public void actionPerformed(final ActionEvent ev)
            {
            // Runs on the serializer thread, so the modal dialog does not block the thread that
            // fired the menu action. State and host are checked when the task runs, not when the
            // item was clicked.
            asyncHelper.invokeLater(new Runnable()
               {
               public void run()
                  {
                  // do nothing unless in state 3
                  if (state != STATE_CONTROL)
                     return;
            
                  // no host to send the key to
                  if (host == -Short.MAX_VALUE)
                     return;
               
                  // bring up modal dialog
                  KeyConfigPanel content = new KeyConfigPanel(0, 0, true);
                  // The dialog opens with initial focus on the panel's primary component. Anything
                  // other than OK, including closing the dialog, sends nothing.
                  int which = ModalDialog.showOptionDialog(
                     AppShareBean.this,             // parent component
                     content,                       // the configuration panel
                     i18n.getString("AppShareBean.sendOtherKeyTitle"), // title
                     2,                             // OK and Cancel buttons
                     -1,                            // plain message, no icon
                     null,
                     null, null, content.getPrimaryComponent());
                     
                  
                  if (which != JOptionPane.OK_OPTION)
                     return;
               
                  // The key goes through the component that fired the action, which is either the
                  // menu item or the popup item, since both share this listener.
                  simulateKey((Component) ev.getSource(), content.getKeyCode(), content.getKeyModifiers());
                  }
               });
            }
         };
      
      // The same listener serves both the popup item and the menu item.
      sendOtherPopupItem.addActionListener(sendOtherAction);
      sendOtherMenuItem.addActionListener(sendOtherAction);

      shareDesktopItem.setEnabled(false);
      shareDesktopItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Hosting starts only when changeState reports the move from 1 (idle) to 4
            // (transitional). The finally block returns the state to 1 whether startHosting
            // returns or throws.
            if (!changeState(STATE_IDLE, STATE_SELECTING))
               return;
            
            try{ startHosting(null,null); } finally{ changeState(STATE_SELECTING, STATE_IDLE); }

            }
         });

      dftShareAppsItem.setEnabled(false);
      noAppsItem.setEnabled(false);
      shareAppsMenu.setEnabled(false);
      shareAppsMenu.add(dftShareAppsItem);
      shareAppsMenu.addMenuListener(new MenuListener()
         {
         JMenuItem macInfoItem = null;
         public void menuSelected(MenuEvent e)
            {
            if (appHost == null)
               return;
            // Hosts reporting capabilities below 3 get no application list, and the menu keeps its
            // current items.
            if (appHost.getCapabilities() < 3)
               return;
            if (IS_MAC_OS_X)
            {
               // On Mac OS X the menu is rebuilt (default item plus a disabled info item) only
               // when more than 30000 ms (30 s) have passed since shareAppsTime. The list itself
               // is refreshed asynchronously on every opening.
               if (System.currentTimeMillis() - shareAppsTime > 30000L)
               {
                  shareAppsMenu.removeAll();
                  shareAppsMenu.add(dftShareAppsItem);
                  // The info item is created once and reused on later rebuilds.
                  if (macInfoItem == null)
                  {
                     macInfoItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsMacInfoItem"));
                     macInfoItem.setEnabled(false);
                  }
                  shareAppsMenu.add(macInfoItem);
               }
               asyncHelper.invokeLater(updateMacAppList);
            }
            else
            {
               // Elsewhere the list is fetched synchronously, using this frame's title. The menu
               // is then refreshed every 1000 ms until it is deselected or cancelled.
               ApplicationInformation []appList =
                  appHost.getApplicationList(null,getAppFrame().getTitle());
               populateSharedAppsMenu(appList);
               shareAppsUpdater.scheduleEvery(1000L);
            }
            }
            
         public void menuDeselected(MenuEvent e)
            {
            // Stops the periodic refresh once the menu closes, so it runs only while the menu is
            // open.
            shareAppsUpdater.cancel();
            }
            
         public void menuCanceled(MenuEvent e)
            {
            shareAppsUpdater.cancel();
            }
         });
      Mnemonic.setTextAndMnemonic(previewItem, i18n.getString("AppShareBean.previewShowMenuItem"));
      previewItem.setEnabled(isHosting());
      previewItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Acts as a toggle, hiding the dialog if it is showing and opening it otherwise.
            if (previewDialog != null && previewDialog.isShowing())
               hidePreviewDialog();
            else
               showPreviewDialog();
            }
         });

      requestExtraPrivilegesItem.setIcon(i18n.getIcon("AppShareBean.VistaShieldIcon"));
      requestExtraPrivilegesItem.setEnabled(false);
      requestExtraPrivilegesItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            if (appHost == null)
               return;
            try
            {
               // The flag changes only if the call returns. On a RuntimeException it keeps its
               // previous value and the menu items are left as they were.
               haveExtraPrivileges = appHost.requestExtraPrivileges();
               if (haveExtraPrivileges)
               {
                  requestExtraPrivilegesItem.setEnabled(false);
                  releaseExtraPrivilegesItem.setEnabled(true);
                  if (appMod != null)
                     appMod.setHostLimited(false);
               }
               else
               {
                  ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                     i18n.getString("AppShareBean.extraPrivilegesDeniedMsg"),
                     i18n.getString("AppShareBean.extraPrivilegesDeniedTitle"),
                     1);
               }
            }
            catch (RuntimeException re)
            {
               ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                  i18n.getString("AppShareBean.requestExtraPrivilegesErrMsg", re.toString()),
                  i18n.getString("AppShareBean.requestExtraPrivilegesErrTitle"),
                  0);
            }
            }
         });

      releaseExtraPrivilegesItem.setEnabled(false);
      releaseExtraPrivilegesItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            if (appHost == null)
               return;
            try
            {
               // The flag is cleared before the release call. If release throws, the flag stays
               // false while the request and release items keep their old enabled states.
               haveExtraPrivileges = false;
               appHost.releaseExtraPrivileges();
               requestExtraPrivilegesItem.setEnabled(true);
               releaseExtraPrivilegesItem.setEnabled(false);
               if (appMod != null)
                  appMod.setHostLimited(true);
            }
            catch (RuntimeException re)
            {
               ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                  i18n.getString("AppShareBean.releaseExtraPrivilegesErrMsg", re.toString()),
                  i18n.getString("AppShareBean.releaseExtraPrivilegesErrTitle"),
                  0);
            }
            }
         });

      // --- aux panel components
         
      auxPopupListener = new MouseAdapter()
         {
         public void mouseReleased(MouseEvent ev)
            {
            if (!ev.isPopupTrigger())
               return;
            if (monitor == null)
               return;
            // The size choices appear only while the aux preview is off. The items below show the
            // monitor's current mode: 2 maps to normal and 1 to double.
            boolean visible = !previewSelector.isSelected();
            previewNormalItem.setSelected(monitor.getDisplayMode() == 2);
            previewDoubleItem.setSelected(monitor.getDisplayMode() == 1);
            previewNormalItem.setVisible(visible);
            previewDoubleItem.setVisible(visible);
            Dimension dim = auxPopupMenu.getPreferredSize();
            // Places the popup so its bottom-right corner sits at the click point. For example, a
            // click at (10, 5) with a 120x80 menu shows it at (-110, -75) relative to the button.
            auxPopupMenu.show(previewSelector, ev.getPoint().x - dim.width, ev.getPoint().y - dim.height);
            }
            
         // Popup triggers arrive on different mouse events depending on the platform. Clicks are
         // therefore routed through the same trigger check as releases.
         public void mouseClicked(MouseEvent ev)
         {
            mouseReleased(ev);
         }
            
         };
      previewSelector.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
      previewSelector.addMouseListener(auxPopupListener);
      // A ChangeListener fires on programmatic selection too. So the size items below, which call
      // previewSelector.setSelected(true), also open the aux preview through here.
      previewSelector.addChangeListener(new ChangeListener()
         {
         public void stateChanged(ChangeEvent ev)
            {
            if (appMod == null)
               return;
            if (previewSelector.isSelected())
               showPreviewAuxPanel();
            else
               hidePreviewAuxPanel();
            }
         });

      auxRevokeItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            takeControl();
            }
         });
      auxPopupMenu.add(auxRevokeItem);
      auxPopupMenu.add(auxGiveMenu);
      // Makes the normal and double size items mutually exclusive.
      ButtonGroup prevSizeGroup = new ButtonGroup();
      auxPopupMenu.addSeparator();
      previewNormalItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged(ItemEvent ev)
            {
            if (previewNormalItem.isSelected() && monitor != null)
            {
               monitor.setDisplayMode(2);
               if (!previewSelector.isSelected())
                  previewSelector.setSelected(true);
            }
            }
         });
      prevSizeGroup.add(previewNormalItem);
      auxPopupMenu.add(previewNormalItem);
      previewDoubleItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged(ItemEvent ev)
            {
            if (previewDoubleItem.isSelected() && monitor != null)
            {
               monitor.setDisplayMode(1);
               if (!previewSelector.isSelected())
                  previewSelector.setSelected(true);
            }
            }
         });
      prevSizeGroup.add(previewDoubleItem);
      auxPopupMenu.add(previewDoubleItem);
      // Normal is the default size. Its item listener leaves the monitor alone while monitor is
      // null.
      previewNormalItem.setSelected(true);

      auxStopBtn.setToolTipText(i18n.getString("AppShareBean.auxStopTip"));
      auxStopBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // A host stops its own share, while a viewer asks the remote side to stop. The module
            // UI is updated in both cases.
            if (isHosting())
               stop();
            else
               sendRemoteStop();
            if (appMod != null)
               appMod.updateUI();
            }
         });
         
      auxPauseBtn.setSelectedIcon(i18n.getIcon("AppShareBean.auxResumeIcon"));
      auxPauseBtn.setToolTipText(i18n.getString("AppShareBean.auxPauseTip"));
      auxPauseBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Pausing applies only to a share this client hosts.
            if (!isHosting())
               return;
               
            setPaused(auxPauseBtn.isSelected());
            }
         });
         
      auxMarkupBtn.setToolTipText(i18n.getString("AppShareBean.auxMarkupTip"));
      auxMarkupBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            snapImage();
            }
         });
      auxMarkupBtn.addMouseListener(new MouseAdapter()
         {
         public void mouseReleased(MouseEvent ev)
            {
            // Unlike the preview selector, this menu opens only from a popup trigger on mouse
            // release.
            if (!ev.isPopupTrigger())
            {
               return;
            }
            Dimension dim = auxMarkupMenu.getPreferredSize();
            auxMarkupMenu.show(auxMarkupBtn, ev.getPoint().x - dim.width, ev.getPoint().y - dim.height);
            }
         });
      auxMarkupMenu.add(delay10MarkupItem);
      delay10MarkupItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            snapImage(10);
            }
         });
   }

    /**
     * Menu item that sends one simulated keystroke through the bean when chosen, labelled with
     * that keystroke's own text.
     */
    private static class KeySendMenuItem extends JMenuItem
        implements ActionListener
    {
        SimulatedKeyStroke key;

        private final AppShareBean bean;

        KeySendMenuItem(AppShareBean bean, int code, int mods)
        {
            this(bean, new SimulatedKeyStroke(code, mods));
        }

        KeySendMenuItem(AppShareBean bean, SimulatedKeyStroke key)
        {
            super(key.getKeystroke());
            this.bean = bean;

            this.key = key;

            addActionListener(this);
        }

        public void actionPerformed(ActionEvent ev)
        {
            fireKey();
        }

        public void fireKey()
        {
            bean.simulateKey(this, key.getKeyCode(), key.getKeyModifiers());
        }
    }

    Component getShareDesktopMenuItem()
    {
        return shareDesktopItem;
    }

    Component getShareAppsMenuItem()
    {
        return shareAppsMenu;
    }

    Component getRequestExtraPrivilegesMenuItem()
    {
        // Returns null when extra privileges are not available, so callers must allow for no item.
        return extraPrivilegesAvailable ? requestExtraPrivilegesItem : null;
    }

    Component getReleaseExtraPrivilegesMenuItem()
    {
        return extraPrivilegesAvailable ? releaseExtraPrivilegesItem : null;
    }

    private void populateSharedAppsMenu(ApplicationInformation[] appList)
    {
        // A null or empty list leaves only the placeholder item.
        if ((appList == null) || (appList.length < 1)) {
            shareAppsMenu.removeAll();
            shareAppsMenu.add(noAppsItem);
        } else {
            Component[] components = shareAppsMenu.getPopupMenu()
                                                  .getComponents();

            for (int ix = 0; ix < appList.length; ix++) {
                final ApplicationInformation app = appList[ix];

                // A null entry is skipped. An entry whose key matches an existing item keeps that
                // item, so an open menu is not rebuilt from scratch. A second entry with the same
                // key finds its match already taken and gets its own item.
                if ((app == null) || removeComponentIfMatched(components, app)) {
                    continue;
                }

                AppJMenuItem item = new AppJMenuItem(app.toString(),
                        app.getKey());

                ActionListener ilisten =
                    new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            shareAppsUpdater.cancel();

                            if (appMod != null) {
                                PresentationModeAPI presentationAPI = appMod
                                    .getPresentationAPI();

                                // While another module is being presented, choosing an application
                                // does nothing. updateUI also disables the share menus in that
                                // case.
                                if (
                                    (presentationAPI != null) &&
                                        presentationAPI.isPresenting() &&
                                        (presentationAPI.getPresentedModule() !=
                                             appMod)
                                )
                                {
                                    return;
                                }
                            }

                            // Hosting starts only if changeState accepts the move from state 1 to
                            // 4. Otherwise the click does nothing.
                            if (!changeState(STATE_IDLE, STATE_SELECTING)) {
                                return;
                            }

                            // The finally block returns the state to 1 even when startHosting
                            // throws, so the bean is not left in state 4.
                            try {
                                startHosting(new Object[] { app }, null);
                            } finally {
                                changeState(STATE_SELECTING, STATE_IDLE);
                            }
                        }
                    };
                item.addActionListener(ilisten);
                shareAppsMenu.add(item);
            }

            // Whatever is left no longer matches a running application.
            for (int i = 0; i < components.length; i++) {
                if (components[i] != null) {
                    shareAppsMenu.remove(components[i]);
                }
            }

            // An open popup is revalidated and repainted so it shows the changed items at once.
            if (shareAppsMenu.isPopupMenuVisible()) {
                shareAppsMenu.getPopupMenu().revalidate();
                shareAppsMenu.getPopupMenu().repaint();
            }
        }
    }

    private boolean removeComponentIfMatched(
        Component[]                       components,
        ApplicationInformation            app)
    {
        for (int i = 0; i < components.length; i++) {
            if ((components[i] != null) &&
                    (components[i] instanceof AppJMenuItem))
            {
                AppJMenuItem menuItem = (AppJMenuItem)components[i];

                if (
                    (menuItem.getPID() != null) &&
                        menuItem.getPID().equals(app.getKey())
                )
                {
                    // Clearing the slot means this item cannot match a second time and is not
                    // removed by the cleanup loop in populateSharedAppsMenu. Items with a null PID
                    // never match.
                    components[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * Saves the host action preferences.
    *
    * @param prefix the prefix for all keys written by this module instance
    * @param preferences the preferences to write to
    * @see com.dormelio.groupware.ApplicationBean#savePreferences(String, Preferences)
    */
    public void savePreferences(String prefix, Preferences preferences)
    {
        if (hostActions != null) {
            hostActions.savePreferences(prefix, preferences);
        }
    }

    /**
    * Loads the host action preferences, first migrating old hot key
    * settings on platform 2.
    *
    * @param prefix the preferences instance prefix
    * @param preferences the preferences to read from
    * @see com.dormelio.groupware.ApplicationBean#loadPreferences(String, Preferences)
    */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH) {
            // The last dot-separated part is dropped, so "x.y.2" becomes "x.y". A prefix with no
            // dot, or with only a leading one, is used whole.
            int instanceSep = prefix.lastIndexOf('.');
            String sansInstance = prefix;

            if (instanceSep > 0) {
                sansInstance = prefix.substring(0, instanceSep);
            }

            remapHotKey(sansInstance, "snapImageKey", "snap2WbdKey",
                preferences, 154, 61440);
            remapHotKey(sansInstance, "stopHotKey", "stopHostingHotKey",
                preferences, 19, 35);
        }

        // Migration runs first so the settings it writes already exist when the host actions load
        // theirs.
        if (hostActions != null) {
            hostActions.loadPreferences(prefix, preferences);
        }
    }

    private void remapHotKey(
        String             prefix,
        String             oldName,
        String             newName,
        Preferences        preferences,
        int                oldDefault,
        int                newDefault)
    {
        String oldKey = prefix + "." +
                oldName;
        String oldVal = preferences.getSetting(oldKey);
        String newKey = prefix + "." +
                newName;
        String newVal = preferences.getSetting(newKey);

        // Migration runs only if the old name has a value and the new one has none, so a setting
        // already stored under the new name is never overwritten.
        if ((oldVal != null) && (newVal == null)) {
            long encoded = HotKeyMgr.parseHotKey(oldVal);
            int  key = HotKeyMgr.deserializeHotKeyCode(encoded);
            int  mod = HotKeyMgr.deserializeHotKeyModifiers(encoded);

            // Only a key still on its old default code is moved to the new default, keeping its
            // modifiers. Any other key is copied to the new name as it was.
            if (key == oldDefault) {
                key       = newDefault;
                encoded   = HotKeyMgr.serializeHotKey(key, mod);

                Debug.message(this, "loadPreferences",
                    "Remapping hot key " +
                        oldName + " from " + oldVal + " to " +
                        HotKeyMgr.formatHotKey(
                            encoded));
            }

            newVal = HotKeyMgr.formatHotKey(encoded);
            preferences.setSetting(newKey, newVal);
        }

        // The old setting is removed whenever it existed under a different name, even if the new
        // one was already set. A later call therefore finds nothing to migrate.
        if ((oldVal != null) && !oldKey.equals(newKey)) {
            preferences.clearSetting(oldKey);
        }
    }

    void loadFilteredKeystrokes()
    {
        String data = appMod.getPreferences().getSetting(new StringBuffer()
                                                             .append(appMod
                                                                         .getPrefix())
                                                             .append(
                ".keyfilter").toString());
        ArrayList keys;

        if (data != null) {
            keys = FilteredKeyStroke.parseSet(data);
        } else {
            keys = FilteredKeyStroke.makeDefaultSet();
        }

        // The collection is filled before it is assigned, so filterKeystrokes is only ever
        // replaced by a complete set. With no stored setting, the default set is used.
        IntKeyedCollection coll = new IntKeyedCollection(keys.size());
        coll.addAll(keys);
        filterKeystrokes = coll;
    }

    void reloadSimulatedKeystrokes()
    {
        updateLiveKeystrokes();

        // The menus and trigger keys are refreshed only while controlling. Otherwise only the live
        // list changes.
        if (isControlling()) {
            populateKeystrokeMenu();
            appView.defineTriggerKeys(liveKeystrokes);
        }
    }

    private void updateLiveKeystrokes()
    {
        // A hostType of 1, 2 or 3 keeps keystrokes of that same type plus those of any type
        // outside 1 to 3. Any other hostType, including the initial 0, keeps them all. For
        // example, hostType 2 drops keys of types 1 and 3.
        boolean addWin = (hostType != 2) &&
            (hostType != 3);
        boolean addMac = (hostType != 1) &&
            (hostType != 3);
        boolean addX11 = (hostType != 2) &&
            (hostType != 1);
        // The list is cleared and refilled in place, and this same object is the one passed to
        // appView.defineTriggerKeys.
        liveKeystrokes.clear();

        String data = appMod.getPreferences().getSetting(new StringBuffer()
                                                             .append(appMod
                                                                         .getPrefix())
                                                             .append(
                ".keystrokes").toString());
        ArrayList keys;

        if (data != null) {
            keys = SimulatedKeyStroke.parseSet(data);
        } else {
            keys = SimulatedKeyStroke.makeDefaultSet();
        }

        // Keep only the keystrokes that apply to the current host type.
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            SimulatedKeyStroke key  = (SimulatedKeyStroke)it.next();

            switch (key.getHostType()) {
            case 1:

                if (addWin) {
                    liveKeystrokes.add(key);
                }

                break;

            case 2:

                if (addMac) {
                    liveKeystrokes.add(key);
                }

                break;

            case 3:

                if (addX11) {
                    liveKeystrokes.add(key);
                }

                break;

            default:
                liveKeystrokes.add(key);
            }
        }
    }

    private void populateKeystrokeMenu()
    {
        keySendMenu.removeAll();
        keySendPopup.removeAll();

        boolean hasKeys = false;

        // The update clause sets hasKeys after each pass, so it ends true only if at least one
        // keystroke was added. With none, no separator comes before the send-other item.
        for (
            Iterator it = liveKeystrokes.iterator(); it.hasNext();
                hasKeys = true
        )
        {
            SimulatedKeyStroke key = (SimulatedKeyStroke)it.next();

            // The menu and the popup each get their own item because a Swing component can sit in
            // only one container.
            keySendMenu.add(new KeySendMenuItem(this, key));
            keySendPopup.add(new KeySendMenuItem(this, key));
        }

        if (hasKeys) {
            keySendMenu.addSeparator();

            keySendPopup.addSeparator();
        }

        keySendMenu.add(sendOtherMenuItem);
        keySendPopup.add(sendOtherPopupItem);
    }

    void updateUI(AppShareModule.UIElementList list)
    {
        boolean enabled = clients.getProperty("AppShare.enabled", false);
        boolean access = false;

        Chair chair = ChairProtocol.getChair(clients);
        ClientInfo me = clients.getMyClient();

        if (me != null) {
            access = me.getProperty("AppShare.access", false);
        }

        boolean       playback = isPlayback();
        boolean       hosting = isHosting();
        boolean       paused = isPaused();
        boolean       controller = isRemoteController();
        boolean       canHost = access && enabled && canHost();
        boolean       canMarkup = (imageAcceptor != null) &&
            imageAcceptor.isAccessible(1);
        // Remote stop is offered to the chair or the remote starter while viewing, and never
        // during playback.
        boolean       canRemoteStop = isViewing() &&
            (chair.isMe() || isRemoteStarter()) && !playback;
        boolean       idle = (state == STATE_IDLE);
        boolean       presentingOther = false;
        boolean       presentingMe = false;
        PresentationModeAPI  presentationAPI = null;

        if (appMod != null) {
            presentationAPI = appMod.getPresentationAPI();

            if ((presentationAPI != null) && presentationAPI.isPresenting()) {
                // presentingMe requires this module to be the presented one and the presentation
                // to be engaged. presentingOther blocks starting a new share further down.
                presentingOther = presentationAPI.getPresentedModule() != appMod;
                presentingMe = !presentingOther &&
                    presentationAPI.isPresentationEngaged();
            }
        }

        if (AppShareDebug.UI.show()) {
            Debug.message(this, "updateUI",
                "access=" + access +
                    " enabled=" + enabled + " host=" + hosting +
                    " paused=" + paused + " presentingOther=" +
                    presentingOther + " controller=" +
                    controller + " canHost=" + canHost +
                    " canHostApps=" + canHostApps() +
                    " markup=" + canMarkup + " idle=" +
                    idle);
        }

        list.addItem(controller, 2, 2, keySendTool);
        list.addItem(hosting, 2, 2, previewTool);
        list.addItem(hosting, 2, 2, markupTool);
        list.addItem(canHost, 1, 2, markupSep);
        list.addItem(enabled && !playback, 1, 2, keySendMenu);
        list.addItem(canHost, 1, 2, previewItem);
        list.addItem(canHost, 1, 2, markupItem);
        list.addItem(canHost, 1, 2, delayMarkupItem);

        if (canHost && (appHost != null)) {
            appHost.updateUI(list);
        }

        list.addItem(hosting, 5, 3, previewSelector);
        list.addItem(hosting || canRemoteStop, 5, 2, auxStopBtn);
        list.addItem(hosting, 5, 2, auxPauseBtn);
        list.addItem(hosting, 5, 2, auxMarkupBtn);
        list.addItem(hosting, 4, 11, hostInfoLbl);

        // The status bar uses show mode 1 while controlling or presenting this module, and mode 2
        // otherwise.
        if (controller) {
            populateKeystrokeMenu();
            statusPane.setShowMode(1);
        } else if (presentingMe) {
            statusPane.setShowMode(1);
        } else {
            statusPane.setShowMode(2);
        }

        if (hosting) {
            if (previewTool.isSelected()) {
                previewTool.setToolTipText(i18n.getString(
                        "AppShareBean.previewHideToolTip"));
                previewItem.setToolTipText(i18n.getString(
                        "AppShareBean.previewHideToolTip"));
                Mnemonic.setTextAndMnemonic(previewItem,
                    i18n.getString("AppShareBean.previewHideMenuItem"));
            } else {
                previewTool.setToolTipText(i18n.getString(
                        "AppShareBean.previewShowToolTip"));
                previewItem.setToolTipText(i18n.getString(
                        "AppShareBean.previewShowToolTip"));
                Mnemonic.setTextAndMnemonic(previewItem,
                    i18n.getString("AppShareBean.previewShowMenuItem"));
            }

            auxPauseBtn.setSelected(paused);

            if (paused) {
                auxPauseBtn.setToolTipText(i18n.getString(
                        "AppShareBean.auxPauseSelectedTip"));
            } else {
                auxPauseBtn.setToolTipText(i18n.getString(
                        "AppShareBean.auxPauseTip"));
            }

            if (
                previewSelector.isSelected() && (appMod != null) &&
                    (appMod.getAuxAPI() != null) && (monitor != null)
            )
            {
                appMod.getAuxAPI().updateAuxiliaryContent(appMod, monitor);
            }
        } else if (previewSelector.isSelected()) {
            previewSelector.setSelected(false);
        }

        if (canRemoteStop) {
            auxStopBtn.setToolTipText(i18n.getString(
                    "AppShareBean.auxRemoteStopTip"));
        } else {
            auxStopBtn.setToolTipText(i18n.getString("AppShareBean.auxStopTip"));
        }

        Color  viewColour;
        String viewWatermark;

        if (idle) {
            viewColour     = null;
            viewWatermark = null;
        } else if (controller) {
            viewColour     = appMod.getPreferences().getColorSetting(
                    appMod.getPrefix() + ".controlledSharingColor", DFT_CONTROLLED_SHARING_COLOR);
            viewWatermark = i18n.getString("AppShareBean.controllingWatermark",
                    getHostName());
        } else {
            viewColour     = appMod.getPreferences().getColorSetting(
                    appMod.getPrefix() + ".presentedSharingColor", DFT_PRESENTED_SHARING_COLOR);
            viewWatermark = i18n.getString("AppShareBean.viewingWatermark",
                    getHostName());
        }

        if (viewColour != borderColour) {
            borderColour = viewColour;
        }

        // This comparison handles null on either side. A repaint happens only when the watermark
        // text actually changes, not when an equal string is built again.
        if (
            (viewWatermark != watermark) &&
                ((viewWatermark == null) || (watermark == null) ||
                !viewWatermark.equals(watermark))
        )
        {
            watermark = viewWatermark;

            repaint();
        }

        // The border shows while presenting this module or controlling. A repaint follows only
        // when that flag changes.
        if ((presentingMe || controller) != hasBorder) {
            hasBorder = presentingMe || controller;

            repaint();
        }

        // Sharing the desktop or applications is allowed only while idle (state 1) and while no
        // other module is presented.
        shareDesktopItem.setEnabled(canHost && idle && !presentingOther);
        shareAppsMenu.setEnabled(
            (canHost && canHostApps()) && (idle && !presentingOther));

        // At most one of the two privilege items is enabled, chosen by haveExtraPrivileges.
        requestExtraPrivilegesItem.setEnabled(canHost && idle &&
                !haveExtraPrivileges);
        releaseExtraPrivilegesItem.setEnabled(
            canHost && idle && haveExtraPrivileges);

        markupItem.setEnabled(hosting && canMarkup);
        delayMarkupItem.setEnabled(hosting && canMarkup);
        previewItem.setEnabled(hosting);
        keySendMenu.setEnabled(controller);
        markupTool.setEnabled(hosting && canMarkup);
        auxMarkupBtn.setEnabled(hosting && canMarkup);
        previewSelector.setEnabled(hosting);

        reqControl.setEnabled((access && enabled) && !playback);
        reqControl.setToolTipText(
            i18n.getString("AppShareBean.statusBar.reqControlTip"));
    }

    void removeUI(Module module, ModularApp app)
    {
        // Each removal uses the same location codes as the matching addItem call in updateUI. Keep
        // the two in step.
        app.removeInterfaceItem(module, 4, 11, hostInfoLbl);
        app.removeInterfaceItem(module, 5, 2, auxMarkupBtn);
        app.removeInterfaceItem(module, 5, 2, auxPauseBtn);
        app.removeInterfaceItem(module, 5, 2, auxStopBtn);
        app.removeInterfaceItem(module, 5, 3, previewSelector);
        app.removeInterfaceItem(module, 2, 2, markupTool);
        app.removeInterfaceItem(module, 2, 2, previewTool);
        app.removeInterfaceItem(module, 2, 2, keySendTool);
        app.removeInterfaceItem(module, 1, 2, delayMarkupItem);
        app.removeInterfaceItem(module, 1, 2, markupItem);
        app.removeInterfaceItem(module, 1, 2, previewItem);
        app.removeInterfaceItem(module, 1, 2, markupSep);
        app.removeInterfaceItem(module, 1, 2, keySendMenu);

        if (appHost != null) {
            appHost.removeUI(module, app);
        }
    }

    public void setAppFrame(Frame top)
    {
        super.setAppFrame(top);

        // The frame is passed on to the host only when one exists, after the base class has taken
        // it.
        if (appHost != null) {
            appHost.setAppFrame(top);
        }
    }


 // CLIENT BEAN ////////////////////////////////////////////////////////////////

   /**
    * Sets the client for the bean, creates the subscription manager and,
    * when capturing data, registers with the AttendeeService.
    *
    * @param      theClient  the client inside which the bean is operating
    */
   /**
    * Sets the content capture, whose image feed shows the shared screen.
    *
    * @param contentCaptureProvider the provider of the program's content capture
    */
   @Inject
   public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
   {
      contentCapture = contentCaptureProvider.get();
   }

   public void setClient(Client theClient)
   {
      setClient(theClient, new AppShareProtocol(), this, this, null);
      // Created after the base setClient call, from the clients field.
      subscription = new SubscriptionManager(clients);

      // Creates the AttendeeService server
      if (contentCapture.isCapturingData())
      {
         attendeeServer = contentCapture.registerImageModule("App Share",
                                                              "App Share",
                                                              appView,
                                                              i18n.getIcon("AppShareBean.thinClientIcon"),
                                                              (byte) 3,
                                                              (byte) 30);
         // The feed starts hidden; setFeedVisible changes it later.
         attendeeServer.setFeedVisible(false);
      }

      // Disable request control button for playback module
      if (theClient.isPlayback())
      {
         // A playback client cannot request control, so the button is hidden.
         reqControl.setVisible(false);
      }
   }

    /**
     * Associates the app with its Module object.
     */
    public void setModule(AppShareModule mod)
    {
        this.appMod = mod;

        if (appMod != null)
        {
            appMod.setHostLimited(extraPrivilegesAvailable);

            // The module's stop, take-control and snapshot features carry the hot keys; the
            // snapshot is only offered when a host backend exists and image accept is available.
            if (appHost != null)
            {
                if (getImageAcceptor() != null)
                {
                    ImageAcceptAccessibleListener ial =
                        new ImageAcceptAccessibleListener()
                        {
                            public void onAccessChange()
                            {
                                // Update the AppShareModule UI so that whichever
                                // components are relevant under the current access
                                // configuration will be enabled.
                                //
                                if (appMod != null)
                                {
                                    appMod.updateUI();
                                }
                            }
                        };

                    // Refreshes the module UI whenever image access changes.
                    imageAcceptor.addAccessibleListener(ial);
                }


            }
        }
    }

    /**
     * Updates the auxiliary preview panel depending on auxiliary window
     * availability and sharing state.
     */
    private void showPreviewAuxPanel()
    {
       if (monitor == null)
       {
          return;
       }

       if (appMod == null)
       {
          return;
       }

       if (!isHosting())
       {
          return;
       }

       // Add the monitor to the aux preview panel
       if (appMod.getAuxAPI() != null && appMod.getAuxAPI().isAuxiliaryShowing())
       {
          if (previewDialog != null)
          {
             // A component has only one parent, so the monitor leaves the dialog before the
             // auxiliary panel takes it.
             previewDialog.getContentPane().remove(monitor);
          }

          // Helper runnable to call updateAuxiliaryContent on the module
          final Runnable resizer =
             new Runnable()
             {
                public void run()
                {
                   if (appMod != null && appMod.getAuxAPI() != null)
                   {
                      appMod.getAuxAPI().updateAuxiliaryContent(appMod, monitor);
                   }
                }
             };

          if (previewDoubleItem.isSelected())
          {
             // Double-size preview selected
             monitor.setDisplayMode(1);
          }
          else
          {
             // Half-size preview selected
             monitor.setDisplayMode(2);
          }

          // The resize action hands the monitor to the auxiliary panel again. hidePreviewAuxPanel
          // clears it.
          monitor.setResizeAction(resizer);

          // Update the panel and tooltip
          if (appMod.getAuxAPI() != null)
          {
             appMod.getAuxAPI().setAuxiliaryContent(appMod, monitor);
          }

          // Removed again in hidePreviewAuxPanel and showPreviewDialog.
          monitor.addMouseListener(auxPopupListener);
          previewSelector.setToolTipText(i18n.getString("AppShareBean.previewHideToolTip"));
       }
    }

    /**
     * Hides the auxiliary preview panel, if it is showing
     */
    final void hidePreviewAuxPanel()
    {
       MonitorPane m = monitor;
       if (m != null)
       {
          m.setResizeAction(null);
          m.removeMouseListener(auxPopupListener);
          if (appMod.getAuxAPI() != null)
          {
             appMod.getAuxAPI().removeAuxiliaryContent(appMod, m);
          }
          previewSelector.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
       }
    }

    /**
     * Shows the host's desktop preview in a floating dialog. It does nothing without a monitor or
     * module, when not hosting, or while the auxiliary panel is showing the preview.
     */
    final void showPreviewDialog()
    {
       if (monitor == null)
       {
          return;
       }

       if (appMod == null)
       {
          return;
       }

       if (!isHosting())
       {
          return;
       }

       // Not needed while the auxiliary preview is showing
       if (appMod.getAuxAPI() != null && appMod.getAuxAPI().isAuxiliaryShowing())
       {
          return;
       }

       // Avoid re-showing, re-packing and resizing unnecessarily.
       if (previewDialog == null ||
           !previewDialog.isShowing())
       {
          Frame parent = getAppFrame();
          Dimension maxSize = null;

          // Whether to pack the dialog, used by Debug.swingInvokeLater
          // below.
          final boolean needsPack = previewDialog == null;

          // The preview is limited to the parent's content area, or to 384x384 when there is no
          // parent frame.
          if (parent == null)
          {
             // Default size if no parent is available
             maxSize = new Dimension(384, 384);
          }
          else if (parent instanceof RootPaneContainer)
          {
             maxSize = ((RootPaneContainer) parent).getContentPane().getSize();
          }
          else
          {
             maxSize = parent.getSize();
          }

          // Adjust monitor size for parent size
          monitor.setMaxExtents(maxSize.width, maxSize.height);

          if (previewDialog == null)
          {
             Point loc = null;

             if (parent == null)
             {
                // With no parent frame, a new unshown JFrame becomes the owner, and the dialog
                // lands at (64, 64).
                parent = new JFrame();
                loc = new Point(32, 32);
             }
             else if (parent instanceof RootPaneContainer
                      && parent.isShowing())
             {
                // getLocationOnScreen needs a showing component, which is why isShowing is tested.
                // A parent that is not showing falls back to its frame location.
                loc = ((RootPaneContainer) parent).getContentPane().getLocationOnScreen();
             }
             else
             {
                loc = parent.getLocation();
             }

             String title = i18n.getString("AppShareBean.previewDialogTitle");
             previewDialog = new CDialog(parent, title, false);
             previewDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
             previewDialog.getContentPane().setLayout(new BorderLayout());

             // Offset 32 pixels from the parent's content area. For example, content at (100, 50)
             // places the dialog at (132, 82).
             previewDialog.setLocation(loc.x + 32, loc.y + 32);
             previewDialog.addWindowListener(new WindowAdapter()
             {
                public void windowClosed(WindowEvent we)
                {
                   // The dialog is disposed on close, so the field is cleared and the next
                   // showPreviewDialog builds a fresh one.
                   previewDialog = null;
                   previewTool.setSelected(false);
                   if (appMod != null)
                   {
                      hidePreviewAuxPanel();
                      appMod.updateUI();
                   }
                }
             });
          }

          // Update the panel
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                previewDialog.getContentPane().removeAll();
                previewDialog.getContentPane().add(monitor, BorderLayout.CENTER);
                // The popup listener belongs to the auxiliary panel only, so it is removed while
                // the monitor sits in the dialog.
                monitor.removeMouseListener(auxPopupListener);
                // needsPack was taken before the dialog was created. Only a newly built dialog is
                // packed; an existing one keeps its size.
                if (needsPack)
                {
                   previewDialog.pack();
                }
                previewDialog.show();
                previewTool.setSelected(true);
                appMod.updateUI();
             }
          });
       }
       else
       {
          // Already showing: just put the monitor back in the dialog
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                previewDialog.getContentPane().removeAll();
                previewDialog.getContentPane().add(monitor, BorderLayout.CENTER);
                monitor.removeMouseListener(auxPopupListener);
                monitor.revalidate();
                monitor.repaint();
             }
          });
       }
    }

    void hidePreviewDialog()
    {
       if (previewDialog == null)
       {
          return;
       }

       // Disposing fires windowClosed, which clears previewDialog and deselects the preview tool.
       previewDialog.dispose();
    }

    /**
     * Enables or disables repainting of the view for non-linear navigation.
     *
     * @param        nl    true to turn on non-linear navigation,
     *                     false for linear navigation only
     */
    public void setNonLinear(boolean nl)
    {
       // Non-linear navigation turns repainting of the view off.
       appView.setAllowRepaint(!nl);
    }

    /**
     * Sets the color compression level.
     *
     * @param        level  the color reduction level
     */
    public void setColorCompression(int level)
    {
       if (appHost != null)
       {
          appHost.setColorReduction(level);
       }
    }

    /**
     * Returns the scaling percentage. This number is dependent on the current
     * view scaling mode.
     *
     * @return       the scaling percentage, 100 if there is no view
     */
    public int getScalePercent()
    {
       if (appView == null)
       {
          return 100;
       }
       else
       {
          return appView.getScalePercent();
       }
    }

    /**
     * Sets the scaling state, turns scrollbars on or off, and resets the scroll
     * position if scaling is selected.
     *
     * @param        scalingValue   true to turn on scaling, false to turn it off
     */
    public void setScaling(boolean scalingValue)
    {
       // On the event thread the change applies at once. From other threads it is queued, so it
       // may not have happened when this returns.
       if (SwingUtilities.isEventDispatchThread())
       {
          setScalingSwing(scalingValue);
       }
       else
       {
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                setScalingSwing(scalingValue);
             }
          });
       }
    }

    /**
     * Set scaling parameter on Swing thread
     *
     * @param        scalingValue
     */
    private void setScalingSwing(boolean scalingValue)
    {
       if (appView != null)
       {
          appView.setScaling(scalingValue);
       }
       if (appViewScroller != null)
       {
          // Scroll bars are never shown while scaling, and appear as needed otherwise.
          appViewScroller.setHorizontalScrollBarPolicy(scalingValue ?
                                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                                                                 :
                                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
          appViewScroller.setVerticalScrollBarPolicy(scalingValue ?
                                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                                                               :
                                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

          // Reset the scroll position
          if (scalingValue)
          {
             // Resetting to the minimum keeps a scroll offset from unscaled mode from lingering
             // once the bars are hidden.
             JScrollBar sb = appViewScroller.getHorizontalScrollBar();

             if (sb != null)
             {
                sb.setValue(sb.getMinimum());
             }

             sb = appViewScroller.getVerticalScrollBar();

             if (sb != null)
             {
                sb.setValue(sb.getMinimum());
             }
          }
       }

       scaleChkBox.setSelected(scalingValue);
       // appMod must already be set.
       appMod.reportScalingState(scalingValue);
    }

    /**
     * Returns the scaling state.
     *
     * @return       true if currently scaling.
     */
    public boolean isScaling()
    {
       if (appView != null)
       {
          return appView.isScaling();
       }

       return false;
    }

    /**
     * Sets the visibility of the live feed at the AttendeeService server,
     * when data is being captured.
     *
     * @param      visible  true if the feed is visible
     */
    public void setFeedVisible(boolean visible)
    {
       if (contentCapture.isCapturingData())
       {
          attendeeServer.setFeedVisible(visible);
       }
    }

    /**
     * Returns the display name of the person hosting the AppShare session on
     * the user's client's group
     */
    String getHostName()
    {
       if (state == STATE_IDLE)
       {
          return null;
       }
       else
       {
          ClientInfo ci = clients.getMyClient();
          if (ci == null)
          {
             return null;
          }
          short myGrp = ci.getGroupID();
          // Returns the first client in this client's group that has the AppShare.host property.
          // The result is null when idle, when this client's own info is missing, or when no such
          // client exists.
          for (Iterator it = clients.iterator(); it.hasNext(); )
          {
             ci = (ClientInfo) it.next();
             if (ci.getGroupID() == myGrp &&
                 ci.getProperty("AppShare.host", false))
             {
                return ci.getDisplayName();
             }
          }
       }

       return null;
    }

    /**
     * Sets the name of the host on the user's client's group
     */
    public void setHostName()
    {
       ClientInfo ci = clients.getMyClient();
       if (ci != null &&
           contentCapture.isCapturingData())
       {
          short myGrp = ci.getGroupID();
          for (Iterator it = clients.iterator(); it.hasNext(); )
          {
             ci = (ClientInfo) it.next();
             if (ci.getGroupID() == myGrp &&
                 ci.getProperty("AppShare.host", false) &&
                 hostName != null &&
                 contentCapture.isCapturingData())
             {
                String newHostName = ci.getDisplayName();
                // The title changes only when the name changes. Since hostName starts as "", the
                // first non-empty name sets it. A null or empty name gives the plain title.
                if (!hostName.equals(newHostName))
                {
                   hostName = newHostName;
                   if (hostName != null && hostName.length() > 0)
                   {
                      attendeeServer.setTitle("App Share - " + hostName);
                   }
                   else
                   {
                      attendeeServer.setTitle("App Share");
                   }
                }
             }
          }
       }
    }

    /**
     * Accessor API for MediaImp
     */
    public int getState()
    {
       return state;
    }

    /**
     * Accessor API for MediaImp. Fetches a copy of the AppShare area of interest
     * Rectangle.
     *
     * @return       Rectangle object for AppShare AOI or an empty rectangle
     *               if there are no AOI's
     */
    public Rectangle getAOI()
    {
       if (aoiRect == null)
       {
          return new Rectangle();
       }
       else
       {
          // Returns a copy, so callers cannot change the live AOI.
          return new Rectangle(aoiRect);
       }
    }

    /**
     * Returns the list of applications from the host, leaving out this
     * program's own window, or an empty list if there is no host.
     */
    public ApplicationInformation[] getApplicationList()
    {
       return getApplicationList(getAppFrame().getTitle());
    }

    /**
     * Returns the list of applications from the host, or an empty list if
     * there is no host.
     */
    public ApplicationInformation[] getApplicationList(String me)
    {
       if (appHost == null)
       {
          return new ApplicationInformation[0];
       }
       else
       {
          return appHost.getApplicationList(null, me);
       }
    }

    /**
     * Asks the user what to share and starts hosting. Ignored unless the
     * bean is idle and a host is available.
     */
    public void requestToHost()
    {
       // Validate state
       if (state != STATE_IDLE)
       {
          // Only one selection at a time: the request is ignored unless the bean is idle.
          return;
       }
       if (appHost == null)
       {
          return;
       }

       final String prefix = appMod.getPrefix();
       final Preferences prefs = appMod.getPreferences();
       // The explanation appears on every request until the user ticks the checkbox. Ticking it
       // stores false under prefix + ".describeExtraPrivileges", whose default is true.
       if (extraPrivilegesAvailable &&
           !haveExtraPrivileges &&
           (prefs.getBooleanSetting(prefix + ".describeExtraPrivileges",
                                    true)))
       {
          // Explain extra privileges gained through AppShare

          JCheckBox checkBox =
             new JCheckBox(i18n.getString("AppShareBean.extraPrivilegesCheckBox"));
          MultilineLabel message =
             new MultilineLabel(i18n.getString("AppShareBean.extraPrivilegesMsg"));

          Object[] dialogBody =
             new Object[]
             {
                message,
                checkBox
             };

          ModalDialog.showMessageDialogTimeout(60,
                                               getAppFrame(),
                                               dialogBody,
                                               i18n.getString("AppShareBean.extraPrivilegesTitle"),
                                               JOptionPane.PLAIN_MESSAGE);

          // Save whether to remember
          if (checkBox.isSelected())
          {
             // The checkbox is read only after the dialog call returns.
             prefs.setSetting(prefix + ".describeExtraPrivileges", false);
          }
       }

       AppShareController ctl =
          new AppShareController()
          {
             /** AOI initial state */
             Rectangle initAOI = null;

             /** Application list */
             Object[] appList = null;

             public void selectRegion(Rectangle rgn)
             {
                // An empty region is rejected before any state change.
                if (rgn.isEmpty())
                {
                   throw new IllegalArgumentException("Empty shared region.");
                }

                // Clears the app list, so a region chosen after an app list is not started as an
                // app share.
                appList = null;
                initAOI = rgn;
                if (!startSharing())
                {
                   return;
                }

                // Reset selector
                ShareSelectDialog tmpdlog = selector;
                // Only a dialog that is no longer visible is disposed here; a visible one stays as
                // the selector.
                if (tmpdlog != null && !tmpdlog.isVisible())
                {
                   selector = null;
                   tmpdlog.dispose();
                }
             }

             public void selectApps(Object[] appsToShare)
             {
                if (appsToShare == null || appsToShare.length == 0)
                {
                   throw new IllegalArgumentException("Empty shared apps list.");
                }

                appList = appsToShare;
                // The initial AOI is the display bounds of the chosen apps, as reported by the
                // host.
                initAOI = appHost.getAppDisplayBounds(appList);
                if (!startSharing())
                {
                   return;
                }

                // Reset selector
                ShareSelectDialog tmpdlog = selector;
                if (tmpdlog != null && !tmpdlog.isVisible())
                {
                   selector = null;
                   tmpdlog.dispose();
                }
             }

             // Also called when starting fails, which returns the bean from 4 to idle.
             public void cancel()
             {
                // Reset state
                AppShareBean.this.changeState(STATE_SELECTING, STATE_IDLE);

                ShareSelectDialog tmpdlog = selector;
                selector = null;
                if (tmpdlog != null)
                {
                   tmpdlog.dispose();
                }
             }

             public void showOptions(Component parent)
             {
                if (appHost == null)
                {
                   return;
                }

                if (hostActions == null)
                {
                   return;
                }

                appMod.showOptions();
             }

             private boolean startSharing()
             {
                // Get present flag
                boolean present = false;
                ShareSelectDialog tmpdlog = selector;
                // autoPresent overrides the present choice made in the dialog.
                if (autoPresent)
                {
                   present = true;
                }
                else if (tmpdlog != null)
                {
                   present = tmpdlog.isToPresent();
                }

                // Start hosting
                if (startHosting(appList, initAOI))
                {
                   // Presenting is requested only after hosting has started.
                   if (present)
                   {
                      startPresenting();
                   }

                   return true;
                }

                // Tell the user that the session could not be started.
                ModalDialog.showMessageDialogAsync(120,
                                                   getAppFrame(),
                                                   i18n.getString("AppShareBean.startFailedMsg"),
                                                   i18n.getString("AppShareBean.startFailedTitle"),
                                                   JOptionPane.ERROR_MESSAGE);
                cancel();
                return false;
             }
          };

       // The state moves from 1 to 4 before the dialog exists, so a second request while choosing
       // is ignored.
       if (changeState(STATE_IDLE, STATE_SELECTING))
       {
          // selector must be assigned before setVisible, because controller callbacks made while
          // the dialog is open read that field.
          ShareSelectDialog tmpdlog =
             new ShareSelectDialog(getAppFrame(),
                                   i18n.getString("ShareSelectDialog.title"),
                                   getAppFrame().getTitle(),
                                   null,
                                   appHost,
                                   ctl);

          // Set the dialog global
          selector = tmpdlog;

          // Show options
          tmpdlog.setVisible(true);
       }
    }

    /**
     * Starts hosting the specified apps and region.
     *
     * @param appList
     * @param initAOI
     * @return Whether it was possible to host
     */
    public boolean startHosting(Object[] appList, Rectangle initAOI)
    {
       // Initialize the variables
       int window = 8192;
       int bandwidth = getClient().getMaxXmitSpeed();
       AppShareMessage.Start msg = null;
       I18nMessage detail = null;
       Dimension scrn =
          Toolkit.getDefaultToolkit().getScreenSize();

       // Configure start message bandwidth controls
       if (bandwidth >= 0)
       {
          // When the transmit speed is negative, window keeps its default of 8192. Otherwise the
          // protocol derives the window from the speed.
          window = AppShareProtocol.getWindowSize(bandwidth);
       }

       // Initialize the region
       if (initAOI == null)
       {
          initAOI =
             new Rectangle(0, 0, scrn.width, scrn.height);
       }
       else
       {
          // Clips the requested region to the screen. For example, on a 1280x1024 screen a 200x200
          // region at (1200, 900) becomes 80x124 at the same origin. A region wholly off screen
          // becomes empty and is rejected below.
          initAOI =
             initAOI.intersection(new Rectangle(0, 0,
                                                scrn.width, scrn.height));
       }

       // Returns before any state change or message is sent, so the state stays at 4 and the
       // caller must cancel.
       if (initAOI.isEmpty())
       {
          return false;
       }

       if (appList != null && appList.length > 0)
       {
          StringBuffer appText =
             new StringBuffer(1024);

          for (int ix = 0; ix < appList.length; ix++)
          {
             if (ix > 0)
             {
                appText.append(",");
             }
             appText.append(appList[ix]);
          }
          // Lists the shared apps by their toString values, joined with commas. For example, apps
          // A and B give "A,B".
          detail =
             new I18nMessage(null, appText.toString());
       }
       else if (initAOI.getSize().equals(scrn))
       {
          // The region is already clipped to the screen, so a screen-sized region can only be the
          // whole desktop. Comparing sizes alone is enough.
          detail = new I18nMessage(this, "AppShareBean.indexDesktopMsg");
       }
       else
       {
          detail = new I18nMessage(this, "AppShareBean.indexRegionMsg");
       }

       // The start message carries the cache size, the window and the full screen size; the AOI
       // added below carries only the region. The cache size comes from the system property
       // com.dormelio.appshare.cache, read once at class load, with a default of 20480.
       msg =
          new AppShareMessage.Start(2,
                                    Platform.getPlatform(),
                                    AppShareBean.MAX_CACHE_SIZE,
                                    window,
                                    scrn.width,
                                    scrn.height,
                                    bgColor,
                                    detail);

       // Configure AOIs
       msg.addAOI(0,
                  initAOI.x, initAOI.y,
                  initAOI.width, initAOI.height);
       aoiPrev =
          new Rectangle(initAOI);

       // Send the start message
       boolean result = changeState(STATE_SELECTING, STATE_HOST_REQ);
       // Nothing is sent unless the state moves from 4 to 5. If it does not, region, sharedApps
       // and remoteStarter keep their earlier values.
       if (result)
       {
          region =
             new Rectangle(initAOI);
          if (appList != null && appList.length > 0)
          {
             // The array is built with the runtime class of the first element. So the first
             // element must be non-null, and every other element must be an instance of that
             // class, or System.arraycopy throws ArrayStoreException. Copying keeps later changes
             // to the caller's array out of sharedApps.
             sharedApps =
                (Object[]) Array.newInstance(appList[0].getClass(), appList.length);
             System.arraycopy(appList, 0, sharedApps, 0, appList.length);
          }
          else
          {
             sharedApps = null;
          }
          // Reset every time hosting starts from this bean.
          remoteStarter = -Short.MAX_VALUE;

          if (AppShareDebug.AOI.show() ||
              AppShareDebug.START.show())
          {
             Debug.message(this, "sendStart", "Sending: " + msg.toString());
          }
          // handler is this bean unless it has been reassigned.
          msg.send((short) 0, handler);
       }

       return result;
    }

    /**
     * Starts presenting the application once hosting has started.
     */
    private void startPresenting()
    {
       // The first check runs 250 ms after hosting starts.
       Runnable presentAction =
          new Runnable()
          {
             public void run()
             {
                if (state == STATE_HOST_REQ)
                {
                   // Still starting, check again shortly
                   LightweightTimer timer =
                      new LightweightTimer(LightweightTimer.CONTEXT_SWING, this);
                   // Reschedules this same runnable every 100 ms. Polling has no limit while the
                   // state stays at 5, and any state other than 5 or 6 drops the request.
                   timer.scheduleIn(100L);
                   return;
                }
                else if (state != STATE_HOST)
                {
                   return;
                }
                PresentationModeAPI presentationAPI = null;

                if (appMod != null)
                {
                   presentationAPI = appMod.getPresentationAPI();
                }

                if (presentationAPI == null)
                {
                   return;
                }

                // Mark as presentable and present self
                presentationAPI.setPresentable(appMod, true);
                // The module is marked presentable in every case, but it is presented only when
                // presentation is permitted.
                if (presentationAPI.isPresentationPermitted())
                {
                   presentationAPI.present(appMod, false);
                }
             }
          };

       LightweightTimer timer =
          new LightweightTimer(LightweightTimer.CONTEXT_SWING, presentAction);
       timer.scheduleIn(250L);
    }

    /**
     * Stop the hosting session.
     *
     * @param reason the reason
     */
    public void stopHosting(int reason) {
        if (!isHosting()) {
            return;
        }
        if (appHost != null) {
            // Remote keys and buttons are released before the host stops, so no key or button
            // pressed by a remote controller stays held down in the shared application.
            releaseRemoteKeys();
            releaseRemoteButtons();

            appHost.stop(reason);

            appHost.removeTilesEncodingListener(this);
            appHost.removeCursorChangeListener(this);
            appHost.removeCursorDefinitionListener(this);
            appHost.removeCursorMoveListener(this);
            appHost.removeAOIChangeListener(this);
            appHost.removeShutDownListener(this);
            appHost.removeRunningApplictaionListener(this);

        }
        if (appMod != null) {
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }

        }

        // From here on, subscription and the three timer tasks are assumed to be set whenever the
        // state is a hosting state.
        subscription.shutdown(this);
        clients.deleteProperty("AppSharing.hostUpToDate");
        // STOP is only sent while the channel is up; local teardown continues either way.
        if (getChannel().isUp()) {
            AppShareMessage msg = new AppShareMessage.Stop();
            msg.send((short) 0, this);
        }

        tileTask.cancel();
        statsTask.cancel();
        aoiTask.cancel();

        // The state goes back to 1 before the addresses are reset to the unset value -32767.
        changeState(STATE_IDLE);

        controller = host = remoteStarter = -32767;

        hostType = 0;
        hostHistoryLen = 0;
        keysDown = null;
        buttonsDown = null;
        modifiersDown = 0;
        resumeHostingAction = null;
        suspended = false;

        stopMonitor();

        // Host actions are reverted on the Swing thread, so hostState is only touched there.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                hostActions.revert(hostState);
                hostState = null;
                hostInfoLbl.setText("");
            }
        });
    }

    /**
     * Suspend or resume hosting. Suspending reverts the host actions and stops
     * presenting this module; the presentation is restored when hosting is
     * resumed.
     *
     * @param b true to suspend hosting, false to resume previous session
     */
    protected void suspendHosting(boolean b) {
        if (!isHosting()) {
            return;
        }
        if (b == suspended) {
            return; // no change
        }
        suspended = b;

        if (suspended) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    hostActions.revert(hostState);
                    hostState = null;
                }
            });

            boolean presentingMe = false;
            PresentationModeAPI presentationAPI = null;
            if (appMod != null) {
                presentationAPI = appMod.getPresentationAPI();
                if (presentationAPI != null && presentationAPI.isPresenting()) {
                    presentingMe = presentationAPI.getPresentedModule() == appMod;
                }
            }
            if (presentingMe) {
                presentationAPI.present(null, false);
                // The resume action is created only once per suspension, so suspending again keeps
                // the first one. It re-presents this module only if presentation is still
                // permitted when hosting resumes.
                if (resumeHostingAction == null) {
                    resumeHostingAction = new Runnable() {
                        public void run() {
                            PresentationModeAPI presentationAPI = appMod.getPresentationAPI();
                            if (presentationAPI == null) {
                                return;
                            }
                            if (presentationAPI.isPresentationPermitted()) {
                                presentationAPI.present(appMod, false);
                            }
                        }
                    };
                }
            }
            AppShareMessage msg = new AppShareMessage.Front(false);
            msg.send((short) -4, this);
            return;
        } //else resume hosting
        // hostState is rebuilt on the Swing thread, matching where it is reverted. Without a
        // module it is left null.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                if (appMod == null) {
                    return; //can't apply host state if we don't have a module
                }
                hostState = hostActions.apply(appMod.getTopFrame(), appMod.getPrefix(),
                        appMod.getPreferences());
            }
        });

        AppShareMessage msg = new AppShareMessage.Front(true);
        msg.send((short) -4, this);
        // The resume action runs once on the calling thread and is then cleared.
        if (resumeHostingAction != null) {
            resumeHostingAction.run();
            resumeHostingAction = null;
        }

    }

    public void setPaused(boolean pause) {
        // Checked outside the lock. With no host object, pausing is ignored.
        if (appHost == null) {
            return;
        }
        Debug.lockEnter(this, "setPaused", null, this);
        try {
            // A return inside this block still passes through the finally, so lockLeave always
            // pairs with lockEnter.
            synchronized (this) {
                if (isPaused() == pause) {
                    return; // no change
                }
                if (!isHosting()) {
                    return;
                }
                if (pause) {
                    // Any remote controller is revoked first (state 8 to 6), so the pause starts
                    // from plain hosting.
                    takeControl();
                    changeState(STATE_PAUSE);
                    // Sending is only paused or resumed while the transmit window is open.
                    if (xmitWindow.isOpen()) {
                        if (AppShareDebug.HOST_WIN.show()) {
                            Debug.message("Paused (b=" + xmitWindow.getBytes() + ",a=" +
                                    xmitWindow.getAcked() + ",s=" + xmitWindow.getSpan() + ",w=" +
                                    xmitWindow.getSize() + ")");

                        }
                        appHost.pauseSending();
                    }
                } else {
                    changeState(STATE_PAUSE, STATE_HOST);
                    if (xmitWindow.isOpen()) {
                        if (AppShareDebug.HOST_WIN.show()) {
                            Debug.message("Resume (b=" + xmitWindow.getBytes() + ",a=" +
                                    xmitWindow.getAcked() + ",s=" + xmitWindow.getSpan() + ",w=" +
                                    xmitWindow.getSize() + ")");
                        }
                        appHost.resumeSending();
                    }
                }
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        if (appMod != null) {
                            appMod.updateUI();
                        }
                    }
                });
            }
        } finally {
            Debug.lockLeave(this, "setPaused", null, this);
        }
        // Unpausing also resumes a suspended session. This is done after the lock is left, since
        // suspendHosting sends messages and may start presenting.
        if (!pause && suspended) {
            suspendHosting(false);
        }

    }

    /**
     * Sends a REMOTE_START message to a sharer.
     *
     * @param to the address to send request to
     * @param mode the type of action requested
     * @param flags flags used to further modify the request
     */
    public void sendRemoteStart(short to, int mode, int flags) {
        sendRemoteStart(to, mode, flags, null);
    }

    /**
     * Sends a REMOTE_START message to a sharer, with an optional password.
     *
     * @param to the address to send request to
     * @param mode the type of action requested
     * @param flags flags used to further modify the request
     * @param passwd the password, or null for none
     */
    public void sendRemoteStart(short to, int mode, int flags, byte[] passwd) {
        AppShareMessage.RemoteStart msg = new AppShareMessage.RemoteStart(mode, flags);
        if (passwd != null) {
            msg.setPassword(passwd);
        }
        msg.send(to, this);
    }

    /**
     * Used to send a REMOTE_START message with the stop action to host. Same as
     * <code>sendRemoteStart( host, 5, 0 )</code>.
     */
    public void sendRemoteStop() {
        // An unset host is looked up and cached. If it is still unknown, nothing is sent.
        if (host == -32767) {
            host = findHostAddress();
        }
        if (host == -32767) {
            return;
        }
        sendRemoteStart(host, 5, 0);
    }

    /**
     * Give remote control of app to a sharer client, with the module's
     * take-control keystroke as the key that revokes it.
     *
     * @param to address of sharer granting control to
     * @param prompt whether or not a prompt should be shown
     * @return true if the give succeeded, false if not
     */
    public boolean giveControl(short to, boolean prompt) {
        return giveControl(to, appMod.getRevokeKey(), prompt);
    }

    /**
     * Give remote control of app to a sharer client.
     *
     * @param to address of sharer granting control to
     * @param revokeKey optional keystroke that is to be used to revoke control
     * @param prompt whether or not a prompt should be shown
     * @return true if the give succeeded, false if not
     */
    public boolean giveControl(final short to, final String revokeKey, final boolean prompt) {
        // The client is looked up before the checks. Giving control to the current controller, or
        // to an unknown address, returns false.
        final ClientInfo ci = clients.get(to);
        if (appHost == null) {
            return false;
        }
        if (!isHosting()) {
            return false;
        }
        if (controller == to) {
            return false;
        }
        if (ci == null) {
            return false;
        }

        if (AppShareDebug.CONTROL.show()) {
            Debug.message(this, "giveControl", "Give control to: " + to);
        }
        // Any existing remote controller is revoked first, so only one client holds control at a
        // time.
        takeControl();

        // State 7 marks a handoff in progress; it only starts from plain hosting (6).
        if (changeState(STATE_HOST, STATE_SHARE_SETUP)) {
            if (prompt && revokeKey != null) {
                // With a prompt, the handoff finishes on the async helper thread, and true is
                // returned before control has actually passed.
                Runnable prompter = new Runnable() {
                    public void run() {
                        try {
                            ModalDialog.showMessageDialogTimeout(120, getAppFrame(), i18n.getString("AppShareBean.giveControlMsg", ci.getDisplayName(), revokeKey), i18n.getString("AppShareBean.giveControlTitle"), 1);
                            // While the dialog was open (up to 120), the handoff may have been
                            // cancelled or hosting stopped. Either one aborts it.
                            if (state != STATE_SHARE_SETUP) {
                                //the action was denied
                                return;
                            }
                            if (appHost == null) {
                                //we are no longer hosting
                                return;
                            }

                            //now give control to the new address
                            AppShareMessage msg = new AppShareMessage.Control(to);
                            // Control goes to the new controller and to address 0, the sender that
                            // START must come from.
                            msg.send(to, AppShareBean.this);
                            msg.send((short) 0, AppShareBean.this);
                            
                            controller = to;
                            // Fresh input tracking for the new controller: held keys and three
                            // mouse buttons.
                            keysDown = new ArrayList(8); // use a small value... usually only one or two keys are held
                            buttonsDown = new boolean[3];
                            modifiersDown = 0;
                            appHost.setSharing(true);
                            changeState(STATE_SHARE_SETUP, STATE_SHARED);
                        } catch (Throwable t) {
                            // On any failure the handoff is rolled back to plain hosting.
                            changeState(STATE_SHARE_SETUP, STATE_HOST);
                            Debug.exception(this, "run", t, true);
                        }
                    }
                };
                asyncHelper.invokeLater(prompter);
                return true;
            } else {
                try {
                    AppShareMessage msg = new AppShareMessage.Control(to);
                    msg.send(to, this);
                    msg.send((short) 0, this);
                    controller = to;
                    if (AppShareDebug.CONTROL.show()) {
                        Debug.message(this, "giveControl", "Set controller to: " + controller + ", state=" + getStateName(state));
                    }
                    keysDown = new ArrayList(8); // use a small value... usually only one or two keys are held
                    buttonsDown = new boolean[3];
                    modifiersDown = 0;
                    appHost.setSharing(true);
                    changeState(STATE_SHARE_SETUP, STATE_SHARED);
                } finally {
                    // changeState with two states is used above as a test-and-set transition.
                    // After a successful handoff the state is already 8, so this only applies if
                    // the handoff stopped while still in state 7.
                    changeState(STATE_SHARE_SETUP, STATE_HOST);
                }
                return true;

            }
        }
        return false;
    }

    /**
     * Take back control of app from sharer client. Control will be given
     * (back) to hosting user.
     */
    public void takeControl() {
        // This only acts when a remote client has control (state 8).
        if (changeState(STATE_SHARED, STATE_HOST)) {
            if (AppShareDebug.CONTROL.show()) {
                Debug.message(this, "takeControl", "Take back control from: " + controller);
            }
            if (appHost != null) {
                releaseRemoteKeys();
                releaseRemoteButtons();
                appHost.setSharing(false);
            }
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;
            AppShareMessage msg = new AppShareMessage.Revoke();
            // REVOKE goes to the old controller before controller is reset to unset.
            msg.send(controller, this);
            msg.send((short) 0, this);
            controller = -32767;
        }
    }

    /**
     * Send request to sharing client that we want control of his or her app.
     * Only sent while observing and the host address is known.
     */
    public void requestControl() {
        short hostAddr = findHostAddress();
        // Control is only requested while observing (state 2) with a known host.
        if (state == STATE_ONLINE && hostAddr != -32767) {
            sendRemoteStart(hostAddr, 4, 0);
        }
    }

    /**
     * Release control of sharing back to the sharing user and return to
     * observing.
     */
    public void releaseControl() {
        // This only acts while remote-controlling (state 3). Local input is disabled before
        // RELEASE is sent.
        if (changeState(STATE_CONTROL, STATE_ONLINE)) {
            appView.enableInput(false);
            AppShareMessage msg = new AppShareMessage.Release();
            msg.send(host, this);
            msg.send((short) 0, this);
            appMod.updateUI();
        }
    }

    /**
     * Stops the AppSharing module. Stops hosting, stops viewing, base state.
     */
    public void stop() {
        // Runs prioritized with a purge, so queued messages are dropped and the teardown is not
        // delayed behind them. The presentable flag below is cleared at once on the calling
        // thread, not when the queued action runs.
        queueAction(new Runnable() {
            public void run() {
                stopHosting(0);
                appView.enableInput(false);
                appView.shutdown();
                aoiRect = null;
                changeState(STATE_IDLE);
            }
        }, true, true);

        if (appMod != null) {
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }
        }
    }

    /**
     * @return true if module is playing back a recording, false otherwise
     */
    public boolean isPrerecorded() {
        return isPlayback();
    }

    /**
     * Returns true if hosting is paused.
     *
     * @return true if state is paused
     */
    public boolean isPaused() {
        return state == STATE_PAUSE;
    }

    /**
     * Returns true if in one of the viewing states.
     *
     * @return true if state is one of the viewing states
     */
    public boolean isViewing() {
        return (state == STATE_ONLINE || state == STATE_CONTROL);
    }

    /**
     * Tells if AppShare is currently actively presenting a shared app.
     *
     * @return true if hosted application is currently being presented, else
     * false
     */
    public boolean isPresented() {
        // aoiRect is volatile and may be nulled by stop(), so it is read once into a local.
        Rectangle r = aoiRect;
        return isViewing() && !hidden && r != null && !r.isEmpty();
    }

    /**
     * @return true if app sharing is currently in the user selection state.
     */
    public boolean isSelecting() {
        return (state == STATE_SELECTING);
    }

    /**
     * Returns true if the viewer is hosting
     *
     * @return true if the viewer is currently hosting
     */
    public boolean isHosting() {
        return (state == STATE_HOST ||
                state == STATE_SHARE_SETUP ||
                state == STATE_SHARED ||
                state == STATE_PAUSE);
    }

    /**
     * Returns true if the local client is in control, either as the host or as
     * a remote controller.
     *
     * @return true if the local client is in control
     */
    public boolean isControlling() {
        // The paused state 9 is not counted as controlling.
        return (state == STATE_CONTROL ||
                state == STATE_SHARE_SETUP ||
                state == STATE_SHARED ||
                state == STATE_HOST);
    }

    /**
     * Returns true if this local client is permitted to issue control commands
     * to the host (ie, we are currently controlling a remote application).
     *
     * @return true if controlling a remote application
     */
    public boolean isRemoteController() {
        return (state == STATE_CONTROL);
    }

    /**
     * Returns true if viewing is shared
     *
     * @return true if viewing is shared
     */
    public boolean isShared() {
        return (state == STATE_SHARED);
    }

    /**
     * Describes what is being shared now: the names of the shared
     * applications, or an empty string for the desktop or a region.
     *
     * @return the description, or null if not hosting
     */
    public String getShareDescription() {
        return getShareDescription(sharedApps);
    }

    /**
     * Tells the state of the transmit window (as the statistics show it).
     *
     * @return the transmit window's description
     */
    public String getXmitWindowInfo() {
        return xmitWindow.toString();
    }

    /**
     * Gets the address of the host that shares in this room.
     *
     * @return the host's address, or -32767 if none
     */
    public short getHost() {
        return findHostAddress();
    }

    /**
     * Tells whether this participant may host: the AppShare.access
     * property that backs the AppSharePermission.
     *
     * @return true if this participant has the hosting permission
     */
    public boolean hasHostingPermission() {
        ClientInfo me = clients.getMyClient();
        return me != null && me.getProperty("AppShare.access", false);
    }

    /**
     * Configures the panel's own parts (request control button, status bar,
     * watermark and border, tool tips) for the current state and
     * permissions; the module's features stand for the listed items.
     */
    public void configurePanel() {
        if (appMod != null) {
            updateUI(new AppShareModule.UIElementList());
        }
    }

    /**
     * Builds a description of currently shared application(s). The returned
     * string is suitable for display to the user.
     *
     * @param appInfo the Object[] that specifies what is being shared (or null
     * for desktop). This will vary depending on the current sharing state.
     *
     * @return host description or null if not hosting
     */
    public String getShareDescription(Object[] appInfo) {
        if (!isHosting()) {
            return null;
        }
        // A null appInfo means the whole desktop, described as an empty string. Two entries give,
        // for example, "a, b".
        if (appInfo == null) {
            // presenting entire desktop
            return "";
        }
        StringBuffer info = new StringBuffer();
        for (int ix = 0; ix < appInfo.length; ix++) {
            String s = null;
            if (appInfo[ix] instanceof ApplicationInformation) {
                s = ((ApplicationInformation) appInfo[ix]).getAppName();
            } else {
                s = appInfo[ix].toString();
            }
            if (ix > 0) {
                info.append(", ");
            }
            info.append(s);
        }
        return info.toString();
    }

    /**
     * Returns true if the local client started the hosting session through a
     * REMOTE_START message.
     *
     * @return a boolean value whether the local client started the recently
     * recieved action.
     */
    public boolean isRemoteStarter() {
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
            return false;
        }

        // Values below 2, including the unset -32767, never match a client address.
        if (remoteStarter < 2) {
            return false;
        }
        return (remoteStarter == ci.getAddress() && !isPrerecorded());
    }

    /**
     * Returns true if an app sharing session was initiated by a remote
     * REMOTE_START message and the session was not initiated directly by local
     * user manually. This tells if we are in the host state, rather than
     * isRemoteStarter which returns whether this local client was responsible
     * for invoking the start host action.
     *
     * @return true if hosting for a remote start
     */
    public boolean isHostingForRemoteStart() {
        if (isPrerecorded()) {
            return false;
        }
        return (isHosting() && remoteStarter >= 2 && !isRemoteStarter());
    }

    /**
     * Returns the address of the remote user that started the local hosting
     * session via a remote start command, or the unset address (-32767).
     *
     * @return address of a user that requested this session, or -32767
     */
    public short getRemoteStarter() {
        return remoteStarter;
    }

    /**
     * @return True if the local system is capable of hosting.  This value can
     *         change during the session.
     */
    public boolean canHost() {
        // Capability levels are ordered: nonzero allows hosting, 2 and above adds regions, 3 and
        // above adds applications.
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() != 0;
    }

    /**
     * @return True if hosting regions is supported.  This value can
     *         change during the session.
     */
    public boolean canHostRegions() {
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() >= 2;
    }

    /**
     * @return True if hosting specific applications is supported.  This value can
     *         change during the session.
     */
    public boolean canHostApps() {
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() >= 3;
    }

    /**
     * channelStateChanged, stops app sharing when the channel reports state 2.
     *
     * @param e ChannelEvent
     */
    public void channelStateChanged(ChannelEvent e) {
        if (e.getState() == 2) {
            stop();
        }
    }

    /* onChannelData, Handler for when AppSharing protocol deals with data.
     * @param event ChannelDataEvent holds the data.
     */
    public void onChannelData(ChannelDataEvent event) {
        AppShareMessage msg = AppShareMessage.construct(event, this);
        queueMessage(msg);
    }

    /**
     * Queues an incoming message, unpacking multi-message containers.
     *
     *  @param msg the incoming message
     */
    private void queueMessage(AppShareMessage msg) {
        // Area-of-interest messages (command 8) go in at priority 0, ahead of ordinary traffic.
        // Command 1 is a container; it is unpacked recursively, so nested containers are flattened
        // too.
        if (msg.getCommand() == 8) {
            msgQueue.process(msg, HIGH_PRIORITY);
        } else if (msg.getCommand() == 1) {
            AppShareMessage.Multiple mm = (AppShareMessage.Multiple) msg;
            for (int ix = 0; ix < mm.getCount(); ix++) {
                queueMessage(mm.getMessage(ix));
            }
        } else {
            msgQueue.process(msg);
        }
    }

    /**
     * Execute a runnable action in the message queue.
     *
     * @param action the action to execute
     * @param prioritize should the action be executed quickly (before other
     * pending actions)
     * @param purge should pending actions be discarded?
     */
    void queueAction(Runnable action, boolean prioritize, boolean purge) {
        // Priority 0 runs before 1. With purge set, pending messages and actions are discarded
        // first. A failure while clearing is ignored and the action is still queued.
        byte priority = LOW_PRIORITY;
        if (prioritize) {
            priority = HIGH_PRIORITY;
        }
        try {
            if (purge) {
                msgQueue.clear();
            }
        } catch (Throwable ignored) {
        }
        msgQueue.process(action, priority);
    }

    /**
     * Process a mesage or action in the message queue. Called by Message queue
     * when it's time to process a message.
     *
     * @param data an object may be an AppShareMessage or a Runnable
     */
    final void processMessage(Object data) {
        if (data instanceof AppShareMessage) {
            AppShareMessage msg = (AppShareMessage) data;
            // AOI messages are held back while more work is queued;
            // only the latest held one is dispatched
            recvWindow.receive(msg);
            // Area-of-interest updates supersede each other. While more work is queued, only the
            // newest one is kept in pendingMsg and any older held one is dropped. The last one is
            // dispatched once the queue drains.
            if (msg.getCommand() == 8) {
                if (!msgQueue.isEmpty()) {
                    if (AppShareDebug.AOI.show() && pendingMsg != null) {
                        Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
                    }
                    pendingMsg = msg;
                } else {
                    if (AppShareDebug.AOI.show() && pendingMsg != null) {
                        Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
                    }
                    pendingMsg = null;
                    msg.dispatch();
                }
            } else {
                // A held area-of-interest message is dispatched before any later message, so the
                // order seen by handlers matches the order of receipt.
                if (pendingMsg != null) {
                    AppShareMessage tmp = pendingMsg;
                    pendingMsg = null;
                    tmp.dispatch();
                }
                msg.dispatch();
            }
        } else if (data instanceof Runnable) {
            Runnable r = (Runnable) data;
            // Queued actions also flush the held area-of-interest message first, so an action such
            // as stop() sees the latest area before it runs.
            if (pendingMsg != null) {
                AppShareMessage tmp = pendingMsg;
                pendingMsg = null;
                tmp.dispatch();
            }
            r.run();
        } else {
            Debug.message(this, "process", "Discarding invalid message type " +
                    data.getClass().getName() + ": " + data);
        }

    }

    /* sendMessage, Method used to send AppSharing command. */
    public void sendMessage(ChannelDataEvent msg) {
        fireChannelData(msg);
    } // sendMessage

    // incoming AppShareMessage handlers
    /**
     * Processes a START from the server and begins observing the host app.
     * Responds with START_ACK.
     *
     * @param msg the message to handle
     */
    public void handleStart(AppShareMessage.Start msg) {
        // START is only accepted from address 0.
        if (msg.getSender() != 0) {
            // reject START command, not from server
            return;
        }

        if (AppShareDebug.START.show()) {
            Debug.message(this, "handleStart", String.valueOf(msg));
        }

        if (msg.getFormat() != 2) {
            if (AppShareDebug.REASON.show()) {
                Debug.message(this, "handleStart", "Rejecting app share START for unsupported version. Expecting 2, received " + msg.getFormat());
            }
            return;
        }

        boolean start = false;

        Debug.lockEnter(this, "handleStart", null, this);
        // START is only accepted when not observing or hosting already: states 1, 5 or 4.
        synchronized (this) {
            // if we're idle and receive a START command, we're observing now
            start = (state == STATE_IDLE ||
                    state == STATE_HOST_REQ ||
                    state == STATE_SELECTING);

        }
        Debug.lockLeave(this, "handleStart", null, this);

        if (!start) {
            // reject START - not expected
            return;
        }

        changeState(STATE_ONLINE);

        // close possible open select app dialog
        final ShareSelectDialog tmpDlg = selector;
        if (tmpDlg != null) {
            // The selector is cleared before disposal so it is not disposed twice. invokeAndWait
            // keeps the dialog gone before observing continues.
            selector = null;
            try {
                Debug.swingInvokeAndWait(new Runnable() {
                    public void run() {
                        tmpDlg.dispose();
                    }
                });
            } catch (InterruptedException ignored) {
            }
        }

        // The window is capped by the local transmit speed when one is known. For example, an
        // offered 64 with a speed-derived 32 gives 32. The cache request is capped by
        // MAX_CACHE_SIZE, so 50000 becomes 20480 by default.
        int speed = client.getMaxXmitSpeed();
        int window = msg.getWindowSize();
        int reqCache = Math.min(MAX_CACHE_SIZE, msg.getCacheSize());
        if (speed >= 0) {
            window = Math.min(window, AppShareProtocol.getWindowSize(speed));
        }

        flushing = false;
        hidden = false;
        controller = -32767;
        host = -32767;
        lastX = 0;
        lastY = 0;
        Debug.lockEnter(this, "handleStart", null, this);
        // Both windows are reset together under the lock to the same size.
        synchronized (this) {
            recvWindow.reset(window);
            xmitWindow.reset(window);
        }
        Debug.lockLeave(this, "handleStart", null, this);

        // If interrupted, START_ACK is not sent. Thread.interrupted() also clears the interrupt
        // flag.
        if (Thread.interrupted()) {
            return;
        }

        AppShareMessage reply = new AppShareMessage.StartAck(reqCache, window);
        reply.send(msg.getSender(), this);

        // initialize parameters
        hostType = msg.getType();

        Rectangle region = null;
        // The viewed region is the union of all areas of interest. For example, (0,0,100,100) and
        // (200,50,100,100) give (0,0,300,150). With no areas it is the full width by height.
        if (msg.getNumAOI() > 0) {
            for (int i = 0; i < msg.getNumAOI(); i++) {
                AppShareMessage.AoiInfo info = msg.getAOI(i);
                Rectangle rect = new Rectangle(info.x, info.y, info.w, info.h);
                if (region == null) {
                    region = rect;
                } else {
                    region = region.union(rect);
                }
            }
        } else {
            region = new Rectangle(0, 0, msg.getWidth(), msg.getHeight());
        }

        appView.enableInput(false);

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                updateLiveKeystrokes();
                appViewScroller.getViewport().setViewPosition(ORIGIN_POINT);
            }
        });

        final int prevScale = appView.getScalePercent();
        appView.canvasDefined(new CanvasDefinitionEvent(this, region.x, region.y, region.width, region.height, msg.getBaseColour(), reqCache));
        aoiRect = region;
        // The old value is an empty Dimension, so the size change is always reported.
        firePropertyChange(SIZE_PROPERTY, new Dimension(), region.getSize());
        firePropertyChange(SCALE_PROPERTY, prevScale, appView.getScalePercent());

        // Set before resizeObserver so the resize is treated as the first one.
        initialSizing = true;
        resizeObserver(region.getSize());
    }

    public void handleStartAck(final AppShareMessage.StartAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            return;

        if (msg.isGranted()) {
            // Update state and proceed
            if (changeState(STATE_HOST_REQ, STATE_HOST)) {
                // Prepare optimization subsystem
                recvWindow.reset(msg.getWindowSize());
                xmitWindow.reset(msg.getWindowSize());
                hostHistoryLen = msg.getCacheSize();

                // The stats timer starts before sharing is confirmed, and the failure branch below
                // cancels it.
                statsTask.scheduleEvery(1000);
                lastX = lastY = 0;
                nAssembled = 0;
                aoiTime = 0;
                resumeHostingAction = null;
                suspended = false;
                startTime = System.currentTimeMillis();
                controller = -32767;
                host = -32767;
                try {
                    // apply runs and blocks on the Swing thread. The result is kept in hostState
                    // because every revert path needs it. If the wait is interrupted, the
                    // interruption is swallowed.
                    Debug.swingInvokeAndWait(new Runnable() {

                        public void run() {
                            hostState =
                                    hostActions
                                    .apply(appMod.getTopFrame(),
                                            appMod.getPrefix(),
                                            appMod.getPreferences());
                        }
                    });
                } catch (InterruptedException ignored) {
                }

                // Setup host to notify bean of events
                appHost.addTilesEncodingListener(this);
                appHost.addCursorChangeListener(this);
                appHost.addCursorDefinitionListener(this);
                appHost.addCursorMoveListener(this);
                appHost.addAOIChangeListener(this);
                appHost.addShutDownListener(this);
                appHost.addRunningApplictaionListener(this);

                // Try to install the windows to share
                appHost.setHistoryCount(hostHistoryLen);
                appHost.setBackgroundColor(BACKGROUND_COLOR);

                startMonitor();

                // See whether we were able to setup the share
                boolean failed = true;
                String infoText = "";
                // A region whose size matches the screen is reported as desktop sharing, and so is
                // a null region. For example, 800x600 on a 1920x1080 screen gives the region
                // message, while 1920x1080 gives the desktop message.
                Dimension scrnSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();

                try {
                    if (sharedApps == null) {
                        appHost.showRegion(region);
                        // A region smaller than the screen is reported as region sharing
                        if (region != null && !region.getSize().equals(scrnSize))
                            infoText =
                                    i18n.getString("AppShareBean.regionHostingStatusMsg");
                        else
                            infoText =
                                    i18n.getString("AppShareBean.desktopHostingStatusMsg");
                    } else {
                        String prefix = appMod.getPrefix();
                        Preferences prefs = appMod.getPreferences();
                        int actions = AppShareHostActions.getActions(prefix, prefs);
                        appHost.showApplications(sharedApps,
                                AppShareHostActions.isRaiseActionEnabled(actions));
                        infoText = i18n.getString("AppShareBean.appHostingStatusMsg",
                                getShareDescription(sharedApps));
                    }

                    // If we get this far, we successfully began sharing
                    failed = false;
                } catch (RuntimeException ex) {
                    // Only RuntimeException counts as a failed start here. The stack trace is
                    // logged only when HOST debugging is on.
                    failed = true;
                    if (AppShareDebug.HOST.show())
                        Debug.message(this, "handleStartAck",
                                Debug.getStackTrace(ex));
                }

                // Notify user if hosting was successfully setup
                if (failed) {
                    // Revert the applied host settings
                    try {
                        // The revert runs on the Swing thread, where apply ran, and hostState is
                        // dropped afterwards.
                        Debug.swingInvokeAndWait(new Runnable() {

                            public void run() {
                                hostActions.revert(hostState);
                                hostState = null;
                            }
                        });
                    } catch (InterruptedException ignored) {
                    }

                    // Clean-up any listeners installed above
                    stopMonitor();
                    // These removals mirror the additions after changeState(5, 6) and the removals
                    // in handleStop. A new listener type must be added to all three lists.
                    appHost.removeTilesEncodingListener(this);
                    appHost.removeCursorChangeListener(this);
                    appHost.removeCursorDefinitionListener(this);
                    appHost.removeCursorMoveListener(this);
                    appHost.removeAOIChangeListener(this);
                    appHost.removeShutDownListener(this);
                    appHost.removeRunningApplictaionListener(this);

                    // Notify the server that we're back in the initial state
                    AppShareMessage reply = new AppShareMessage.Stop();
                    // The Stop goes to 0, the service, so the service also leaves the pending
                    // start. The stats timer started above is cancelled only on this path.
                    reply.send((short) 0, this);

                    // Revert to the initial state
                    changeState(STATE_IDLE);
                    statsTask.cancel();
                }
                else {
                    // If this host request was started remotely, give control
                    if (remoteStarter != -32767) {
                        // Give the user control
                        String revokeKey =
                                appMod.getRevokeKey();
                        String opt = RemoteControl.getEffectiveOption(appMod
                                .getPrefix(), appMod.getPreferences());
                        giveControl(remoteStarter, revokeKey,
                                (opt != "always") &&
                                (opt != "password"));

                        // Send good news
                        AppShareMessage reply = new AppShareMessage
                                .RemoteReply(29,
                                        1,
                                        new I18nMessage(null, ""));
                        reply.send(remoteStarter, this);
                    }

                    // Notify user of hosting if requested
                    final String infoMsg = infoText;
                    Debug.swingInvokeLater(new Runnable() {

                        public void run() {
                            hostInfoLbl.setText(infoMsg);
                        }
                    });
                    String prefix = appMod.getPrefix();
                    Preferences prefs = appMod.getPreferences();
                    int actions = AppShareHostActions.getActions(prefix, prefs);
                    if (AppShareHostActions.isNotifyActionEnabled(actions) ||
                            AppShareDebug.HOST_NOTIFY.show()) {
                        // The modal dialog blocks until dismissed or timed out, so it runs on the
                        // serializer thread rather than in this handler.
                        asyncHelper.invokeLater(new Runnable() {

                            public void run() {
                                Component parent = null;

                                LayoutAPI layoutMgr = (LayoutAPI)Imps
                                        .findBest(LayoutAPI.class);
                                // The dialog is parented to the app frame only when the current
                                // layout's position is locked. Otherwise the parent is null.
                                if (layoutMgr != null) {
                                    String cur = layoutMgr.getCurrentLayout();
                                    if (layoutMgr.isPositionLocked(cur))
                                        parent = getAppFrame();
                                }

                                String title = i18n
                                        .getString("AppShareBean.hostingNotifyTitle");
                                JCheckBox neverShowAgain = new JCheckBox(i18n
                                        .getString("AppShareBean.hostingNotifyCheckBox"));
                                Font f = neverShowAgain.getFont();
                                // The checkbox font is the same face, plain, one point smaller;
                                // for example, size 12 becomes 11.
                                f = new Font(f.getName(), Font.PLAIN,
                                        f.getSize() - 1);
                                neverShowAgain.setFont(f);

                                String prefix = appMod.getPrefix();
                                Preferences prefs = appMod.getPreferences();
                                int actions =
                                        AppShareHostActions.getActions(prefix,
                                            prefs);
                                // The box starts checked only when notify is disabled, which
                                // happens when HOST_NOTIFY debugging forced the dialog.
                                neverShowAgain.setSelected(!AppShareHostActions
                                        .isNotifyActionEnabled(actions));

                                final Object[] content = {
                                    infoMsg, Box.createVerticalStrut(4),
                                    neverShowAgain, Box.createVerticalStrut(4)
                                };

                                ModalDialog.showMessageDialogTimeout(
                                        20, parent,
                                        content, title,
                                        JOptionPane.INFORMATION_MESSAGE);

                                // The preferences are read again after the dialog closes and
                                // rewritten from the checkbox, so unchecking it re-enables the
                                // notice.
                                actions = AppShareHostActions
                                        .setNotifyActionEnabled(actions,
                                                !neverShowAgain.isSelected());
                                AppShareHostActions.setActions(prefix, prefs,
                                        actions);
                            }
                        });
                    }

                    // Subscribe to authorization requests
                    subscription.subscribe(1, this);
                }
            } else
            // Notify the server that we're back in the initial state
            {
                // This branch runs when changeState(5, 6) did not succeed. The service is still
                // told to stop, and this client returns to state 1.
                AppShareMessage reply = new AppShareMessage.Stop();
                reply.send((short) 0, this);

                // Revert to the initial state
                changeState(STATE_IDLE);
            }
        } else {
            // Hosting denied so revert to initial state
            changeState(STATE_HOST_REQ, STATE_IDLE);
            // The denial reason is logged only with REASON debugging on and only when the message
            // carries a reason.
            if (AppShareDebug.REASON.show() && msg.hasReason())
                Debug.message(this, "handleStartAck",
                        "Hosting request denied by service: " + msg.getReason());
        }
    }

    // Create the Live Preview window and the components that show up in the aux
    // area
    private void startMonitor() {
        // The preview uses display mode 1 when the double-preview item is checked, and mode 2
        // otherwise.
        monitor = new MonitorPane(bgColor);
        if (previewDoubleItem.isSelected())
            monitor.setDisplayMode(1);
        else
            monitor.setDisplayMode(2);
        monitor.start(region);

        appHost.addMonitorListener(monitor);
        // Aux content is updated only when both the module and its aux API are present.
        if (appMod != null && appMod.getAuxAPI() != null)
            appMod.getAuxAPI().updateAuxiliaryContent(appMod,
                    monitor);
    }

    // Stop listening to the host and discard the data
    private void stopMonitor() {
        // The preview panel and dialog are torn down before the monitor stops listening to the
        // host.
        hidePreviewAuxPanel();
        hidePreviewDialog();
        if (previewDialog != null) {
            previewDialog.dispose();
            previewDialog = null;
        }

        // The field is copied, then rechecked under the copy's lock, so two overlapping calls
        // detach and stop the pane only once. A null monitor makes the call a no-op, which lets
        // both the failed-start path and handleStop call it.
        MonitorPane mp = monitor;
        if (mp == null)
            return;

        Debug.lockEnter(this, "stopMonitor", null, this);
        synchronized (mp) {
            if (monitor == mp) {
                appHost.removeMonitorListener(mp);
                mp.stop();
                monitor = null;
            }
        }
        Debug.lockLeave(this, "stopMonitor", null, this);
    }

    public void handleStop(AppShareMessage.Stop msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }
        else
        {
            if (AppShareDebug.START.show())
                Debug.message(this, "handleStop", msg.toString());
        }

        // The presentation flag is cleared whether this client was hosting, viewing, or neither.
        if (appMod != null) {
            // remove the bean from the presentation API.
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }
        }
        if (isHosting()) {
            subscription.shutdown(this);

            // Update clients and clean up
            clients.deleteProperty("AppSharing.hostUpToDate");
            // Held keys and buttons must be released before keysDown and buttonsDown are nulled,
            // since nulling them discards the record of what the controller is holding.
            releaseRemoteKeys();
            releaseRemoteButtons();
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;
            appHost.stop(1);
            tileTask.cancel();
            statsTask.cancel();
            aoiTask.cancel();

            // Cleanup monitor
            stopMonitor();
            appHost.removeTilesEncodingListener(this);
            appHost.removeCursorChangeListener(this);
            appHost.removeCursorDefinitionListener(this);
            appHost.removeCursorMoveListener(this);
            appHost.removeAOIChangeListener(this);
            appHost.removeShutDownListener(this);
            appHost.removeRunningApplictaionListener(this);
            try {
                // This reverts the host settings applied at start; hostState is cleared so the
                // settings are not reverted twice.
                Debug.swingInvokeAndWait(new Runnable() {

                    public void run() {
                        hostActions.revert(hostState);
                        hostState = null;
                    }
                });
            } catch (InterruptedException ignored) {
            }
        } else if (isViewing()) {
            appView.enableInput(false);
            appView.shutdown();
            aoiRect = null;
        }
        // The dialog is read once and the field is nulled before disposal, so other readers see
        // null. Disposal runs on the Swing thread.
        final ShareSelectDialog tmpdlog = selector;
        if (tmpdlog != null) {
            selector = null;
            try {
                Debug.swingInvokeAndWait(new Runnable() {

                    public void run() {
                        tmpdlog.dispose();
                    }
                });
            } catch (InterruptedException ignored) {
            }
        }

        // Reset to the initial state
        hidden = false;
        controller = -32767;
        host = -32767;
        remoteStarter = -32767;
        hostType = 0;
        // The list is cleared on the Swing thread, the same thread that hands it to the viewer in
        // handleControl.
        Debug.swingInvokeLater(new Runnable() {

            public void run() {
                liveKeystrokes.clear();
            }
        });

        hostHistoryLen = 0;
        changeState(STATE_IDLE);
        appMod.updateUI();
    }

    /**
     * Visibility changes come only from a registered host while viewing. A message matching the
     * current state changes nothing.
     */
    public void handleFront(AppShareMessage.Front msg) {
        // Hasn't this client registered yet?
        ClientInfo ci = clients.get(msg.getSender());
        if (ci == null)
            // Ignore it
        {
            return;
        }        // Is this sender actually the host?
        else if (!ci.getProperty("AppShare.host", false))
            // Should never happen ...
        // Server's subscription tracking must be broken
        {
            return;
        }        // Are we viewing?
        else if (!isViewing())
            // Not applicable
        {
            return;
        }        // Are we already front/back?
        else
        if (hidden == !msg.isVisible())
            // Nothing to do
            {
                return;
            }

        // Update state
        hidden = !msg.isVisible();

        if (appMod != null) {
            appMod.updateUI();
        }
    }

    public void handleFlush(AppShareMessage.Flush msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Is the appHost currently connected?
        else if (isHosting()) {
            // Flush the appHosts caches
            if (appHost != null)
                appHost.flush();
        } else {
            // This is logged unconditionally, not behind a debug switch.
            Debug.message(this, "handleFlush",
                    "Server requested client FLUSH, ignored.");
        }
    }

    public void handleFlushAck(AppShareMessage.FlushAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we hosting?
        else if (isHosting())
            // Not applicable
        {
            return;
        }        // Did we really request a flush?
        else if (!flushing)
            // Ignore it
        {
            return;
        }        // Clear the history
        else {
            // History is purged before flushing is cleared, so no incoming screen data is applied
            // on top of the stale history.
            appView.purgeHistory();
            flushing = false;
        }
    }

    public void handleRefresh(AppShareMessage.Refresh msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we hosting?
        else if (!isHosting())
            // Not applicable
        {
            return;
        }        // Send out a FULL screen update
        else {
            if (appHost != null)
                appHost.resend(region);
        }
    }

    public void handleAOIMove(AppShareMessage.AOIMove msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we viewing or controlling?
        else if ((state != STATE_ONLINE) && (state != STATE_CONTROL))
            // Then we don't care
        {
            return;
        }        // If we've got a viewer, pass this to it ...
        else if (appView != null) {
            if (AppShareDebug.AOI.show())
                Debug.message(this, "handleAOIMove",
                        "New AOI: " + msg.getBounds());

            Rectangle bounds = msg.getBounds();
            // The scale is captured before areaChanged so the "scale" property change carries both
            // the old and the new value.
            int prevScale = appView.getScalePercent();
            boolean ok = false;
            try {
                // Any Throwable from the viewer is handled like a false return, which asks the
                // service for a full Refresh.
                ok = appView.areaChanged(bounds);
            } catch (Throwable t) {
                ok = false;
                Debug.exception(this, "handleAOIMove", t, true);
            }

            if (!ok) {
                Debug.message(this, "handleAOIMove",
                        "Display failed to update for AOI, requesting REFRESH.");
                AppShareMessage.Refresh refresh = new AppShareMessage.Refresh();
                refresh.send((short) 0, this);
            }
            firePropertyChange(SCALE_PROPERTY, prevScale, appView.getScalePercent());
            // The new bounds are recorded and the observer is resized even when the display update
            // failed.
            aoiRect = bounds;

            // Resize the observer window to the new area
            resizeObserver(bounds.getSize());
        }
    }

    public void handleAOIRemove(AppShareMessage.AOIRemove msg) {
        // No need for anything yet
    }

    public void handleAOIAdd(AppShareMessage.AOIAdd msg) {
        // No need for anything yet
    }

    public void handleScreenData(AppShareMessage.ScreenData msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // If we are not viewing then ignore it
        else if (!isViewing())
            // Not to worry, it's valid when we aren't sharing
        {
            return;
        }        // Ignore the data while flushing
        else if (flushing)
            // Not to worry, we're discarding it
        {
            return;
        }
        else {
            try {
                appView.tilesEncoded(
                        new TilesEncodingEvent(this, msg.getTileData()));
            } catch (Throwable t) {
                // If an exception occured, then no updates are being applied
                // and the viewer window is in an inconsistent state, so we
                // throw away the tile data history and flush
                try {
                    Debug.message(this, "handleScreenData",
                            Debug.getStackTrace(t) + "\nProcessing tile data: " +
                            msg.getAsString(true));
                } catch (Throwable t2) {
                    try {
                        Debug.message(this, "handleScreenData", t.toString());
                    } catch (Throwable ignored) {
                    }
                }

                // Clear the local history
                appView.purgeHistory();

                // Request a flush from the server
                AppShareMessage whine = new AppShareMessage.Flush();
                whine.send((short) 0, this);
                // While flushing is true, handleScreenData drops all screen data. Only the
                // service's FlushAck, handled in handleFlushAck, clears it again.
                flushing = true;
            }
        }
    }

    public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }
        else
            // Update the send window and schedule next packet
        {
            Debug.lockEnter(this, "handleScreenDataAck", null, this);
            // The ack and the window update happen under this lock. setHostWindow receives the
            // before and after open flags so it can act on the transition.
            synchronized (this) {
                boolean wasOpen = xmitWindow.isOpen();
                boolean isOpen = xmitWindow.acknowledge(msg);

                if (AppShareDebug.HOST_WIN.show())
                    Debug.message("ACK    " + "(b=" + xmitWindow.getBytes() +
                            ",a=" + xmitWindow.getAcked() + ",s=" +
                            xmitWindow.getSpan() + ",w=" +
                            xmitWindow.getSize() + ",t=" +
                            xmitWindow.getCurrentTimeClosed() + ")" + " [was=" +
                            wasOpen + ",is=" + isOpen + ",n=" + msg.getBytes() +
                            "]");

                setHostWindow(wasOpen, isOpen, xmitWindow);
            }
            Debug.lockLeave(this, "handleScreenDataAck", null, this);
        }
    }

    public void handleCursor(AppShareMessage.Cursor msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we a viewer?
        else if (!isViewing())
            // Ignore it
        {
            return;
        }        // This is valid for viewers
        else {
            // Either update the cursor map
            if (msg.hasID()) {
                if (msg.hasImage()) {
                    CursorDefinitionEvent def = null;

                    // Generate an appropriate event subtype
                    switch (msg.getMode()) {
                        // Mode 1 carries short pixel data and mode 2 carries int pixel data. Any
                        // other mode is logged and dispatches no definition, but the cursor change
                        // and move still follow.
                        case 1:
                            def = new CursorDefinitionEvent(this, msg.getID(),
                                    msg.getWidth(), msg.getHeight(),
                                    msg.getHotSpotX(), msg.getHotSpotY(),
                                    msg.getImageDataShort());
                            break;

                        case 2:
                            def = new CursorDefinitionEvent(this, msg.getID(),
                                    msg.getWidth(), msg.getHeight(),
                                    msg.getHotSpotX(), msg.getHotSpotY(),
                                    msg.getImageDataInt());
                            break;

                        default:
                            Debug.message(this, "handleCursor",
                                    "Malformed cursor message: " + msg);
                            break;
                    }

                    // Dispatch the definition
                    if (def != null)
                        appView.cursorDefined(def);
                }

                // A change is sent whenever an ID is present, even without an image, so the ID
                // must already have been defined earlier.
                appView.cursorChanged(new CursorChangeEvent(this, msg.getID()));
            }

            // and move the cursor image.
            appView.cursorMoved(new CursorMoveEvent(this, msg.getX(),
                    msg.getY()));
        }
    }

    /**
     * Control is taken only from a registered host in this client's group, only when addressed to
     * this client, and only if state 2 moves to 3.
     */
    public void handleControl(AppShareMessage.Control msg) {
        // Hasn't this client registered yet?
        ClientInfo ci = clients.get(msg.getSender());
        if (ci == null)
            // Ignore it
        {
            return;
        }        // Is this sender actually the host?
        else if (!ci.getProperty("AppShare.host", false))
            // Should never happen ...
        // Server's subscription tracking must be broken
        {
            return;
        }        // Is it from a different group?
        else if (ci.getGroupID() != client.getGroupID())
            // Not applicable
        {
            return;
        }        // Is it addressed to a different user?
        else if (msg.getUser() != client.getAddress())
            // Then not applicable at all
        {
            return;
        }        // Can the user actually control this host?
        else
        if (changeState(STATE_ONLINE, STATE_CONTROL)) {
            // At this point, the user should be able to control the server
            host = msg.getSender();

            // Tell the viewer it can accept input and feed it with our triggerKeys
            appView.enableInput(true);

            // The trigger keys are passed on the Swing thread, where liveKeystrokes is cleared.
            Debug.swingInvokeLater(new Runnable() {

                public void run() {
                    appView.defineTriggerKeys(liveKeystrokes);
                }
            });
            appMod.updateUI();
        }
    }

    /**
     * Only the service or the current controller may release control.
     */
    public void handleRelease(AppShareMessage.Release msg) {
        // Is this from the service or the controller?
        if ((msg.getSender() != 0) && (msg.getSender() != controller))
            // Not applicable
        {
            return;
        } else if (changeState(STATE_SHARED, STATE_HOST)) {
            // Cut off the controller
            if (appHost != null) {
                // Remote keys and buttons are released only when a host is connected. The
                // held-input records are reset either way.
                releaseRemoteKeys();
                releaseRemoteButtons();
                appHost.setSharing(false);
            }
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;

            // Clearing the controller makes handleMouseMove and handleRelease reject later
            // messages from the former controller.
            controller = -32767;
        }
    }

    /**
     * Only the service or the host that granted control may revoke it.
     */
    public void handleRevoke(AppShareMessage.Revoke msg) {
        // Is this from the service or the host?
        if ((msg.getSender() != 0) && (msg.getSender() != host))
            // Not applicable
        {
            return;
        } else if (changeState(STATE_CONTROL, STATE_ONLINE)) {
            appView.enableInput(false);
            appMod.updateUI();
        }
    }

    /**
     * Mouse moves are applied only while being controlled, only from the current controller, and
     * only with a connected host.
     */
    public void handleMouseMove(AppShareMessage.MouseMove msg) {
        // If we are the host and message is from controller then move mouse
        if (state != STATE_SHARED)
            // Not being controlled
        {
            return;
        }        // Is the sender the controller?
        else if (msg.getSender() != controller)
            // Should not happen
        {
            return;
        }        // If host is not connected what good is a mousemove!
        else if (appHost == null)
            // Then nothing to do
        {
            return;
        } else {
            if (AppShareDebug.CURSOR.show())
                Debug.message(this, "handleMouseMove", msg.toString());

            // Now move the pointer there
            appHost.mouseMoved(new MouseMoveEvent(this, msg.getX(), msg.getY()));
        }
    }
    
    //
    // AppShareMessageHandler method implementation
    //

    /**
     *  Implement AppShareMessageHandler for mouse button down input.
     *  @param  msg     a message provided by the AppSharing message transport
     *                  object
     */
    public void handleMouseDown(AppShareMessage.Mouse msg)
    {
        // only interested in this message while sharing a window
        if (state != STATE_SHARED)
            return ;

        // only interested in this message if it came from our controller
        if (msg.getSender() != controller)
            return ;

        // control our host only when we have one
        if (appHost == null)
            return ;

        // extract and process the complete message
        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "handleMouseDown", msg.toString());

        // Buttons are numbered from 1. Only numbers from 1 to buttonsDown.length are tracked, but
        // every button event is still forwarded. An untracked button is therefore not released by
        // releaseRemoteButtons.
        int whichBtn = msg.getButton();
        if (buttonsDown != null
            && whichBtn >= 1 && whichBtn <= buttonsDown.length)
        {
            buttonsDown[whichBtn - 1] = true;
        }
        appHost.buttonInput(new ButtonInputEvent(this, whichBtn, true));
    }

    /**
     *  Implement AppShareMessageHandler for mouse button up input.
     *  @param  msg     a message provided by the AppSharing message transport
     *                  object
     */
    public void handleMouseUp(AppShareMessage.Mouse msg)
    {
        // only interested in this message while sharing a window
        if (state != STATE_SHARED)
            return ;

        // only interested in this message if it came from our controller
        if (msg.getSender() != controller)
            return ;

        // control our host only when we have one
        if (appHost == null)
            return ;

        // extract and process the complete message
        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "handleMouseUp", msg.toString());

        // Same 1-based range as handleMouseDown. Clearing the flag here keeps releaseRemoteButtons
        // from sending a second release.
        int whichBtn = msg.getButton();
        if (buttonsDown != null
            && whichBtn >= 1 && whichBtn <= buttonsDown.length)
        {
            buttonsDown[whichBtn - 1] = false;
        }
        appHost.buttonInput(new ButtonInputEvent(this, whichBtn, false));
    }

    /**
     * Ignore/discard mouse drag message.  This is handled by button down and
     * button up messages.
     */
    public void handleMouseDrag(AppShareMessage.Mouse msg)
    {
        // discard/ignore - we don't want any mouse drag events
    }

    /**
     * Ignore/discard mouse click message.  This is handled by button down and
     * button up messages.
     */
    public void handleMouseClick(AppShareMessage.Mouse msg)
    {
        // discard/ignore - we don't want any mouse click events
    }

    /**
     * Cause any buttons which are still held down to be released.
     */
    private void releaseRemoteButtons()
    {
        if (appHost == null)
            return ;

        if (buttonsDown == null)
            return ;

        // An up event is sent for every button still marked down, numbered ix + 1 to match the
        // 1-based button numbers.
        for (int ix = 0; ix < buttonsDown.length; ++ix)
        {
            if (buttonsDown[ix])
            {
                if (AppShareDebug.BUTTON.show())
                {
                    Debug.message(this, "releaseRemoteButtons",
                        "Forced release of mouse button: " + (ix + 1));
                }
                appHost.buttonInput(new ButtonInputEvent(this, ix + 1, false));
            }
        }
    }

    /**
     * Implement AppShareMessageHandler for key input.
     * @param  msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleKey(AppShareMessage.Key msg)
    {
        if (state != STATE_SHARED)
            return ;

        if (msg.getSender() != controller)
            return ;

        if (appHost == null)
            return ;
            
        // Read once into a local so that the null check and the later add and remove all act on
        // the same list.
        ArrayList keysDown = this.keysDown;
        if (keysDown == null)
            return ;

        // check if the host has enabled the special key filter
        boolean hostFilterEnabled = appMod.getPreferences().getBooleanSetting(
            appMod.getPrefix() + ".keyfilterEnabled", true);

        // The filter defaults to enabled when the preference has never been set.
        if (hostFilterEnabled)
        {
            // some keystrokes (with the current modifiers) are never passed
            // on to the shared application
            if (filterKeystrokes == null)
                loadFilteredKeystrokes();

            IntKeyedCollection tmpFilter = filterKeystrokes;

            // The filter key packs the current modifier mask into the high 16 bits and the key
            // code into the low 16. For example, Control (mask 2) with VK_C (0x43) gives (2 << 16)
            // | 0x43 = 0x20043. The mask used is the one in force before this message, so a
            // modifier key is checked against the modifiers that were already down.
            int id = (modifiersDown << 16) | msg.getKeyCode();
            Object filteredKey = tmpFilter.get(id);
            if (filteredKey != null)
            {
                if (AppShareDebug.KEYS.show())
                {
                    Debug.message(this, "handleKey", "discarding keystroke: "
                        + filteredKey);
                }
                // A filtered keystroke returns before any tracking, so neither its press nor its
                // release is recorded in keysDown or forwarded to the host.
                return ;  // keystroke is filtered
            }
        }

        KeyInputEvent kev = new KeyInputEvent(this, msg.getGlyph(),
                                              msg.getKeyCode(), msg.isDown()); 
        // track the current state of keys that are down
        Object obj = findDownKey(msg.getKeyCode(), msg.getGlyph());
        if (obj != null)
            keysDown.remove(obj);

        if (msg.isDown())
            keysDown.add(kev);

        // track the current state of the virtual modifier keys from AWT
        int mask = 0;
        // These masks have the same values as the AWT InputEvent SHIFT_MASK, CTRL_MASK, META_MASK
        // and ALT_MASK. That lets getKeyModifiersText below decode modifiersDown, and it fixes
        // which bits the filter ids use.
        switch (msg.getKeyCode())
        {
            case KeyEvent.VK_SHIFT:
                mask = 1;
                break;

            case KeyEvent.VK_META:
                mask = 4;
                break;

            case KeyEvent.VK_ALT:
                mask = 8;
                break;

            case KeyEvent.VK_CONTROL:
                mask = 2;
                break;
        }
        if (mask != 0)
        {
            if (msg.isDown())
                modifiersDown |= mask;
            else
                modifiersDown &= ~mask;
        }

        // extract and process the complete message
        if (AppShareDebug.KEYS.show())
        {
            String smods = "";
            if (modifiersDown != 0)
            {
                smods = " vmods=" + Integer.toHexString(modifiersDown)
                        + "=" + KeyEvent.getKeyModifiersText(modifiersDown);
            }

            Debug.message(this, "handleKey", " keyCode=" + msg.getKeyCode()
                + " " + KeyEvent.getKeyText(msg.getKeyCode())
                + " char=0x" + Integer.toHexString(msg.getGlyph())
                + (Character.isISOControl(msg.getGlyph()) ? "" :
                    (" '" + msg.getGlyph() + "'"))
                + (msg.isDown() ? " down" : " up")
                + " (" + keysDown.size() + " keys down)"
                + smods);
        }

        appHost.keyInput(kev);
    }

    /**
     * Search our array for any key event that matches the given key code and
     * Unicode character.
     * @param keyCode the Java virtual key code of the key associated with the
     *            stored key event(s)
     * @param glyph a unicode character
     * @return the stored key event that matches the given key code and Unicode
     *         character,  if found, or <code>null</code>, if no matching key
     *         event is found.
     */
    private Object findDownKey(int keyCode, char glyph)
    {
        if (keysDown == null)
            return null;
            
        Iterator it = keysDown.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof KeyInputEvent)
            {
                KeyInputEvent kev = (KeyInputEvent) obj;
                if (kev.getUnicode() == glyph && kev.getKeyCode() == keyCode)
                    return obj;
            }
        }
        return null;
    }

    /**
     * Cause any keys which are still held down to be released.
     */
    private void releaseRemoteKeys()
    {
        if (appHost == null)
            return ;

        if (keysDown == null)
            return ;

        // Entries are taken from the end of the list, so keys are released in reverse order of
        // pressing and earlier-pressed modifiers go up last. Each entry is removed before its
        // release is sent, and the loop ends with the list empty.
        while (keysDown.size() > 0)
        {
            int idx = keysDown.size() - 1;
            Object obj = keysDown.get(idx);
            keysDown.remove(idx);

            if (obj instanceof KeyInputEvent)
            {
                KeyInputEvent kev = (KeyInputEvent) obj;

                if (AppShareDebug.KEYS.show())
                {
                    Debug.message(this, "releaseRemoteKeys",
                        "Forced release of key: KeyCode=" + kev.getKeyCode()
                        + " " + KeyEvent.getKeyText(kev.getKeyCode())
                        + " char=0x" + Integer.toHexString(kev.getUnicode())
                        + (Character.isISOControl(kev.getUnicode()) ? "" :
                            (" '" + kev.getUnicode() + "'"))
                        + (kev.getPressed() ? " down" : " up"));
                }

                // Only the stored glyph and key code are reused; the forced event is always a
                // release.
                appHost.keyInput(new KeyInputEvent(this, kev.getUnicode(),
                                                   kev.getKeyCode(), false));
            }
        }
    }

    /**
     *  Implement AppShareMessageHandler for subscribe messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleSubscribe(AppShareMessage.Subscribe msg)
    {
        // subscribe messages are not handled by the module
    }

    /**
     *  Implement AppShareMessageHandler for client status messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleStatus(AppShareMessage.Status msg)
    {
        // hand off the client status info to the subscription manager
        subscription.update(msg);
    }

    /**
     *  Implement AppShareMessageHandler for window change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleWindowChange(AppShareMessage.WindowChange msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != STATE_IDLE
           && state != STATE_SELECTING
           && state != STATE_HOST_REQ
           && msg.getSender() == 0))
        { return ; }

        // extract and handle message
        if (AppShareDebug.WINDOW.show())
            Debug.message(this, "handleWindowChange", msg.toString());

        // A host resizes its transmit window. An observer syncs its receive window to the server's
        // size and confirms it.
        if (isHosting())
            resizeXmitWindow(msg.getWindowSize());
        else
        {
            int newSize = msg.getWindowSize();

            recvWindow.sync(msg.getSender(), this, newSize);

            // The acknowledgement echoes the incoming command code as its reference, and
            // handleChangeAck switches on that reference. The receive window is synced before
            // replying, so the new size is already in effect when the server sees the ack.
            AppShareMessage reply = new AppShareMessage.ChangeAck(
                    msg.getCommand(), newSize);
            reply.send(msg.getSender(), this);
        }
    }

    /**
     *  Implement AppShareMessageHandler for image cache change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleCacheChange(AppShareMessage.CacheChange msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != STATE_IDLE
           && state != STATE_SELECTING
           && state != STATE_HOST_REQ
           && msg.getSender() == 0))
        { return ; }

        // extract and handle message
        if (isHosting())
        {
            // While hosting, the requested cache size is not applied; the server is told the size
            // this host already has.
            AppShareMessage reply = new AppShareMessage.ChangeAck(
                    msg.getCommand(), hostHistoryLen);
            reply.send(msg.getSender(), this);
        }
        else
        {
            int reqSize = msg.getCacheSize();
            resizeObserverCache(reqSize);
        }
    }

    /**
     *  Implement AppShareMessageHandler for confirmed change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleChangeAck(AppShareMessage.ChangeAck msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != STATE_IDLE
           && state != STATE_SELECTING
           && state != STATE_HOST_REQ
           && msg.getSender() == 0))
        { return ; }

        switch (msg.getReference())
        {
            case 25:
                // window change confirmed; only process if this module is
                // sharing an application
                if (isHosting())
                {
                    // The lock keeps reading isOpen, reopening and updating the host window as one
                    // step. wasOpen must be read before reopen() changes it, so setHostWindow can
                    // tell what the window's earlier state was.
                    Debug.lockEnter(this, "handleChangeAck", null, this);
                    synchronized (this)
                    {
                        boolean wasOpen = xmitWindow.isOpen();

                        xmitWindow.reopen(msg.getConfirmSize());

                        setHostWindow(wasOpen, true, xmitWindow);
                    }
                    Debug.lockLeave(this, "handleChangeAck", null, this);
                }
                break;

            case 26:
                // cache change confirmed
                if (!isHosting())
                {
                    int size = msg.getConfirmSize();
                    // The view is only resized when the confirmed size differs from the current
                    // one.
                    if (size != appView.getCacheSize())
                        appView.setCacheSize(size);

                    if (AppShareDebug.CACHE.show())
                        Debug.message(this, "handleChangeAck",
                                      "Resized cache: "+size);
                }
                break;
        }
    }

    /**
     *  Implement AppShareMessageHandler for remote start messages.
     *  @param msg     a message provided by the AppShare message transport
     *                 object
     */
    public void handleRemoteStart(AppShareMessage.RemoteStart msg)
    {
        // examine the message for specific mode of operation requested
        int mode = msg.getStartMode();

        // examine the message for who sent this request
        short sender = msg.getSender();

        // examine the room for our current chair
        Chair chair = ChairProtocol.getChair(clients);        
        
        // ignore/discard if not from a connected participant;
        if (sender == -32767)
            return ;

        // ignore/discard if from the server
        if (sender == 0)
            return ;

        // discard if there is no longer a connected participant matching the
        // sender
        ClientInfo me = clients.getMyClient();
        // Both the sender and this client must still be in the room. Their display names are used
        // in every reply below.
        ClientInfo ci = clients.get(sender);
        if (ci == null || me == null)
            return ;

        String myName = me.getDisplayName();
        String senderName = ci.getDisplayName();
        
        // parse this message as a terminate request if that is the sub-mode
        if (mode == 5)
        {
            // reject unless this is from the remote starter or a chair
            if (sender != remoteStarter && !chair.contains(sender))
                return ;

            // stop sharing
            stop();

            // discard rest of message processing
            return ;
        }
        
        // reject this request if we are still actively dealing with a
        // previous remote start query
        Thread queryThread = rmtStartQuery;
        // Only one query dialog may be pending at a time. Rejections use code 103 for a remote
        // control request (mode 4) and 101 for a remote start.
        if (queryThread != null && queryThread.isAlive())
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartBusy", myName));
            reply.send(sender, this);
            return ;
        }

        // Checked before the sender's access so a client that cannot host never reaches the
        // password or query step.
        if (!canHost())
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartNotCapable", myName));
            reply.send(sender, this);
            return ;
        }

        // reject if the sender does not have app share access
        if (!ci.getProperty("AppShare.access", false))
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartBadRequester"));
            reply.send(sender, this);
            return ;
        }

        String prefix = appMod.getPrefix();
        Preferences prefs = appMod.getPreferences();

        // find out how the host wants us to query before granting control to
        // another participant
        String opt = RemoteControl.getEffectiveOption(prefix, prefs);

        // check against whether handling a remote control request
        if (mode == 4)
        {
            // check if we are not hosting and reject request
            String participant = JinxLabelProps.get(clients,
                "Label.participant");
            if (!isHosting())
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    103,
                    i18n.getMessage("AppShareBean.remoteControlNotHost",
                        myName));
                reply.send(sender, this);
                return ;   // not sharing
            }

            // check if we are already being controlled and reject request
            if (isShared())
            {
                // attempt to get the controller's name for the message
                String ctrlName = null;
                ClientInfo ctrlInfo = clients.get(controller);
                if (ctrlInfo != null)
                    ctrlName = ctrlInfo.getDisplayName();

                // The controller may have left the room, so there is a placeholder name for the
                // message.
                if (ctrlName == null)
                    ctrlName = "???";

                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    103,
                    i18n.getMessage("AppShareBean.remoteControlOtherController",
                        myName, participant, ctrlName));
                reply.send(sender, this);
                return ;  // already shared
            }

            // check if we are in a bad state to share and reject request
            if (state != STATE_HOST)
            {
                // Paused (9) and share setup (7) get their own explanations; any other state other
                // than 6 gets a general one.
                I18nMessage i18nMsg = null;
                switch (state)
                {
                    case STATE_PAUSE:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlStatePaused",
                            myName);
                        break;

                    case STATE_SHARE_SETUP:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlStateShareSetup",
                            myName, participant);
                        break;

                    default:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlBadState",
                            myName);
                        break;
                }

                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                                        103,
                                                        i18nMsg);
                reply.send(sender, this);
                return ;  // have a bad state
            }

            // perform a remote control operation
            if (opt == "always")
                performRemoteControl(sender, false);
            else if (opt == "password")
            {
                // look for what password the requester sent
                if (!msg.checkFlag(32768))
                {
                    // requester has not yet sent us a password so send the
                    // challenge information that is needed for the currently
                    // stored password and in addition the requested mode
                    AppShareMessage.RemoteReply reply;
                    // Code 105 asks for a password. Info 2 carries the requested mode so the
                    // requester can resend with the password, and the seed is attached only when
                    // one exists.
                    reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                        105,
                        i18n.getMessage("AppShareBean.remoteControlPasswordRequired",
                            myName));
                    reply.addInfo(2,
                        (byte) mode);
                    byte[] seed = RemoteControl.seedPasswordChallenge(sender);
                    if (seed != null && seed.length > 0)
                        reply.addInfo(1,
                                      seed);
                    reply.send(sender, this);
                    return ;  // waiting for user password
                }
                else
                {
                    // check it against our authentication method
                    if (!RemoteControl.authenticate(prefix, prefs, sender,
                        msg.getPassword()))
                    {
                        // deny this request
                        AppShareMessage reply;
                         // Code 104 marks a wrong password for remote control, as distinct from a
                         // refusal (103).
                         reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                            104,
                            i18n.getMessage("AppShareBean.remoteControlInvalidPassword",
                                myName));
                        reply.send(sender, this);
                        return ;  // password was bad
                    }

                    // allow this user to control us
                    performRemoteControl(sender, false);
                }
            }
            else
            {
                // we are in a good remote control state so ask the host about
                // allowing the remote control.
                rmtStartQuery = new Thread("AppSharing RemoteControl Query")
                {
                    // This runs off the message thread because remoteStartQuery blocks on a modal
                    // dialog. Blocking in the handler would stall every other AppShare message.
                    public void run()
                    {
                        if (!remoteStartQuery(
                                "AppShareBean.remoteControlQuery", sender,
                                senderName, false))
                        {
                            AppShareMessage reply;
                            reply = new AppShareMessage.RemoteReply(29,
                                103,
                                i18n.getMessage("AppShareBean.remoteControlRejected",
                                    myName));
                            reply.send(sender, AppShareBean.this);
                            return ;
                        }

                        performRemoteControl(sender, true);
                    }
                };
                // Assigned before start() so that a second request arriving while the dialog is
                // open sees a live thread and is answered as busy.
                rmtStartQuery.start();
                return ;  // returning now allows the message bus to continue
            }
        }
        else  // remote start of an application (not remote control)
        {
            // check if we do not have permission to start applications
            if (!me.getProperty("AppShare.access", false))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartNotPermitted",
                        myName));
                reply.send(sender, this);
                return ;  // we do not have permission to handle this
            }

            // check if we have received a mode that we don't recognise
            if (mode != 1)
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartBadMode",
                        new Integer(mode)));
                reply.send(sender, this);
                return ;  // don't recognise the mode of start
            }

            // check if our current state allows a remote start
            if (!changeState(STATE_IDLE, STATE_SELECTING))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    101,
                    i18n.getMessage(
                        "AppShareBean.remoteStartBadState", myName));
                reply.send(sender, this);
                return ;  // we are in the wrong state to handle this
            }

            try
            {
                if (opt == "password")
                {
                    // look for what password the requester sent
                    if (!msg.checkFlag(32768))
                    {
                        // requester has not yet sent us a password so send the
                        // challenge information that is needed for the
                        // currently stored password.
                        AppShareMessage.RemoteReply reply;
                        reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                            105,
                            i18n.getMessage("AppShareBean.remoteStartPasswordRequired",
                                myName));
                        byte[] seed = RemoteControl.seedPasswordChallenge(sender);
                        if (seed != null && seed.length > 0)
                            reply.addInfo(1,
                                          seed);
                        reply.send(sender, this);
                        // The state goes back to 1 while waiting for the password, because the
                        // requester's next message has to claim it again through changeState(1,
                        // 4).
                        changeState(STATE_SELECTING, STATE_IDLE);
                        return ;  // waiting for user password
                    }
                    else
                    {
                        // check it against our authentication method
                        if (!RemoteControl.authenticate(prefix, prefs, sender,
                            msg.getPassword()))
                        {
                            // deny this request
                            AppShareMessage reply;
                            // A wrong password for a remote start is answered with 102, and the
                            // claimed state is released before returning.
                            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                102,
                                i18n.getMessage("AppShareBean.remoteStartInvalidPassword",
                                    myName));
                            reply.send(sender, this);
                            changeState(STATE_SELECTING, STATE_IDLE);
                            return ;  // password was bad
                        }
                    }
                }

                // With the "password" option, reaching this point means authenticate() succeeded
                // above. Both options start the application at once, and the finally block always
                // restores state 1.
                if (opt == "always" || opt == "password")
                {
                    try
                    {
                        performRemoteStart(msg);
                    }
                    finally
                    {
                        changeState(STATE_SELECTING, STATE_IDLE);
                    }
                }
                else
                {
                    // we're setup to query, so start up the query thread to
                    // continue processing this request, and return now to allow
                    // the message bus to continue
                    rmtStartQuery = new Thread("AppSharing RemoteStart Query")
                    {
                        public void run()
                        {
                            if (remoteStartQuery(
                                    "AppShareBean.remoteStartQuery", sender,
                                    senderName, false))
                            {
                                try
                                {
                                    performRemoteStart(msg);
                                }
                                finally
                                {
                                    changeState(STATE_SELECTING, STATE_IDLE);
                                }
                            }
                            else
                            {
                                // The state is released before the rejection is sent.
                                changeState(STATE_SELECTING, STATE_IDLE);
                                AppShareMessage reply;
                                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                    101,
                                    i18n.getMessage("AppShareBean.remoteStartRejected",
                                        myName));
                                reply.send(sender, AppShareBean.this);
                            }
                        }
                    };
                    // The thread is stored before it starts so the busy check above rejects
                    // overlapping requests. From here the state is reset by the thread, not by
                    // this method.
                    rmtStartQuery.start();
                    return ;  // returning now allows the message bus to continue
                }
            }
            catch (Throwable t)
            {
                // Any failure while starting, including Errors, returns the state to 1 so later
                // remote starts are not locked out.
                changeState(STATE_SELECTING, STATE_IDLE);
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    101,
                    i18n.getMessage(
                        "AppShareBean.remoteStartError", t.toString()));
                reply.send(sender, this);
                Debug.exception(this, "handleRemoteStart", t, true);
            }
        }
    }

    /**
     * Ask the user whether to allow a remote user to start an application
     * within their room.
     * @param rootKey the prefix used to lookup resources for the dialog elements.
     * @param sender the session identifier of the remote user who is interested
     *               in starting their application within our room.
     * @param senderName the name of the remote user who is interested in
     *            starting their application.
     * @param alwaysOnTop if the dialog query would appear over the top of other
     *            applications or not.
     * @return <code>true</code> if the user has approved this request, and
     *         <code>false</code> if not.
     */
    final boolean remoteStartQuery(String rootKey, int sender, String senderName,
                                   boolean alwaysOnTop)
    {
        // setup a panel to hold all our components so that they all manage
        // their own sizes properly
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;  // align all to the left

        // add the prompt label to the panel first
        gbc.gridy = 0;           // we'll line components down the page
        // The prompt spans both columns so its width does not set the label column.
        gbc.gridwidth = 2;       // more than one, so doesn't align with fields
        MultilineLabel prompt = new MultilineLabel(
            i18n.getString(rootKey + "Msg", senderName));
        content.add(prompt, gbc);

        // now add the selection box to allow password to be specified
        gbc.gridy = 1;
        gbc.insets.top = 12;
        gbc.gridwidth = 2;
        final JCheckBox allowAllBox = new JCheckBox(i18n.getString(
            "AppShareBean.remoteStartAllowAllBox"));
        content.add(allowAllBox, gbc);

        // now add a label and field for helping to specify password
        gbc.gridy = 2;
        gbc.insets.top = 6;
        gbc.insets.bottom = 12;  // last row adds some more bottom margin
        gbc.gridwidth = 1;
        // The password row is indented under the checkbox to show that it belongs to that option.
        gbc.insets.left = 20;
        final JLabel passwordLabel = new JLabel(i18n.getString(
            "AppShareBean.remoteStartAllowAllWithPasswordLabel"));
        passwordLabel.setEnabled(false);
        content.add(passwordLabel, gbc);
        // gridx is left as relative, so the field goes to the right of the label in the same row.
        gbc.gridwidth = 1;
        gbc.insets.left = 6;
        final CPasswordField passwordField = new CPasswordField(15);
        passwordField.setEnabled(false);
        content.add(passwordField, gbc);

        // make this password box come alive on selection
        allowAllBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean en = allowAllBox.isSelected();
                passwordLabel.setEnabled(en);
                passwordField.setEnabled(en);
                // Unticking the box clears any typed password so it is not stored by accident.
                if (!en)
                    passwordField.setText("");
            }
        });

        // create the dialog for the user with our panel of objects and use it
        // to query the decision to allow or deny this request
        int which = ModalDialog.showConfirmDialogTimeout(
            120, getAppFrame(),
            content,
            i18n.getString(rootKey+"Title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            i18n.getIcon(rootKey+"Icon"),
            alwaysOnTop
        );

        // the request was not approved
        if (which != JOptionPane.YES_OPTION)
            return false;

        // store the permission to always allow future requests
        if (allowAllBox.isSelected())
        {
            // set the override flag in remote control
            char[] pw = passwordField.getPassword();
            // An empty or absent password turns on unconditional acceptance; a non-empty one turns
            // on password checking.
            String opt = "always";
            if (pw != null && pw.length > 0)
                opt = "password";
            RemoteControl.setOptionOverride(opt);

            // store the override password
            RemoteControl.setPasswordOverride(pw);

            // clear the password buffer
            RemoteControl.zeroArray(pw);
        }

        return true;
    }

    /**
     * Handle the processing of allowing a particular client to have remote
     * control over our AppShareModule.
     * @param sender the client identifier of the participant who should be
     *            granted control of this module if possible.
     * @param prompt <code>true</code> if the host should be prompted before
     *            granting host's local control to the requester, or
     *            <code>false</code> if local control should be granted to the
     *            requester immediately.
     */
    final void performRemoteControl(short sender, boolean prompt)
    {
        try
        {
            String revokeKey = appMod.getRevokeKey();
            // A false return from giveControl and any exception both reach the requester as code
            // 103; an exception is also logged.
            if (!giveControl(sender, revokeKey, prompt))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    103,
                    i18n.getMessage(
                        "AppShareBean.remoteControlError", "giveControl failed"));
                reply.send(sender, this);
            }
        }
        catch (Exception ex)
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(
                29,
                103,
                i18n.getMessage(
                    "AppShareBean.remoteControlError", ex.toString()));
            reply.send(sender, this);

            Debug.exception(this, "performRemoteControl", ex, true);
        }
    }

    /**
     * A remote start was requested by another client.
     * @param msg RemoteStart message.
     **/
    final void performRemoteStart(AppShareMessage.RemoteStart msg) {
        try {
            // The menu-bar exclusion comes from flag 2 and is applied before hosting starts.
            if (appHost.isExcludeMenuBarSupported()) {
                appHost.setExcludeMenuBar(msg.checkFlag(2));
            }

            // On failure the requester gets response 101 and remoteStarter is left unchanged.
            if (!startHosting(msg.getApps(), msg.getRegion())) {
                AppShareMessage reply =
                    new AppShareMessage.RemoteReply(
                        msg.getCommand(),
                        101,
                        i18n.getMessage("AppShareBean.remoteStartError", ""));
                reply.send(msg.getSender(), this);
                return;
            }

            if (autoPresent) {
                startPresenting();
            }
            // remoteStarter is recorded only after hosting started successfully.
            remoteStarter = msg.getSender();
        } catch (Exception ex) {
            // Any exception is also answered with 101, carrying the exception text.
            AppShareMessage reply =
                new AppShareMessage.RemoteReply(
                    msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartError", ex.toString()));
            reply.send(msg.getSender(), this);
            Debug.exception(this, "performRemoteStart", ex, true);
            return;
        }
    }

    /**
     * A reply to a remote start request was received.
     * @param msg RemoteReply message.
     **/
    public void handleRemoteReply(final AppShareMessage.RemoteReply msg) {
        final short sender = msg.getSender();
        // Only replies to a remote-start request (29) are handled.
        if (msg.getRequest() != 29) {
            return;
        }

        // If the receiving client has already granted the request...
        if (msg.getResponse() == 1) {
            ClientInfo ci = clients.get(sender);
            // A grant is accepted only if the sender advertises the AppShare.host property.
            if (ci != null && ci.getProperty("AppShare.host", false)) {
                host = sender;
                ci = clients.getMyClient();
                if (ci != null) {
                    // remoteStarter becomes this client's own address, marking the local client as
                    // the one that started the session.
                    remoteStarter = ci.getAddress();
                }
                firePropertyChange(RMT_START_PROPERTY, false, true);
            }
            return;
        }

        // Prompt the user for the remote start's password.
        if (msg.getResponse() == 105) {
            byte[] seed = msg.getInfo(1);
            if (seed != null) {
                final String title =
                    i18n.getString("AppShareBean.remoteStartPasswordTitle");
                final String prompt =
                    i18n.getString("AppShareBean.remoteStartPasswordPrompt");

                // The password dialog is modal, so it runs on asyncHelper rather than on the
                // thread delivering this message.
                Runnable authorizer = new Runnable() {
                    public void run() {
                        char[] pwChars =
                            ModalDialog.showPasswordDialog(getAppFrame(), prompt, title);
                        // A cancelled dialog sends nothing.
                        if (pwChars == null) return;

                        byte[] password = RemoteControl.encodePassword(pwChars, seed);
                        if (password == null || password.length == 0) {
                            Debug.message(this, "handleRemoteReply",
                                          "Could not encode password.");
                        }
                        else {
                            // The mode comes from info 2 and defaults to 1.
                            int mode = msg.getInfoInt(2, 1);

                            sendRemoteStart(sender, mode, 0, password);
                            // The encoded password is zeroed once it has been sent.
                            RemoteControl.zeroArray(password);
                        }
                    }
                };
                asyncHelper.invokeLater(authorizer);
                return;
            }
        }

        // A 105 reply without a seed reaches here and gets the remote-start-failed title, because
        // the request is always 29 at this point.
        String title;
        if (msg.getResponse() == 102) {
            title = i18n.getString("AppShareBean.remoteStartRefusedTitle");
        }
        else if (msg.getResponse() == 101) {
            title = i18n.getString("AppShareBean.remoteStartFailedTitle");
        }
        else if (msg.getResponse() == 104) {
            title = i18n.getString("AppShareBean.remoteControlRefusedTitle");
        }
        else if (msg.getResponse() == 103) {
            title = i18n.getString("AppShareBean.remoteControlFailedTitle");
        }
        else if (msg.getRequest() == 29) {
            title = i18n.getString("AppShareBean.remoteStartFailedTitle");
        }
        else {
            title = i18n.getString("AppShareBean.remoteControlFailedTitle");
        }
        ModalDialog.showMessageDialogAsync(120,
                                      getAppFrame(),
                                      msg.getMessage(),
                                      title,
                                      0);
    }

    /**
     * Scroll wheel event received.
     * @param msg ScrollWheelEvent message.
     **/
    public void handleScrollWheel(AppShareMessage.ScrollWheel msg)
    {
        // Scroll input is applied only in state 8 and only from the controlling client.
        if (state != STATE_SHARED) return;   // must be controlled
        if (msg.getSender() != controller) return; // ...by the client we heard from
        if (appHost == null) return;

        if (AppShareDebug.SCROLL.show())
            Debug.message(this, "handleScrollWheel", msg.toString());

        // A zero distance is dropped.
        if (msg.getDistance() == 0) {
            return;
        }

        appHost.scrollWheelMoved(new ScrollWheelEvent(this, msg.getDistance()));
    }

    /**
     * Resolution changed on host.
     * @param msg ResolutionChange message.
     **/
    public void handleResolutionChange(AppShareMessage.ResolutionChange msg)
    {
        if (msg.getSender() != 0) return;
        if (!isViewing()) return;  // must be viewing
    }

    /**
     * Tile encoding received.
     * @param e TilesEncoding event.
     **/
    public void tilesEncoded(TilesEncodingEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        byte[] encoded = e.getEncoding();

        Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // Flush first when this encoding would push the buffer past 500 bytes, so one
            // ScreenData message stays within 500 bytes unless a single encoding is larger. A
            // single encoding starts in an empty buffer, so it must fit the 600-byte assemblyBuf.
            if (nAssembled + encoded.length > 500 && nAssembled > 0) {
                tileTask.cancel();
                sendAssembled();
            }

            System.arraycopy(encoded, 0, assemblyBuf, nAssembled, encoded.length);
            nAssembled += encoded.length;

            // Small batches wait up to 10 ms for more tiles. A pending timer is left alone, so the
            // first tile's deadline holds. Otherwise the buffer is sent at once.
            if (nAssembled <= 500 && !NO_TILE_DELAY.isEnabled())
                { if (!tileTask.isScheduled()) tileTask.scheduleIn(10L); }
            else sendAssembled();
        }
        Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    }

    /**
     * Flush all buffered tiles received from the tile encoding thread, and
     * acknowledge the flush if requested.
     * @param e TilesEncoding event.
     **/
    public void flushBufferedTiles(TilesEncodingEvent e)
    {
        Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // Buffered tiles are discarded, not sent.
            nAssembled = 0;
            tileTask.cancel();

            if (e.getAcknowledge()) {
                AppShareMessage msg = new AppShareMessage.FlushAck();
                // The acknowledgement goes to client 0.
                msg.send((short) 0, this);
            }
        }
        Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    }

    /*
     * Send previously assembled data.
     */
    private void sendAssembled()
    {
        Debug.lockEnter(this, "sendAssembled", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // The pending tile timer is cancelled so it cannot send the same data again.
            tileTask.cancel();
            if (nAssembled > 0) { // only if something was assembled
                AppShareMessage msg;
                msg = new AppShareMessage.ScreenData(assemblyBuf, 0, nAssembled);
                sendWindowed(msg);

                // The buffer is reset only after the data has been handed to sendWindowed.
                nAssembled = 0;
            }
        }
        Debug.lockLeave(this, "sendAssembled", "assemblyBuf", assemblyBuf);
    }

    /**
     * Cursor moved on host.
     **/
    public void cursorMoved(CursorMoveEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        lastX = e.getX();
        lastY = e.getY();

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "cursorMoved", " => " + lastX + "," + lastY);

        AppShareMessage cur = new AppShareMessage.Cursor(lastX, lastY);
        sendWindowed(cur);
    }

    /**
     * Cursor defined on host.
     **/
    public void cursorDefined(CursorDefinitionEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        if (AppShareDebug.CURSOR.show()) {
            Debug.message(this,
                "cursorDefined",
                "#" + e.getIndex() + " " + e.getWidth() + "x" + e.getHeight() +
                    " @ " + e.getHotspotX() + "," + e.getHotspotY());
        }

        if (AppShareDebug.ADORN_CURSOR.show()) {
            // The adorned event replaces e, so the enlarged raster and shifted hotspot are what
            // get sent.
            e = adornCursor(e);
        }

        AppShareMessage msg = null;
        // 16-bit pixels take precedence when an event carries both.
        if (e.has16BitPixels()) {
            msg = new AppShareMessage.Cursor(
                    lastX, lastY, e.getIndex(), e.getWidth(), e.getHeight(),
                    e.getHotspotX(), e.getHotspotY(), e.getPixels16());
        }
        else if (e.has32BitPixels()) {
            msg = new AppShareMessage.Cursor(
                    lastX, lastY, e.getIndex(), e.getWidth(), e.getHeight(),
                    e.getHotspotX(), e.getHotspotY(), e.getPixels32());
        }
        if (msg != null) sendWindowed(msg);
        else Debug.message(this, "cursorDefined", "Cursor definition w/o pixels.");
    }

    /**
     * Adorn the cursor with a semi-transparent magenta ring around it, for
     * debugging.
     * @param e CursorDefinitionEvent.
     **/
    private CursorDefinitionEvent adornCursor(CursorDefinitionEvent e) {
        int w = e.getWidth();
        int h = e.getHeight();

        // For a 32x32 cursor, half the diagonal is 22.6 and rounds to 23, so radius is 30, newSize
        // is 65 and the original is offset by 16 on each axis.
        int radius = 7 + (int)(Math.sqrt(w*w + h*h) / 2.0 + 0.5);
        int newSize = 2 * radius + 5;

        int dW = newSize - w;
        int dH = newSize - h;

        // Get the original 16 or 32 bit raster in an int array.
        int[] is;
        if (e.has16BitPixels()) {
            is = convertCursorRaster(e.getPixels16());
        }
        else if (e.has32BitPixels()) {
            is = e.getPixels32();
        }
        else {
            return e;
        }

        // Create a new array to hold the adorned cursor.
        int[] pixels = new int[newSize * newSize];
        Arrays.fill(pixels, 0x00000000);

        // Paint the original cursor raster onto the center of the adorned cursor.
        for (int r=0; r < h; r++) {
            // Row r of the original lands dH/2 rows down and dW/2 columns in.
            System.arraycopy(is, r*w, pixels, (r+(dH/2))*newSize + (dW/2), w);
        }

        // Paint semi-transparent magenta pixels in a ring around the original
        // cursor.
        for (int r=0; r < newSize; r++) {
            int y = newSize/2 - r;
            for (int c=0; c < newSize; c++) {
                int x = newSize/2 - c;
                // Alpha peaks at the ring radius and falls to 0 three pixels either side. The cap
                // of 0.66 keeps the ring semi-transparent.
                double a = Math.max(0, 1.5 - Math.abs(Math.sqrt(x*x + y*y) - radius) / 2);
                int ix = r*newSize + c;
                pixels[ix] = composite(pixels[ix], 0xff, 0, 0xff, Math.min(a, 0.66));
            }
        }

        // The hotspot moves by the same offset as the raster, so the click point stays on the
        // original cursor pixel.
        return new CursorDefinitionEvent(
            this, e.getIndex(),
            newSize, newSize, e.getHotspotX() + (dW/2), e.getHotspotY() + (dH/2),
            pixels);
    }

    /**
     * Expand the 16-bit cursor pixels to 32-bits.
     * @param pixels 16-bit pixels.
     * @return 32-bit pixels.
     **/
    private int[] convertCursorRaster(short[] pixels)
    {
        // The output has the same length as the input, one expanded pixel per 16-bit pixel.
        int[] result = new int[pixels.length];
        for (int ix=0; ix < pixels.length; ix++) {
            result[ix] = AppShareTileDecoder.expandColor(pixels[ix]);
        }

        return result;
    }

    /**
     * Alpha composite a color over the bottom component.
     * @param orig Bottom color as int (ARGB).
     * @param r Composite red (0-255)
     * @param g Composite green (0-255)
     * @param b Composite blue (0-255)
     * @param alpha Composite alpha (0.0 - 1.0)
     * @return The composite color as an int (ARGB).
     **/
    private int composite(int orig, int r, int g, int b, double alpha)
    {
        // Alpha of 0 or less leaves the pixel unchanged, and 1 or more replaces it with an opaque
        // colour.
        if (alpha <= 0.0) return orig;
        if (alpha >= 1.0) return 0xff000000 | (r << 16) | (g << 8) | b;

        int a0 = ((orig >> 24) & 0xff);
        int r0 = ((orig >> 16) & 0xff);
        int g0 = ((orig >> 8) & 0xff);
        int b0 = (orig & 0xff);

        double alphaPrime = (1.0 - alpha) * (a0 / 255.0);

        // The result is never less opaque than the bottom pixel. Magenta at 0.66 over 0x00000000
        // gives a=168 and r=b=168, so 0xA8A800A8.
        int a = Math.max((int) (alpha * 255 + 0.5), a0);
        r = (int) (r * alpha + r0 * alphaPrime  + 0.5);
        g = (int) (g * alpha + g0 * alphaPrime  + 0.5);
        b = (int) (b * alpha + b0 * alphaPrime  + 0.5);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Cursor changed on host.
     **/
    public void cursorChanged(CursorChangeEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "cursorChanged", "#" + e.getIndex());

        // The cursor change reuses the last reported position.
        AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY, e.getIndex());
        sendWindowed(msg);
    }

    /**
     * Key down or up event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void keyInput(KeyInputEvent e)
    {
        // Local input is forwarded only in state 3, and only once the host is known.
        if (state != STATE_CONTROL) return;
        if (host == -32767) return;        // must know who's hosting

        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyInput", "Key #" + e.getKeyCode() + " " +
                KeyEvent.getKeyText(e.getKeyCode()) + " pressed=" + e.getPressed());
        }

        // Send through network
        AppShareMessage msg = new AppShareMessage.Key(e.getKeyCode(),
                                                      e.getUnicode(), e.getPressed());
        msg.send(host, this);
    }

    /**
     * Simulate a key event on the view panel from the Swing event thread.
     **/
    void simulateKey(final Component src, final int code, final int mods) {
        if (state != STATE_CONTROL) return;
        if (host == -32767) return;        // must know who's hosting

        Debug.swingInvokeLater(new Runnable() {
            public void run() { appView.simulateKey(src, code, mods); }
        });

    }

    /**
     * Button event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void buttonInput(ButtonInputEvent e)
    {
        if (state != STATE_CONTROL) return;
        if (host == -32767) return;        // must know who's hosting

        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "buttonInput", "Button #" + e.getButton() +
                    " pressed=" + e.getPressed());

        AppShareMessage msg;
        // No modifier flags are ever sent with button events.
        if (e.getPressed())
            msg = new AppShareMessage.MouseDown(e.getButton(), false, false, false, false, lastX, lastY);
        else
            msg = new AppShareMessage.MouseUp(e.getButton(), false, false, false, false, lastX, lastY);

        // Send through network
        msg.send(host, this);
    }

    /**
     * Mouse moved event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void mouseMoved(MouseMoveEvent e)
    {

        if (state != STATE_CONTROL) return;

        if (host == -32767) return;  // must know who's hosting

        // buttonInput reuses these coordinates, because button messages carry the last known mouse
        // position.
        lastX = e.getX(); lastY = e.getY();

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "mouseMoved", lastX + "," + lastY);

        AppShareMessage msg = new AppShareMessage.MouseMove(lastX, lastY);
        msg.send(host, this);
    }

    /**
     * ScrollWheel event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void scrollWheelMoved(ScrollWheelEvent ev) {
        if (state != STATE_CONTROL) return;
        if (host == -32767) return;  // must know who's hosting

        int amount = ev.getAmount();
        if (AppShareDebug.SCROLL.show() ) {
            Debug.message(this, "scrollWheelMoved", amount + "");
        }

        AppShareMessage msg = new AppShareMessage.ScrollWheel(amount);
        msg.send(host, this);
    }

    /**
     * AOI changed; schedule the new bounds to be reported after a quiet time.
     **/
    public void AOIChanged(AOIChangeEvent e)
    {
        // AOI changes are tracked only in states 6, 8 and 9.
        if (state != STATE_HOST &&
            state != STATE_SHARED &&
            state != STATE_PAUSE) return;

        Rectangle bounds = e.getBounds();
        if (bounds.equals(region))
            return;

        aoiID = e.getID();
        aoiRect = bounds;
        Rectangle prev = aoiPrev;

        region.setBounds(bounds);

        // Report new bounds after quiet time
        aoiTime = System.currentTimeMillis();
        aoiTask.scheduleIn(250L);
    }

    /**
     * Coalesce and actually transmit the AOI.
     **/
    void sendAOI()
    {
        Rectangle aoiNew = aoiRect;

        if (aoiNew.equals(aoiPrev)) return;    // nothing to send, nothing has changed

        Rectangle intersection = aoiPrev.intersection(aoiNew);
        // dt is the time left until 6 s after the last change request. With the request at t and
        // now at t+250, dt is 5750.
        long dt = 6000L - (System.currentTimeMillis() - aoiTime);
        long dtFromStart = aoiTime - startTime;

        // Send now during the first second of the session, once the 6 s window has nearly run out,
        // or when the new AOI is not wholly inside the previous one. Only a shrink that falls
        // inside the old area is deferred.
        if (dtFromStart <= 1000L
                || dt <= 100L
                || !intersection.equals(aoiNew))
        {
            // The usual case, update the AOI immediately
            sendAssembled();


            AppShareMessage msg = new AppShareMessage.AOIMove(
                                                          aoiID,
                                                          (short)aoiNew.x,
                                                          (short)aoiNew.y,
                                                          (short)aoiNew.width,
                                                          (short)aoiNew.height
                                                          );
            msg.send((short) 0, this);

            if (AppShareDebug.AOI.show())
                Debug.message(this, "sendAOI", "Sending AOI Change: " + msg);

            // Redraw the areas exposed by the change

            ArrayList resend = new ArrayList(8);
            // Both directions: areas that left the AOI and areas newly exposed by it.
            computeExcludedRects(aoiPrev, aoiNew, resend);
            computeExcludedRects(aoiNew, aoiPrev, resend);
            resendRects(resend);

            aoiPrev = aoiNew;
        }
        else
        {
            // The case where we can lazily update the AOI
            // Queue up the redraw of the exposed areas from the last update to
            // the previous AOI change request...but don't modify aoiPrev

            aoiTask.scheduleIn(dt);

            if (AppShareDebug.AOI.show())
                Debug.message(this, "sendAOI", "Queuing lazy AOI: " + aoiNew);

            ArrayList resend = new ArrayList(8);
            computeExcludedRects(aoiPrev, aoiNew, resend);
            computeExcludedRects(aoiNew, aoiPrev, resend);
            resendRects(resend);
        }
    }

    /*
     * Asynchronously resend/redraw all rectangles in the array.
     * @param v ArrayList containing the rectangles.
     */
    private void resendRects(final ArrayList v)
    {
        resendHelper.invokeLater(new Runnable() { public void run() {
            // This runs later on resendHelper, so hosting is checked again when it runs.
            if (!isHosting()) return;

            Iterator it = v.iterator();
            while (it.hasNext()) {
                // Each rectangle has its own catch, so one failed resend does not stop the rest.
                try {
                    Rectangle r = (Rectangle)it.next();

                    if (AppShareDebug.AOI.show())
                        Debug.message(this, "resendRects",
                            "[" + r.x + "," + r.y + " " + r.width + "x" + r.height + "]");

                    appHost.resend(r);
                } catch(Throwable t) {
                    Debug.exception(this, "resendRects", t, true);
                }
            }
        }});
    }

    /**
     * Compute rects in original that are not in the new and add them into an
     * array.
     * @param oldRect original.
     * @param newRect new.
     * @param list where to add the new rectangles.
     **/
    private void computeExcludedRects(Rectangle oldRect, Rectangle newRect,
                                      ArrayList list)
    {
        // The top and bottom bands span the full old width. The left and right bands cover only
        // the vertical overlap, so no area is listed twice. Old (0,0,100,100) and new
        // (20,10,50,50) give (0,0,100,10), (0,60,100,40), (0,10,20,50) and (70,10,30,50).
        if (oldRect.intersects(newRect)) {
            int px1 = oldRect.x;
            int px2 = oldRect.x + oldRect.width;
            int py1 = oldRect.y;
            int py2 = oldRect.y + oldRect.height;

            int ax1 = newRect.x;
            int ax2 = newRect.x + newRect.width;
            int ay1 = newRect.y;
            int ay2 = newRect.y + newRect.height;

            if (ay1 > py1)
                list.add(new Rectangle(px1, py1, px2 - px1, ay1 - py1));
            if (ay2 < py2)
                list.add(new Rectangle(px1, ay2, px2 - px1, py2 - ay2));

            if (ax1 > px1) {
                int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
                list.add(new Rectangle(px1, y1, ax1 - px1, y2 - y1));
            }
            if (ax2 < px2) {
                int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
                list.add(new Rectangle(ax2, y1, px2 - ax2, y2 - y1));
            }
        }
        else {
            // With no overlap the whole old rectangle is exposed, unless it is empty.
            if (!oldRect.isEmpty())
                list.add(oldRect);
        }
    }

    /**
     * A shutdown was signalled. Stop hosting.
     **/
    public void shutDown(ShutDownEvent e) {
        final int reason = e.getReason();

        Runnable r = new Runnable() {
                public void run() {
                    stopHosting(reason);
                }
        };

        // stopHosting is queued rather than run on the caller's thread.
        queueAction(r, true, true);
    }


    /**
     * Update the host info display with the new application info.
     **/
    public void runningApplicationsChanged(RunningApplicationEvent ev) {
        // The description is built on the caller's thread; only the label update runs on the Swing
        // thread.
        final String infoMsg = getShareDescription(ev.getAppList());
        Runnable r = new Runnable() { public void run() { hostInfoLbl.setText(infoMsg); } };

        Debug.swingInvokeLater(r);
    }

    /*
     * Get the special key description string for a virtual keycode and modifier
     * mask combination.
     * @param code Virtual keycode.
     * @param mask Modifiers bit mask.
     * @return The special descriptive text if any.
     */
    public String getKeyDescription(int code, int mask) {
        return Platform.getKeystrokeText(code, mask);
    }

    /**
     * Resize the sender transmit window to the specified new size, and notify
     * the receiver.
     * @param size New window size.
     **/
    private void resizeXmitWindow(int size)
    {
        // Throws IllegalStateException when not hosting.
        if (!isHosting())
            throw new IllegalStateException("Must be hosting to resize host xmit window.");

        Debug.lockEnter(this, "resizeXmitWindow", null, this);
        synchronized(this) {
            boolean wasOpen = xmitWindow.isOpen();
            // The window is forced closed and reinstalled with its previous open state. The new
            // size goes only in the WindowChange message to client 0.
            xmitWindow.forceClose();
            setHostWindow(wasOpen, false, xmitWindow);
        }
        Debug.lockLeave(this, "resizeXmitWindow", null, this);

        AppShareMessage msg = new AppShareMessage.WindowChange(size);
        msg.send((short) 0, this);
    }

    /**
     * Convenience method for interpreting changes in transmission window
     * status. Informs the AppShareHost of a change in the state of the
     * transmission window.
     *
     * @param       wasOpen the last state of the window
     * @param       isOpen the new state of the window
     * @param window the current state of the protocol window
     */
    private void setHostWindow(
        boolean wasOpen,
        boolean isOpen,
        ProtocolWindow window)
    {
        // Only a real open/closed transition reaches the host, so repeated transmits while the
        // window stays open or closed cause no extra resume or pause calls.
        if (wasOpen == isOpen) {
            return;
        } else if (appHost == null) {
            return;
        }

        // The statistics record the state that has just ended, so they are updated even when
        // hosting is paused or inactive and the host is not told.
        xmitShortAvg.setOpen(wasOpen);
        xmitLongAvg.setOpen(wasOpen);

        if (!isHosting() || isPaused()) {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Window not changed due to state=" + state);
            }
            return;
        }

        if (isOpen) {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Opened (b=" + window.getBytes()
                                         + ",a=" + window.getAcked()
                                         + ",s=" + window.getSpan()
                                         + ",w=" + window.getSize()
                                         + ",t=" + window.getCurrentTimeClosed()
                                         + ")");
            }
            appHost.resumeSending();
        } else {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Closed (b=" + window.getBytes()
                                         + ",a=" + window.getAcked()
                                         + ",s=" + window.getSpan()
                                         + ",w=" + window.getSize()
                                         + ",t=" + window.getCurrentTimeClosed()
                                         + ")");
            }
            appHost.pauseSending();
        }
    }

    /**
     * Changes the cache size to the given size if it is larger than the
     * current cache size and sends a cache change message.
     *
     * @param       size the number of bytes to use in the cache
     */
    private void resizeObserverCache(int size)
    {
        // Only observers have a resizable cache here.
        if (isHosting()) {
            throw new IllegalStateException(
                "Cannot resize host cache.");
        } else if (appView == null) {
            throw new IllegalStateException(
                "AppSharing is not active.");
        }

        // The local cache only ever grows, but the message always carries the requested size, even
        // when it is smaller than the current cache.
        if (size > appView.getCacheSize()) {
            appView.setCacheSize(size);
        }

        AppShareMessage reply = new AppShareMessage.CacheChange(size);
        reply.send((short) 0, this);
    }

    /**
     * Records the specified message in the transmission window, updates the
     * host with any change of the window state and sends the message to
     * address 0.
     *
     * @param msg the message to be sent
     */
    private void sendWindowed(AppShareMessage msg)
    {
        Debug.lockEnter(this, "sendWindowed", null, this);
        // Window bookkeeping and the host notification are done under the bean lock, but the send
        // itself is done after releasing it.
        synchronized (this) {
            boolean wasOpen = xmitWindow.isOpen();
            boolean isOpen = xmitWindow.transmit(msg);
            setHostWindow(wasOpen, isOpen, xmitWindow);
        }
        Debug.lockLeave(this, "sendWindowed", null, this);

        msg.send((short) 0, this);
    }

    /**
     * Resizes the observer view on the swing event dispatch thread.
     */
    private void resizeObserver(final Dimension siz)
    {
        Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
                Dimension prev = appView.getPreferredSize();
                int prevScale = appView.getScalePercent();

                // An unchanged size is skipped unless initialSizing is set, which forces one full
                // resize and property-change pass. The flag is cleared only after that pass.
                if (prev != null && prev.equals(siz) && !initialSizing) {
                    // Size is not changing
                    return;
                }

                appView.setPreferredSize(siz);
                appView.revalidate();
                appView.setScaleSize(
                    appViewScroller.getWidth(), appViewScroller.getHeight());
                appView.repaint();

                firePropertyChange(SIZE_PROPERTY, prev, siz);
                int scale = appView.getScalePercent();
                firePropertyChange(SCALE_PROPERTY, prevScale, scale);
                initialSizing = false;
            }
        });
    }

    /**
     * Used to handle size change requests. The offer is accepted or
     * countered with a size that suits the area of interest.
     *
     * @param  offer the dimensions offered for the new size
     * @return the size that is best suited to this application
     */
    public Dimension negotiateResize(Dimension offer)
    {
        if (appView == null) {
            return offer;
        } else if (aoiRect == null) {
            // No AOI at the moment, no decisions made
            return offer;
        }

        Dimension req = aoiRect.getSize();
        Dimension result = offer;

        if (AppShareDebug.SIZE.show()) {
            Debug.message(this, "negotiateResize",
                "Offering " + offer + " for " + req);
        }

        if (appView.isScaling()) {
            // A zero offered dimension would divide by zero below, so the offer is accepted
            // unchanged.
            if (offer.width == 0 || offer.height == 0) {
                return offer;
            }

            double scaleX = ((double) req.width) / offer.width;
            double scaleY = ((double) req.height) / offer.height;

            // Keep the full offered size along whichever axis shrinks the area of interest more
            // and scale the other axis to keep its aspect. For example, AOI 1000x500 offered
            // 800x600 gives scaleX 1.25 and scaleY 0.83, so the result is 800 x (500 / 1.25 + 0.5)
            // = 800x400.
            if (scaleX > scaleY) {
                // The width must scale down more to fit
                // Try to keep it in width.
                result = new Dimension(offer.width,
                    (int) ((req.height / scaleX) + 0.5));
            } else {
                // The height must scale down more to fit
                // Try to keep it in height.
                result = new Dimension((int) ((req.width / scaleY) + 0.5),
                    offer.height);
            }
        } else {
            // Without scaling, a request bigger in both directions just takes the offer, since
            // scrollbars appear either way. One that fits in both keeps the offer too, because
            // result starts as offer.
            if (req.width > offer.width && req.height > offer.height) {
                result = offer;
            } else if (req.width > offer.width) {
                // Scrollbar sizes are measured once, on first need, and shared by all instances. A
                // value of -1 means not yet measured.
                if (hScrollBarHeight < 0) {
                    hScrollBarHeight = new JScrollBar(Adjustable.HORIZONTAL).
                        getPreferredSize().height;
                }

                // Only the width overflows, so the height grows to the AOI plus a horizontal
                // scrollbar.
                result = new Dimension(offer.width, req.height + hScrollBarHeight);
            } else if (req.height > offer.height) {
                if (vScrollBarWidth < 0) {
                    vScrollBarWidth = new JScrollBar(Adjustable.VERTICAL).
                        getPreferredSize().width;
                }

                result = new Dimension(req.width + vScrollBarWidth, offer.height);
            }
        }

        if (AppShareDebug.SIZE.show()) {
            Debug.message(this, "negotiateResize", (result.equals(offer)
                ? "Accepting "
                : "Countering ") + result);
        }

        return result;
    }

    /**
     * Passes a capability limit on to the host component.
     *
     * @param limit the capability limit
     */
    public void setCapabilityLimit(int limit)
    {
        // appHost must already be set, or this throws NullPointerException.
        appHost.setCapabilityLimit(limit);
    }

    /**
     * Sets whether the module should present automatically. The default
     * setting is false.
     * @param     autoPresent true to present automatically
     */
    public void setAutoPresent(boolean autoPresent)
    {
        this.autoPresent = autoPresent;
    }

    /**
     * Searches for the JINX address of a client in this group that has the
     * AppShare.host property set.
     *
     * @return the JINX address of a client in the group with this one or
     * -32,767 if none found
     */
    private short findHostAddress()
    {
        // With no local client info, no group can be matched, so the not-found sentinel is
        // returned.
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
            return -32767;
        }

        short myGrp = ci.getGroupID();
        Iterator it = clients.iterator();
        while (it.hasNext()) {
            ci = (ClientInfo) it.next();

            // The first matching host in iteration order wins, and only clients in this client's
            // own group are considered.
            if (ci.getGroupID() == myGrp
                && ci.getProperty("AppShare.host", false)) {
                return ci.getAddress();
            }
        }

        return -32767;     // none found
    }

    void changeState(int newState)
    {
        // Read before taking the lock and used only for the log message, so it may differ from
        // oldState under concurrent changes.
        int origState = state;

        Debug.lockEnter(this, "changeState", null, this);
        synchronized (this) {
            int oldState = state;
            // Only states 1 to 9 can be set. Other values, including 0 ("Invalid State"), are
            // silently ignored but still logged.
            if (newState > 0 && newState <= LAST_STATE_VALUE) {
                state = newState;

                // Returning to Idle always clears any flushing in progress.
                if (newState == STATE_IDLE) {
                    flushing = false;
                }

                firePropertyChange(STATE_PROPERTY, oldState, newState);
            }
        }
        Debug.lockLeave(this, "changeState", null, this);

        if (AppShareDebug.STATE.show()) {
            Debug.message(this, "changeState",
                "State changed from " + getStateName(origState)
                + " to " + getStateName(state));
        }
    }

    boolean changeState(int fromState, int toState)
    {
        boolean changed = false;
        int origState = state;

        Debug.lockEnter(this, "changeState", null, this);
        synchronized (this) {
            // Compare-and-set: the change happens only if the current state equals fromState. The
            // nested changeState re-enters the same monitor, so the check and the change stay
            // atomic.
            if (fromState > 0 && fromState <= LAST_STATE_VALUE
                && toState > 0 && toState <= LAST_STATE_VALUE
                && state == fromState) {
                changeState(toState);
                changed = true;
            }
        }
        Debug.lockLeave(this, "changeState", null, this);

        if (AppShareDebug.STATE.show()) {
            Debug.message(this, "changeState",
                "State change " + (changed ? "successful" : "unsuccessful")
                + " from " + getStateName(origState)
                + " to " + getStateName(toState)
                + " if " + getStateName(fromState));
        }

        return changed;
    }

    String getStateName()
    {
        return getStateName(state);
    }

    static String getStateName(int st)
    {
        if (st < 0 || st >= STATE_NAME.length) {
            return "N/A(" + st + ")";
        }

        return STATE_NAME[st] + "(" + st + ")";
    }

    /**
     * Finds an image accept API implementation (via <code>Imps</code>) that
     * is appropriate for this bean.
     * @return  an appropriate <code>ImageAcceptAPI</code> instance or null
     */
    ImageAcceptAPI getImageAcceptor()
    {
        if (imageAcceptor == null) {
            // A null result is not cached, so the lookup is repeated on later calls until an
            // implementation is found.
            imageAcceptor = (ImageAcceptAPI)Imps.findBest(ImageAcceptAPI.class);
        }

        return imageAcceptor;
    }

    /**
     * Takes a snapshot of the current hosted area and publishes it
     * to the image acceptor.
     */
    void snapImage()
    {
        if (!isHosting()) {
            return;
        } else if (imageAcceptor == null) {
            return;
        } else if (!imageAcceptor.isAccessible(1)) {
            String title = i18n.getString("AppShareBean.markupInaccessibleTitle");
            String msg = i18n.getString("AppShareBean.markupInaccessibleMsg");

            ModalDialog.showMessageDialogAsync(
                -1, null, msg, title,
                0);
            return;
        } else if (monitor != null) {
            Image image = monitor.getImage();
            if (image != null) {
                ImageAcceptData data = new ImageAcceptData(
                    (byte) 1,
                    (byte) 0,
                    (byte) 2);

                // snapCount advances even if publishing fails, so snapshot names can skip numbers.
                data = imageAcceptor
                    .setImage(image, i18n
                            .getString("AppShareBean.markupName", new Integer(
                                    snapCount++)),
                        data);

                // After a successful publish, hosting is paused and suspended. A failure without
                // an exception shows no message.
                if (data.success() && data.getException() == null) {
                    // Show the primary view of the auxiliary API, if any
                    if (appMod != null && appMod.getAuxAPI() != null) {
                        appMod.getAuxAPI().showPrimary();
                    }
                    // Pause host for now
                    setPaused(true);
                    suspendHosting(true);
                } else {
                    // A failure that carries no exception is not reported to the user.
                    if (data.getException() != null) {
                        ModalDialog.showMessageDialogAsync(
                                -1,
                                getAppFrame(),
                                i18n.getString(
                                        "AppShareBean.cantPublishMsg",
                                        data.getException().getMessage()),
                                i18n
                                        .getString("AppShareBean.cantPublishTitle"),
                                0);
                    }
                }
            }
        }
    }

    /**
     * Starts a timer that will cause a snapshot/markup after the specified
     * delay.
     * @param delay number of one second countdown steps
     */
    void snapImage(int delay)
    {
        delaySnapCount = delay;
        delaySnap.scheduleEvery(1000);
        // The first step runs at once rather than after the first one-second tick. A delay of 0
        // snaps immediately, and delaySnap must already exist.
        snapCountdown();
    }

    /**
     * Invoked as part of a delayed snapshot sequence to flash the buttons
     * used for initiation and eventually take the snapshot.
     */
    void snapCountdown()
    {
        if (delaySnapCount <= 0) {
            delaySnap.cancel();
            if (snapToolBkg != null) {
                markupTool.setBackground(snapToolBkg);
            }
            if (snapAuxBkg != null) {
                auxMarkupBtn.setBackground(snapAuxBkg);
            }
            snapToolBkg = null;
            snapAuxBkg = null;
            // Only a countdown that reaches exactly zero takes the snapshot. A negative count, as
            // set on reset, just cancels the timer and restores the buttons.
            if (delaySnapCount == 0) {
                snapImage();
            }
            // -1 marks that no countdown is running.
            delaySnapCount = -1;
            return;
        }

        // The original backgrounds are captured once, at the first step, so the flash colors are
        // never saved as the originals.
        if (snapToolBkg == null) {
            snapToolBkg = markupTool.getBackground();
        }
        if (snapAuxBkg == null) {
            snapAuxBkg = auxMarkupBtn.getBackground();
        }
        // Parity is tested before the decrement. With delay 3 the steps show yellow (3), red (2),
        // yellow (1), and the next tick sees 0 and takes the snapshot, about three seconds after
        // the start.
        if (delaySnapCount-- % 2 == 0) {
            markupTool.setBackground(delaySnapBkg0);
            auxMarkupBtn.setBackground(delaySnapBkg0);
        } else {
            markupTool.setBackground(delaySnapBkg1);
            auxMarkupBtn.setBackground(delaySnapBkg1);
        }
    }

    /** Returns the host component, even if we aren't hosting. */
    AppSharingHost getAppSharingHost()
    {
        return appHost;
    }

    public void cancelSelection()
    {
        if (selector != null) {
            selector.doCancel();
        }
    }
}
