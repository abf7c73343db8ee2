package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.MacWindowFix;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.SessionModule;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformApp;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugDialog;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExTRA;
import com.dormelio.util.HotKeyDialog;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.util.ProxyDialog;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.URLString;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * VClass is the holder frame which receives the content panels for the various
 * modules.
 */
public class VClass extends javax.swing.JFrame implements InternalFrameListener,
        ContextMenuListener, ModularApp, PlatformApp
{
    /** Whether or not to enable the status line module lock view button */
    private static final boolean ENABLE_STATUS_LOCK_VIEW = false;

    /** The default layout width */
    private static final int DEFAULT_WIDTH = 940;

    /** The default layout height */
    private static final int DEFAULT_HEIGHT = 705;

    // The keys for the layout associative array.
    private static final String STD_LAYOUT = "std";
    private static final String WIDE_LAYOUT = "wide";
    private static final String TALL_LAYOUT = "tall";
    private static final String MIN_LAYOUT = "min";
    private static final String FLAT_LAYOUT = "flat";

    // UI framework menu placement types
    private static final int UI_FRAMEWORK_FILE_ITEM = 1001;
    /**
     * These codes share a switch with the module item types 1 and 4 to 9 in addInterfaceItem and
     * removeInterfaceItem, so they must stay distinct from them.
     */
    private static final int UI_FRAMEWORK_SESSION_ITEM = 1002;
    private static final int UI_FRAMEWORK_VIEW_ITEM = 1003;
    private static final int UI_FRAMEWORK_TOOLS_ITEM = 1004;
    private static final int UI_FRAMEWORK_HELP_ITEM = 1005;

    /**
     * Internationalization helper for all strings in VClass and the various
     * modules.
     */
    I18n i18n = new I18n(this);

    /**
     * Internationalization helper for any BRANDING specific strings needed in
     * VClass.
     */
    I18n branding = null;

    static Theme theme = new Theme();

    // internal class module type constants
    private static final byte MOD_TYPE_NORMAL = 0;
    private static final byte MOD_TYPE_SESSION = 1;
    private static final byte MOD_TYPE_PARTICIPANT = 2;
    private static final byte MOD_TYPE_FRAMEWORK = 3;

    /** The name under which we save properties */
    private static final String PROP_FILE_NAME = ".vclass.props";

    /** The properties key for app bounds (inside a window on screen) */
    private static final String APP_BOUNDS_PROP = "vclass.bounds";

    /** The properties key for app tool orientation */
    private static final String APP_TOOL_ORIENTATION = "vclass.toolbarOrientation";

    /** The properties key for last client version support */
    private static final String LAST_VERSION_PROP = "vclass.lastVersion";

    /** The properties key for proxy override */
    private static final String PROXY_PROP = "vclass.proxyOverride";

    /** The properties key for the main layout name */
    private static final String LAYOUT_PROP = "vclass.layout";

    /** The properties key for the layout locked state */
    private static final String LAYOUT_LOCKED_PROP = "vclass.layoutLocked";

    /** The prefix text for our main window title */
    private static String TitlePrefix = null;

    /**
     * Application icon shown in the menu bar.
     */
    ImageIcon appIcon;

    /**
     * Small drop menu icon shown on top of UI buttons that pop up menus.
     */
    ImageIcon menuDropIcon;

    /**
     * The menu bar of the main window.
     */
    JMenuBar menuBar = new JMenuBar();

    /**
     * The top-level File menu.
     */
    JMenu menuFile = new JMenu();

    JMenuItem filePrintSetup = new JMenuItem();

    JMenu fileNew = new JMenu();

    JMenu filePrint = new JMenu();

    JMenu fileSave = new JMenu();

    JMenu fileOpen = new JMenu();

    JMenuItem menuFileExit = new JMenuItem();

    JMenu menuSession = new JMenu();

    JMenu menuView = new JMenu();

    JCheckBoxMenuItem viewLocked = new JCheckBoxMenuItem();

    JCheckBox viewStatusLocked = new JCheckBox();

    JMenu layoutSubmenu = new JMenu();

    JMenu menuTools = new JMenu();

    JMenuItem menuHelpDebug = new JMenuItem();

    JMenuItem toolsProxy = new JMenuItem();

    JMenuItem toolsHotKey = new JMenuItem();

    ButtonGroup speedGroup = new ButtonGroup();

    JMenu menuHelp = new JMenu();

    JMenuItem menuHelpSupport = new JMenuItem();

    JMenuItem menuHelpAbout = new JMenuItem();

    JPopupMenu contextMenu = new JPopupMenu();

    /** The tool bar along the left side of the application screen */
    VClassToolPanel toolPanel = null;

    /**
     * Number of spaces reserved for session items in the tool panel - used for
     * placement calculations
     */
    int nSessionTools = 0;

    /**
     * Number of spaces reserved for session items in the session menu - used
     * for placement calculations
     */
    int nSessionActionItems = 0;

    /**
     * Number of spaces reserved for built-in framework items in session menu -
     * used for placement calculations
     */
    int nSessionFrameworkItems = 0;

    /**
     * Number of spaces reserved for built-in framework items in the tools menu
     * - used for placement calculations
     */
    int nFrameworkMenuItems = 0;

    /** Button for current layout choice */
    JButton currentLayoutBtn = new JButton();

    /** popup menu to control the layout manager */
    JPopupMenu layoutMenu = new JPopupMenu();

    /** Button to drop the layout menu */
    JButton layoutMenuBtn = new JButton();

    /** Whether module frames are locked into the layout */
    boolean isLocked = false;

    /** One-shot to ensure initial dynamic layout */
    boolean forceInitialLayout = false;

    /** Desktop pane holding the module frames and panels */
    JDesktopPane layers = new JDesktopPane();

    /**
     * Border layout used for frame's content pane - handles standard placement
     * of the tool bar, desktop panel, and status area surround.
     */
    BorderLayout borderLayout1 = new BorderLayout();

    /** List containing default modules to load */
    ArrayList loadList = new ArrayList();

    /** Map of type {@link Module} to {@link ModInfo} */
    HashMap modules = new HashMap();

    /**
     * Session module we are running with
     */
    SessionModule session = null;

    /** Helper frame that is packed during startup */
    JFrame contentPane = new JFrame();

    /** Indicates whether or not we are operating in nonlinear mode */
    boolean nonlinear = false;

    /**
     * Combined properties set and user environment for all our Persist'able
     * work
     */
    Properties props = new Properties();

    /** The classroom client to use for establishing the session */
    Client client = null;

    /**
     * The classroom client list, for access to session participant
     * presence/absence
     */
    ClientList clients = null;

    /** Application bean in the most recently activated internal frame */
    ApplicationBean active = null;

    PrinterJob printJob = null;

    PageFormat pageFormat = null;

    /** Startup splash window */
    VClassSplash splash = null;

    /** Number of splash screen actions */
    int nStartupActions = 7;

    /** Current splash screen action index */
    int startupAction = 0;

    /** The overall status line panel */
    JPanel statusPanel = new JPanel();

    /** Status line layout manager - spread out over main window */
    BorderLayout statusLayout = new BorderLayout();

    /** Status line item layout manager - used to arrange status items */
    FlowLayout statusItemLayout = new FlowLayout();

    /** Status line module layout manager - used to arrange status modules */
    FlowLayout statusModuleLayout = new FlowLayout();

    /** Panel for status line items */
    JPanel statusItems = new JPanel();

    /** Panel for status line modules */
    JPanel statusModules = new JPanel();

    /**
     * Cached reference to participant list for multi-column operations.
     */
    ParticipantInfoManager participantList = null;

    /** Layout manager interlocks all module sizing and position elements */
    VClassLayoutMgr layoutMgr = null;

    HashMap layouts = new HashMap();

    LayoutInfo currentLayout = null;

    /** Application hotkey manager */
    HotKeyMgr hotKeyMgr = new HotKeyMgr();

    /** Application thread dumper hotkey */
    ManagedHotKey dumpHotKey = null;

    /** Version manager for this client */
    VersionManager verMgr = VersionManager.getInstance();

    /** Our sacrifical about box */
    VClassAbout aboutBox = null;

    /** Controls the shutdown lock area */
    volatile boolean quitting = false;

    /** Guards against recursive getBounds calls */
    private boolean inGetBounds = false;

    private Object semaphore = new Object();

    /** Our memory usage monitor */
    JButton memoryLabel = new JButton();

    /** Mac getLoc() bug test */
    private static final boolean MAC_GET_LOC_BUG = Platform.getOS() == 202
                                                    && Platform.checkJREVersion("1.4.1_01-40+");

    /** Module loading information */
    private static class LoadInfo
    {
        public String name;

        public boolean isTransient;

        public byte kind;

        public LoadInfo(String nm, boolean trans, byte type)
        {
            name = nm;

            isTransient = trans;

            kind = type;
        }
    }

    /** Stuff we need to track about modules */
    class ModInfo implements ActionListener
    {
        public Module module;

        public String title = null;

        public String note = null;

        public JInternalFrame frame;
        
        public JPanel panel;
        
        public JDialog dialog;

        public TitledBorder border;

        public Component component;

        public boolean visible = false;

        /**
         * Bounds to return to after a size request. It is null when no request is pending.
         */
        public Rectangle dftBounds = null;

        public Dimension reqSize = null;

        public ModularAppSizeNegotiator sizeNegotiator = null;

        /**
         * -1 until add() puts the module in the map, then the module's position in load order.
         */
        public int loadOrder = -1;

        /**
         * Position of the module name among loaded modules, kept current by add().
         */
        public int nameOrder = -1;

        public String prefix = null;

        /**
         * 1 for the first module of its class, counting up for further ones.
         */
        public int instance = 1;

        public int nToolbarItems = 0;

        public int nMenuItems = 0;

        public int nPopupItems = 0;

        public Component popupSeparator = null;

        /**
         * Every item this module has added, used to ignore repeats and to check removals.
         */
        public ArrayList uiItems = new ArrayList();

        public Component toolbarSeparator = null;

        public ParticipantInfoColumn column = null;

        public JMenu submenu = null;

        public JMenuItem newMenu = null;

        public JMenuItem openMenu = null;

        public JMenuItem saveMenu = null;

        public JMenuItem printMenu = null;

        public HashMap hotKeys = new HashMap();

        public ModInfo(JInternalFrame frm, Component cmp, Module mod)
        {
            frame = frm;

            component = cmp;

            module = mod;

            title = mod.getModuleName();

            popupSeparator = new JPopupMenu.Separator();
        }

        /** Bring the module frame to the front */
        public void actionPerformed(ActionEvent e)
        {
            if (frame != null) {
                try {
                    // Restores and selects the frame before raising it. A veto skips the rest of
                    // that step, but the frame is still raised.
                    frame.setIcon(false);

                    frame.setSelected(true);
                } catch (PropertyVetoException ex) {
                    // no real choice in this, really
                }

                frame.toFront();
            }
        }
    }

    /** Reference proxy for framework as a module */
    private class FrameworkModule extends ModuleAdapter
    {
        MemoryMonitor mem = null;
        
        public FrameworkModule(I18n branding)
        {
            super(branding.getString("VClass.name"));

            // Type 1: isModuleVisible reports it as hidden, and add() creates no container for it.
            registerModuleType(1);

            // Location 2 is the tool bar. The location 1 entries below use the framework codes to
            // reach the File, View, Session, Tools and Help menus.
            registerInterfaceItem(2, 2, currentLayoutBtn);

            registerInterfaceItem(2, 2, layoutMenuBtn);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_FILE_ITEM, fileNew);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_FILE_ITEM, fileSave);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_FILE_ITEM, fileOpen);

            // Print items are offered only when a printer job exists, so printJob must be set
            // before this constructor runs.
            if (printJob != null) {
                registerInterfaceItem(1,
                        UI_FRAMEWORK_FILE_ITEM, new JPopupMenu.Separator());

                registerInterfaceItem(1,
                        UI_FRAMEWORK_FILE_ITEM, filePrintSetup);

                registerInterfaceItem(1,
                        UI_FRAMEWORK_FILE_ITEM, filePrint);
            }

            registerInterfaceItem(1,
                    UI_FRAMEWORK_FILE_ITEM, new JPopupMenu.Separator());

            registerInterfaceItem(1,
                    UI_FRAMEWORK_FILE_ITEM, menuFileExit);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_VIEW_ITEM, layoutSubmenu);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_VIEW_ITEM, viewLocked);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_SESSION_ITEM, new JPopupMenu.Separator());

            // The proxy item is placed through the session code, so it lands in the Session menu.
            registerInterfaceItem(1,
                    UI_FRAMEWORK_SESSION_ITEM, toolsProxy);

            if (Platform.hasHotKeys()) {
                registerInterfaceItem(1,
                        UI_FRAMEWORK_TOOLS_ITEM, toolsHotKey);
            }

            registerInterfaceItem(1,
                    UI_FRAMEWORK_HELP_ITEM, menuHelpSupport);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_HELP_ITEM, menuHelpDebug);

            registerInterfaceItem(1,
                    UI_FRAMEWORK_HELP_ITEM, menuHelpAbout);
        }

        public void configure()
        {

        }

        public void configure(Client theClient, Frame top)
        {

        }

        public boolean isConfigured()
        {
            return true;
        }

        public void start()
        {
            mem = new MemoryMonitor(this);
        }

        public void stop()
        {
            // The field is cleared before shutdown, so a second stop finds nothing to shut down.
            MemoryMonitor mTmp = mem;
            mem = null;
            if(mTmp != null) {
                mTmp.shutdown();
            }
        }
    }

    /** Memory monitor */
    class MemoryMonitor extends JButton implements PropertyChangeListener
    {
        /** Timer for update */
        private LightweightTimer timer = null;

        /** Parent module */
        private Module module = null;

        /** Create a memory monitor for the specified module */
        public MemoryMonitor(Module module)
        {
            this.module = module;

            setText("0/0");
            setFocusPainted(false);
            setBorderPainted(false);
            setMargin(new Insets(0, 0, 0, 0));
            addActionListener(new ActionListener()
            {
                // Clicking the button runs finalization and then a garbage collection.
                public void actionPerformed(ActionEvent ae)
                {
                    System.runFinalization();
                    System.gc();
                }
            });

            timer =
                    new LightweightTimer((byte) 2,
                            new Runnable()
                            {
                                public void run()
                                {
                                    setText(Platform.getMemoryStatus());
                                }
                            });

            // The button follows the MEMORY flag. It is shown and refreshed every two seconds
            // while the flag is set, and removed with its timer cancelled when the flag is
            // cleared.
            VClassFlags.MEMORY.addPropertyChangeListener(this);

            if (VClassFlags.MEMORY.show())
                install();
        }

        /** Called when we need to close down */
        public void shutdown()
        {
            // After shutdown the button no longer follows the MEMORY flag.
            VClassFlags.MEMORY.removePropertyChangeListener(this);

            if (module.getApplication().isInterfaceItemVisible(module, this)) {
                disable();
            }
        }

        /** Listen for changes to VClassFlags */
        public void propertyChange(PropertyChangeEvent pce)
        {
            check();
        }

        private void check()
        {
            if (VClassFlags.MEMORY.show())
                install();
            else
                remove();
        }

        private void install()
        {
            ModularApp app = module.getApplication();

            app.addInterfaceItem(module, 4, 10, this);

            setText(Platform.getMemoryStatus());
            timer.scheduleEvery(2000);
        }

        private void remove()
        {
            ModularApp app = module.getApplication();

            app.removeInterfaceItem(module, 4, 10, this);

            setText("");
            timer.cancel();
        }
    }

    /** We make a context structure for layouts */
    class LayoutInfo implements ActionListener
    {
        public String name;

        public ImageIcon icon;

        public String tip;

        public JMenuItem menu;

        public JMenuItem tool;

        public VClassLayout layout;

        /** Creation includes setup of some user-interface elements */
        public LayoutInfo(String nm, VClassLayout lo)
        {
            name = nm;

            layout = lo;

            // Resource keys are built from the layout name, for example "VClass.stdLayoutMenu",
            // "VClass.stdLayoutIcon" and "VClass.stdLayoutTip".
            String text =
                    i18n.getString("VClass."
                            + name + "LayoutMenu");

            icon = i18n.getIcon("VClass." + name + "LayoutIcon");

            tip = i18n.getString("VClass." + name + "LayoutTip");

            menu = new JMenuItem(text);

            // Two items are needed because a menu item can have only one parent: one for the View
            // submenu and one for the layout popup.
            tool = new JMenuItem(text);

            menu.setIcon(icon);

            tool.setIcon(icon);

            menu.setToolTipText(tip);

            tool.setToolTipText(tip);

            menu.addActionListener(this);

            tool.addActionListener(this);
        }

        /**
         * One of the layout change menu items is bouncing off this actionPerformed
         */
        public void actionPerformed(ActionEvent e)
        {
            setCurrentLayout(this);
            
            doLayout(name);
        }
    }

    /**
     * Base constructor
     * 
     * @param screen
     *            startup splash window
     * @param moduleList
     *            module load list
     * @param args
     *            remaining command line arguments not processed by launcher
     * @param branding
     *            branding specific strings
     */
    public VClass(VClassSplash screen, ArrayList moduleList,
            ArrayList args, I18n branding)
    {
        this.branding = branding;
        
        verMgr.registerComponent(this);

        // The prefix comes from the first branding passed in and is kept for every later window
        // title.
        if (TitlePrefix == null) {
            // safe to force this out of branding messages

            TitlePrefix = branding.getString("VClass.titlePrefix");
        }

        setEnabled(false);

        loadList = moduleList;

        splash = screen;

        setup();

        if (ThreadDump.isAvailable()) {
            if (VClassFlags.DEBUG.show()) {
                dumpHotKey =
                        (ManagedHotKey) hotKeyMgr.register("Thread Dump",
                                "Write thread stack traced to the log.",
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        ThreadDump.dump();
                                    }
                                },
                                KeyEvent.VK_T,
                                10);
            }

            // Follows the debug flag at run time. The null check keeps the thread dump key from
            // being registered twice.
            VClassFlags.DEBUG.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (VClassFlags.DEBUG.show()) {
                        if (dumpHotKey == null) {
                            dumpHotKey =
                                (ManagedHotKey)hotKeyMgr.register("Thread Dump",
                                    "Write thread stack traced to the log.",
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            ThreadDump.dump();
                                        }
                                    },
                                    KeyEvent.VK_T,
                                    10);
                        }
                    } else if (dumpHotKey != null) {
                        hotKeyMgr.unregister(dumpHotKey);
                        dumpHotKey = null;
                    }
                }
            });
        }

        try {
            // Exceptions during interface setup are logged, and construction goes on with whatever
            // was built.
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "VClass", e, true);
        }

        // Each leftover argument is offered to the modules in turn. The first whose checkArgument
        // returns true claims it and may read further arguments from the same iterator. An
        // unclaimed argument exits with status 2, and an exception exits with status 1.
        for (Iterator i = args.iterator(); i.hasNext();) {
            String arg = (String) i.next();
            boolean processed = false;

            try {
                Debug.lockEnter(this, "VClass", "modules", modules);

                synchronized (modules) {
                    for (Iterator m = modules.values().iterator(); !processed
                            && m.hasNext();) {
                        ModInfo info = (ModInfo) m.next();

                        processed = info.module.checkArgument(arg, i);
                    }
                }

                Debug.lockLeave(this, "VClass", "modules", modules);
            } catch (Exception ex) {
                if (VClassFlags.MODULE.show()) {
                    Debug.exception(this, "<init>", ex, true,
                            "during arg check");
                }

                // The splash is hidden first so the error dialog is not left behind it.
                if (splash.isShowing()) {
                    splash.setVisible(false);
                }

                JOptionPane.showMessageDialog(this,
                        ex.getMessage(),
                        i18n.getString("VClass.badArgTitle"),
                        JOptionPane.ERROR_MESSAGE);

                System.exit(1);
            }

            if (!processed) {
                if (splash.isShowing()) {
                    splash.setVisible(false);
                }

                JOptionPane.showMessageDialog(this,
                        i18n.getString("VClass.unknownArg", arg),
                        i18n.getString("VClass.badArgTitle"),
                        JOptionPane.ERROR_MESSAGE);

                System.exit(2);
            }
        }

        addComponentListener(new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                VClass.this.setWindowListener(VClass.this);
            }
        });
    }

    /**
     * Hook for the top-level window listener; does nothing.
     * 
     * @param window
     *            top-most window object
     */
    public void setWindowListener(Window window)
    {
    }

    /**
     * Load the saved preferences and apply any proxy override.
     */
    private void setup()
    {
        String home = System.getProperty("user.home");
        String proxy = null;

        if (loadList != null) {
            // The step count starts at seven and grows by two per listed module. With 10 modules
            // the splash counts 27 steps.
            nStartupActions += (2 * loadList.size());
        }

        // Preferences are read only when user.home is set. A missing or unreadable file leaves
        // props empty.
        if (home != null) {
            progress(i18n.getString("VClass.statusLoadingPrefs"));

            try {
                File propFile = new File(home, PROP_FILE_NAME);

                if (propFile.exists()) {
                    FileInputStream propStream =
                            new FileInputStream(propFile);

                    props.load(propStream);

                    propStream.close();
                }
            } catch (Exception ex) {
                // non-critical, we just run without saved preferences
            }
        }

        // check for special proxy settings
        if ((proxy = props.getProperty(PROXY_PROP)) != null) {
            // A saved proxy override is applied here, before any module is loaded.
            try {
                URLString proxyURL = new URLString(proxy);

                ProxyDialog.applyProxy(proxyURL);
            } catch (MalformedURLException ex) {
                // bad proxy comes into us as a fully set property string 
                // (maybe it looked ok at one point).

                JOptionPane.showMessageDialog(this,
                        i18n.getString("VClass.badProxySpec",
                                proxy, ex.getMessage()),
                        i18n.getString("VClass.badProxyTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        // The hot key manager shares the preferences object that doQuit writes back.
        hotKeyMgr.setPropertyStore(props);

        // Without this mask processWindowEvent would not receive window events, since no
        // WindowListener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Given two rectangles, determine if the second is contained <i>entirely</i>
     * inside the first.
     * 
     * @param r1
     *            first rectangle (outer)
     * @param r2
     *            second rectangle (inner)
     */
    private boolean containsRect(Rectangle r1, Rectangle r2)
    {
        // Checks the top-left and the bottom-right pixel, hence the -1. Example: (0,0,1024,768)
        // contains (100,100,924,668) because the inner last pixel is (1023,767).
        return r1.contains(r2.x, r2.y)
                && r1.contains(r2.x + r2.width - 1, r2.y + r2.height - 1);
    }

    /**
     * Initialize the frame's GUI, including all the various component
     * arrangements
     * 
     * @throws Exception
     *             of the type that no one is prepared for
     */
    private void jbInit() throws Exception
    {
        Dimension screenSize =
                Toolkit.getDefaultToolkit().getScreenSize();

        toolPanel = new VClassToolPanel(branding);

        // Must be set before the framework module is built, since its constructor adds the print
        // items only when a job exists.
        printJob = PrinterJob.getPrinterJob();

        if (printJob != null) {
            pageFormat = printJob.defaultPage();
        }

        // Create icons, menus, etc. for outer window
        progress(i18n.getString("VClass.statusLoadingImages"));
        contentPane.setContentPane(layers);

        appIcon = branding.getIcon("VClass.appIcon");
        menuDropIcon = i18n.getIcon("VClass.menuDropIcon");

        setIconImage(appIcon.getImage());

        progress(i18n.getString("VClass.statusLoadingMenus"));

        Dimension frameSize = null;
        // The default 940x705 is used only when the screen is larger in both directions. Otherwise
        // the frame starts at the full screen size.
        if ((screenSize.width > DEFAULT_WIDTH) && (screenSize.height > DEFAULT_HEIGHT)) {
            frameSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        } else {
            frameSize = screenSize;
        }
        setSize(frameSize);
        setTitle(TitlePrefix);
        getContentPane().setLayout(borderLayout1);
        layoutMgr = new VClassLayoutMgr(this, toolPanel, statusPanel);

        // only recreate changable item text in global, checkable menu	
        viewLocked.setText(i18n.getString("VClass.lockedMenu"));
        // The View menu check box and the status line check box both drive the same locked state
        // through setViewLocked.
        viewLocked.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                setViewLocked(ie.getStateChange() == ItemEvent.SELECTED);
            }
        });

        viewStatusLocked.setText(i18n.getString("VClass.lockedMenu"));
        viewStatusLocked.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setViewLocked(viewStatusLocked.isSelected());
            }
        });

        // Create our standard layout objects
        VClassLayout stdLayout = new VClassLayout(); // 3:7

        VClassLayout wideLayout = new VClassLayout(); // 2.5:2.5:5

        VClassLayout tallLayout = new VClassLayout(); // 5:5

        VClassLayout flatLayout = new VClassLayout(); // 5:5 segmented 

        VClassLayout minLayout = new VClassLayout(); // 1 pane

        stdLayout.setHideContentArea(false);

        stdLayout.setToolBarOrientation(JToolBar.HORIZONTAL);

        stdLayout.addColumn(0.3f, 1.0f);

        stdLayout.addColumn(0.7f, 1.0f);

        wideLayout.setHideContentArea(false);

        wideLayout.setToolBarOrientation(JToolBar.HORIZONTAL);

        wideLayout.addColumn(0.25f, 1.0f);

        wideLayout.addColumn(0.25f, 1.0f);

        wideLayout.addColumn(0.5f, 1.0f);

        tallLayout.setHideContentArea(false);

        tallLayout.setToolBarOrientation(JToolBar.HORIZONTAL);

        tallLayout.addColumn(0.5f, -0.4f);

        tallLayout.addColumn(0.5f, -0.4f);

        flatLayout.setHideContentArea(true);

        flatLayout.setToolBarOrientation(JToolBar.HORIZONTAL);

        flatLayout.addColumn(0.5f, 300);

        flatLayout.addColumn(0.5f, 300);

        minLayout.setHideContentArea(true);

        minLayout.setToolBarOrientation(JToolBar.VERTICAL);

        minLayout.addColumn(250, 1.0f);

        // The layout keys double as resource name stems and as saved property values. For example,
        // "VClass.stdLayoutMenu" is a resource name and "std" is stored under LAYOUT_PROP.
        layouts.put(STD_LAYOUT, new LayoutInfo(STD_LAYOUT, stdLayout));

        layouts.put(WIDE_LAYOUT, new LayoutInfo(WIDE_LAYOUT, wideLayout));

        layouts.put(TALL_LAYOUT, new LayoutInfo(TALL_LAYOUT, tallLayout));

        layouts.put(MIN_LAYOUT, new LayoutInfo(MIN_LAYOUT, minLayout));

        layouts.put(FLAT_LAYOUT, new LayoutInfo(FLAT_LAYOUT, flatLayout));

        menuFile.setText(i18n.getString("VClass.fileMenu"));
        menuFile.setMnemonic(i18n.getString("VClass.fileMnemonic").charAt(0));

        menuSession.setText(i18n.getString("VClass.sessionMenu"));
        menuSession.setMnemonic(i18n.getString("VClass.sessionMnemonic")
                .charAt(0));

        menuView.setText(i18n.getString("VClass.viewMenu"));
        menuView.setMnemonic(i18n.getString("VClass.viewMnemonic").charAt(0));

        menuTools.setText(i18n.getString("VClass.toolsMenu"));
        menuTools.setMnemonic(i18n.getString("VClass.toolsMnemonic").charAt(0));

        menuHelp.setText(i18n.getString("VClass.helpMenu"));
        menuHelp.setMnemonic(i18n.getString("VClass.helpMnemonic").charAt(0));

        menuBar.add(menuFile);

        menuBar.add(menuSession);

        menuBar.add(menuView);

        menuBar.add(menuTools);

        menuBar.add(menuHelp);

        setJMenuBar(menuBar);

        getContentPane().add(toolPanel, BorderLayout.WEST);

        statusPanel.setLayout(statusLayout);
        statusLayout.setVgap(0);

        statusModuleLayout.setAlignment(FlowLayout.LEFT);
        statusModuleLayout.setVgap(2);
        statusModules.setLayout(statusModuleLayout);
        statusModules.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        statusModules.setAlignmentY(JPanel.TOP_ALIGNMENT);

        statusItemLayout.setAlignment(FlowLayout.RIGHT);
        statusItemLayout.setVgap(0);
        statusItems.setLayout(statusItemLayout);
        statusItems.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        statusItems.setAlignmentY(JPanel.TOP_ALIGNMENT);

        // add some spacing to the other edge to avoid the screen resize
        // handle
        if (Platform.getPlatform() == 2) {
            // The spacer stays at the right end of the status items, because status items added
            // later are inserted at index 0.
            JLabel spacer = new JLabel("     ");

            statusItems.add(spacer);
        }

        // layered pane in the center, status panel along the bottom
        getContentPane().add(layers, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        statusPanel.add(statusItems, BorderLayout.EAST);
        statusPanel.add(statusModules, BorderLayout.WEST);

        // load the session module
        loadModules(MOD_TYPE_SESSION, true);

        menuFileExit.setText(i18n.getString("VClass.exitMenu"));
        menuFileExit.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fileExit_actionPerformed(e);
            }
        });

        menuHelpSupport.setText(i18n.getString("VClass.supportMenu"));
        menuHelpSupport.setToolTipText(i18n.getString("VClass.supportTip"));
        menuHelpSupport.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                helpSupport_actionPerformed(e);
            }
        });

        menuHelpAbout.setText(i18n.getString("VClass.aboutMenu"));
        menuHelpAbout.setToolTipText(i18n.getString("VClass.aboutTip"));
        menuHelpAbout.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                helpAbout_actionPerformed(e);
            }
        });

        // we now install our own global elements
        filePrintSetup.setText(i18n.getString("VClass.pageSetupMenu"));
        filePrintSetup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                filePrintSetup_actionPerformed(e);
            }
        });

        filePrint.setVisible(false);
        filePrint.setText(i18n.getString("VClass.printMenu"));

        fileSave.setVisible(false);
        fileSave.setText(i18n.getString("VClass.saveMenu"));

        fileOpen.setVisible(false);
        fileOpen.setText(i18n.getString("VClass.loadMenu"));

        fileNew.setVisible(false);
        fileNew.setText(i18n.getString("VClass.newMenu"));

        toolsProxy.setText(i18n.getString("VClass.proxyConfigMenu"));
        toolsProxy.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                toolsProxy_actionPerformed(ev);
            }
        });

        menuHelpDebug.setText(i18n.getString("VClass.debugMessagesMenu"));
        menuHelpDebug.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                toolsDebug_actionPerformed(e);
            }
        });

        toolsHotKey.setText(i18n.getString("VClass.hotKeyConfigMenu"));
        toolsHotKey.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                toolsHotKey_actionPerformed(e);
            }
        });

        progress(i18n.getString("VClass.statusLoadingToolbar"));

        currentLayoutBtn.setText(null);
        currentLayoutBtn.setPreferredSize(new Dimension(28, 28));
        currentLayoutBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Component source = (Component) e.getSource();

                // The layout popup opens right below the button.
                layoutMenu.show(source, 0, source.getHeight());
            }
        });

        layoutSubmenu.setText(i18n.getString("VClass.layouts"));
        layoutSubmenu.add(getLayoutInfo(STD_LAYOUT).menu);
        layoutSubmenu.add(getLayoutInfo(WIDE_LAYOUT).menu);
        layoutSubmenu.add(getLayoutInfo(TALL_LAYOUT).menu);
        layoutSubmenu.add(getLayoutInfo(MIN_LAYOUT).menu);
        layoutSubmenu.add(getLayoutInfo(FLAT_LAYOUT).menu);

        // The popup is rebuilt here from the second menu item of each LayoutInfo, because the
        // first already sits in the View submenu.
        layoutMenu = new JPopupMenu();
        layoutMenu.add(getLayoutInfo(STD_LAYOUT).tool);
        layoutMenu.add(getLayoutInfo(WIDE_LAYOUT).tool);
        layoutMenu.add(getLayoutInfo(TALL_LAYOUT).tool);
        layoutMenu.add(getLayoutInfo(MIN_LAYOUT).tool);
        layoutMenu.add(getLayoutInfo(FLAT_LAYOUT).tool);

        layoutMenuBtn.setIcon(menuDropIcon);
        layoutMenuBtn.setText(null);
        layoutMenuBtn.setPreferredSize(new Dimension(13, 13));
        layoutMenuBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Component source = (Component) e.getSource();

                layoutMenu.show(source, 0, source.getHeight());
            }
        });

        // load modules that session and menu designer depend on
        loadModules(MOD_TYPE_PARTICIPANT, true);

        // The framework module is built after printJob and the framework menu items exist, because
        // its constructor registers them. Session and participant modules are loaded before it, so
        // client and participantList are already set when later modules are added.
        loadModule(new FrameworkModule(branding), false,
                MOD_TYPE_FRAMEWORK);

        // ensure we have our sizing ready
        contentPane.pack();

        // load everything someone has asked for
        loadModules(MOD_TYPE_NORMAL, false);

        // Placement looks modules up by name, so it has to follow loading every module. Modules
        // that are absent are skipped.
        setupLayouts();

        // determine initial bounds for the main frame
        Rectangle bounds = getSavedBounds(APP_BOUNDS_PROP);

        // ensure window will be onscreen (handle multimon f-ups)

        if (bounds != null) {
            // determine if we're entirely inside bounds of all

            Rectangle allScreens = new Rectangle();

            Rectangle[] screens = Compatibility.getScreenBounds(allScreens);
            
            // Saved bounds not wholly inside the union of all screens are moved. They are centered
            // on the first screen big enough to hold them, or failing that fitted to the widest
            // screen.
            if (!containsRect(allScreens, bounds)) {
                boolean placed = false;

                Rectangle bigScreen = null;

                for (int ix = 0; ix < screens.length && !placed; ix++) {
                    if (screens[ix].width >= bounds.width
                            && screens[ix].height >= bounds.height) {
                        // Example: a 900x700 window on a 1280x1024 screen at (0,0) is placed at
                        // (190,162).
                        bounds.x =
                                screens[ix].x
                                        + (screens[ix].width - bounds.width)
                                        / 2;

                        bounds.y =
                                screens[ix].y
                                        + (screens[ix].height - bounds.height)
                                        / 2;

                        placed = true;
                    } else if (bigScreen == null
                            || screens[ix].width > bigScreen.width) {
                        // Only screens too small for the window are compared here. The widest of
                        // them is the fallback.
                        bigScreen = screens[ix];
                    }
                }

                if (!placed) {
                    if (bigScreen == null) {
                        // No screen was reported, so the default centered placement below is used.
                        bounds = null;
                    } else {
                        // revert to dynamic layout
                        bounds.x = bigScreen.x + 24;
                        bounds.y = bigScreen.y + 24;
                        // Inset 24 pixels at the top left and 30 at the bottom right, and lay the
                        // modules out from scratch. Example: a 1024x768 screen gives 970x714 at
                        // (24,24).
                        bounds.width = bigScreen.width - 54;
                        bounds.height = bigScreen.height - 54;
                        forceInitialLayout = true;
                    }
                }
            }

            if (Platform.getPlatform() == 2
                    && bounds != null) {
                /* Keep the window below the screen menu bar; if it starts
                 * inside the menu bar area, move it down, shrink it and use
                 * dynamic layout.
                 */
                Rectangle menuBar = new Rectangle(screens[0]);

                // A 24-pixel strip across the top of the first reported screen is treated as the
                // menu bar. Only a window whose top-left corner falls inside it is moved.
                menuBar.height = 24;

                if (menuBar.contains(bounds.x, bounds.y)) {
                    int oldY = bounds.y;

                    // Example: a window starting 5 pixels below the screen top moves down to 24
                    // and loses 19 pixels of height, so its bottom edge stays put.
                    bounds.y = menuBar.y + menuBar.height;

                    // bump height to get us through the menu area
                    int dH = bounds.y - oldY;

                    if (dH < 0) {
                        dH = 0;
                    }

                    bounds.height -= dH;

                    forceInitialLayout = true;
                }
            }
        }

        if (bounds != null) {
            setBounds(bounds);
        } else {
            frameSize = getSize();

            // Default placement keeps the size at least 54 pixels short of the screen in each
            // direction, then centers the window on the primary screen using that clamped size.
            if (frameSize.height > screenSize.height - 54) {
                frameSize.height = screenSize.height - 54;
            }

            if (frameSize.width > screenSize.width - 54) {
                frameSize.width = screenSize.width - 54;
            }

            setLocation((screenSize.width - frameSize.width) / 2,
                    (screenSize.height - frameSize.height) / 2);
        }
    	
    }

    /**
     * Update our startup appearance
     *
     * @param msg message identifying what we're doing
     */
    private void progress(String msg)
    {
        if (splash != null) {
            splash.setProgress(startupAction, nStartupActions, msg);

            startupAction++;
        }
    }

    /**
     * Called in response to changes in the setLocked() state
     *
     * @param locked trainer state we're locking
     */
    final void setViewLocked(boolean locked)
    {
        // The swap below assumes the component sits in the opposite container, so a call with the
        // current state must do nothing.
        if (locked == isLocked) {
            return;
        }

        isLocked = locked;

        Debug.lockEnter(this, "setViewLocked", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo info = (ModInfo) i.next();

                // Transient modules keep their internal frames in both states. Only non-transient
                // frames swap between frame and titled panel.
                if (info.frame != null && !info.module.isTransient()) {
                    boolean wasVisible = info.visible;
                    Component from = null, to = null;
                    String banner;
                    Rectangle bounds;

                    banner =
                            info.title
                                    + (info.note == null ? "" : (" " + info.note));

                    if (locked) {
                        // De-iconify and un-maximize first, so getBounds returns the normal frame
                        // bounds that the panel takes over.
                        try {
                            info.frame.setIcon(false);
                        } catch (PropertyVetoException ex) {
                            // not the end of the world for this
                        }

                        try {
                            info.frame.setMaximum(false);
                        } catch (PropertyVetoException ex) {
                            // it's just meaningless (not the end of the world for this)
                        }

                        bounds = info.frame.getBounds();

                        from = info.frame;

                        to = info.panel;

                        info.frame.setVisible(false);

                        // A component has only one parent, so it leaves the old container before
                        // being added to the new one.
                        info.frame.remove(info.component);

                        layers.remove(info.frame);

                        info.panel.add(info.component, BorderLayout.CENTER);

                        info.border.setTitle(" " + banner + " ");
                    } else {
                        bounds = info.panel.getBounds();

                        from = info.panel;

                        to = info.frame;

                        info.panel.setVisible(false);

                        info.panel.remove(info.component);

                        layers.remove(info.panel);

                        info.frame.getContentPane().add(info.component);

                        info.frame.setTitle(banner);
                    }

                    // install the targeted component
                    to.setBounds(bounds);

                    layers.add(to);

                    to.setVisible(wasVisible);

                    if (to instanceof JInternalFrame) {
                        ((JInternalFrame) to).moveToBack();
                    }

                    // Every layout, not only the current one, is repointed at the container now in
                    // use.
                    for (Iterator l = layouts.values().iterator(); l.hasNext();) {
                        LayoutInfo li = (LayoutInfo) l.next();

                        li.layout.replaceComponent(from, to);
                    }
                }
            }
        }

        Debug.lockLeave(this, "setViewLocked", "modules", modules);

        // Locked panels are placed only by the layout, so the current layout is rerun.
        // currentLayout must already be set at this point.
        if (locked) {
            doLayout(currentLayout.name);
        }

        // Stored as "true" or "false" and read back through getBooleanProperty, which treats a
        // missing value as locked.
        props.put(LAYOUT_LOCKED_PROP, locked ? "true" : "false");
    }

    /**
     * Get the associative array info block for the specified layout
     *
     * @param nm layout name (string key)
     */
    private LayoutInfo getLayoutInfo(String nm)
    {
        return (LayoutInfo) layouts.get(nm);
    }

    /**
     * Get the layout for the specified name (layout info indirected)
     *
     * @param nm layout name (string key)
     */
    private VClassLayout getLayout(String nm)
    {
        return getLayoutInfo(nm).layout;
    }

    /**
     * Ensure correct initial layout for modules
     */
    final void initialLayout()
    {
        final Rectangle desktop = layoutMgr.getDesktopRect();

        progress(i18n.getString("VClass.statusLayout"));

        // With no saved values, the standard layout is used and the view starts locked.
        String dftLayout = props.getProperty(LAYOUT_PROP, STD_LAYOUT);

        boolean locked =
                getBooleanProperty(LAYOUT_LOCKED_PROP, true);

        /*
         * set defaults if we must
         */
        setCurrentLayout(getLayoutInfo(dftLayout));

        // setSelected fires the item listener, which runs setViewLocked. When locked this swaps
        // frames for panels and reruns the current layout, so setCurrentLayout has to come first.
        viewLocked.setSelected(locked);

        // The saved layout is laid out when the view is locked or when the saved window bounds had
        // to be rebuilt. Otherwise the standard layout is laid out and the saved tool bar
        // orientation restored, while the saved layout still stays selected as current.
        if (locked || forceInitialLayout) {
            // force the desired
            doLayout(dftLayout);
        } else {
            doLayout(STD_LAYOUT);

            String direction =
                    props.getProperty(APP_TOOL_ORIENTATION, "horizontal");

            if (direction.equalsIgnoreCase("vertical")) {
                toolPanel.setOrientation(JToolBar.VERTICAL);
            } else {
                toolPanel.setOrientation(JToolBar.HORIZONTAL);
            }
        }

        /*
         * Restore saved position information for open modules, unless we are:
         *  1) Locked - only apply to transient module windows
         *  2) Modules are off screen
         */
        LinkedList resize = new LinkedList();

        Debug.lockEnter(this, "initialLayout", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo info = (ModInfo) i.next();
                boolean setPosition = (info.frame != null);

                // When locked, non-transient modules are placed by the layout, so only transient
                // frames get their saved bounds back.
                if (locked) {
                    setPosition &= info.module.isTransient();
                }

                if (setPosition) {
                    Rectangle bounds =
                            getSavedBounds(info.prefix + "."
                                    + info.instance + ".bounds");

                    // Saved bounds are applied only if at least part of the frame lands on the
                    // desktop.
                    if (bounds != null && isVisible(desktop, bounds)) {
                        resize.add(new ResizeInfo(info.frame, bounds));
                    }
                }
            }
        }

        Debug.lockLeave(this, "initialLayout", "modules", modules);

        // Resizes are applied after the modules lock has been released.
        for (Iterator i = resize.iterator(); i.hasNext();) {
            ResizeInfo ri = (ResizeInfo) i.next();

            ri.exec();
        }
    }

    /**
     * Helper method which returns the text name for the module
     *
     * @param kind GUI module type for which to retrieve name
     *
     * @return text representation to be inserted in larger statement
     */
    protected String moduleTypeName(byte kind)
    {
        switch (kind) {
        case MOD_TYPE_NORMAL:
            return i18n.getString("VClass.modNormal");

        case MOD_TYPE_SESSION:
            return i18n.getString("VClass.modSession");

        case MOD_TYPE_PARTICIPANT:
            return i18n.getString("VClass.modParticipant");

        case MOD_TYPE_FRAMEWORK:
            return i18n.getString("VClass.modFramework");

        default:
            return "UNKNOWN MODULE TYPE";
        }
    }

    /**
     * Define the visual placement of the various active modules within all
     * available layouts. This is called early during object initialization.
     */
    protected void setupLayouts()
    {
        // Modules are looked up by display name. A name that is not loaded returns null and its
        // placements are skipped.
        Module mod = getModule("Participant Info");

        if (mod != null) {
            // The literal's type picks the overload. Float values such as 1f and 0.3f go to the
            // weighted setLayout; an int such as 89 goes to the fixed-height one.
            setLayout(STD_LAYOUT, mod, 0, 0, 1f);

            setLayout(WIDE_LAYOUT, mod, 0, 0, 1f);

            setLayout(TALL_LAYOUT, mod, 0, 0, 0.3f);

            setLayout(FLAT_LAYOUT, mod, 0, 0, 0.3f);

            setLayout(MIN_LAYOUT, mod, 0, 0, 1f);
        }

        mod = getModule("Direct Messaging");

        if (mod != null) {
            setLayout(STD_LAYOUT, mod, 0, 0, 1f);

            setLayout(WIDE_LAYOUT, mod, 1, 1, 1f);

            setLayout(TALL_LAYOUT, mod, 1, 1, 0.25f);

            setLayout(FLAT_LAYOUT, mod, 1, 1, 0.25f);

            setLayout(MIN_LAYOUT, mod, 0, 0, 1f);
        }

        mod = getModule("Audio");

        if (mod != null) {
            setLayout(STD_LAYOUT, mod, 0, 0, 89);

            setLayout(WIDE_LAYOUT, mod, 0, 0, 89);

            setLayout(TALL_LAYOUT, mod, 1, 1, 89);

            setLayout(FLAT_LAYOUT, mod, 1, 1, 89);

            setLayout(MIN_LAYOUT, mod, 0, 0, 89);
        }
    }

    /**
     * Retrieve currently installed module instance for the given name
     *
     * @param name name of module to locate
     *
     * @return the first matching module, or <code>null</code>
     */
    protected Module getModule(String name)
    {
        // Returns the first module whose name matches. HashMap order is unspecified, so with two
        // modules of the same name either may be returned.
        for (Iterator i = modules.keySet().iterator(); i.hasNext();) {
            Module m = (Module) i.next();

            if (name.equals(m.getModuleName())) {
                return m;
            }
        }

        return null;
    }

    /**
     * Load all modules of the given kind from the load list. For a required
     * kind exactly one module must load, otherwise the application exits.
     *
     * @param kind GUI kind of module to load
     * @param required whether exactly one module of this kind is required
     */
    protected void loadModules(byte kind, boolean required)
    {
        // Only the last module loaded is tracked. For a required kind, a second entry of that kind
        // ends the program with both names shown, and no entry at all ends it too.
        Module mod = null;

        for (Iterator i = loadList.iterator(); i.hasNext();) {
            LoadInfo li = (LoadInfo) i.next();

            if (li.kind == kind) {
                if (mod != null && required) {
                    JOptionPane.showMessageDialog(this,
                            i18n.getString("VClass.multRequiredModule",
                                    moduleTypeName(kind), mod.getModuleName(),
                                    li.name),
                            i18n.getString("VClass.initErrorTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    System.exit(1);
                }

                // A normal module that fails to load returns null, and the next entry is still
                // tried.
                mod = loadModule(li.name, li.isTransient, li.kind);
            }
        }

        if (mod == null && required) {
            JOptionPane.showMessageDialog(this,
                    i18n.getString("VClass.noRequiredModule",
                            moduleTypeName(kind)),
                    i18n.getString("VClass.initErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);

            System.exit(1);
        }
    }

    /**
     * Perform the general case case module loading for small numbers of modules
     *
     * @param name name of module to load
     * @param isTransient flag indicating {@linkplain Module#isTransient()
     * transient} state for the module
     * @param kind GUI kind of module (framework, participant, or generic) 
     */
    protected Module loadModule(String name, boolean isTransient, byte kind)
    {
        Class cls = null;

        Module module = null;

        // Class names are tried in order. For "Audio" these are "Audio",
        // "com.dormelio.groupware.audio.module.AudioModule",
        // "com.dormelio.groupware.audio.AudioModule" and "com.dormelio.groupware.AudioModule".
        // The first class found is used.
        String[] cNames =
                {
                    name,
                    "com.dormelio.groupware." + name.toLowerCase() + ".module."
                            + name + "Module",
                    "com.dormelio.groupware." + name.toLowerCase() + "."
                            + name + "Module",
                    "com.dormelio.groupware." + name + "Module" };

        // Each listed module advances the splash twice: once here and once in loadModule(Module).
        progress(i18n.getString("VClass.statusLoadingModules"));

        for (int i = 0; i < cNames.length; i++) {
            try {
                cls = Class.forName(cNames[i]);

                break;
            } catch (ClassNotFoundException ex) {
                // keep trying
            }
        }

        if (cls == null) {
            JOptionPane.showMessageDialog(this,
                    i18n.getString("VClass.cantLoadModule", name),
                    i18n.getString("VClass.initErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);

            // A normal module that cannot be found or built is skipped. Session, participant and
            // framework modules end the program instead.
            if (kind == MOD_TYPE_NORMAL) {
                return null;
            } else {
                System.exit(-1);
            }
        }

        try {
            module = (Module) cls.newInstance();
        } catch (Exception ex) {
            if (VClassFlags.MODULE.show()) {
                Debug.exception(this, "loadModule",
                        ex, true, "during instantiation");
            }

            JOptionPane.showMessageDialog(this,
                    i18n.getString("VClass.cantInstantiateModule",
                            name, ex.toString()),
                    i18n.getString("VClass.initErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);

            if (kind == MOD_TYPE_NORMAL) {
                return null;
            } else {
                System.exit(-1);
            }
        }

        return loadModule(module, isTransient, kind);
    }

    /**
     * Perform the general case case module loading for instantiated module objects
     *
     * @param module reference to {@link Module} object to be loaded
     * @param isTransient flag indicating {@linkplain Module#isTransient()
     * transient} state for the module
     * @param kind GUI kind of module (framework, participant, or generic) 
     */
    protected Module loadModule(Module module, boolean isTransient, byte kind)
    {
        try {
            // The session's client must be known before configure(client, this) below, both for
            // this module and for every later one. A failure here is only logged, and client may
            // stay null.
            if (kind == MOD_TYPE_SESSION) {
                session = (SessionModule) module;

                client = session.getSessionClient();

                clients = client.getClientList();
            }
        } catch (Exception ex) {
            if (VClassFlags.MODULE.show()) {
                Debug.exception(this, "loadModule",
                        ex, true, "while getting client list");
            }
        }

        progress(i18n.getString("VClass.statusInstallingModule",
                module.getModuleName()));

        module.setTransient(isTransient);

        try {
            module.configure(client, this);

            add(module);
        } catch (ModuleInapplicableException ex) {
            if (VClassFlags.MODULE.show()) {
                Debug.exception(this, "loadModule",
                        ex, true, "during configuration");
            }
        } catch (ModuleException ex) {
            if (VClassFlags.MODULE.show()) {
                Debug.exception(this, "loadModule", ex, true,
                        "during configuration");
            }

            JOptionPane.showMessageDialog(this,
                    i18n.getString("VClass.cantConfigureModule",
                            module.getModuleName(), ex.toString()),
                    i18n.getString("VClass.initErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);

            System.exit(2);
        }

        // participant info specific setup
        if (kind == MOD_TYPE_PARTICIPANT) {
            // The participant module's component must be a ParticipantInfoManager. It becomes the
            // target for columns, context menus and selection listeners.
            participantList =
                    (ParticipantInfoManager) module.getComponent();

            try {
                participantList.addContextMenuListener(this);
            } catch (TooManyListenersException ex) {
                Debug.exception(this, "addInterfaceItem", ex, true);
            }
        }

        return module;
    }

    /**
     * Retrieve the internal frame of an installed module.
     *
     * @param mod installed module for which to retrieve the frame
     *
     * @return the module's frame, or <code>null</code> if it has none
     */
    protected JInternalFrame getModuleFrame(Module mod)
    {
        JInternalFrame frm;

        Debug.lockEnter(this, "getModuleFrame", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(mod);

            frm = info.frame;
        }

        Debug.lockLeave(this, "getModuleFrame", "modules", modules);

        return frm;
    }

    /**
     * Place the frame of the specified module in the named layout, giving it
     * a relative share of the vertical space.
     *
     * @param nm     key into layout map
     * @param mod    module whose frame is placed
     * @param from   first layout position for the frame
     * @param to     last layout position for the frame
     * @param weight relative size for this component
     */
    protected void setLayout(String nm, Module mod,
            int from, int to, float weight)
    {
        getLayout(nm).addInteractionPane(getModuleFrame(mod), from, to, weight);
    }

    /**
     * Place the frame of the specified module in the named layout, giving it
     * a fixed height.
     *
     * @param nm     key into layout map
     * @param mod    module whose frame is placed
     * @param from   first layout position for the frame
     * @param to     last layout position for the frame
     * @param height height for this component
     */
    protected void setLayout(String nm, Module mod,
            int from, int to, int height)
    {
        getLayout(nm).addInteractionPane(getModuleFrame(mod), from, to, height);
    }

    /**
     * Return a flag indicating whether a window rectangle overlaps the
     * visible area.
     * 
     * @param desktop
     *            bounds of the valid area.
     * @param window
     *            bounding rectangle to test.
     * @return true iff the window is at least partly within the area.
     */
    private boolean isVisible(Rectangle desktop, Rectangle window)
    {
        // True when the window overlaps the area from (0,0) to (desktop.width, desktop.height);
        // desktop.x and desktop.y are not used. Example on an 800x600 desktop: a 150-wide window
        // at x -100 still shows 50 pixels and counts, while at x -150 it does not. Touching an
        // edge exactly counts as outside.
        return window.x < desktop.width
                && window.y < desktop.height
                && window.x > -window.width
                && window.y > -window.height;
    }

    /**
     * Perform the actual module layout operation, using defaults wherever
     * possible (and reasonable)
     *
     * @see VClassLayoutMgr#execute
     */
    public void doLayout(String nm)
    {
        LayoutInfo li = (LayoutInfo) layouts.get(nm);

        int x = 20, y = 20;

        layoutMgr.execute(li.layout);

        Rectangle desk = layoutMgr.getRawDesktopRect();

        Debug.lockEnter(this, "doLayout", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo info = (ModInfo) i.next();

                // Every frame is de-iconified and un-maximized. Any failure is ignored.
                if (info.frame != null) {
                    try {
                        info.frame.setIcon(false);

                        info.frame.setMaximum(false);
                    } catch (Exception ex) {
                        // we just don't care what goes wrong here
                    }
                }

                // Transient frames other than type 4 that lie off the desktop are cascaded from
                // (20,20) in 20-pixel steps. The first goes to (20,20), the next to (40,40).
                if (info.module.isTransient() && info.frame != null
                        && info.module.getModuleType() != 4) {
                    Rectangle bounds = info.frame.getBounds();

                    if (!isVisible(desk, bounds)) {
                        // force it on screen
                        bounds.x = x;

                        bounds.y = y;

                        x += 20;

                        y += 20;

                        info.frame.setBounds(bounds);
                    }

                    // ensure they're on top, or they never get to
                    // be seen again (ugly offscreen positions).
                    info.frame.moveToFront();
                }

                // A transient module with a pending size request takes its post-layout bounds as
                // the new bounds to restore, then is trimmed to the requested size again.
                if (info.module.isTransient() && info.dftBounds != null) {
                    info.dftBounds = new Rectangle(info.frame.getBounds());

                    info.frame.setSize(getTrimmedSize(info, info.reqSize));
                }
            }
        }

        Debug.lockLeave(this, "doLayout", "modules", modules);
    }

    /**
     * Produce a size for a module window that is completely on an available desktop.
     * The desktop may, of course be too small.
     *
     * @param info module information
     * @param size original size to use for fitting
     *
     * @return the trimmmed dimensions
     */
    private Dimension getTrimmedSize(ModInfo info, Dimension size)
    {
        // Fits the requested content size onto the desktop and returns a full frame size. dX and
        // dY are the frame's decoration around its content pane, so overflow is checked on content
        // plus decoration, and the decoration is added back at the end. Example: desktop 800 wide,
        // frame at x 300, decoration 10, request 600 wide. 300 + 600 + 10 = 910 overflows, so the
        // content width becomes 800 - 300 - 10 = 490 and the returned width is 500.
        Dimension resize = new Dimension(size);

        Rectangle area = layoutMgr.getDesktopRect();

        Point location = info.frame.getLocation();

        Dimension full = info.frame.getSize();

        Dimension content = info.frame.getContentPane().getSize();

        int dX = full.width - content.width;

        int dY = full.height - content.height;

        // The loop runs at most four trim-and-negotiate rounds. The first round ends it when
        // nothing overflows or when the module gave no negotiator.
        for (int i = 0; i < 4; i++) {
            boolean negotiate = false;

            if (location.x + resize.width + dX > area.width) {
                // extends past right edge

                resize.width = area.width - location.x - dX;

                negotiate = true;
            }

            if (location.y + resize.height + dY > area.height) {
                // extends past bottom edge

                resize.height = area.height - location.y - dY;

                negotiate = true;
            }

            if (!negotiate || info.sizeNegotiator == null) {
                break;
            } else {
                // try to offer the accepted size to negotiator

                Dimension counter = info.sizeNegotiator.negotiateResize(resize);

                // A counter offer that fits inside the trimmed size is accepted as it is. A larger
                // one goes round the loop again and is trimmed once more, so after four rounds the
                // last counter offer stands.
                if (counter.width <= resize.width && counter.height <= resize.height) {
                    // the counter offer fits, my work here is done
                    resize = counter;

                    break;
                }

                resize = counter;
            }
        }

        resize.width += dX;

        resize.height += dY;

        return resize;
    }

    /**
     * Make the given layout current and record it in the properties.
     *
     * @param i LaytoutInfo block currently being activated
     */
    private void setCurrentLayout(LayoutInfo i)
    {
        currentLayout = i;

        currentLayoutBtn.setIcon(i.icon);

        currentLayoutBtn.setToolTipText(i.tip);

        // The name is kept in props and read by initialLayout at the next start.
        props.put(LAYOUT_PROP, i.name);
    }

    /**
     * Run the startup user interface work on the Swing thread.
     */
    public void start()
    {
        Debug.swingInvokeAndWait(new StartUI(this));

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                FloatingView view =
                        new FloatingView(VClass.this,
                                "Debug Points",
                                "debugpoints.png",
                                new DebugPoints(VClass.this));

                view.setVisible(Debug.hasDebugPoints());                
                
            }
        });
    }

    /**
     * Shutdown the program (file menu exit option)
     */
    public void fileExit_actionPerformed(ActionEvent e)
    {
        doQuit();
    }

    /** Shutdown the program (file menu exit option) */
    public void doQuit()
    {
        // Closing the window and the Exit menu both lead here. Only the first caller gets past
        // this check.
        synchronized (this) {
            if (quitting)
                return;

            quitting = true;
        }

        String home = System.getProperty("user.home");

        LinkedList modlist = new LinkedList();

        // protect ourself from all the rude apps who 
        // don't clean up after themselves.

        hotKeyMgr.cleanup();

        props.put(LAST_VERSION_PROP, verMgr.getVersionString(null));

        // save window position information
        setSavedBounds(APP_BOUNDS_PROP, layoutMgr.getWindowBounds());

        // Saved so that a later start in an unlocked view can restore the orientation.
        switch (toolPanel.getOrientation()) {
        case JToolBar.HORIZONTAL:
            props.put(APP_TOOL_ORIENTATION, "horizontal");
            break;

        case JToolBar.VERTICAL:
            props.put(APP_TOOL_ORIENTATION, "vertical");
            break;

        default:
        // what vertical? what horizontal?
        }

        // The session module is shut down first, before the other modules.
        Debug.lockEnter(this, "doQuit", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo mi = (ModInfo) i.next();

                // The session module goes to the front of the list and is stopped before all the
                // others.
                if (mi.module == session) {
                    modlist.add(0, mi);
                } else {
                    modlist.add(mi);
                }
            }
        }

        Debug.lockLeave(this, "doQuit", "modules", modules);

        for (Iterator i = modlist.iterator(); i.hasNext();) {
            ModInfo info = (ModInfo) i.next();

            try {
                String pfx = info.prefix + "." + info.instance;

                info.module.savePersistentProperties(props, pfx);

                // save icon/window sizing
                if (info.frame != null) {
                    // Locked non-transient modules are shown in their panels, so the panel bounds
                    // are the ones on screen.
                    if (isLocked && !info.module.isTransient()) {
                        setSavedBounds(pfx + ".bounds",
                                info.panel.getBounds());
                    } else {
                        setSavedBounds(pfx + ".bounds",
                                info.frame.getBounds());
                    }
                }

                // Each module is saved, stopped, hidden and unconfigured in turn. Any Throwable is
                // logged, so the remaining modules still get their turn.
                info.module.stop();

                info.module.setVisible(false);

                info.module.unconfigure();
            }

            // in case some evil module thinks otherwise ...

            catch (Throwable ex) {
                Debug.exception(this, "doQuit", ex, true);
            }
        }

        // persist saved configurations
        if (home != null) {
            try {
                // The whole preferences set, including module properties and bounds, goes back to
                // the same file that setup reads.
                File propFile = new File(home, PROP_FILE_NAME);

                FileOutputStream propStream = new FileOutputStream(propFile);

                Compatibility.storeProperties(props, propStream,
                        "Virtual Classroom Properties");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        i18n.getString("VClass.cantSavePrefs",
                                ex.getMessage()),
                        i18n.getString("VClass.cantSavePrefsTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }

        ExTRA.exit(1);
    }

    /**
     * Pop the "about us" dialog window
     */
    public void helpAbout_actionPerformed(ActionEvent e)
    {
        doAbout();
    }

    /**
     * Open our website on the default browser
     */
    public void helpSupport_actionPerformed(ActionEvent e)
    {
        try {
            BrowserUtil.gotoURL(branding.getString("VClass.supportURL"));
        } catch (IOException ex) {
            Debug.exception(this, "helpSupport_actionPerformed", ex, true);
        }
    }

    /**
     * Pop the "about us" dialog window
     */
    public void doAbout()
    {
        if (aboutBox == null) {
            aboutBox = new VClassAbout(this, branding);
        }

        if (!aboutBox.isVisible()) {
            aboutBox.show();

            Dimension dlgSize = aboutBox.getSize();

            Dimension frmSize = getSize();

            Point loc = getLocation();

            // Centers the dialog on this frame. Example: a frame of 940x705 at (100,50) and a
            // 400x300 dialog give (370,252).
            aboutBox.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
        }
    }

    /**
     * Overridden so we can exit when window is closed
     */
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass handles the close first, which for a JFrame hides the window by default.
        // doQuit runs after that.
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doQuit();
        }
    }

    /**
     * Stub implementation for <code>InternalFrameListener</code> interface.
     */
    public void internalFrameOpened(InternalFrameEvent e)
    {
        // no op
    }

    /**
     * Stub implementation for <code>InternalFrameListener</code> interface.
     */
    public void internalFrameClosing(InternalFrameEvent e)
    {
        // no op
    }

    /**
     * Stub implementation for <code>InternalFrameListener</code> interface.
     */
    public void internalFrameClosed(InternalFrameEvent e)
    {
        // no op
    }

    /**
     * Stub implementation for <code>InternalFrameListener</code> interface.
     */
    public void internalFrameIconified(InternalFrameEvent e)
    {
        // no op
    }

    /**
     * Stub implementation for <code>InternalFrameListener</code> interface.
     */
    public void internalFrameDeiconified(InternalFrameEvent e)
    {
        // no op
    }

    /**
     * Watch for a session module to be activated.
     */
    public void internalFrameActivated(InternalFrameEvent e)
    {
        try {
            JInternalFrame f = (JInternalFrame) e.getSource();

            // The bean is the first child of the frame's content pane, where add() puts the module
            // component. A frame without children is ignored.
            Component c = f.getContentPane().getComponent(0);

            if (c instanceof ApplicationBean) {
                active = (ApplicationBean) c;
            }
        } catch (Exception ex) {
            // no clue...
        }
    }

    /**
     * Clear the active bean when its frame loses focus
     */
    public void internalFrameDeactivated(InternalFrameEvent e)
    {
        active = null;
    }

    /**
     * Access saved x, y, width, height values
     *
     * @param property property name for saved bounds
     *
     * @return the saved bounds, or <code>null</code> if not set or invalid
     */
    private Rectangle getSavedBounds(String property)
    {
        String rawValue = props.getProperty(property);

        if (rawValue == null) {
            return null;
        }

        // The format is "x,y,width,height", for example "24,24,970,714". Exactly four tokens are
        // required, and StringTokenizer merges consecutive commas, so "24,,24,970,714" parses too.
        // Negative values are accepted.
        StringTokenizer parser = new StringTokenizer(rawValue, ",");

        if (parser.countTokens() != 4) {
            return null;
        }

        try {
            int x = Integer.parseInt(parser.nextToken());

            int y = Integer.parseInt(parser.nextToken());

            int w = Integer.parseInt(parser.nextToken());

            int h = Integer.parseInt(parser.nextToken());

            return new Rectangle(x, y, w, h);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Set saved x, y, width, height property for recall
     *
     * @param property saved frame property name
     * @param bounds new saved bounds
     */
    private void setSavedBounds(String property, Rectangle bounds)
    {
        // Writes the format that getSavedBounds reads.
        StringBuffer value = new StringBuffer();

        value.append(bounds.x);

        value.append(",");

        value.append(bounds.y);

        value.append(",");

        value.append(bounds.width);

        value.append(",");

        value.append(bounds.height);

        props.put(property, value.toString());
    }

    /**
     * Retrieve the specified property, determining if it is a "true" value.
     *
     * @param property property name for boolean value
     * @param dft default value for boolean property (if not set)
     *
     * @return the boolean value of the property,
     *         or the default value if not available
     */
    private boolean getBooleanProperty(String property, boolean dft)
    {
        if (props == null) {
            return dft;
        }

        String value = props.getProperty(property);

        if (value == null) {
            return dft;
        }

        // The value is compared case-insensitively against localized words. Anything else falls
        // back to the default.
        if (value.equalsIgnoreCase(i18n.getString("VClass.true"))) {
            return true;
        } else if (value.equalsIgnoreCase(i18n.getString("VClass.yes"))) {
            return true;
        } else if (value.equalsIgnoreCase(i18n.getString("VClass.false"))) {
            return false;
        } else if (value.equalsIgnoreCase(i18n.getString("VClass.no"))) {
            return false;
        } else {
            return dft;
        }
    }

    /**
     * Invoke the OS page setup dialog
     */
    private void pageSetup()
    {
        if (printJob == null) {
            return;
        }

        // If the dialog is cancelled, pageDialog returns the format passed in, so the current one
        // is kept.
        pageFormat = printJob.pageDialog(pageFormat);
    }

    /** Toolbar button pressed, pop the page setup dialog */
    void pageSetupButton_actionPerformed(ActionEvent e)
    {
        pageSetup();
    }

    /** Menu selection, pop the page setup dialog */
    void filePrintSetup_actionPerformed(ActionEvent e)
    {
        pageSetup();
    }

    /** Menu selection, present the debug dialog */
    void toolsDebug_actionPerformed(ActionEvent e)
    {
        DebugDialog debugDialog = new DebugDialog(this, i18n.getString("VClass.debugDialogTitle"));
        debugDialog.show();
    }

    /** Menu selection, present the hotkey dialog */
    void toolsHotKey_actionPerformed(ActionEvent e)
    {
        HotKeyDialog.showHotKeyDialog(this,
                i18n.getString("VClass.hotKeyDialogTitle"), hotKeyMgr);
    }

    /** 
     * Map module instance to frame info
     */
    private ModInfo getModInfo(Module module)
    {
        return (ModInfo) modules.get(module);
    }

    /**
     * Add the specified module to our map
     *
     * @param module module to add
     *
     * @exception ModuleException if not configured or already loaded
     */
    public void add(Module module) throws ModuleException
    {
        JInternalFrame frm = null;
        JDialog dlg = null;
        TitledBorder border = null;
        JPanel panel = null;

        // Preconditions are that the module is configured and not yet in the map. Breaking either
        // throws ModuleException, which loadModule turns into a dialog and exit status 2.
        if (!module.isConfigured()) {
            throw new ModuleException("Module '"
                    + module.getModuleName() + "' is not configured.");
        }

        if (modules.containsKey(module)) {
            throw new ModuleException("Module '"
                    + module.getModuleName() + "' is already loaded.");
        }

        Component comp = module.getComponent();

        // The module type decides the host. Type 3 goes into the status module strip. Types 4 and
        // 5 get an internal frame plus a titled panel for the locked view. Type 6 gets its own
        // dialog. Any other type gets no container here.
        switch (module.getModuleType()) {
        case 3:
            moduleRun(new Runnable()
            {
                // init() hands the component to the runnable, since the local variable is not
                // final.
                Component comp;

                public Runnable init(Component cmp)
                {
                    comp = cmp;

                    return this;
                }

                public void run()
                {
                    statusModules.add(comp);
                }
            }.init(comp));

            break;

        case 4:
        case 5:
            // Transient modules get frames that cannot be iconified. Every frame starts hidden and
            // is closed only through the module.
            frm =
                    new JInternalFrame(module.getModuleName(),
                            true, // resizable
                            false, // closable
                            true, // maximizable
                            !module.isTransient()); // iconifiable

            border =
                    new TitledBorder(
                            new LineBorder(theme.getPrimary1(), 3),
                            " " + module.getModuleName() + " ");

            border.setTitleColor(new Color(0x00, 0x33, 0x66));

            border.setTitleColor(theme.getPrimary0());

            panel = new JPanel(new BorderLayout(2, 2));

            panel.setBorder(border);

            frm.getContentPane().add(module.getComponent());

            frm.setVisible(false); // caller will have to show()

            frm.addInternalFrameListener(this);

            if (module.getIcon() != null) {
                frm.setFrameIcon(module.getIcon());
            }

            // add the panel instead of the frame if we're locked
            Component add = isLocked ? (Component) panel : (Component) frm;

            moduleRun(new Runnable()
            {
                Component comp;

                public Runnable init(Component cmp)
                {
                    comp = cmp;

                    return this;
                }

                public void run()
                {
                    layers.add(comp);
                }
            }.init(add));

            break;
            
        case 6:
        	dlg = new MultimediaFrame(this, module.getModuleName());
            dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dlg.getContentPane().add(comp, BorderLayout.CENTER);
            module.setWindowListener(dlg);
            comp.setVisible(true);

        	break;
        }

        ModInfo info = new ModInfo(frm, module.getComponent(), module);

        info.panel = panel;
        info.border = border;
        info.dialog = dlg;
        Debug.lockEnter(this, "add", "modules", modules);

        synchronized (modules) {
            String nm = module.getModuleName();

            info.prefix = info.module.getClass().getName();

            // nameOrder counts the loaded modules whose name sorts before this one, and each
            // loaded module sorting after it moves one place down. Example: with Audio (0) and
            // Whiteboard (1) loaded, adding Polling gives it 1 and moves Whiteboard to 2. Equal
            // names change neither side.
            info.nameOrder = 0;

            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo other = (ModInfo) i.next();

                // adjust instance count if this was a twinner

                if (other.prefix.equals(info.prefix)
                        && other.instance >= info.instance) {
                    // Modules of the same class are numbered one above the highest loaded, so a
                    // second one gets instance 2 and keeps its saved properties under "<class
                    // name>.2".
                    info.instance = other.instance + 1;
                }

                // see he this fits in name order

                String otherName = other.module.getModuleName();

                int cmp = nm.compareTo(otherName);

                if (cmp > 0) {
                    info.nameOrder++;
                } else if (cmp < 0) {
                    other.nameOrder++;
                }
            }
        }

        Debug.lockLeave(this, "add", "modules", modules);

        // do this after we are ordered for layout use
        module.loadPersistentProperties(props,
                info.prefix + "." + info.instance);

        // these also have to come down from loaded modules
        if (frm != null
                && module.getModuleType() == 4) {
            // Only type 4 frames and type 6 dialogs join every layout as content panes. Type 5
            // frames are left to their own placement.
            for (Iterator i = layouts.values().iterator(); i.hasNext();) {
                LayoutInfo li = (LayoutInfo) i.next();

                li.layout.addContentPane(frm);
            }
        }

        if (dlg != null
                && module.getModuleType() == 6) {
            for (Iterator i = layouts.values().iterator(); i.hasNext();) {
                LayoutInfo li = (LayoutInfo) i.next();

                li.layout.addContentPane(dlg);
            }
        }

        Debug.lockEnter(this, "add", "modules", modules);

        synchronized (modules) {
            // loadOrder is the map size before insertion, giving 0, 1, 2 and so on. The module
            // enters the map only here, after its properties and layout panes are set up and
            // before install(). Interface items added during install() are accepted. Calls made
            // before this point find no ModInfo and are ignored.
            info.loadOrder = modules.size();

            modules.put(module, info);
        }

        Debug.lockLeave(this, "add", "modules", modules);
        
        module.install(this);

        // Selection listeners are wired only if the participant module is already loaded. This is
        // why jbInit loads it before the framework and normal modules.
        if (module.getSelectionListener() != null
                && participantList != null) {
            participantList.addParticipantSelectionListener(module.getSelectionListener());
        }
    }

    /**
     * Remove the specified module from our map; does nothing.
     *
     * @param module module to remove
     */
    public void remove(Module module)
    {
    }

    /**
     * Add a column to show information for a particular module. This is
     * only applicable if the application can handle infomation columns from
     * modules (eg: the participant list).<p>
     *
     * Repeat calls with the same parameters have no effect - this is not an error.
     *
     * @param module the module source
     * @param col the objectDetails column
     */
    public void addColumn(Module module, ParticipantInfoColumn col)
    {
        int where = 0;

        Debug.lockEnter(this, "addColumn", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                // Adding the column already held is a no-op, while a different column replaces the
                // old one. removeColumn takes the same monitor again, which Java allows on the
                // same thread.
                if (info.column == col) {
                    Debug.lockLeave(this, "addColumn", "modules", modules);

                    return;
                } else if (info.column != null) {
                    // because all this stuff appears in the info
                    // panel, we'd appear in both columns if we
                    // did not remove
                    removeColumn(module, info.column);
                }

                where = getModuleColumn(info);

                info.column = col;
            } else {
                Debug.lockLeave(this, "addColumn", "modules", modules);

                return;
            }
        }

        Debug.lockLeave(this, "addColumn", "modules", modules);

        // The column is recorded even without a participant list. Only the display update needs
        // one.
        if (participantList != null) {
            moduleRun(new AddColumnUI(col, where));
        }
    }

    /**
     * Remove a column containing information for a particular module. This is
     * only applicable if the application can handle infomation columns from
     * modules (eg: the participant list).
     *
     * @param module the module source
     * @param col the objectDetails column
     */
    public void removeColumn(Module module, ParticipantInfoColumn col)
    {
        Debug.lockEnter(this, "removeColumn", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            // Only the column currently recorded for the module is removed. Any other column is
            // ignored.
            if (info.column == col) {
                info.column = null;
            } else {
                Debug.lockLeave(this, "removeColumn", "modules", modules);

                return;
            }
        }

        Debug.lockLeave(this, "removeColumn", "modules", modules);

        if (participantList != null) {
            moduleRun(new RemoveColumnUI(col));
        }
    }

    /**
     * Determine if the specified column is installed in the application
     *
     * @param module the module source
     * @param col the objectDetails column
     */
    public boolean isColumnVisible(Module module, ParticipantInfoColumn col)
    {
        if (participantList == null) {
            return false;
        }

        boolean visible = false;

        Debug.lockEnter(this, "isColumnVisible", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                visible = (info.column == col);
            }
        }

        Debug.lockLeave(this, "isColumnVisible", "modules", modules);

        return visible;
    }

    /**
     * Retrieve the column index for the specified module
     *
     * @param info module information
     */
    private int getModuleColumn(ModInfo info)
    {
        // A module's column index is the number of earlier-loaded modules that currently show a
        // column. Example: with modules 0 and 2 showing columns, module 3 gets index 2.
        int col = 0;

        for (Iterator i = modules.values().iterator(); i.hasNext();) {
            ModInfo mi = (ModInfo) i.next();

            if (mi.column != null && mi.loadOrder < info.loadOrder) {
                col++;
            }
        }

        return col;
    }

    /**
     * Add GUI elements to the application user interface: the menus, the
     * tool bar, the context menu or the status area.<p>
     *
     * @param module the installed module which wants to modify the application
     *            interface
     * @param loc the interface location where the item should be stored
     *            (1 menu, 2 tool bar, 3 context menu, 4 status area)
     * @param type item type - used for menu item and tool bar placement
     * @param item the GUI item to insert
     */
    public void addInterfaceItem(Module module, int loc, int type, Component item)
    {
        Runnable r = null;
        int idx = 0;

        Debug.lockEnter(this, "addInterfaceItem", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                // Each item is recorded once per module, so a repeated add is ignored, as is any
                // module not in the map.
                if (info.uiItems.contains(item)) {
                    Debug.lockLeave(this, "addInterfaceItem", "modules", modules);

                    return;
                } else {
                    info.uiItems.add(item);
                }

                switch (loc) {
                case 1:
                    // Menu placement by type: 1 and the view code go to View, and 8 goes near the
                    // top of Session while 9 goes to the end. Types 4 to 7 go into the New, Open,
                    // Save and Print submenus of File. The framework codes go to their own menus,
                    // and any other type goes into a per-module submenu under Tools.
                    switch (type) {
                    case 1:
                    case UI_FRAMEWORK_VIEW_ITEM:
                        moduleRun(new AddItemUI(menuView, item));
                        break;

                    case UI_FRAMEWORK_SESSION_ITEM:
                        // Framework session items follow the module session actions, so both
                        // counters must match what is actually in the menu.
                        moduleRun(new AddItemUI(menuSession, item,
                                nSessionActionItems + nSessionFrameworkItems));
                        nSessionFrameworkItems++;
                        break;
                        
                    case UI_FRAMEWORK_FILE_ITEM:
                        moduleRun(new AddItemUI(menuFile, item));
                        break;
                        
                    case UI_FRAMEWORK_TOOLS_ITEM:
                        moduleRun(new AddItemUI(menuTools, item));
                        nFrameworkMenuItems++;
                        break;
                        
                    case UI_FRAMEWORK_HELP_ITEM:
                        moduleRun(new AddItemUI(menuHelp, item));
                        break;
                        
                    case 8:
                        // Type 8 items go in after the earlier type 8 items, ahead of everything
                        // else in Session.
                        moduleRun(new AddItemUI(menuSession, item,
                                nSessionActionItems));

                        nSessionActionItems++;
                        break;

                    case 9:
                        moduleRun(new AddItemUI(menuSession, item));
                        break;

                    case 6:
                        moduleRun(new AddItemUI(fileSave, item));
                        break;

                    case 5:
                        moduleRun(new AddItemUI(fileOpen, item));
                        break;

                    case 4:
                        moduleRun(new AddItemUI(fileNew, item));
                        break;

                    case 7:
                        moduleRun(new AddItemUI(filePrint, item));
                        break;

                    default:
                        // The submenu is created once and is put into Tools only with its first
                        // item. Removing its last item takes it out again.
                        if (info.submenu == null) {
                            info.submenu = new JMenu(info.title);
                        }

                        if (info.nMenuItems == 0) {
                            idx = getModuleSubmenuIndex(info);

                            moduleRun(new AddItemUI(menuTools, info.submenu,
                                    idx));
                        }

                        moduleRun(new AddItemUI(info.submenu, item));

                        info.nMenuItems++;
                        break;
                    }
                    break;

                case 2:
                    switch (type) {
                    case 8:
                    case 9:
                        // Session tools sit right after the shared separator at slot 0, so the
                        // n-th session tool goes to slot n. The separator is inserted only
                        // together with the first one.
                        idx = nSessionTools + 1; // + separator!

                        if (nSessionTools == 0) {
                            moduleRun(new AddItemUI(toolPanel, 0)); // + separator!
                        }

                        moduleRun(new AddItemUI(toolPanel, item, idx));

                        nSessionTools++;
                        break;

                    default:
                        // A module's first tool inserts its separator at the group start and the
                        // item just after it. Later tools are appended after the group's existing
                        // items. Example: group start 6 with one item already present gives 6 + 1
                        // + 1 = 8.
                        idx = getModuleToolIndex(info);

                        if (info.nToolbarItems == 0) {
                            moduleRun(new AddItemUI(toolPanel, idx++));
                        } else {
                            idx += info.nToolbarItems + 1;
                        }

                        moduleRun(new AddItemUI(toolPanel, item, idx));

                        info.nToolbarItems++;
                        break;
                    }
                    break;

                case 3:
                    // Context menu groups follow the same pattern as the tool bar: the module's
                    // separator goes in at the group start with its first item, and later items
                    // are appended after the group.
                    idx = getModulePopupIndex(info);

                    if (info.nPopupItems == 0) {
                        moduleRun(new AddItemUI(contextMenu,
                                info.popupSeparator, idx++));
                    } else {
                        idx += info.nPopupItems + 1;
                    }

                    r = new AddItemUI(contextMenu, item, idx);

                    moduleRun(r);

                    info.nPopupItems++;
                    break;

                case 4:
                    // Status items go in at index 0, so each new one lands left of the earlier
                    // ones.
                    moduleRun(new AddItemUI(statusItems, item, 0));
                    break;
                }
            }
        }

        Debug.lockLeave(this, "addInterfaceItem", "modules", modules);
    }

    /**
     * Remove GUI elements from the application user interface: the menus, the
     * tool bar, the context menu or the status area.<p>
     *
     * @param module the installed module which wants to modify the application
     *            interface
     * @param loc the interface location where the item is stored
     *            (1 menu, 2 tool bar, 3 context menu, 4 status area)
     * @param type item type - used for menu item and tool bar placement
     * @param item the GUI item to remove
     */
    public void removeInterfaceItem(Module module, int loc, int type, Component item)
    {
        int idx = 0;

        Debug.lockEnter(this, "removeInterfaceItem", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            // Only an item recorded by addInterfaceItem is removed. The loc and type must match
            // those used when adding, because the counters that place later groups are adjusted
            // from them.
            if (info != null && info.uiItems.remove(item)) {
                switch (loc) {
                case 1:
                    switch (type) {
                    case 1:
                    case UI_FRAMEWORK_VIEW_ITEM:
                        moduleRun(new RemoveItemUI(menuView, item));
                        break;

                    case UI_FRAMEWORK_SESSION_ITEM:
                        moduleRun(new RemoveItemUI(menuSession, item));
                        nSessionFrameworkItems--;
                        break;
                        
                    case UI_FRAMEWORK_FILE_ITEM:
                        moduleRun(new RemoveItemUI(menuFile, item));
                        break;
                        
                    case UI_FRAMEWORK_TOOLS_ITEM:
                        moduleRun(new RemoveItemUI(menuTools, item));
                        nFrameworkMenuItems--;
                        // falls through

                    case UI_FRAMEWORK_HELP_ITEM:
                        moduleRun(new RemoveItemUI(menuHelp, item));
                        break;
                    
                    case 8:
                        moduleRun(new RemoveItemUI(menuSession, item));

                        nSessionActionItems--;
                        break;

                    case 9:
                        moduleRun(new RemoveItemUI(menuSession, item));
                        break;

                    case 6:
                        moduleRun(new RemoveItemUI(fileSave, item, true));
                        break;

                    case 5:
                        moduleRun(new RemoveItemUI(fileOpen, item, true));
                        break;

                    case 4:
                        moduleRun(new RemoveItemUI(fileNew, item, true));
                        break;

                    case 7:
                        moduleRun(new RemoveItemUI(filePrint, item, true));
                        break;

                    default:
                        moduleRun(new RemoveItemUI(info.submenu, item));

                        info.nMenuItems--;

                        if (info.nMenuItems == 0) {
                            moduleRun(new RemoveItemUI(menuTools, info.submenu));
                        }
                        break;
                    }
                    break;

                case 2:
                    // The item comes off the tool bar first. The counters then decide whether the
                    // separator leading its group goes too.
                    moduleRun(new RemoveItemUI(toolPanel, item));

                    switch (type) {
                    case 8:
                    case 9:
                        nSessionTools--;

                        if (nSessionTools == 0) {
                            // The shared separator at slot 0 goes once the last session tool is
                            // removed.
                            moduleRun(new RemoveItemUI(toolPanel, 0));
                        }
                        break;

                    default:
                        info.nToolbarItems--;

                        if (info.nToolbarItems == 0) {
                            // With the module's last tool gone, its group start holds only the
                            // module's separator, which is removed there.
                            idx = getModuleToolIndex(info);

                            moduleRun(new RemoveItemUI(toolPanel, idx));
                        }
                        break;
                    }
                    break;

                case 3:
                    moduleRun(new RemoveItemUI(contextMenu, item));

                    info.nPopupItems--;

                    if (info.nPopupItems == 0) {
                        // With the module's last popup item gone, only its separator is left at
                        // the group start, and it is removed.
                        idx = getModulePopupIndex(info);

                        moduleRun(new RemoveItemUI(contextMenu, idx));
                    }
                    break;

                case 4:
                    moduleRun(new RemoveItemUI(statusItems, item));
                    break;
                }
            }
        }

        Debug.lockLeave(this, "removeInterfaceItem", "modules", modules);
    }

    /**
     * Determine if a GUI element of the module is currently installed in the
     * application user interface
     *
     * @param module GUI element's owner module
     * @param item the GUI element
     */
    public boolean isInterfaceItemVisible(Module module, Component item)
    {
        boolean visible = false;

        Debug.lockEnter(this, "isInterfaceItemVisible", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                visible = info.uiItems.contains(item);
            }
        }

        Debug.lockLeave(this, "isInterfaceItemVisible", "modules", modules);

        return visible;
    }

    /**
     * Register a hotkey run on behalf of the requesting runnable. All hotkeys
     * are associated with the caller's module.
     *
     * @param module parent module for the hot key
     * @param name hotkey name (intended for user perusal)
     * @param desc hotkey description (intended for user perusal)
     * @param run task to run when hotkey tstiggered
     * @param key awt.event.KEY_* code for the trigger
     * @param mod any additional modifiers for the trigger
     * @return unmanaged @{link HotKey} object registered thru the operating 
     *         system - this will be <code>null</code> if not available
     */
    public HotKey registerHotKey(Module module, String name, String desc,
            Runnable run, int key, int mod)
    {
        String full;

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            // The module's class name prefixes the hot key name, giving "<class name>.<name>". The
            // module must already be in the map.
            full = info.prefix + "." + name;
        }

        return registerHotKey(full, desc, run, key, mod);
    }

    /**
     * unguard'd top of registerHotKey (above)
     * @see #registerHotKey
     */
    private HotKey registerHotKey(String fullName, String desc, Runnable run,
            int key, int mod)
    {
        // Returns null where the platform has no hot keys.
        if (Platform.hasHotKeys()) {
            return hotKeyMgr.register(fullName, desc, run, key, mod);
        } else {
            return null;
        }
    }

    /**
     * Retrieve the printer job on which we will print
     */
    public PrinterJob getPrintJob()
    {
        return printJob;
    }

    /**
     * Retrieve the current page format for printing operations
     */
    public PageFormat getPageFormat()
    {
        return pageFormat;
    }

    /**
     * Determine where a module's popup items should start in the popup menu,
     * given current session and module configuration.
     *
     * @param info info for module calculating popup insertion point
     */
    private int getModulePopupIndex(ModInfo info)
    {
        int idx = 0;

        for (Iterator i = modules.values().iterator(); i.hasNext();) {
            ModInfo mi = (ModInfo) i.next();

            if (mi.loadOrder < info.loadOrder && mi.nPopupItems > 0) {
                // Each earlier-loaded module with popup items occupies its items plus the
                // separator in front of them. Modules without items take no space.
                idx += mi.nPopupItems + 1; // + separator!
            }
        }

        return idx;
    }

    /**
     * Determine which tool bar index should be targeted by module load order
     *
     * @param info module information
     *
     * @return 0-based tool index
     */
    private int getModuleToolIndex(ModInfo info)
    {
        // Tool bar order is the shared session separator, then the session tools, then one group
        // per module in load order, each group led by its own separator. Example: 2 session tools
        // fill slots 0 to 2 and an earlier module with 2 items fills 3 to 5, so this module's
        // group starts at 6.
        int idx = nSessionTools;

        if (nSessionTools > 0) {
            idx++; // + separator (added when first item added)
        }

        for (Iterator i = modules.values().iterator(); i.hasNext();) {
            ModInfo mi = (ModInfo) i.next();

            if (mi.loadOrder < info.loadOrder && mi.nToolbarItems > 0) {
                idx += mi.nToolbarItems + 1; // + separator!
            }
        }

        return idx;
    }

    /**
     * Determine which main menu index should be targeted by module name order
     *
     * @param info module information
     *
     * @return 0-based menu index
     */
    private int getModuleSubmenuIndex(ModInfo info)
    {
        // Module submenus follow the framework's own Tools items and are ordered by module name.
        // Only modules that currently have a submenu are counted.
        int idx = nFrameworkMenuItems;

        for (Iterator i = modules.values().iterator(); i.hasNext();) {
            ModInfo mi = (ModInfo) i.next();

            if (mi.nameOrder < info.nameOrder && mi.nMenuItems > 0) {
                idx++;
            }
        }

        return idx;
    }

    /** Retrieve the last-loaded module */
    private ModInfo getLastModule()
    {
        ModInfo last = null;

        for (Iterator i = modules.values().iterator(); i.hasNext();) {
            ModInfo mi = (ModInfo) i.next();

            if (last == null) {
                last = mi;
            } else if (mi.loadOrder > last.loadOrder) {
                mi = last;
            }
        }

        return last;
    }

    /**
     * We do not accept UI updates
     */
    public void updateUI()
    {
    }

    /**
     * Set the app's main frame title. (With <code>null</code> specified for the
     * title, this restores the base title).
     *
     * @param title new/base application title
     */
    public void setAppTitle(String title)
    {
        if (title == null) {
            setTitle(TitlePrefix);
        } else {
            // Example: title "Chat" shows as the prefix followed by " - Chat".
            setTitle(TitlePrefix + " - " + title);
        }
    }

    /**
     * Set the title for the module.
     *
     * @param module module presenting interface for which this called
     * @param title new module title
     */
    public void setModuleTitle(Module module, String title)
    {
        Debug.lockEnter(this, "setModuleTitle", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                info.title = title;

                moduleRun(new SetTitleUI(info.frame, info.border, info.panel, 
                        info.dialog, info.submenu, info.title, info.note));
            }
        }

        Debug.lockLeave(this, "setModuleTitle", "modules", modules);
    }

    /**
     * Set the subtitle for the module (which will show up appended to the primary title)
     *
     * @param module module presenting interface for which this called
     * @param note new module subtitle
     */
    public void setModuleDisplayAnnotation(Module module, String note)
    {
        Debug.lockEnter(this, "setModuleDisplayAnnotation", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(module);

            if (info != null) {
                info.note = note;

                moduleRun(new SetAnnotationUI(info.frame, info.border, info.panel,
                        info.dialog, info.title, info.note));
            }
        }

        Debug.lockLeave(this, "setModuleDisplayAnnotation", "modules", modules);
    }

    /**
     * Determine if the specified module is visible in the current layout
     *
     * @param mod module to query
     */
    public boolean isModuleVisible(Module mod)
    {
        boolean visible = false;

        // Type 1 is never visible and type 3 always is. Types 2, 4, 5 and 6 report the last state
        // set through setModuleVisible, and any other type reports false.
        switch (mod.getModuleType()) {
        case 1:
            visible = false;
            break;

        case 3:
            visible = true;
            break;

        case 2:
        case 4:
        case 5:
        case 6:  
            Debug.lockEnter(this, "isModuleVisible",
                    "modules", modules);

            synchronized (modules) {
                ModInfo info = getModInfo(mod);

                visible = info.visible;
            }

            Debug.lockLeave(this, "isModuleVisible",
                    "modules", modules);

            break;
        }

        return visible;
    }

    /**
     * Request that the component be shown/hidden.
     *
     * @param mod     module for which to show component
     * @param visible visible flag for the frame
     */
    public void setModuleVisible(Module mod, boolean visible)
    {
        Debug.lockEnter(this, "setModuleVisible",
                "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(mod);

            if (info != null) {
                // The component to show is the frame, else the dialog, else the bare module
                // component. A request matching the current state does nothing.
                Component comp = info.frame;

                if (comp == null) {
                    comp = info.dialog;
                }

                if (comp == null) {
                    comp = info.component;
                }

                if (comp == null || info.visible == visible) {
                    Debug.lockLeave(this, "setModuleVisible",
                            "modules", modules);

                    return;
                }

                info.visible = visible;

                moduleRun(new ShowModuleUI(comp, mod.getModuleType(), visible));
            }
        }

        Debug.lockLeave(this, "setModuleVisible",
                "modules", modules);
    }

    /**
     * Default implementation for {@link #requestSize(Module,boolean,Dimension,
     * boolean,ModularAppSizeNegotiator)}.
     */
    public void requestSize(Module mod, boolean dft, Dimension size,
            boolean keepInFront)
    {
        requestSize(mod, dft, size, keepInFront, null);
    }

    /**
     * Call this to change the module's size request. The new size is offered
     * to the provided {@link ModularAppSizeNegotiator} if it has to be
     * trimmed to fit the desktop. Only transient modules can be resized.
     *
     * @param mod  module which wants to resize the main module window
     * @param dft  if set, the module's default size is restored and the
     *             <code>size</code> parameter is ignored
     * @param size requested new size
     * @param keepInFront hint that the resized component is to be brought to
     *              the front
     * @param negotiator a size negotiator for this request
     */
    public void requestSize(Module mod, boolean dft, Dimension size,
            boolean keepInFront, ModularAppSizeNegotiator negotiator)
    {
        Rectangle resize = null;
        JInternalFrame frm = null;
        int layer = JLayeredPane.DEFAULT_LAYER;

        // Only transient modules can be resized. Requests for other modules are ignored.
        if (!mod.isTransient()) {
            return;
        }

        Debug.lockEnter(this, "requestSize", "modules", modules);

        synchronized (modules) {
            ModInfo info = getModInfo(mod);

            if (info != null) {
                if (dft) {
                    // Restoring uses the bounds saved before the first request and then clears
                    // them, so a second restore does nothing.
                    if (info.dftBounds != null) {
                        frm = info.frame;

                        resize = info.dftBounds;

                        layer = JLayeredPane.DEFAULT_LAYER; // overlap default

                        info.dftBounds = null;
                    }
                } else {
                    // Only the first request saves the bounds to return to, so any number of
                    // requests restores to the original.
                    if (info.dftBounds == null) {
                        info.dftBounds = info.frame.getBounds();
                    }

                    info.sizeNegotiator = negotiator;

                    info.reqSize = new Dimension(size);

                    layoutMgr.getLayoutRegion();

                    Point location = info.frame.getLocation();

                    resize =
                            new Rectangle(location,
                                    getTrimmedSize(info, size));

                    // A resized frame moves one layer above the default so it overlaps the
                    // laid-out frames. Restoring puts it back on the default layer.
                    layer = JLayeredPane.DEFAULT_LAYER.intValue() + 1;

                    frm = info.frame;
                }
            }
        }

        Debug.lockLeave(this, "requestSize", "modules", modules);

        // The resize itself runs on the Swing thread, after the lock is released.
        if (resize != null && frm != null) {
            moduleRun(new ResizeUI(frm, resize, layer));
        }
    }

    /**
     * Toggle the non-linear state for the entire application
     *
     * @param nLinear new non-linear state for app
     */
    public void setNonLinear(boolean nLinear)
    {
        // Stored before propagating, so modules calling isNonLinear during the loop already see
        // the new value.
        nonlinear = nLinear;

        Debug.lockEnter(this, "setNonLinear", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo info = (ModInfo) i.next();

                info.module.setNonLinear(nonlinear);
            }
        }

        Debug.lockLeave(this, "setNonLinear", "modules", modules);
    }

    /**
     * Report the non-linear state of the application
     */
    public boolean isNonLinear()
    {
        return nonlinear;
    }

    /**
     * Reset all of the active modules
     */
    public void reset()
    {
        Debug.lockEnter(this, "reset", "modules", modules);

        synchronized (modules) {
            for (Iterator i = modules.values().iterator(); i.hasNext();) {
                ModInfo info = (ModInfo) i.next();

                info.module.reset();
            }
        }

        Debug.lockLeave(this, "reset", "modules", modules);
    }

    /**
     * Queue the specified runnable on the UI thread. All Swing
     * updates must run in this context.
     *
     * @param action action block to run on Swing thread
     */
    private void moduleRun(java.lang.Runnable action)
    {
        try {
            Debug.swingInvokeLater(action);
        } catch (Exception ex) {
            Debug.exception(this, "moduleRun", ex, true);
        }
    }

    /**
     * Display the participant context menu for the context component,
     * based on the mouse event which triggered the context menu request.
     *
     * @param c context component on which the event occured (an absolute location 
     *        is not known)
     * @param e mouse event which triggered the context request
     */
    public void showContextMenu(Component c, MouseEvent e)
    {
        int nVisible = 0;
        int nComponents = contextMenu.getComponentCount();
        // Starting as if a separator had just been seen hides a separator at the top. After that,
        // a separator is shown only when a visible item precedes it, so runs of separators
        // collapse to one.
        boolean haveSeparator = true;

        if (nComponents == 0) {
            return;
        }

        // check for any visible non separator components - if we have
        // seperators in a row don't show them
        for (int i = 0; i < nComponents; i++) {
            Component child = contextMenu.getComponent(i);

            if (child instanceof JPopupMenu.Separator) {
                child.setVisible(!haveSeparator);

                haveSeparator = true;
            } else if (child.isVisible()) {
                haveSeparator = false;

                nVisible++;
            }
        }

        // Nothing is shown when only separators or hidden items remain.
        if (nVisible > 0) {
            Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

            Dimension size = contextMenu.getPreferredSize();

            Point p = c.getLocationOnScreen();

            int x = e.getX();

            int y = e.getY();

            // Flips the menu left or up when it would run past the screen. Example: screen 1280
            // wide, component at x 1100, click at 100, menu 150 wide. 1350 overflows, so the menu
            // opens at x -50, left of the pointer.
            if (p.x + x + size.width > scr.width) {
                x -= size.width;
            }

            if (p.y + y + size.height > scr.height) {
                y -= size.height;
            }

            contextMenu.show(c, x, y);
        }
    }

    /** Handle the configure HTTP proxy menu */
    void toolsProxy_actionPerformed(ActionEvent e)
    {
        String url = props.getProperty(PROXY_PROP);

        URLString proxy = null;

        if (url != null) {
            try {
                // An unreadable saved proxy is dropped, and the dialog opens empty.
                proxy = new URLString(url);
            } catch (MalformedURLException ex) {
                // too bad, we may be inheriting a bogus setting
            }
        }

        proxy =
                ProxyDialog.showProxyDialog(this, "Configure proxy", proxy, true);

        // A null result removes the override. Either way the choice is applied immediately.
        if (proxy == null) {
            props.remove(PROXY_PROP);
        } else {
            props.put(PROXY_PROP, proxy.toString());
        }

        ProxyDialog.applyProxy(proxy);
    }

    /**
     * Report the frame bounds, using the on-screen location where the
     * platform misreports it.
     */
    public Rectangle getBounds()
    {
        // The flag is fixed when the class loads. When it is set, the location part of the bounds
        // is replaced by getLocationOnScreen.
        if (!MAC_GET_LOC_BUG) {
            return super.getBounds();
        }

        Rectangle bounds = null;

        // never recurse more than one deep
        Debug.lockEnter(this, "getBounds", "VClass Recursion Lock",
                semaphore);

        synchronized (semaphore) {
            // A call made while another is in progress throws rather than recursing. getLocation
            // catches that and falls back to the plain location.
            if (inGetBounds) {
                throw new RuntimeException("Recursive invocation of getBounds.");
            } else {
                try {
                    inGetBounds = true;

                    bounds = super.getBounds();

                    // If the screen location cannot be read, the plain bounds are returned.
                    try {
                        Point screenLoc = getLocationOnScreen();

                        Rectangle r = new Rectangle(bounds);

                        r.setLocation(screenLoc);

                        bounds = r;
                    }

                    catch (Throwable e) {
                        // keep the plain bounds
                    }
                } finally {
                    inGetBounds = false;
                }
            }
        }

        Debug.lockLeave(this, "getBounds", "VClass Recursion Lock",
                semaphore);

        return bounds;
    }

    /**
     * Another very special case of the nefarious getLoc bug
     */
    public Point getLocation()
    {
        if (!MAC_GET_LOC_BUG) {
            return super.getLocation();
        }

        try {
            return getBounds().getLocation();
        } catch (Throwable ex) {
            return super.getLocation();
        }
    }

    /**
     * Parse the command line and start the application.
     *
     * @param args command line arguments
     * @param branding branding specific strings
     */
    public static void launch(String[] args, I18n branding)
    {
        I18n i18n = new I18n(new Object()
        {
        });

        String trying = null;

        String session = null;

        ArrayList modules = new ArrayList();

        ArrayList argList = new ArrayList();

        URL extraURL = null;
        VClass vClass = null;

        try {
            System.setSecurityManager(null);
        } catch (Throwable ex) {
            // we could be sandboxed
        }

        // Set tool tip options based on platform capabilities
        ToolTipManager ttMgr = ToolTipManager.sharedInstance();

        if (Platform.getOS() == 201) {
            // Boolean.getBoolean reads a system property and is true only for "true", so these
            // switches default to off.
            boolean noTips = Boolean.getBoolean("vclass.disableTips");

            ttMgr.setEnabled(!noTips);

            // lightweight tips are off unless explicitly allowed
            boolean allowLWTips = Boolean.getBoolean("vclass.allowLightTips");

            if (!allowLWTips) {
                ttMgr.setLightWeightPopupEnabled(false);
            }

        } else if (Platform.getOS() == 202) {
            // before Java 1.4, tooltips are off unless explicitly allowed

            if (!Platform.checkJavaVersion("1.4+")) {
                boolean allowTips = Boolean.getBoolean("vclass.allowTips");

                ttMgr.setEnabled(allowTips);

                if (allowTips) {
                    ttMgr.setReshowDelay(0);
                }

                new MacWindowFix();
            }

        } else {
            // tool tips need Java 1.3.1 or later

            boolean enableToolTips = Platform.checkJavaVersion("1.3.1+");

            ttMgr.setEnabled(enableToolTips);
        }

        // ensure all exceptions on the Swing thread (dialogs) show
        // up in the debug output

        System.getProperties().put("sun.awt.exception.handler",
                "com.dormelio.util.DebugSwing");

        Debug.setShowThreadMask((byte) 31);

        try {
            // Platform specific default L & F

            String defaultName =
                    System.getProperty("com.dormelio.vclass.laf",
                            System.getProperty("swing.defaultlaf", "java"));

            // com.dormelio.vclass.laf overrides swing.defaultlaf. "system" or "native" pick the
            // platform look and feel, and "java" or "metal" pick the cross-platform one. "default"
            // keeps the current one, and anything else is taken as a class name.
            if (defaultName.equalsIgnoreCase("system")
                    || defaultName.equalsIgnoreCase("native")) {
                defaultName = UIManager.getSystemLookAndFeelClassName();
            } else if (defaultName.equalsIgnoreCase("java")
                    || defaultName.equalsIgnoreCase("metal")) {
                defaultName = UIManager.getCrossPlatformLookAndFeelClassName();
            }

            if (!defaultName.equalsIgnoreCase("default")) {
                LookAndFeel currentLAF = UIManager.getLookAndFeel();

                String currentName = "???";

                if (currentLAF != null) {
                    currentName = currentLAF.getClass().getName();
                }

                // The look and feel is set only when it differs from the one installed.
                if (!currentName.equals(defaultName)) {
                    try {
                        UIManager.setLookAndFeel(defaultName);
                    } catch (Throwable t) {
                        Debug.exception(VClass.class, "main", t, true,
                                " Changing L&F to " + defaultName + ", was "
                                        + currentName);
                    }
                }
            }
        } catch (Throwable t) {
            Debug.exception(VClass.class,
                    "main", t, true, "while processing Look & Feel");
        }

        LookAndFeel laf = UIManager.getLookAndFeel();

        if (laf instanceof MetalLookAndFeel) {
            MetalLookAndFeel metal = (MetalLookAndFeel) laf;

            // A Metal theme takes effect only when the look and feel is set again, hence the
            // second setLookAndFeel.
            MetalLookAndFeel.setCurrentTheme(theme);

            try {
                UIManager.setLookAndFeel(metal);
            } catch (Throwable t) {
                Debug.exception(VClass.class, "main", t, true,
                        " Changing Theme");
            }
        }

        // Create or default module list if needed
        modules.add(new LoadInfo("Online", false, MOD_TYPE_SESSION));

        // The session entry must stay at index 0, because the session argument replaces index 0.
        // The participant entry follows it.
        modules.add(new LoadInfo("Participant", false,
                MOD_TYPE_PARTICIPANT));

        try {
            String modList = branding.getString("VClass.defaultModules");

            StringTokenizer parser = new StringTokenizer(modList, ",");

            while (parser.hasMoreTokens()) {
                String token = parser.nextToken().trim();

                boolean isTransient = false;

                // A leading "+" marks a persistent module and "-" a transient one. Without a sign
                // the module is persistent.
                if (token.startsWith("+")) {
                    isTransient = false;

                    token = token.substring(1);
                } else if (token.startsWith("-")) {
                    isTransient = true;

                    token = token.substring(1);
                }

                modules.add(new LoadInfo(token, isTransient,
                        MOD_TYPE_NORMAL));
            }
        } catch (Exception ex) {
            // in case of configuration error

            modules.add(new LoadInfo("Hand", true, MOD_TYPE_NORMAL));

            // If the branding list cannot be read, this fixed list is used instead.
            modules.add(new LoadInfo("Audio", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("DirectMsg", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("Whiteboard", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("Chair", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("Recorder", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("StartTime", false, MOD_TYPE_NORMAL));

            modules.add(new LoadInfo("Polling", false, MOD_TYPE_NORMAL));
        }

        VClassSplash splash = new VClassSplash(branding);

        splash.show();

        launching :
            {
                try {
                    extraURL = new URL(branding.getString("VClass.ExTRA_URL"));
                } catch (Exception e) {
                    Debug.exception(null, "main", e, false);
                }

                try {
                    for (int i = 0; i < args.length; i++) {
                        // Each option takes its value from the next argument via ++i. A missing
                        // value throws ArrayIndexOutOfBoundsException, reported as a missing
                        // argument, and trying names the option in either error message.
                        if (args[i].equals(i18n.getString("VClass.traceArg"))) {
                            trying = i18n.getString("VClass.tryingTraceFlag");

                            i++;

                            DebugFlag flg =
                                    Debug.getDebugFlag(args[i]);

                            flg.setEnabled(true);
                        } else if (args[i].equals(i18n.getString("VClass.logArg"))) {
                            trying = i18n.getString("VClass.tryingLogFile");

                            FileOutputStream logStream =
                                    new FileOutputStream(args[++i]);

                            PrintStream print = new PrintStream(logStream);

                            Debug.setLogStream(print);
                        } else if (args[i].equals(i18n.getString("VClass.loadArg"))) {
                            trying = i18n.getString("VClass.tryingModuleName");

                            StringTokenizer parser =
                                    new StringTokenizer(args[++i], ",");

                            while (parser.hasMoreTokens()) {
                                String mod = parser.nextToken();

                                // Modules added on the command line are transient, and a name
                                // already in the list is not added twice.
                                boolean dup = false;

                                for (Iterator m = modules.iterator(); m.hasNext();) {
                                    LoadInfo li = (LoadInfo) m.next();

                                    if (li.name.equals(mod)) {
                                        dup = true;

                                        break;
                                    }
                                }

                                if (!dup) {
                                    modules.add(new LoadInfo(mod, true,
                                            MOD_TYPE_NORMAL));
                                }
                            }
                        } else if (args[i].equals(i18n.getString("VClass.unloadArg"))) {
                            trying = i18n.getString("VClass.tryingModuleName");

                            StringTokenizer parser =
                                    new StringTokenizer(args[++i], ",");

                            while (parser.hasMoreTokens()) {
                                String mod = parser.nextToken();

                                // Only the first entry with that name is removed.
                                for (Iterator m = modules.iterator(); m.hasNext();) {
                                    LoadInfo li = (LoadInfo) m.next();

                                    if (li.name.equals(mod)) {
                                        m.remove();

                                        break;
                                    }
                                }
                            }
                        } else if (args[i].equals(i18n.getString("VClass.sessionArg"))) {
                            trying = i18n.getString("VClass.tryingSessionName");

                            modules.set(0,
                                    new LoadInfo(args[++i], false,
                                            MOD_TYPE_SESSION));
                        } else if (args[i].equals(i18n.getString("VClass.extraOffArg"))) {
                            extraURL = null;
                        } else if (args[i].equals(i18n.getString("VClass.extraURLArg"))) {
                            trying = i18n.getString("VClass.tryingExtraURL");

                            extraURL = new URL(args[++i]);
                        } else if (args[i].equals(i18n.getString("VClass.statusURLArg"))) {
                            trying = i18n.getString("VClass.tryingStatusURL");

                            new StatusNotifier(new URL(args[++i])).start();
                        } else {
                            // Anything not matched here is passed to the VClass constructor for
                            // the modules to claim.
                            argList.add(args[i]);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // parse was illegal

                    JOptionPane.showMessageDialog(null,
                            i18n.getString("VClass.missingArgument",
                                    trying),
                            i18n.getString("VClass.badArgTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    // Leaving the block skips creating the application.
                    break launching;
                } catch (Exception ex) {
                    // they gave us something shruged

                    JOptionPane.showMessageDialog(null,
                            i18n.getString("VClass.invalidArgument",
                                    trying),
                            i18n.getString("VClass.badArgTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    break launching;
                }

                ExTRA.init(extraURL, branding.getString("VClass.name"));

                ExTRA.setMessageResource(branding.getString("VClass.ExTRAmessage"));

                ExTRA.setIcon(branding.getIcon("VClass.appIcon"));

                StringBuffer cmdLine = new StringBuffer();

                // The raw command line, one argument per line, goes into the "args" field.
                for (int i = 0; i < args.length; i++) {
                    cmdLine.append(args[i]);

                    cmdLine.append("\n");
                }

                ExTRA.setField("args", cmdLine.toString());
                
				if (System.currentTimeMillis() <= 1) {
				    // System clock is set before epoch!
				
				    Date today = new java.util.Date();
				
				    Debug.message(VClass.class, "launch",
				            "System clock is invalid: "
				            + System.currentTimeMillis() + " "
				            + today);
				
				    String[] options = { i18n.getString("VClass.badClockExit"),
				            i18n.getString("VClass.badClockContinue") };
				
				    // The dialog defaults to the continue option.
				    int which =
				            JOptionPane.showOptionDialog(null,
				                    i18n.getString("VClass.badClockMsg", today),
				                    i18n.getString("VClass.badClockTitle"),
				                    JOptionPane.DEFAULT_OPTION,
				                    JOptionPane.WARNING_MESSAGE,
				                    null,
				                    options,
				                    options[1]);
				
				    if (which == 0) {
				        System.exit(0);
				
				        break launching;
				    }
				
				    Debug.message(VClass.class, "launch",
				            "Running with clock: "
				            + System.currentTimeMillis() + " "
				            + today);
				
				    if (System.currentTimeMillis() <= 1) {
				        Debug.message(VClass.class, "launch",
				                "***** Clock setting still invalid *****");
				    }
				}

                vClass = new VClass(splash, modules, argList,branding);
                vClass.show();
                Platform.setApplication(vClass);
                Platform.applicationInit();
                vClass.start();
            }
    }
}
