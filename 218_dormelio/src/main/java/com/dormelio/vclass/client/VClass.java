package com.dormelio.vclass.client;

import com.dormelio.browser.BrowserPane;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.extra.ExTRA;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.imps.module.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.module.BrandingAPI;
import com.dormelio.groupware.imps.module.DockingAPI;
import com.dormelio.groupware.imps.module.LayoutAPI;
import com.dormelio.groupware.module.AppFrameProvider;
import com.dormelio.groupware.module.ClientProvider;
import com.dormelio.groupware.module.ContextMenuListener;
import com.dormelio.groupware.module.ModularAppProvider;
import com.dormelio.groupware.module.ModuleUIStatusEvent;
import com.dormelio.groupware.module.ParticipantInfoManager;
import com.dormelio.groupware.module.StartupFailedException;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.groupware.module.messaging.MessageRouterGuiceBindings;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.CSortedMenu;
import com.dormelio.gui.component.DebugDialog;
import com.dormelio.gui.component.MarqueeScroller;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.NotificationWindow;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformApp;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.TuningParam;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.dormelio.vclass.VClassFlags;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TooManyListenersException;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The online classroom client application.  This application uses the Imps
 * framework to contain the modules that perform the various functions needed
 * for the online classroom.  The default module list is taken from the
 * branding strings and may be adjusted from the command line.<P>
 *
 * Branded editions are supported through an I18n branding table, which
 * supplies titles, icons, URLs and other edition specific values.
 *
 * @see Imps
 */
public class VClass extends AbstractModularApp implements PlatformApp
{
    /** The default preference file name */
    private static final String DEFAULT_PREF_NAME = "Dormelio Live.properties";

    /** Old preference file name */
    private static final String OLD_DEFAULT_PREF_NAME = ".vclass.props";

    /** The preference directory name */
    private static final String PREF_DIR_NAME = "Dormelio";

    /** The preferences key that will contain the application window bounds */
    static final String APP_BOUNDS_PROP = "vclass.bounds";

    /** The preferences key for the corner where the aux controller will pop up */
    private static final String AUX_CORNER_PROP = "vclass.auxControllerCorner";

    /** The preferences key name for the toolbar orientation */
    public final static String APP_TOOL_ORIENTATION = "vclass.toolbarOrientation";
    
    /**
     * Version of the last run, written on every save and read with default "0.0".
     */
    private static final String LAST_VERSION_PROP = "vclass.lastVersion";
    
    /**
     * Highest version ever run. The license is offered only when the running version is newer.
     */
    private static final String MAX_VERSION_PROP = "vclass.maxVersion";   

    private static final String OLD_LAYOUT_PREF = "vclass.layout";
    /**
     * Always written on save. The old key below is read only when this one is absent.
     */
    private static final String LAYOUT_PREF = "vclass.layoutName";
    private static final String NOTIF_LOCATION_PREF = "vclass.notifLocation";

    /**
     * Edition option keys with this prefix overwrite loaded preferences once the prefix is
     * stripped.
     */
    private static final String PREF_OVERRIDE_PREFIX = "preferences.";
    
    /**
     * Edition option keys with this prefix supply values only for preferences still unset.
     */
    private static final String PREF_DEFAULT_PREFIX = "defaults.";    

    private static final String SPLASH_PREFIX = "splash.";

    private static final String ABOUT_PREFIX = "about.";

    /** The singleton instance. */
    private static VClass instance = null;

    /** The theme in place for all controls. */
    private static PlatformTheme theme = null;

    /** Prefix for the application title */
    private static String titlePrefix = null;
    
    /**
     * Static, set only at the end of the license step in showLicenseDialog. Until then doQuit
     * exits the process immediately with status 1.
     */
    private static boolean licenseAccepted = false;

    /** Arguments on the command line that we couldn't match to modules. */
    private ArrayList argList = new ArrayList();

    /** Branding strings */
    private I18n branding = null;

    /** The I18n instance for this object */
    private I18n i18n = I18n.create(this);

    /** The URL to send ExTRA events to */
    private URL extraURL = null;

    /**
     * The cross-application module for the framework to stash UI elements that
     * are not from other modules.
     */
    private FrameworkModule frameworkModule;

    /** the layout manager. */
    private LayoutControllerManager layoutManager =
        new LayoutControllerManager(this);

    /** App icon */
    private ImageIcon appIcon;

    /** System icon */
    private ImageIcon sysIcon;

    /** Current number of module action items in the session menu */
    private int nSessionActionItems = 0;

    /** Current number of framework items in the session menu */
    private int nSessionFrameworkItems = 0;

    /** The startup window */
    private VClassSplash splash = null;

    /** Number of startup actions to perform for the splash screen. */
    private int nStartupActions;

    /** Number of the current startup action. */
    private int startupAction = 0;

    /** Our hotkey manager */
    HotKeyMgr hotKeyMgr = new HotKeyMgr();

    /** The thread dump hotkey */
    private ManagedHotKey dumpHotKey = null;

    /**
     * Version manager used to access build and version information for the
     * different modules.
     */
    private VersionManager versionMgr = VersionManager.getInstance();

    /** about dialog. */
    private VClassAbout aboutBox = null;

    /** Properties window. */
    private PreferencesDialog preferencesWindow = null;
    
    /** The notification window */
    private NotificationWindow notificationWindow;

    /**
     * Keyed by name. Being a TreeMap, getNotifications returns entries in name order.
     */
    private TreeMap<String, Notification> notifications =
        new TreeMap<String, Notification>();

    /**
     * Volatile because getCurrentState reads it without a lock from whichever thread reports an
     * exception. Writes happen under synchronized(this) in doQuit.
     */
    private volatile boolean quitting = false;

    // UI elements.
    /** The main application frame. */
    private MainFrame mainFrame;

    /** The main menubar panel. */
    private MainMenuBar mainMenuBar;

    /** The toolbar panel. */
    private VClassToolPanel toolBar;

    /** The status bar panel. */
    private StatusBar statusBar;

    /** playback controller pane */
    private JPanel playbackControllerPane;

    /** The context menu for the online classroom. */
    private ContextMenu contextMenu = new ContextMenu();

    /**
     * If not null, this is the name of the layout from the -layout command line
     * argument.  This setting overrides any stored settings for the selected
     * layout.
     */
    public String forcedLayoutName = null;

    /** Don't write preferences */
    private boolean nonPersistent = false;

    /** The auxiliary content controller */
    private AuxiliaryController auxcon;

    /** IMPS API for auxiliary controllers */
    private AuxiliaryAPI auxapi;

    /** The current state of the auxiliary controller. */
    private int auxconState = 12;

    /** saved frame state. */
    private int mainFrameState = 0;

    /** if non-null saved layout. */
    private String savedLayout = null;

    /** The listener for focus changes. */
    private PropertyChangeListener focusChangeListener = null;

    /** parent Guice injector. */
    private final Injector parentInjector;

    /** Guice bindings for VClass client module. */
    private VClassClientGuiceBindings vclassGuiceBindings =
        new VClassClientGuiceBindings();

    /** The client provider. */
    private ClientProvider clientProvider = new ClientProvider(null);

    /** The app frame provider. */
    private AppFrameProvider appFrameProvider = new AppFrameProvider(null);

    /** The modular app provider. */
    private ModularAppProvider modularAppProvider = new ModularAppProvider();

    /** Debug log */
    private com.dormelio.util.log.Logger log;

    /**
     * Launch the conferencing application.  This is typically called from the
     * main of a wrapper class.
     *
     * @param args String[] command line arguments
     * @param branding supplies branding info for this edition
     */
    static void launch(final String[] args, final I18n branding)
    {
        // Same as the three-argument form with no extra options.
        launch(args, branding, (Map)null);
    }

    /**
     * Launch the conferencing application.  This is typically called from the
     * main of a wrapper class.
     *
     * @param args String[] command line arguments
     * @param branding supplies branding info for this edition
     * @param options additional VClass options
     */
    static synchronized void launch(final String[] args,
                                    final I18n branding,
                                    final Map options)
    {
        // Only one instance may exist per process. A second launch throws, and the method is
        // synchronized so the check cannot race.
        if (instance != null) {
            throw new IllegalStateException("VClass singleton already exists");
        }
        
        VClass vClass = new VClass(args, branding, options);
        vClass.launch();
    }

    /**
     * Tests the JVM and exits with a notice if the level does not meet the
     * requirement.
     */
    private void checkJvm()
    {
        // Runs before any window exists, so the message dialog has no parent. Failing the check
        // ends the process with status -1.
        String requiredVersion =
            i18n.getString(StringsProperties.VCLASS_REQUIRED_JAVA_VERSION);
        if (!Platform.checkJavaVersion(requiredVersion)) {
            JOptionPane.showMessageDialog(null,
                i18n.getString(StringsProperties.VCLASS_JAVA_VERSION_ERROR,
                               requiredVersion,
                               System.getProperty("java.version", "???"),
                               Platform.getJavaInfo()),
                i18n.getString(StringsProperties.VCLASS_JAVA_VERSION_ERROR_TITLE),
                JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
    }

    /**
     * Retrieves the singleton instance.
     */
    public static VClass getInstance()
    {
        return instance;
    }

    /**
     * Constructs a new VClass conferencing object, and configures application
     * structure.
     *
     * @param args String[] arguments from the main()
     * @param branding supplies branding information for this edition
     * @param options additional VClass options
     */
    private VClass(final String[] args, final I18n branding, final Map options)
    {
        // The superclass must be built first. checkJvm then runs before anything else is set up
        // and may exit the process.
        super(options);
        
        checkJvm();
        // The providers are handed to the bindings before the injector is created. Their contents
        // are filled in later: the app frame in prepareMainFrame, the client after the session
        // module loads.
        vclassGuiceBindings.setClientProvider(clientProvider);
        vclassGuiceBindings.setAppFrameProvider(appFrameProvider);
        vclassGuiceBindings.setModularAppProvider(modularAppProvider);
        modularAppProvider.setModularApp(this);
        // This injector is the parent of every per-module child injector created in
        // instantiateModule.
        parentInjector = Guice.createInjector(getMasterBindings());
        // Logging through log is only possible from here on. checkJvm uses only i18n.
        log = parentInjector.getInstance(Logger.class);

        // The singleton is published before the constructor finishes, so getInstance can return a
        // partly built object to code triggered from here on.
        instance = this;
        this.branding = branding;

        versionMgr.registerComponent(this);

        // Make sure we don't have a security manager installed.
        try {
            // A SecurityException from a manager that refuses removal is swallowed, and startup
            // continues with it in place.
            System.setSecurityManager(null);
        } catch (Throwable t) {}

        // titlePrefix is static and read from branding only the first time.
        if (titlePrefix == null) {
            titlePrefix = branding.getStringLegacy("VClass.titlePrefix");
        }

        appIcon = branding.getIcon("VClass.appIcon");
        sysIcon = branding.getIcon("VClass.sysIcon");

        TimerResolution.compute();

        // If the user.timezone property names a different zone than the
        // default time zone, switch the default to it.
        Date now = new Date();
        String zoneid = System.getProperty("user.timezone");
        TimeZone dftZone = TimeZone.getDefault();
        boolean dftDST = dftZone.inDaylightTime(now);
        // A blank or unset user.timezone leaves the default zone alone. The log line below always
        // reports the zone in effect, with its daylight state at startup.
        if (zoneid != null && !zoneid.trim().equals("")) {
            TimeZone propZone = TimeZone.getTimeZone(zoneid);
            boolean propDST = propZone.inDaylightTime(now);
            if (!TimeZone.getDefault().equals(TimeZone.getTimeZone(zoneid))) {
                log.error(this, "<init>",
                          "Wrong time zone! Changing from " +
                          dftZone.getDisplayName(dftDST, TimeZone.SHORT) +
                          " to " + propZone.getDisplayName(propDST,TimeZone.SHORT));
                TimeZone.setDefault(propZone);
                dftZone = propZone;
                dftDST = propDST;
            }
        }
        log.message("TimeZone = " +
                    dftZone.getDisplayName(dftDST,
                                           TimeZone.SHORT));

        log.setShowThreadMask((byte)0x1f);

        // Install the Swing look and feel, if specified.
        String lafName = System.getProperty("com.dormelio.elive.laf");
        // The look and feel is installed here, before the splash or any other component is
        // created.
        initializeSwingLAF(lafName);

        try
        {
            // A missing or malformed URL is logged and extraURL stays null.
            extraURL = new URL(branding.getStringLegacy("VClass.ExTRA_URL"));
        }
        catch (Exception e)
        {
            log.exception(null, "launch", e, false);
        }

        ExTRA.setPropertySaveFile(
            new File(getPreferencesDir(),
                     Platform.cleanFilename("ExTRA.properties", true)));
        ExTRA.init(this, extraURL, branding.getStringLegacy("VClass.name"));
        ExTRA.addHeirarchy("com.dormelio");
        ExTRA.addIgnored("com.dormelio.groupware.module.contentcapture.SwingCaptureFrame.paint");
        ExTRA.setMessageResource(branding.getStringLegacy("VClass.ExTRAmessage"));
        ExTRA.setIcon(sysIcon);
        String appVer = versionMgr.getProductName() + " " + versionMgr.getProductVer();
        ExTRA.setApplication(appVer, appVer);
        // Each argument is followed by a newline. Example: {"-a", "b"} becomes "-a\nb\n".
        StringBuffer cmdLine = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            cmdLine.append(args[i]);
            cmdLine.append("\n");
        }
        ExTRA.setField("args", cmdLine.toString());
        ExTRA.setField("jre", Platform.getJavaInfo());
        ExTRA.setField("os", Platform.getOSName() + " " +
                       Platform.getVersionString() + " " +
                       Platform.getArchName());

        // Add the corrupt java cache error handler.
        BadCacheExceptionFilter badCacheFilter =
                new BadCacheExceptionFilter(this, titlePrefix);
        // The info URL is optional. Any failure reading it, or a blank value, leaves the filter
        // without one.
        try {
            String infoURL =
                branding.getStringLegacy("VClass.clearJavaCacheInfoURL");
            if (infoURL != null && infoURL.trim().length() > 0) {
                badCacheFilter.setInfoURL(infoURL);
            }
        } catch (Throwable t) {
        }
        ExTRASupport.addExceptionFilter(badCacheFilter);

        // The load list is built from branding, then edited by command-line arguments, then
        // stored. launch reads it back through getModuleLoadList.
        ArrayList<LoadInfo> loadList = initializeModuleList();
        processArgs(args, loadList);
        setModuleLoadList(loadList);

        // Runs before the main frame exists, so mainFrame is still null when used as the dialog
        // parent.
        checkSystemClock();

        // Provide a BrandingAPI service as an IMPS module that every other
        // module can depend on.
        BrandingAPI imps = new BrandingIMPS();
        // Registered at the end of the constructor, so it is available to every module loaded in
        // launch.
        Imps.provideAPI(BrandingAPI.class, imps);
    }

    /**
     * Gets the master guice bindings for the application.
     *
     * @return the module bindings.
     */
    private Module[] getMasterBindings()
    {
        Module[] bindings =
        {
            new MessageRouterGuiceBindings(),
            vclassGuiceBindings
        };

        return bindings;
    }
    
    /**
    * Try to find and return the Swing L&F with the name specified.
    */
    private String findSwingLAF(String name)
    {
        // Matches installed look-and-feel display names, ignoring case. Returns the class name or
        // null.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getName().equalsIgnoreCase(name)) {
                return info.getClassName();
            }
        }
        return null;
    }

    /**
     * Attempt to initialize the preferred Java look and feel.  This method must
     * be called before any GUI components are created.<P>
     *
     * @param lafName the desired L&F
     */
    private void initializeSwingLAF(String lafName)
    {
        // No property given means "default", which is resolved per platform below.
        if (lafName == null) {
            lafName = "default";
        }

        try {
            if (lafName.equalsIgnoreCase("default")) {
                // Platform codes 1 and 2 resolve "default" to the native look and feel; every
                // other code uses metal.
                switch (Platform.getPlatform()) {
                    case 1:
                        lafName = "native";
                        break;
                    case 2:
                        lafName = "native";
                        break;
                    default:
                        lafName = "metal";
                }
            }

            // Name resolution: "system" and "native" use the system look and feel, "java" and
            // "metal" the cross-platform one. A name containing '.' is taken as a class name; any
            // other name is looked up by display name. Examples: "com.example.MyLaf" is used
            // directly, "Nimbus" is looked up. An unknown name is logged and leaves lafClass null,
            // so the current look and feel stays.
            String lafClass = null;

            // Short names that could be a class name
            if (!lafName.equalsIgnoreCase("system") &&
                !lafName.equalsIgnoreCase("native")) {
                if (!lafName.equalsIgnoreCase("java") &&
                    !lafName.equalsIgnoreCase("metal")) {
                    if (!lafName.equalsIgnoreCase("default")) {
                        // Seems like what's left is a class path of some kind
                        if (lafName.indexOf('.') >= 0) {
                            lafClass = lafName;
                        } else {
                            // Looks like a name, maybe a built-in?
                            lafClass = findSwingLAF(lafName);
                            if (lafClass == null) {
                                StringBuilder list = new StringBuilder();
                                for (UIManager.LookAndFeelInfo info :
                                        UIManager.getInstalledLookAndFeels()) {
                                    if (list.length() > 0) {
                                        list.append(", ");
                                    }
                                    list.append(info.getName());
                                }
                                log.message(this, "initializeSwingLAF",
                                    "Failed to locate Swing L&F '" + lafName +
                                    "', using default.\nSupported: " + list);
                            }
                        }
                    }
                } else {
                    lafClass = UIManager.getCrossPlatformLookAndFeelClassName();
                }
            } else {
                lafClass = UIManager.getSystemLookAndFeelClassName();
            }

            if (lafClass != null) {
                LookAndFeel currentLAF = UIManager.getLookAndFeel();
                String currentName = "???";
                String currentClass = null;
                if (currentLAF != null) {
                    currentName = currentLAF.getName();
                    currentClass = currentLAF.getClass().getName();
                }
                // The look and feel is changed only when the resolved class differs from the
                // current one. With no current look and feel, currentClass stays null and nothing
                // is changed.
                if (currentClass != null && !currentClass.equals(lafClass)) {
                    try {
                        UIManager.setLookAndFeel(lafClass);
                    } catch (Throwable t) {
                        log.exception(VClass.class, "initializeSwingLAF", t, true,
                            " Changing L&F to " + lafName + " (" + lafClass +
                            "), was " + currentName + " (" + currentClass + ")");
                    }
                }
            }
        } catch (Throwable t) {
            log.exception(VClass.class, "initializeSwingLAF", t, true,
                "while processing Look & Feel");
        }

        // The theme is applied whenever the resulting look and feel is Metal, whether or not it
        // was changed above.
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf instanceof MetalLookAndFeel) {
            MetalLookAndFeel metal = (MetalLookAndFeel)laf;

            // Install our preferred theme
            if (theme == null) {
                // The theme object is created once per JVM and reused.
                theme = new PlatformTheme();
            }
            MetalLookAndFeel.setCurrentTheme(theme);

            // Re-install the metal LAF so the theme takes effect.
            try {
                // Re-installing the same Metal instance rebuilds its defaults from the newly set
                // theme.
                UIManager.setLookAndFeel(metal);
            } catch (Throwable t) {
                log.exception(VClass.class, "initializeSwingLAF", t, true,
                    "Installing initial theme");
            }
        }

        // Tries to load the Mac key bindings when not using the native L&F.
        if (Platform.getPlatform() == 2 &&
            !laf.isNativeLookAndFeel()) {
            // Loading the class by name runs its static initializer. Any failure is only logged.
            try {
                Class.forName("com.dormelio.gui.macosx.LoadMacKeyBindings");
            } catch (Throwable t) {
                log.message(
                    this,
                    "initializeSwingLAF",
                    "Failed to initialize Mac key bindings for " +
                        laf.getName() + ": " + Debug.getStackTrace(t));
            }
        }
    }

    /**
     * Defines the module load list.  The online and participant modules are
     * always loaded first, followed by the default modules named in the
     * branding strings.
     */
    private ArrayList<LoadInfo> initializeModuleList()
    {
        // Order matters. Index 0 is the session entry, which the session argument replaces and
        // playback culling never removes.
        ArrayList<LoadInfo> loadList = new ArrayList<LoadInfo>();

        // The kind values decide the load pass in launch: 1 loads first, 2 next, 0 with the
        // content modules.
        loadList.add(new LoadInfo("Online", false, (byte)1));

        loadList.add(new LoadInfo("Participant", false, (byte)2));

        // If reading or parsing the branding list throws, entries already added stay and the fixed
        // fallback list is appended after them.
        try {
            String modList = branding.getStringLegacy("VClass.defaultModules");
            // The list is comma separated and tokens are trimmed. A '+' or missing prefix loads
            // normally, '-' loads transient. Example: "Audio,-Hand,+Chair" gives Audio normal,
            // Hand transient, Chair normal.
            StringTokenizer parser = new StringTokenizer(modList, ",");
            while (parser.hasMoreTokens()) {
                String token = parser.nextToken().trim();
                // A '+' prefix loads the module normally, '-' as transient.
                boolean isTransient = false;
                if (token.startsWith("+")) {
                    isTransient = false;
                    token = token.substring(1);
                } else if (token.startsWith("-")) {
                    isTransient = true;
                    token = token.substring(1);
                }
                loadList.add(new LoadInfo(token, isTransient, (byte)0));
            }
        } catch (Exception e) {
            // Fall back to a fixed set of defaults.
            loadList.add(new LoadInfo("Hand", true, (byte)0));

            loadList.add(new LoadInfo("Audio", false, (byte)0));
            loadList.add(new LoadInfo("DirectMsg", false, (byte)0));

            loadList.add(new LoadInfo("Whiteboard", false, (byte)0));
            loadList.add(new LoadInfo("Chair", false, (byte)0));
            loadList.add(new LoadInfo("Recorder", false, (byte)0));
            loadList.add(new LoadInfo("StartTime", false, (byte)0));
            loadList.add(new LoadInfo("Polling", false, (byte)0));
        }

        return loadList;
    }

    /**
     * Call this for playback clients to cull modules not used in playback.
     */
    private void cullModulesForPlayback()
    {
        // The cull list is taken from branding first, then from this class's own strings. If both
        // fail, the failure is logged and nothing is culled.
        String cullList = null;
        try {
            cullList =
                branding.getString(
                    StringsProperties.VCLASS_PLAYBACKMODULECULLLIST);
        } catch (Throwable t) {
            try {
                cullList =
                    i18n.getString(
                        StringsProperties.VCLASS_PLAYBACKMODULECULLLIST);
            } catch (Throwable t2) {
                log.exception(this, "cullModulesForPlayback", t2, true);
            }
        }
        if (cullList == null) {
            return;
        }

        // Names are trimmed and matched exactly, case included. Every matching entry is removed.
        // Walking backwards keeps removals from skipping entries.
        StringTokenizer parser = new StringTokenizer(cullList, ",");
        while (parser.hasMoreTokens()) {
            String cullName = parser.nextToken().trim();
            if (cullName.length() == 0) {
                continue;
            }
            // The first entry is never culled.
            for (int ix = loadList.size() - 1; ix > 0; ix--) {
                LoadInfo info = loadList.get(ix);
                if (cullName.equals(info.name)) {
                    loadList.remove(ix);
                    if (VClassFlags.MODULE.show()) {
                        log.message(this, "cullModulesForPlayback",
                                    "Will not load: " + info.name);
                    }
                }
            }
        }
    }

    /**
     * Processes arguments from the command line.  These determine the module
     * load list used later when the framework is initialized.
     *
     * @param args String[] arguments from the main()
     * @param loadList the module load list
     */
    private void processArgs(String[] args, ArrayList<LoadInfo> loadList)
    {
        // Describes the value expected after the current option, for the error dialog.
        String trying = null;

        try {
            // An option that takes a value advances i. A missing value makes args[i] throw, which
            // leads to the missing-argument dialog and exit status 2.
            for (int i = 0; i < args.length; i++) {
                // Option names come from the localized strings and must match exactly.
                if (args[i].equals(i18n.getString(StringsProperties.VCLASS_TRACEARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGTRACEFLAG);
                    i++;
                    DebugFlag flg = DebugFlag.get(args[i]);
                    flg.setEnabled(true);
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_LOGARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGLOGFILE);
                    i++;
                    File f = new File(args[i]);
                    LogSupport.setLogFile(f);
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_LOADARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGMODULENAME);
                    i++;
                    // Comma-separated names, not trimmed. Names already in the list are skipped;
                    // new ones are added as transient content modules (kind 0).
                    StringTokenizer parser = new StringTokenizer(args[i], ",");
                    while (parser.hasMoreTokens()) {
                        String mod = parser.nextToken();
                        boolean dup = false;
                        for (LoadInfo li : loadList) {
                            if (li.name.equals(mod)) {
                                dup = true;
                                break;
                            }
                        }
                        if (!dup) {
                            loadList.add(new LoadInfo(mod, true, (byte)0));
                        }
                    }
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_UNLOADARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGMODULENAME);
                    i++;
                    // Each name removes only the first entry with that name.
                    StringTokenizer parser = new StringTokenizer(args[i], ",");
                    while (parser.hasMoreTokens()) {
                        String mod = parser.nextToken();
                        Iterator m = loadList.iterator();
                        while (m.hasNext()) {
                            LoadInfo li = (LoadInfo)m.next();
                            if (li.name.equals(mod)) {
                                m.remove();
                                break;
                            }
                        }
                    }
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_SESSIONARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGSESSIONNAME);
                    i++;
                    // Replaces the session entry at index 0, keeping it first and kind 1.
                    loadList.set(0, new LoadInfo(args[i], false, (byte)1));
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_EXTRAOFFARG))) {
                    extraURL = null;
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_EXTRAURLARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGEXTRAURL);
                    i++;
                    // A malformed URL falls through to the generic handler: invalid-argument
                    // dialog, exit status 2.
                    extraURL = new URL(args[i]);
                } else if (args[i].equals(i18n.getString(StringsProperties.VCLASS_STATUSURLARG))) {
                    trying = i18n.getString(StringsProperties.VCLASS_TRYINGSTATUSURL);
                    i++;

                    // The status URL is fetched once on a background thread. Launch does not wait
                    // for it, and IO failures are ignored.
                    class StatusNotifier extends WorkerThread
                    {
                        URL url;

                        public StatusNotifier(URL stat)
                        {
                            url = stat;
                        }

                        @Override
                        public void run()
                        {
                            try {
                                url.getContent();
                            } catch (IOException e) {
                                // Not able to send, don't care.
                            }
                        }
                    }

                    new StatusNotifier(new URL(args[i])).start();
                } else if (args[i].equals("-layout")) {
                    // Unlike the options above, "-layout" and "-nonPersistent" are literal, not
                    // localized.
                    i++;
                    forcedLayoutName = args[i];
                } else if (args[i].equals("-nonPersistent")) {
                    nonPersistent = true;
                } else {
                    // Still more arguments?  We won't know about them until
                    // the modules are loaded...
                    int newIndex = AttendeeService.processArguments(args, i);
                    // Arguments nobody claims now are kept for processModuleArgs, which runs after
                    // all modules are loaded.
                    if (newIndex < 0) {
                        // Add non-attendee arguments to the arg list.
                        argList.add(args[i]);
                    } else {
                        // Continue after the arguments the attendee service
                        // consumed; the for loop does i++.
                        i = newIndex;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ModalDialog.showMessageDialog(null,
                i18n.getString(StringsProperties.VCLASS_MISSINGARGUMENT, trying),
                i18n.getString(StringsProperties.VCLASS_BADARGTITLE),
                JOptionPane.ERROR_MESSAGE);
            // Exit status 2 marks a bad command line, as does an unknown argument in
            // processModuleArgs.
            System.exit(2);
        } catch (Exception e) {
            ModalDialog.showMessageDialog(null,
                i18n.getString(StringsProperties.VCLASS_INVALIDARGUMENT, trying),
                i18n.getString(StringsProperties.VCLASS_BADARGTITLE),
                JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
    }

    /**
     * Process previously unmatched arguments from the command line using the
     * checkArgument() method of each loaded module.
     */
    private void processModuleArgs()
    {
        // Each deferred argument goes to the loaded modules in turn until one accepts it. The
        // iterator is passed along, so a module can take following values from it.
        Iterator i = argList.iterator();
        while (i.hasNext()) {
            String arg = (String)i.next();

            // Any failure ends the application with a message.
            boolean processed = false;
            try {
                Debug.lockEnter(this, "VClass", "getModuleListLock", getModuleListLock());
                synchronized (getModuleListLock()) {
                    Iterator m = modules.values().iterator();
                    while (!processed && m.hasNext()) {
                        ModInfo info = (ModInfo)m.next();
                        processed = info.module.checkArgument(arg, i);
                    }
                }
                Debug.lockLeave(this, "VClass", "getModuleListLock", getModuleListLock());
            } catch (Exception e) {
                if (VClassFlags.MODULE.show()) {
                    log.exception(this, "<init>", e, true, "during arg check");
                }

                // The splash is hidden before the modal error dialog appears.
                if (splash.isShowing()) {
                    splash.setVisible(false);
                }

                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.toString();
                }

                ModalDialog.showMessageDialog(mainFrame, arg + ": " + msg,
                    i18n.getString(StringsProperties.VCLASS_BADARGTITLE),
                    JOptionPane.ERROR_MESSAGE);
                // Status 1 when a module throws while checking an argument; status 2 when no
                // module claims it.
                System.exit(1);
            }

            if (!processed) {
                if (splash.isShowing()) {
                    splash.setVisible(false);
                }

                ModalDialog.showMessageDialog(mainFrame,
                    i18n.getString(StringsProperties.VCLASS_UNKNOWNARG, arg),
                    i18n.getString(StringsProperties.VCLASS_BADARGTITLE),
                    JOptionPane.ERROR_MESSAGE);
                System.exit(2);
            }
        }
    }

    /**
     * Check the system clock to see if it is reading the Java epoch.  If it
     * is, tell the user.
     */
    private void checkSystemClock()
    {
        // A clock at or before 1 ms past the epoch counts as invalid.
        if (System.currentTimeMillis() <= 1L) {
            Date today = new Date();
            log.message(VClass.class, "launch", "System clock is invalid: " +
                        System.currentTimeMillis() + " " + today);
            String[] options =
            {
                i18n.getString(StringsProperties.VCLASS_BADCLOCKEXIT),
                i18n.getString(StringsProperties.VCLASS_BADCLOCKCONTINUE)
            };
            int which =
                ModalDialog.showOptionDialog(mainFrame,
                   i18n.getString(StringsProperties.VCLASS_BADCLOCKMSG, today),
                   i18n.getString(StringsProperties.VCLASS_BADCLOCKTITLE),
                   JOptionPane.DEFAULT_OPTION,
                   JOptionPane.WARNING_MESSAGE,
                   null,
                   options,
                   options[1]);

            // Only the Exit choice (index 0) quits. Continue, the default, or closing the dialog
            // (-1) carries on.
            if (which == 0) {
                System.exit(1);
            } else {
                log.message(VClass.class, "launch", "Running with clock: " +
                            System.currentTimeMillis() + " " + today);
                if (System.currentTimeMillis() <= 1L) {
                    log.message(VClass.class, "launch",
                                "***** Clock setting still invalid *****");
                }
            }
        }
    }

    /**
     * Launch the online classroom.
     */
    public void launch()
    {
        // Make sure the right role is registered for properties
        TuningParam.setRole(1);
        // Tuning parameters are looked up under these prefixes.
        TuningParam.addSearchPrefix("com.dormelio");
        TuningParam.addSearchPrefix("com.dormelio.groupware");

        // Creates a property change listener which takes any focus change events
        // and writes them to the debug log.  This is *only* done if a debug
        // flag enables focus change events to be shown.
        focusChangeListener = new PropertyChangeListener()
        {
            // The listener is always registered, but the flag is checked per event, so switching
            // it at run time takes effect without re-registering.
            public void propertyChange(PropertyChangeEvent ev)
            {
                if (VClassFlags.FOCUS.show()) {
                    log.message(this, "propertyChange",
                        ev.getPropertyName() + ": " + decodeValue(ev.getOldValue()) +
                            " => " + decodeValue(ev.getNewValue()));
                }
            }

            private String decodeValue(Object val)
            {
                if (val == null) {
                    return "null";
                }
                if (val instanceof Component) {
                    return getComponentInfo((Component)val);
                }
                return val.toString();
            }

            private String getComponentInfo(Component cmp)
            {
                // The hash code tells apart instances of the same class in the log.
                return cmp.getClass().getName() + "#" + cmp.hashCode() + " " +
                    GuiUtils.getComponentInfo(cmp);
            }
        };
        KeyboardFocusManager fmgr =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        fmgr.addPropertyChangeListener(focusChangeListener);

        // Five fixed steps: four status messages plus the framework module's loadModule call.
        // Every module in the load list adds one more. Example: a load list of 10 entries gives 15
        // steps. Modules culled later for playback never report, so the bar can stop short of the
        // total.
        nStartupActions = 5;

        ArrayList<LoadInfo> loadList = getModuleLoadList();
        if (loadList != null) {
            nStartupActions += loadList.size();
        }

        showSplash();

        // Taken from the injector now because loadPreferences places it.
        notificationWindow = parentInjector.getInstance(NotificationWindow.class);

        // Preferences load here, before the hotkeys, the main frame, the mini-controller and the
        // preferences dialog. All of these read settings, and the notification window must exist
        // before loadPreferences positions it.
        progress(i18n.getString(StringsProperties.VCLASS_STATUSLOADINGPREFS));
        
        // Read in the preferences now so that we know where to place the
        // window.
        loadPreferences();

        // Ready standard hotkey registrations.
        prepareHotKeys();

        progress(i18n.getString(StringsProperties.VCLASS_STATUSLOADINGIMAGES));

        // Make sure that we have access to the various platform functions
        // before we start.
        Platform.setApplication(this);
        // The application must be registered before Platform.applicationInit.
        Platform.applicationInit();

        prepareMainFrame();

        // Keep the frame disabled on JVMs older than 1.5.0_03.
        if (!Platform.checkJavaVersion("1.5.0_03+")) {
            // The frame stays disabled until showLicenseDialog enables it.
            mainFrame.setEnabled(false);
        }

        // The mini-controller attaches listeners to mainFrame, so it must follow prepareMainFrame.
        prepareMiniController();

        preferencesWindow = new PreferencesDialog(mainFrame, preferences);

        // Module loading is done in a predictable order
        loadModules((byte)1, true);

        // The session module (kind 1) is loaded alone first so the client exists. Playback culling
        // must happen after that but before kind 2 and the content modules load, since it edits
        // the remaining load list.
        boolean playbackClient = false;
        if (client != null && client.isPlayback()) {
            cullModulesForPlayback();
            playbackClient = true;
        }

        // The participant module (kind 2) loads next, after any playback culling.
        loadModules((byte)2, true);

        // Hand the client to the attendee service when capturing data.
        if (AttendeeService.isCapturingData()) {
            AttendeeService.setClient(client);
        }

        // Register the layout controller and the framework module.
        LayoutController forced = (LayoutController)getEditionOption("layout.force");
        // An edition option can force the layout controller. It must be set before the framework
        // module loads.
        if (forced != null) {
            layoutManager.force(forced);
        }
        setLayoutController(layoutManager.getCurrentController());
        frameworkModule = new FrameworkModule(branding);
        // The framework module loads as kind 3, after session and participant and before the
        // content modules.
        loadModule(frameworkModule, false, (byte)3);

        // Next, load the content modules defined in the properties.
        loadModules((byte)0, false);

        // Process arguments that were not matched previously
        processModuleArgs();

        // Let the participant list show the context menu.
        try {
            // participantList stays null when no participant module was loaded, for example after
            // culling or an unload argument.
            if (participantList != null) {
                participantList.addContextMenuListener(contextMenu);
            }
        } catch (TooManyListenersException e) {
            log.exception(this, "launch", e, true);
        }

        // Layout is validated only after every module has added its UI items.
        validateLayout();

        if (AttendeeService.isCapturingData()) {
            AttendeeService.start();
        }

        // And finally launch the app!
        mainFrame.setVisible(true);

        // Called again after startModules on the event thread.
        AttendeeService.iconifyIfNotEchoing(mainFrame);

        // Runs after the frame is visible. It hides the splash and re-enables the frame.
        showLicenseDialog();

        // Report the initial toolbar location.
        switch (toolBar.getOrientation()) {
            // Orientations 0 and 1 report different location codes. Any other orientation reports
            // nothing.
            case 0:
                fireModuleUIStatusListener(toolBar,
                                           0,
                                           5,
                                           6,
                                           true);
                break;
            case 1:
                fireModuleUIStatusListener(toolBar,
                                           0,
                                           6,
                                           6,
                                           true);
                break;
        }

        String appName;
        if (playbackClient) {
            appName = "Dormelio Live! Player";
        } else {
            appName = "Dormelio Live!";
        }
        ExTRA.setApplication(appName, VersionManager.getInstance().getVersions());

        // The state may be collected on whatever thread reports the exception.
        ExTRASupport.ExceptionListener exl =
            new ExTRASupport.ExceptionListener()
            {
                public void exceptionReported(ExTRASupport.ExceptionEvent ev)
                {
                    Object state = getCurrentState();
                    if (state != null) {
                        ev.getExtraFields().put("frameworkState", state);
                    }
                }
            };
        ExTRASupport.addExceptionListener(exl);

        // Finally, let the modules actually *do* something
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run() {
                // Modules start on a later Swing turn, after launch has returned and the license
                // decision is made.
                startModules();
                AttendeeService.iconifyIfNotEchoing(mainFrame);
            }
        });

        // Registered last. When clients is null, only the flag listener is added.
        setServerVersionListener();
    }

    /**
     * Adds listeners that pass the server version to ExTRA and drop the
     * cached about box when the server version or its display flag changes.
     */
    private void setServerVersionListener()
    {
        // Dropping the cached about box makes the next doAbout rebuild it with the new server
        // version.
        if (clients != null) {
            clients.addPropertyChangeListener("Server.version",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent ev) {
                        if (clients != null) {
                            String serverVersions =
                                clients.getProperty("Server.version", null);
                            ExTRA.setField("serverVersion", serverVersions);
                        }
                        // Cleared even when clients has become null, so the box is rebuilt either
                        // way.
                        aboutBox = null;
                    }
                });
        }
        // Toggling the server-version flag also invalidates the cached about box.
        VClassFlags.SHOW_SERVER_VERSION.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                aboutBox = null;
            }
        });
    }

    /**
     * Creates and shows the splash screen.
     */
    private void showSplash()
    {
        // The splash receives the edition options under the "splash." prefix.
        splash = new VClassSplash(branding,
                                  getEditionOptions(SPLASH_PREFIX));
        splash.setVisible(true);

        // Give the splash a moment to appear on this OS.
        if (300 == Platform.getOS()) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Show a license dialog on the event thread, if this version is newer
     * than any version run before, and wait for it to complete.
     */
    private void showLicenseDialog()
    {
        // invokeAndWait blocks launch until the dialog is finished. The toolbar report, ExTRA
        // setup and the module start below all happen after the license decision.
        try {
            SwingRunnerSupport.invokeAndWait(new Runnable()
            {
                // This will be called in Swing event thread.
                public void run()
                {
                    if (splash.isShowing()) {
                        splash.setVisible(false);
                    }

                    // The frame is enabled here unconditionally, undoing the disable done in
                    // launch for older JVMs.
                    mainFrame.setEnabled(true);

                    // When capturing data the license check is skipped entirely, but
                    // licenseAccepted is still set below.
                    if (!AttendeeService.isCapturingData()) {
                        // show a license agreement if and only if the client
                        // version is newer than the highest version we've
                        // already seen, and there is license text and a URL
                        String prevVers =
                            preferences.getSetting(LAST_VERSION_PROP, "0.0");
                        String maxVers =
                            preferences.getSetting(MAX_VERSION_PROP, prevVers);
                        // The license is offered only when this version is newer than the highest
                        // version ever run. With no stored values, maxVers falls back to the last
                        // version, then to "0.0", so a first run always qualifies.
                        if (versionMgr.isNewerThan(maxVers)) {
                            String licenseText =
                                branding.getStringLegacy("VClassLicense.text");
                            // Both the license text and the URL must be non-blank. Otherwise no
                            // dialog is shown and the license counts as accepted.
                            if (licenseText != null &&
                                licenseText.trim().length() != 0) {
                                final String url =
                                    branding.getStringLegacy("VClassLicense.url");
                                if (url != null && url.trim().length() != 0) {
                                    JPanel c = new JPanel(new GridBagLayout());
                                    GridBagConstraints gbc = new GridBagConstraints();

                                    gbc.gridx = 0;
                                    gbc.anchor = GridBagConstraints.WEST;
                                    MultilineLabel l =
                                        new MultilineLabel(licenseText);
                                    // Fixing the width at 375 with unbounded height lets the label
                                    // work out its wrapped height first. The preferred size then
                                    // pins that width with the computed height.
                                    l.setSize(375, Integer.MAX_VALUE);
                                    l.setPreferredSize(new Dimension(375, l.getPreferredSize().height));
                                    c.add(l, gbc);
                                    gbc.insets.bottom = 6;
                                    JButton b =
                                        new JButton(
                                            "<html><head></head><body>"
                                                + "<u><font color='blue'>"
                                                + branding.getStringLegacy("VClassLicense.button")
                                                + "</font></u></body></html>");
                                    b.setBorder(BorderFactory.createEmptyBorder(4,
                                                                                4,
                                                                                4,
                                                                                4));
                                    b.setContentAreaFilled(false);
                                    b.setCursor(Cursor
                                        .getPredefinedCursor(Cursor.HAND_CURSOR));
                                    b.addActionListener(new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            try {
                                                BrowserUtil.gotoURL(url);
                                            } catch (Throwable t) {
                                                ModalDialog
                                                    .showMessageDialog((JComponent)e
                                                        .getSource(),
                                                        i18n.getString(
                                                            StringsProperties.VCLASSABOUT_CANTLAUNCHBROWSER,
                                                            url),
                                                        i18n.getString(
                                                            StringsProperties.VCLASSABOUT_CANTLAUNCHTITLE),
                                                        JOptionPane.ERROR_MESSAGE);
                                            }
                                        }
                                    });
                                    c.add(b, gbc);

                                    // The default option is Disagree (index 1), so pressing Enter
                                    // without choosing does not accept.
                                    Object[] options =
                                    {
                                        i18n.getString(StringsProperties.VCLASSLICENSE_AGREE),
                                        i18n.getString(StringsProperties.VCLASSLICENSE_DISAGREE)
                                    };
                                    int choice = ModalDialog
                                        .showOptionDialog(mainFrame,
                                                          c,
                                                          i18n
                                                              .getStringLegacy("VClass.licenseTitle"),
                                                          JOptionPane.DEFAULT_OPTION,
                                                          JOptionPane.INFORMATION_MESSAGE,
                                                          branding
                                                              .getIcon("VClass.sysIcon"),
                                                          options,
                                                          options[1]);
                                    // Choosing Disagree or closing the dialog leaves choice other
                                    // than OK_OPTION (0, the Agree index). licenseAccepted is
                                    // still false here, so doQuit ends the process at once with
                                    // status 1. Modules are not shut down, preferences are not
                                    // saved, and the version is not recorded, so the license shows
                                    // again on the next run.
                                    if (choice != JOptionPane.OK_OPTION) {
                                        // Not accepted, quit.
                                        doQuit();
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        AttendeeService.iconifyIfNotEchoing(mainFrame);
                    }

                    // Reached on acceptance, when no license is needed, or when capturing data.
                    // From here on doQuit performs a normal shutdown.
                    licenseAccepted = true;
                }
            });
        } catch (InterruptedException e) {
            // Ignored...
        }
    }

    /**
     * Prepare the hotkey manager, and register default hotkeys.
     */
    private void prepareHotKeys()
    {
        // Hotkeys use the preferences as their property store, so this must follow
        // loadPreferences.
        hotKeyMgr.setPropertyStore(preferences);

        // The thread-dump hotkey exists only when ThreadDump is available. It is registered now if
        // DEBUG is on. Otherwise it is registered the first time the flag turns on, and later
        // toggles only enable or disable it.
        if (ThreadDump.isAvailable()) {
            if (VClassFlags.DEBUG.show()) {
                dumpHotKey =
                    hotKeyMgr.register("vclass.threadDumpKey",
                                       "Write thread stack traced to the log.",
                                       new Runnable()
                                       {
                                           public void run()
                                           {
                                               ThreadDump.print();
                                           }
                                       },
                                       84,
                                       10);
            }
            VClassFlags.DEBUG.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    if (VClassFlags.DEBUG.show() && dumpHotKey == null) {
                        dumpHotKey =
                            hotKeyMgr
                                .register("vclass.threadDumpKey",
                                          "Write thread stack traced to the log.",
                                          new Runnable()
                                          {
                                              public void run()
                                              {
                                                  ThreadDump.print();
                                              }
                                          },
                                          84,
                                          10);
                    }
                    // Keeps the hotkey's enabled state in step with the DEBUG flag.
                    if (dumpHotKey != null) {
                        dumpHotKey.setEnabled(VClassFlags.DEBUG.show());
                    }
                }
            });
        }
    }

    /**
     * Create the primary application frame, and the child components.
     */
    private void prepareMainFrame()
    {
        mainFrame = new MainFrame();
        mainFrame.setTitle(titlePrefix);

        // ===========================================================
        // Create the main panels (main menu, content, status bars)
        // ===========================================================

        // This area only shows up in playback mode.  The strut on the east
        // side pads the panel.
        playbackControllerPane = new JPanel(new BorderLayout());
        // The east strut pads the playback pane.
        playbackControllerPane.add(Box.createVerticalStrut(20), BorderLayout.EAST);

        progress(i18n.getString(StringsProperties.VCLASS_STATUSLOADINGMENUS));
        mainMenuBar = new MainMenuBar();
        mainFrame.setJMenuBar(mainMenuBar);

        progress(i18n.getString(StringsProperties.VCLASS_STATUSLOADINGTOOLBAR));
        toolBar = new VClassToolPanel(branding);

        statusBar = new StatusBar();

        // Modules instantiated after this point can receive the frame through the provider.
        appFrameProvider.setAppFrame(mainFrame);
        setMainContainer(mainFrame);
    }

    /**
     * Create the mini-controller for use while the main window is iconified.
     */
    private void prepareMiniController()
    {
        // The menu actions below use auxapi, which is assigned only at the end of this method.
        // They run only on user action or once the frame is shown, both after that assignment.
        auxcon = new AuxiliaryController(this);

        JMenuItem popupItem =
            new JMenuItem(i18n.getString(StringsProperties.VCLASS_AUXRETURNMENU));
        popupItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                auxapi.showPrimary();
            }
        });
        auxcon.addControllerMenuItem(popupItem);

        popupItem =
            new JMenuItem(i18n.getString(StringsProperties.VCLASS_AUXHIDEMENU));
        popupItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                auxapi.hideAuxiliary();
            }
        });
        auxcon.addControllerMenuItem(popupItem);

        // Hide the auxiliary controller whenever the main frame is shown.
        mainFrame.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                // Fires when launch shows the frame, by which time auxapi is set.
                auxapi.hideAuxiliary();
            }
        });
        
        // Handle a de-iconify of the main frame.
        mainFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowDeiconified(WindowEvent e)
            {
                long delay = 0L;

                // Hide the auxiliary window (if currently shown)
                auxapi.hideAuxiliary();
                
                // If a layout was replaced when the auxiliary controller was
                // shown, restore it.
                final LayoutAPI api = (LayoutAPI)Imps.findBest(LayoutAPI.class);
                // A saved layout is restored only if it differs from the current one and is still
                // valid. It is applied on a timer 200 ms later.
                if ((api != null) &&
                    (savedLayout != null) &&
                    !savedLayout.equals(api.getCurrentLayout())) {
                    if (api.isLayoutValid(savedLayout)) {
                        final String restoreLayout = savedLayout;
                        Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                api.applyLayout(restoreLayout);
                            }
                        };
                        LightweightTimer timer = new LightweightTimer(
                            (byte)2, r);
                        delay += 200L;
                        timer.scheduleIn(delay);
                    }
                }
                // Cleared in every case, so a saved layout that is no longer valid is dropped.
                savedLayout = null;

                // Force a re-layout and repaint of the frame and its windows.
                mainFrame.getContentPane().invalidate();
                mainFrame.repaint();

                // Owned windows are invalidated and repainted along with the frame.
                Window[] ws = mainFrame.getOwnedWindows();
                for (int i = 0; i < ws.length; i++) {
                    Window w = ws[i];
                    if (w instanceof RootPaneContainer) {
                        ((RootPaneContainer)w).getContentPane().invalidate();
                    }
                    w.repaint();
                }
            }
        });

        // Initialize the corner from the stored setting, if possible
        int val;
        // A missing or non-numeric stored corner falls back to 3.
        int dftCorner = 3;

        String cornerStr =
            preferences.getSetting(AUX_CORNER_PROP, String.valueOf(dftCorner));
        try {
            val = Integer.parseInt(cornerStr);
        } catch (Throwable t) {
            val = dftCorner;
        }
        auxcon.setCorner(val);

        // Now provide the IMPS service (requires the auxcon object)
        auxapi = new AuxiliaryAPI();
        // Provided only after auxcon exists. The API methods still guard against a null auxcon.
        Imps.provideAPI(AuxiliaryControllerAPI.class, auxapi);
    }

    /**
     * Processes the closure of the main application frame.  These close
     * operations are simply directed at the regular quit code.
     */
    protected void processMainContainerClosing()
    {
        // doQuit may exit the process before returning. AttendeeService.shutdown runs only if it
        // returns, whether the quit was allowed or vetoed.
        super.processMainContainerClosing();
        doQuit();
        
        AttendeeService.shutdown();
    }

    /**
     * Quit the application.  Unloads all of the components that were loaded as
     * IMPS modules, and then exits the application.
     */
    public boolean doQuit()
    {
        // Quitting before the license step completes skips module shutdown and preference saving
        // entirely.
        if (!licenseAccepted) {
            System.exit(1);
        }
        // The quitting flag makes doQuit re-entrant. A second call while a quit is under way
        // returns true without doing anything.
        synchronized (this) {
            if (quitting) {
                return true;
            }
            quitting = true;
        }

        // Check if each module allows quitting before doing the unload.
        boolean mayQuit = true;
        // Any module that refuses mayQuit cancels the whole quit. The flag is then reset so a
        // later attempt can try again, and false is returned.
        ModInfo mi;
        Debug.lockEnter(this, "doQuit", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock()) {
            Iterator i = modules.values().iterator();
            while (i.hasNext()) {
                mi = (ModInfo)i.next();
                if (!mi.module.mayQuit()) {
                    mayQuit = false;
                    break;
                }
            }
        }
        Debug.lockLeave(this, "doQuit", "getModuleListLock", getModuleListLock());
        if (!mayQuit) {
            synchronized (this) {
                quitting = false;
            }
            return false;
        }

        // The browser pane is shut down before the modules are unloaded.
        BrowserPane.shutdown();
        
        // Do the actual module unload.
        shutdownModules();

        // Switch the docking system off.
        DockingAPI api = (DockingAPI)Imps.findBest(DockingAPI.class);
        if (api != null) {
            api.setDockMode('N');
        }

        // Clean up, save the preferences and exit after a short delay.
        Runnable r = new Runnable()
        {
            public void run()
            {
                hotKeyMgr.cleanup();
                savePreferences();
                ExTRA.exit(1);
            }
        };
        // Hotkey cleanup, preference saving and the ExTRA exit run on a timer 10 ms later. doQuit
        // returns true before the preferences are written.
        LightweightTimer timer = new LightweightTimer((byte)2, r);
        timer.scheduleIn(10L);
        return true;
    }

    /**
     * Instantiate a Module, applying required Guice bindings (if they exist) to
     * supply dependencies or other objects necessary for proper construction.
     *
     * @param clsModule the class of the Module to construct.
     * @param path the containing package.
     * @param name the Module name.
     *
     * @return the requested Module reference, if possible.
     */
    protected com.dormelio.groupware.module.Module instantiateModule(
        Class clsModule, String path, String name) throws Throwable
    {
        // Load the guice binding class for the module to be loaded, if any.
        Class clsBinding = null;
        // The bindings class name is path + name + "GuiceBindings". Example: path "com.x.wb." with
        // name "Whiteboard" gives "com.x.wb.WhiteboardGuiceBindings". The path must therefore end
        // with its separator. Any load failure means no bindings.
        try {
            clsBinding = Class.forName(path + name + "GuiceBindings");
        } catch (Throwable t) {
            // No binding for this module.
        }

        // Now create a child injector with the module's bindings, if any.
        Injector childInjector = null;
        AbstractModule guiceModule = null;
        if (clsBinding != null) {
            try {
                // Only InstantiationException falls back to the global bindings. Other reflection
                // failures propagate out of this method.
                guiceModule = (AbstractModule) clsBinding.newInstance();
            } catch (InstantiationException e) {
                log.exception(this, "instantiateModule", e, true,
                              "Loading injector bindings: " + clsBinding.getName());
                log.message(this, "instantiateModule", "Falling back to global bindings.");
            }
        }
        // Every module gets its own child injector, empty when it has no bindings.
        if (guiceModule != null) {
            childInjector = parentInjector.createChildInjector(guiceModule);
        } else {
            childInjector = parentInjector.createChildInjector();
        }

        // Create an instance of the Module.
        return (com.dormelio.groupware.module.Module)childInjector.getInstance(clsModule);
    }

    /**
     * Loads a module and registers it with the tools menu and the scripting
     * engine.
     *
     * @param module module to add.
     * @param isTransient whether the module is loaded as transient.
     * @param kind the load kind.
     *
     * @return the loaded module reference, if possible
     */
    protected com.dormelio.groupware.module.Module loadModule(
        com.dormelio.groupware.module.Module module, boolean isTransient,
        byte kind)
    {
        // One progress step per module load, matching the count reserved in launch.
        progress(i18n.getString(StringsProperties.VCLASS_STATUSINSTALLINGMODULE,
            module.getModuleName()));

        module = super.loadModule(module, isTransient, kind);

        if (module != null) {
            // Once the session module (kind 1) is in, the client can be provided. Modules injected
            // after this receive it.
            if (kind == 1) {
                // After loading the online session module, we are able to
                // provide the client.
                clientProvider.setClient(client);
            }

            // Add the new module to the tools menu.
            mainMenuBar.menuTools.addPartition(module, module.getModuleName());

            // Add the module as a source of commands to the scripting engine.
            ConferencingEngine.getInstance().registerCommands(module);
        }

        return module;
    }

    /**
     * Start a module's internal processing.
     *
     * @param module module to start
     */
    protected void startModule(
        final com.dormelio.groupware.module.Module module) throws StartupFailedException
    {
        try {
            // The failure is not rethrown. The caller carries on until the queued dialog is closed
            // and the process exits with status 1.
            super.startModule(module);
        } catch (StartupFailedException ex) {
            final String msg = ex.getMessage();
            final String winTitle = ex.getPreferredWindowTitle();

            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    String title = winTitle;
                    // Falls back to the default title when the exception supplies none.
                    if (title == null) {
                        title = i18n.getString(StringsProperties.VCLASS_DFTSTARTUPERRORTITLE);
                    }

                    // Report the failed startup and exit.
                    ModalDialog.showMessageDialog(mainFrame, msg, title,
                        JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            });
        }

    }

    /**
     * Set the title of a loaded module.
     *
     * @param module module to set the title for.
     * @param title the new title
     */
    public void setModuleTitle(com.dormelio.groupware.module.Module module,
                               String title)
    {
        super.setModuleTitle(module, title);

        Debug.lockEnter(this, "setModuleTitle", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock()) {
            // Update the tools menu text.
            ModInfo info = getModInfo(module);
            // A module that cannot be found is no longer loaded, and the call changes only the
            // superclass state.
            if (info != null) {
                info.title = title;
                // The title is captured now, since the update runs later.
                class TitleSetter implements Runnable
                {
                    private com.dormelio.groupware.module.Module module;
                    private String title;

                    public TitleSetter(com.dormelio.groupware.module.Module module, String title)
                    {
                        this.module = module;
                        this.title = title;
                    }

                    public void run()
                    {
                        mainMenuBar.menuTools.changePartition(this.module,
                                                              this.title);
                    }
                }
                moduleRun(new TitleSetter(module, info.title));
            }
        }
        Debug.lockLeave(this, "setModuleTitle", "getModuleListLock", getModuleListLock());
    }

    /**
     * Sets the mnemonic for the module as displayed in menus and on buttons.
     *
     * @param module module to set the mnemonic for
     * @param mnemonic the mnemonic to set
     */
    public void setModuleMnemonic(com.dormelio.groupware.module.Module module,
                                  char mnemonic)
    {
        super.setModuleMnemonic(module, mnemonic);

        Debug.lockEnter(this, "setModuleMnemonic", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock()) {
            // Update the tools menu mnemonic.
            ModInfo info = getModInfo(module);
            // Same handling as setModuleTitle; unknown modules are ignored here.
            if (info != null) {
                info.mnemonic = new Character(mnemonic);
                // The mnemonic is captured now, since the update runs later.
                class MnemonicSetter implements Runnable
                {
                    private com.dormelio.groupware.module.Module module;
                    private Character mnemonic;

                    public MnemonicSetter(com.dormelio.groupware.module.Module module,
                                          Character mnemonic)
                    {
                        this.module = module;
                        this.mnemonic = mnemonic;
                    }

                    public void run()
                    {
                        mainMenuBar.menuTools.setPartitionMnemonic(this.module,
                                                               this.mnemonic);
                    }
                }
                moduleRun(new MnemonicSetter(module, info.mnemonic));
            }
        }
        Debug.lockLeave(this, "setModuleMnemonic", "getModuleListLock", getModuleListLock());
    }

    /**
     * Gets the preferences directory that is used to save sharable files.
     *
     * @return the directory
     */
    public File getPreferencesDir()
    {
        // The directory is created on demand. A failed mkdirs is not reported, and the path is
        // returned either way.
        File dir = new File(Platform.getPreferencesDir(),
                            Platform.cleanFilename(PREF_DIR_NAME, false));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Load the preferences associated with this user.
     *
     */
    private void loadPreferences()
    {
        // As an attendee server (enabled and not echoing), preferences use no file and no
        // alternates, so they live in memory only.
        boolean attendeeServer = AttendeeService.IsAttendeeServiceEnabled() &&
                                 !AttendeeService.isEchoingData();

        preferences.setComments("Dormelio Live! Preferences");

        File dir = getPreferencesDir();
        boolean defaultFileUsed = false;
        String filename;
        // The file name comes from branding, or the default when unavailable. Either way it is
        // cleaned for the platform.
        try {
            filename = branding.getStringLegacy("VClass.settings");
        } catch (Throwable t) {
            filename = DEFAULT_PREF_NAME;
            defaultFileUsed = true;
        }
        filename = Platform.cleanFilename(filename, true);

        if (attendeeServer) {
            preferences.setFile(null);
        } else {
            preferences.setFile(new File(dir, filename));
        }

        // add some other possible names to help users find their settings
        if (!defaultFileUsed && !attendeeServer) {
            // The default name becomes an alternate only when a branded name was used.
            preferences
                .addAlternateFile(new File(dir, Platform.cleanFilename(DEFAULT_PREF_NAME, true)));
        }

        // The home directory files are not used when running as an attendee
        // server.
        String home = System.getProperty("user.home");
        // The home-directory alternates are added branded old name first, then the fixed old name.
        if (home != null && !attendeeServer) {
            try {
                String oldPropName = branding.getStringLegacy("VClass.oldSettings");
                preferences.addAlternateFile(new File(home, oldPropName));
            } catch (Throwable t) {
            }
            preferences.addAlternateFile(new File(home, OLD_DEFAULT_PREF_NAME));
        }

        // A failed load leaves the preferences empty, so defaults apply.
        try {
            preferences.load();
        } catch (Exception e) {
            // Don't care...
        }

        // Edition options may override preference values.
        Map overrides = getEditionOptions(PREF_OVERRIDE_PREFIX);
        // Overrides replace loaded values. The prefix is stripped by length. Example:
        // "preferences.vclass.notifLocation" sets "vclass.notifLocation".
        Iterator i = overrides.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry ent = (Map.Entry)i.next();
            String key = (String)ent.getKey();
            String val = (String)ent.getValue();
            key = key.substring(PREF_OVERRIDE_PREFIX.length());
            preferences.setSetting(key, val);
        }

        // Edition options may supply values for preferences that are not set.
        Map defaults = getEditionOptions(PREF_DEFAULT_PREFIX);
        // Defaults fill only keys that are still unset. Since they run after overrides, a key in
        // both keeps the override value.
        Iterator defaultIt = defaults.entrySet().iterator();
        while (defaultIt.hasNext()) {
            Map.Entry ent = (Map.Entry)defaultIt.next();
            String key = (String)ent.getKey();
            String val = (String)ent.getValue();
            key = key.substring(PREF_DEFAULT_PREFIX.length());
            if (preferences.getSetting(key) == null) {
                preferences.setSetting(key, val);
            }
        }

        try {
            // Precedence is the -layout argument, then the current layout key, then the old key. A
            // failure is logged and the current layout is kept.
            String layout = forcedLayoutName;
            // If the name wasn't forced on the command line...
            if (layout == null) {
                layout = preferences.getSetting(LAYOUT_PREF);
                if (layout == null) {
                    layout = preferences.getSetting(OLD_LAYOUT_PREF);
                }
            }
            if (layout != null) {
                layoutManager.setCurrentLayout(layout);
            }
        } catch (Throwable t) {
            log.exception(this, "loadPreferences", t, true);
        }

        Point pos = preferences.getPointSetting(NOTIF_LOCATION_PREF, null);
        if (pos == null) {
            // Place the notification window at the top right of the screen,
            // 10px from the edges.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle b = ge.getMaximumWindowBounds();
            Dimension s = notificationWindow.getSize();
            // Example: usable bounds 0,0 1920x1040 and a window 300 wide give (1920 - 300 - 10,
            // 10) = (1610, 10).
            pos = new Point(b.x + b.width - s.width - 10, b.y + 10);
        }
        notificationWindow.setLocation(pos);
    }

    /**
     * Save the preferences associated with this user.
     */
    private void savePreferences()
    {
        // The last version is always the running one. The maximum is only ever raised. Example:
        // running an older build after a newer one leaves the maximum at the newer version.
        String prevVers = preferences.getSetting(LAST_VERSION_PROP, "0.0");
        String maxVers = preferences.getSetting(MAX_VERSION_PROP, prevVers);
        if (versionMgr.isNewerThan(maxVers)) {
            maxVers = versionMgr.getVersionString(null);
        }
        preferences.setSetting(MAX_VERSION_PROP, maxVers);
        preferences.setSetting(LAST_VERSION_PROP, versionMgr.getVersionString(null));

        // Orientations other than 0 and 1 leave the stored value unchanged.
        switch (toolBar.getOrientation()) {
            case 0:
                preferences.setSetting(APP_TOOL_ORIENTATION, "horizontal");
                break;
            case 1:
                preferences.setSetting(APP_TOOL_ORIENTATION, "vertical");
                break;
            default:
                break;
        }
        // Bounds are stored only once the superclass has recorded them.
        if (mainContainerBounds != null) {
            preferences.setSetting(APP_BOUNDS_PROP, mainContainerBounds);
        }
        if (auxcon != null) {
            preferences.setSetting(AUX_CORNER_PROP, "" + auxcon.getCorner());
        }
        preferences.setSetting(LAYOUT_PREF, layoutManager.getCurrentLayout());
        preferences.setSetting(NOTIF_LOCATION_PREF, notificationWindow.getLocation());

        // With -nonPersistent, settings are still updated in memory but never written.
        if (!nonPersistent) {
            try {
                preferences.save();
            } catch (Exception e) {
                // A save failure is reported for information only. The exit continues afterwards.
                ModalDialog.showMessageDialog(
                    mainFrame,
                    i18n.getString(
                        StringsProperties.VCLASS_CANTSAVEPREFS,
                        e.getMessage()),
                    i18n.getString(
                        StringsProperties.VCLASS_CANTSAVEPREFSTITLE),
                    JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Get the current state of the application for debug informational
     * purposes.  This is added to the reported state information for
     * exceptions.
     */
    public Object getCurrentState()
    {
        // The superclass map may be null. A map is created only when there is something to add.
        Map<String,Object> map = (Map<String,Object>)super.getCurrentState();
        StringBuilder appInfo = new StringBuilder();

        // 12 is the value hideAuxiliary stores once the window is hidden, so aux details are
        // reported only otherwise.
        if (auxconState != 12) {
            if (appInfo.length() > 0) {
                appInfo.append(" ");
            }
            appInfo.append("auxState=" + ModuleUIStatusEvent.getStateName(auxconState));

            String auxInfo = auxcon.getProviderInfo();
            if (auxInfo != null && auxInfo.length() > 0) {
                appInfo.append(" auxContent=" + auxInfo);
            }
        }

        if (layoutManager != null) {
            String dft = layoutManager.getDefaultLayout();
            String cur = layoutManager.getCurrentLayout();
            // The layout is reported only when it differs from the default.
            if (dft != null && !dft.equals(cur)) {
                if (appInfo.length() > 0) {
                    appInfo.append(" ");
                }
                appInfo.append("layout=" + cur);
            }
        }

        if (quitting) {
            if (appInfo.length() > 0) {
                appInfo.append(" ");
            }
            appInfo.append("quitting=" + quitting);
        }

        if (mainFrame != null) {
            if (mainFrameState != 0) {
                if (appInfo.length() > 0) {
                    appInfo.append(" ");
                }
                // Example: state 6 prints as "frameState=0x6".
                appInfo.append("frameState=0x" + Integer.toHexString(mainFrameState));
            }
            if (mainFrame.isVisible()) {
                Rectangle r = mainFrame.getBounds();
                if (appInfo.length() > 0) {
                    appInfo.append(" ");
                }
                // Example: "frameBounds=[10,20 800x600]".
                appInfo.append("frameBounds=[" + r.x + "," + r.y + " " +
                               r.width + "x" + r.height + "]");
            }
        }

        // Add the application info to the state map.
        if (appInfo.length() > 0) {
            if (map == null) {
                map = new TreeMap<String, Object>();
            }
            map.put("vclass", appInfo.toString());
        }

        return map;
    }

    /**
     * Retrieve the theme in place.
     *
     * @return PlatformTheme
     */
    public PlatformTheme getTheme()
    {
        return theme;
    }

    /**
     * Install a new theme.
     *
     * @param newTheme
     */
    public void setTheme(PlatformTheme newTheme)
    {
        MetalLookAndFeel laf;
        // A non-Metal look and feel fails the cast, and the method returns leaving the theme
        // unchanged.
        try {
            laf = (MetalLookAndFeel)UIManager.getLookAndFeel();
        } catch (Throwable t) {
            // Don't try to set non-Metal themes!
            return;
        }

        // Changing the theme requires the Metal LAF reinitialized to
        // get at the defaults
        theme = newTheme;
        // The theme is static and shared by every window.
        MetalLookAndFeel.setCurrentTheme(theme);
        try {
            UIManager.setLookAndFeel(laf);
        } catch (Throwable t) {
        }

        SwingUtilities.updateComponentTreeUI(mainFrame);
        SwingUtilities.updateComponentTreeUI(contextMenu);
        SwingUtilities.updateComponentTreeUI(frameworkModule.getLayoutMenu());
        SwingUtilities.updateComponentTreeUI(splash);

        SwingUtilities.updateComponentTreeUI(auxcon);

        Debug.lockEnter(this, "setTheme", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock()) {
            Iterator i = modules.values().iterator();
            while (i.hasNext()) {
                ModInfo info = (ModInfo)i.next();
                Container cont = info.getContainer();
                if (cont != null) {
                    SwingUtilities.updateComponentTreeUI(cont);
                }
                // Module borders are recoloured only while the look and feel is Metal.
                if (info.getModuleBorder() != null &&
                    UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
                    info.getModuleBorder().setTitleColor(theme.getPrimary0());
                    info.getModuleBorder().setBorder(
                        new LineBorder(theme.getPrimary1(), 1));
                }
                if (info.component != null) {
                    SwingUtilities.updateComponentTreeUI(info.component);
                }
                // Each module's hook runs with the module list lock held.
                info.module.updateLookAndFeel();
            }
        }
        Debug.lockLeave(this, "setTheme", "getModuleListLock", getModuleListLock());
    }

    /**
     * Retrieve the toolbar component in the main frame.
     *
     * @return a panel containing the toolbar
     */
    public VClassToolPanel getToolBar()
    {
        return toolBar;
    }

    /**
     * Provide access to the status bar.
     *
     * @return JPanel application status bar.
     */
    public JPanel getStatusBar()
    {
        return statusBar;
    }

    /**
     * Provide access to the menu bar.
     *
     * @return JMenuBar current menu bar.
     */
    public JMenuBar getMenuBar()
    {
        return mainMenuBar;
    }

    /**
     * Provide access to the playback controller (valid only during playback).
     *
     * @return JPanel object displaying playback controls
     */
    public JPanel getPlaybackControllerPane()
    {
        // The pane always exists but is handed out only during playback, otherwise null.
        if (client != null && client.isPlayback()) {
            return playbackControllerPane;
        }
        return null;
    }

    /**
     * Return the conferencing client.
     */
    public Client getClient()
    {
        return client;
    }

    /**
     * Provide progress updates to the user through the UI.
     *
     * @param msg progress message to display
     */
    private void progress(String msg)
    {
        // Progress is ignored until the splash exists. Each call advances the step counter by one
        // toward nStartupActions.
        if (splash != null) {
            splash.setProgress(startupAction, nStartupActions, msg);
            startupAction++;
        }
    }

    /**
     * Display the chair manual in a web browser.
     */
    public void gotoChairHelp()
    {
        try {
            BrowserUtil
                .gotoURL(branding.getStringLegacy("VClass.chairHelpURL"));
        } catch (IOException e) {
            log.exception(this, "gotoChairHelp", e, true);
        }
    }

    /**
     * Display the participant manual in a web browser.
     */
    public void gotoParticipantHelp()
    {
        try {
            BrowserUtil
                .gotoURL(branding.getStringLegacy("VClass.participantHelpURL"));
        } catch (IOException e) {
            log.exception(this, "gotoParticipantHelp", e, true);
        }
    }

    /**
     * Display the support URL in a browser.
     */
    public void gotoSupport()
    {
        try {
            BrowserUtil.gotoURL(branding.getStringLegacy("VClass.supportURL"));
        } catch (IOException e) {
            log.exception(this, "helpSupport_actionPerformed", e, true);
        }
    }

    /**
     * Display the About box.
     */
    public void doAbout()
    {
        // The about box is built once and reused until a server-version or flag change clears it.
        if (aboutBox == null) {
            String serverVersions = null;
            if (clients != null) {
                serverVersions = clients.getProperty("Server.version",
                                                     null);
            }
            aboutBox = new VClassAbout(mainFrame, branding,
                getEditionOptions(ABOUT_PREFIX),
                serverVersions);
        }
        aboutBox.show();
    }

    /**
     * Show the preferences dialog.
     */
    public void doPreferences()
    {
        preferencesWindow.show();
    }

    /**
     * Display the debug dialog.
     */
    public void doDebugDialog()
    {
        // A new debug dialog is created on every call.
        DebugDialog debugDialog =
            new DebugDialog(mainFrame, i18n
                .getString(StringsProperties.VCLASS_DEBUGDIALOGTITLE));
        debugDialog.show();
    }

    /**
     * Return a string name associated with a location for calls to
     * addInterfaceItem() and removeInterfaceItem() (debug helper).
     */
    private static String getLocationName(int loc, int type)
    {
        // Location 1 names depend on the subtype; types 2 and 9 both map to "ToolsMenu".
        switch (loc) {
            case 0:
                return "None";
            case 1:
                switch (type) {
                    case 2:
                    case 9:
                        return "ToolsMenu";
                    case 4:
                        return "NewMenu";
                    case 5:
                        return "OpenMenu";
                    case 6:
                        return "SaveMenu";
                    case 8:
                        return "PrintMenu";
                    case 12:
                        return "ViewMenu";
                    case 13:
                        return "HelpMenu";
                    default:
                        return "Menu#" + type;
                }
            case 2:
                return "Toolbar";
            case 3:
                return "ParticipantMenu";
            case 4:
                return "ParticipantStatus";
            case 5:
                return "StatusBar";
            case 6:
                return "MiniController";
            case 7:
                return "Preferences";
            case 8:
                return "PlaybackController";
            default:
                return "Loc#" + loc;
        }
    }

    /**
     * Adds a UI component to the interface.<P>
     *
     * The common add code is used unless special handling is required.
     *
     * @param module module defining the added component.
     * @param loc the location constant
     * @param type subtype for loc
     * @param item the component to add
     */
    public void addInterfaceItem(
        final com.dormelio.groupware.module.Module module, int loc,
        final int type, final java.awt.Component item)
    {
        // Accessibility setup is queued before the lock and before the module is checked, so it
        // runs even for items ignored below.
        if (item instanceof JComponent) {
            SwingRunnerSupport.invokeOnEventThread(new Runnable() {
                public void run() {
                    AccessibilityUtils.initComponent((JComponent) item);
                }
            });
        }
        Debug.lockEnter(this, "addInterfaceItem", "getModuleListLock", getModuleListLock());
        try {
            synchronized (getModuleListLock()) {
                // All behaviors require the ModInfo; if the module can't be
                // found, it was unloaded.
                final ModInfo info = getModInfo(module);
                if (info == null) {
                    return;
                }

                // Ignore items that were already added.
                if (info.uiItems.contains(item)) {
                    return;
                }
                // Recording the item lets removeInterfaceItem tell whether it was ever added.
                info.uiItems.add(item);

                // Each constructor selects one target. The participant-info and layout-controller
                // forms leave container null, and run() returns before the container code for
                // them.
                class AddItemUI implements Runnable
                {
                    private LayoutController controller = null;
                    private ParticipantInfoManager participantInfo = null;
                    private Container container = null;
                    private Component item = null;
                    private int where = -1;

                    public AddItemUI(JComponent container, Component item)
                    {
                        init(container, item, -1);
                    }

                    public AddItemUI(JComponent container, Component item, int where)
                    {
                        init(container, item, where);
                    }

                    public AddItemUI(AuxiliaryController container, Component item)
                    {
                        init(container, item, -1);
                    }

                    public AddItemUI(PreferencesDialog container, Component item)
                    {
                        init(container, item, -1);
                    }

                    public AddItemUI(ParticipantInfoManager participantInfo, Component item)
                    {
                        this.participantInfo = participantInfo;
                        this.item = item;
                    }

                    public AddItemUI(LayoutController controller, Component item)
                    {
                        this.controller = controller;
                        this.item = item;
                    }

                    private void init(Container container, Component item, int where)
                    {
                        this.container = container;
                        this.item = item;
                        this.where = where;
                        // The pending-change count goes up when the runnable is built, on the
                        // calling thread. run() brings it back down after the change, so a context
                        // menu request made in between waits for it.
                        if (container == contextMenu) {
                            contextMenu.incrementChanges();
                        }
                    }

                    public void run()
                    {
                        if (item != null) {
                            SwingUtilities.updateComponentTreeUI(item);
                            if (controller != null) {
                                controller.addPresentationItem(module, item);
                                return;
                            }
                            if (participantInfo != null) {
                                participantInfo.addStatusPane(item);
                                return;
                            }
                            // Sorted menus ignore any position.
                            if (container instanceof CSortedMenu) {
                                CSortedMenu menu = (CSortedMenu)container;
                                JMenuItem mItem = (JMenuItem)item;
                                menu.add(mItem);
                                menu.setVisible(true);
                            } else if (container instanceof JMenu) {
                                JMenu menu = (JMenu)container;
                                int count = menu.getItemCount();
                                if (item instanceof JSeparator) {
                                    // A position outside 0..count-1 appends. Example: where 5 in a
                                    // 3-item menu appends.
                                    if (where >= 0 && where < count) {
                                        menu.insertSeparator(where);
                                    } else {
                                        menu.add(item);
                                    }
                                } else if (item instanceof JMenuItem) {
                                    if (where >= 0 && where < count) {
                                        JMenuItem menuItem = (JMenuItem)item;
                                        menu.insert(menuItem, where);
                                    } else {
                                        menu.add(item);
                                    }
                                } else {
                                    menu.add(item);
                                }
                                menu.setVisible(true);
                            } else if (container instanceof AuxiliaryController) {
                                // Only types 3 and 2 reach the auxiliary controller. Other types
                                // are recorded in uiItems but never shown.
                                if (type == 3) {
                                    ((AuxiliaryController)container)
                                        .addConfigurationItem(module, item);
                                } else if (type == 2) {
                                    ((AuxiliaryController)container)
                                        .addActionItem(module, item);
                                }
                            } else if (container instanceof PreferencesDialog) {
                                getModInfo(module);
                                ((PreferencesDialog)container)
                                    .addPanel((AbstractPreferencesPanel)item);
                            } else if (container == playbackControllerPane) {
                                // The playback pane holds one item at CENTER; a new one takes that
                                // slot.
                                container.add(item, BorderLayout.CENTER);
                            } else {
                                // An out-of-range position appends.
                                if (where >= 0 && where < container.getComponentCount()) {
                                    container.add(item, where);
                                } else {
                                    container.add(item);
                                }
                            }
                        }
                        if (container instanceof JComponent) {
                            ((JComponent)container).revalidate();
                        } else {
                            container.invalidate();
                        }
                        container.repaint();
                        if (container == contextMenu) {
                            contextMenu.decrementChanges();
                        }
                    }
                }

                switch (loc) {
                    case 1:
                        // Tools menu entries are keyed by owner. Types 1003 and 1004 use a null
                        // owner, so they belong to no module.
                        class ModMenuAdd implements Runnable
                        {
                            private Object owner;
                            private ModuleMenu menu;
                            private Component item;

                            public ModMenuAdd(Object owner, ModuleMenu menu, Component item)
                            {
                                this.owner = owner;
                                this.menu = menu;
                                this.item = item;
                            }

                            public void run()
                            {
                                menu.add(owner, item);
                            }
                        }

                        switch (type) {
                            case 1:
                                moduleRun(new AddItemUI(mainMenuBar.menuWindow, item));
                                break;
                            case 3:
                                moduleRun(new ModMenuAdd(module, mainMenuBar.menuTools, item));
                                break;
                            case 4:
                                moduleRun(new AddItemUI(mainMenuBar.menuNew, item));
                                break;
                            case 5:
                                moduleRun(new AddItemUI(mainMenuBar.menuOpen, item));
                                break;
                            case 6:
                                moduleRun(new AddItemUI(mainMenuBar.menuSave, item));
                                break;
                            case 8:
                                moduleRun(new AddItemUI(mainMenuBar.menuPrint, item));
                                break;
                            // Session menu order is action items (type 9) at indices
                            // 0..nSessionActionItems-1, then framework items (type 1002), then
                            // appended type-10 items. The counters are updated here on the calling
                            // thread while the insert runs later, so indices follow call order.
                            // Example: two action items, then a framework item at index 2; a third
                            // action item then lands at 2 and pushes the framework item to 3.
                            case 9:
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item,
                                    nSessionActionItems));
                                nSessionActionItems++;
                                break;
                            case 10:
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item));
                                break;
                            case 12:
                                moduleRun(new AddItemUI(mainMenuBar.menuView, item));
                                break;
                            case 13:
                                moduleRun(new AddItemUI(mainMenuBar.menuHelp, item));
                                break;
                            case 1001:
                                moduleRun(new AddItemUI(mainMenuBar.menuFile, item));
                                break;
                            case 1002:
                                // Framework session items go right after all action items, so
                                // their index is the sum of both counters at the time of the call.
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item,
                                    nSessionActionItems + nSessionFrameworkItems));
                                nSessionFrameworkItems++;
                                break;
                            case 1003:
                                moduleRun(new ModMenuAdd(null, mainMenuBar.menuTools, item));
                                break;
                            case 1004:
                                moduleRun(new ModMenuAdd(null, mainMenuBar.menuTools, item));
                                break;
                            default:
                                moduleRun(new ModMenuAdd(module, mainMenuBar.menuTools, item));
                                break;
                        }
                        break;
                    case 2:
                        switch (type) {
                            // Toolbar changes are made directly, not through moduleRun. Types 9
                            // and 10 pass true, all others false.
                            case 9:
                            case 10:
                                toolBar.add(item, info, true);
                                break;
                            default:
                                toolBar.add(item, info, false);
                                break;
                        }
                        break;
                    case 3:
                        // Each module that has popup items owns one block in the context menu: a
                        // separator followed by its items. Blocks are ordered by load order.
                        // Example: module A (earlier) holds 2 items at indices 0..2 counting its
                        // separator. Module B's first item then puts B's separator at 3 and the
                        // item at 4. B's second item goes to 3 + 1 + 1 = 5, the end of B's block.
                        int idx = getModulePopupIndex(info);
                        if (info.nPopupItems == 0) {
                            moduleRun(new AddItemUI(contextMenu, info.popupSeparator, idx++));
                        } else {
                            idx += info.nPopupItems + 1;
                        }
                        moduleRun(new AddItemUI(contextMenu, item, idx));
                        info.nPopupItems++;
                        break;
                    case 4:
                        if (participantList != null) {
                            moduleRun(new AddItemUI(participantList, item));
                        }
                        break;
                    case 5:
                        // Inserted at index 0, ahead of earlier items and the initial strut.
                        moduleRun(new AddItemUI(statusBar.itemPane, item, 0));
                        break;
                    case 6:
                        if (auxcon != null) {
                            moduleRun(new AddItemUI(auxcon, item));
                        }
                        break;
                    case 7:
                        // Only preference panels are shown. Other items are recorded but not
                        // displayed.
                        if (item instanceof AbstractPreferencesPanel) {
                            moduleRun(new AddItemUI(preferencesWindow, item));
                        }
                        break;
                    case 8:
                        moduleRun(new AddItemUI(playbackControllerPane, item));
                        break;
                    case 9:
                        if (getLayoutController() != null) {
                            moduleRun(new AddItemUI(getLayoutController(), item));
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            Debug.lockLeave(this, "addInterfaceItem", "getModuleListLock", getModuleListLock());
        }
    }

    /**
     * Removes a previously added UI component from the interface.<P>
     *
     * The common remove code is used unless special handling is required.
     *
     * @param module module defining the added component.
     * @param loc the location constant
     * @param type subtype for loc
     * @param item the component
     */
    public void removeInterfaceItem(final com.dormelio.groupware.module.Module module, int loc,
                                    final int type, final Component item)
    {
        Debug.lockEnter(this, "removeInterfaceItem", "getModuleListLock", getModuleListLock());
        try {
            synchronized (getModuleListLock()) {
                // All behaviors require the ModInfo; if the module can't be
                // found, it was unloaded.
                final ModInfo info = getModInfo(module);
                if (info == null) {
                    return;
                }
                // An item that was never recorded causes no UI change and no counter update.
                if (!info.uiItems.remove(item)) {
                    // The component must have already been removed or never
                    // been added to the list.
                    return;
                }

                class RemoveItemUI implements Runnable
                {
                    private LayoutController controller = null;
                    private ParticipantInfoManager participantInfo = null;
                    private Container container = null;
                    private Component item = null;
                    private int where = -1;
                    private boolean hideIfEmpty = false;

                    // Constructor to remove a component.
                    public RemoveItemUI(JComponent container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    /**
                     * Removal by index, used for a module's popup separator.
                     */
                    public RemoveItemUI(JComponent container, int where)
                    {
                        init(container, null, where, false);
                    }

                    /**
                     * Used for New, Open, Save and Print: the menu is hidden once it becomes
                     * empty, and adding to it shows it again.
                     */
                    public RemoveItemUI(JMenu container, Component item, boolean hideEmpty)
                    {
                        init(container, item, -1, hideEmpty);
                    }

                    public RemoveItemUI(AuxiliaryController container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    // Constructor to remove a preference panel.
                    public RemoveItemUI(PreferencesDialog container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    public RemoveItemUI(ParticipantInfoManager participantInfo,
                                        Component item)
                    {
                        this.participantInfo = participantInfo;
                        this.item = item;
                    }

                    public RemoveItemUI(LayoutController controller, Component item)
                    {
                        this.controller = controller;
                        this.item = item;
                    }

                    private void init(Container container, Component item, int where,
                                      boolean hideIfEmpty)
                    {
                        this.controller = null;
                        this.container = container;
                        this.item = item;
                        this.where = where;
                        this.hideIfEmpty = hideIfEmpty;
                        // Same counting as in AddItemUI: incremented at construction, decremented
                        // at the end of run().
                        if (container == contextMenu) {
                            contextMenu.incrementChanges();
                        }
                    }

                    public void run()
                    {
                        if (controller != null) {
                            controller.removePresentationItem(module, item);
                            return;
                        }
                        if (participantInfo != null) {
                            participantInfo.removeStatusPane(item);
                            return;
                        }
                        if (item != null) {
                            if (container instanceof AuxiliaryController) {
                                ((AuxiliaryController)container).removeItem(module, item);
                            } else if (container instanceof PreferencesDialog) {
                                preferencesWindow
                                    .removePanel((AbstractPreferencesPanel)item);
                            } else if (container instanceof CSortedMenu) {
                                CSortedMenu menu = (CSortedMenu)container;
                                JMenuItem mItem = (JMenuItem)item;
                                menu.remove(mItem);
                                if (hideIfEmpty && menu.getItemCount() == 0) {
                                    menu.setVisible(false);
                                }
                            } else {
                                container.remove(item);
                                // hideIfEmpty is set only by the JMenu constructor, so the cast
                                // holds.
                                if (hideIfEmpty) {
                                    JMenu m = (JMenu)container;
                                    if (m.getItemCount() == 0) {
                                        m.setVisible(false);
                                    }
                                }
                            }
                        } else {
                            // With no item, the stored index is removed.
                            container.remove(where);
                        }
                        if (container instanceof JComponent) {
                            ((JComponent)container).revalidate();
                        } else {
                            container.invalidate();
                        }
                        container.repaint();
                        if (container == contextMenu) {
                            contextMenu.decrementChanges();
                        }
                    }
                }

                switch (loc) {
                    case 1:
                        class ModMenuRemove implements Runnable
                        {
                            Object owner;
                            ModuleMenu menu;
                            Component item;

                            public ModMenuRemove(Object owner, ModuleMenu menu,
                                                 Component item)
                            {
                                this.owner = owner;
                                this.menu = menu;
                                this.item = item;
                            }

                            public void run()
                            {
                                menu.remove(owner, item);
                            }
                        }

                        switch (type) {
                            case 1:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuWindow, item));
                                break;
                            case 3:
                                moduleRun(new ModMenuRemove(module, mainMenuBar.menuTools,
                                                            item));
                                break;
                            case 4:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuNew, item, true));
                                break;
                            case 5:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuOpen, item, true));
                                break;
                            case 6:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSave, item, true));
                                break;
                            case 8:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuPrint, item, true));
                                break;
                            case 9:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                // Keeping the counter in step with removals keeps later type-9 and
                                // type-1002 insert positions correct. The framework counter is not
                                // touched by an action item removal.
                                nSessionActionItems--;
                                break;
                            case 10:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                break;
                            case 12:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuView, item));
                                break;
                            case 13:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuHelp, item));
                                break;
                            case 1001:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuFile, item));
                                break;
                            case 1002:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                nSessionFrameworkItems--;
                                break;
                            case 1003:
                                moduleRun(new ModMenuRemove(null, mainMenuBar.menuTools,
                                                            item));
                                break;
                            case 1004:
                                moduleRun(new ModMenuRemove(null, mainMenuBar.menuTools,
                                                            item));
                                break;
                            default:
                                moduleRun(new ModMenuRemove(module, mainMenuBar.menuTools,
                                                            item));
                                break;
                        }
                        break;
                    case 2:
                        switch (type) {
                            case 9:
                            case 10:
                                toolBar.remove(item, info, true);
                                break;
                            default:
                                toolBar.remove(item, info, false);
                                break;
                        }
                        break;
                    case 3:
                        // The item is removed first. When this was the module's last popup item,
                        // its separator is removed by index at the start of its block. That index
                        // is computed now from the other modules' counts, and the queued removals
                        // run in call order.
                        moduleRun(new RemoveItemUI(contextMenu, item));
                        info.nPopupItems--;
                        if (info.nPopupItems == 0) {
                            int idx = getModulePopupIndex(info);
                            moduleRun(new RemoveItemUI(contextMenu, idx));
                        }
                        break;
                    case 4:
                        if (participantList != null) {
                            moduleRun(new RemoveItemUI(participantList, item));
                        }
                        break;
                    case 5:
                        moduleRun(new RemoveItemUI(statusBar.itemPane, item));
                        break;
                    case 6:
                        if (auxcon != null) {
                            moduleRun(new RemoveItemUI(auxcon, item));
                        }
                        break;
                    case 7:
                        if (item instanceof AbstractPreferencesPanel) {
                            moduleRun(new RemoveItemUI(preferencesWindow, item));
                        }
                        break;
                    case 8:
                        moduleRun(new RemoveItemUI(playbackControllerPane, item));
                        break;
                    case 9:
                        if (getLayoutController() != null) {
                            moduleRun(new RemoveItemUI(getLayoutController(), item));
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            Debug.lockLeave(this, "removeInterfaceItem", "getModuleListLock", getModuleListLock());
        }
    }

    /**
     * Register a hot key for a module.  The hotkey name is prefixed with the
     * module's prefix.
     *
     * @param module module requesting the registration.
     * @param name name to give the hotkey (for preferences)
     * @param desc description of the hotkey
     * @param r Runnable to execute for the hotkey.
     * @param key key code
     * @param mod modifier key bitmap
     */
    public ManagedHotKey registerHotKey(
        com.dormelio.groupware.module.Module module, String name, String desc,
        java.lang.Runnable r, int key, int mod)
    {
        Debug.lockEnter(this, "registerHotKey", "getModuleListLock", getModuleListLock());
        String full;
        synchronized (getModuleListLock()) {
            ModInfo info = getModInfo(module);
            // The full name is the module prefix, a dot and the name. Example: prefix "wb" with
            // name "clear" gives "wb.clear". The module must be loaded.
            full = info.prefix + "." + name;
        }
        Debug.lockLeave(this, "registerHotKey", "getModuleListLock", getModuleListLock());
        // Returns null when the platform has no hotkeys.
        return registerHotKey(full, desc, r, key, mod);
    }

    /**
     * Register a notification, so it can be enabled or disabled in the
     * preferences.
     *
     * @param name the notification name, for preferences
     * @param displayName the display name in the preferences panel
     * @param enabledByDefault true if it should be enabled by default
     */
    public void registerNotification(String name, String displayName,
                                     boolean enabledByDefault)
    {
        Notification n =
            new Notification(name, displayName, enabledByDefault);
        // Registering the same name again replaces the earlier entry.
        notifications.put(name, n);
    }

    /**
     * Send a notification, if the user has the notification enabled in the
     * preferences.
     *
     * @param name notification name
     * @param message notification message
     * @param timeout timeout in milliseconds
     *
     * @return the notification request (for early removal from the display)
     */
    public ModalDialogAsyncRequest postNotification(String name, String message,
                                                    int timeout)
    {
        Notification n = notifications.get(name);
        // Unregistered names return null. The enabled key is name + ".enabled", defaulting to the
        // registered value.
        if (n != null &&
            preferences.getBooleanSetting(n.getEnabledPropertyName(), n.isEnabledByDefault())) {
            String hdr;
            String body;
            // The first line is the header, the rest the body. Example: "Hand raised\nTwo waiting"
            // gives header "Hand raised" and body "Two waiting". Without a newline the body is
            // null.
            int pos = message.indexOf('\n');
            if (pos != -1) {
                hdr = message.substring(0, pos);
                body = message.substring(pos + 1);
            } else {
                hdr = message;
                body = null;
            }
            // Use the session time if it is valid, else the clock when not
            // in playback.
            SessionTimeAPI sessionTime = (SessionTimeAPI)Imps.findBest(SessionTimeAPI.class);
            // In playback without a valid session time, -1 is passed.
            long when = -1L;
            if (sessionTime != null && sessionTime.isSessionTimeValid()) {
                when = sessionTime.getSessionTime() + sessionTime.getSessionTimeBase();
            } else if (!isPlayback()) {
                when = System.currentTimeMillis();
            }
            return notificationWindow.queueNotification(sysIcon,
                                                        hdr,
                                                        body,
                                                        timeout,
                                                        when);
        }
        return null;
    }

    /**
     * Access the current set of notifications.
     * 
     * @return notifications current notifications
     */
    Notification[] getNotifications()
    {
        ArrayList<Notification> list = new ArrayList<Notification>();

        // Returned in name order.
        Iterator itr = notifications.entrySet().iterator();
        while (itr.hasNext()) {
            list.add((Notification)((Map.Entry)itr.next()).getValue());
        }

        return list.toArray(new Notification[0]);
    }

    public void setInterfaceItemVisible(com.dormelio.groupware.module.Module module, int loc,
                                        int type, java.awt.Component item, boolean visible)
    {
        // For location 7, only visible=true acts, by selecting the panel and showing the dialog.
        // visible=false is ignored there.
        if (loc == 7) {
            if ((item instanceof AbstractPreferencesPanel) && visible) {
                preferencesWindow.showPanel((AbstractPreferencesPanel)item);
                preferencesWindow.show();
            }
        } else {
            super.setInterfaceItemVisible(module, loc, type, item, visible);
        }
    }

    /**
     * Registers a hotkey, if hotkeys are supported.
     *
     * @param fullName full name of the hotkey (includes prefix hierarchy)
     * @param desc description of the hotkey
     * @param r Runnable to run
     * @param key keycode
     * @param mod modifier mask
     *
     * @return a hotkey reference or null if it can't be added
     */
    public ManagedHotKey registerHotKey(String fullName, String desc,
                                        java.lang.Runnable r, int key, int mod)
    {
        if (GuiUtils.hasHotKeys()) {
            return hotKeyMgr.register(fullName, desc, r, key, mod);
        }
        return null;
    }

    /**
     * Computes the index for the first popup item addition for a module.
     */
    private int getModulePopupIndex(ModInfo info)
    {
        // Sums the blocks of modules loaded earlier that have popup items: their items plus one
        // separator each. It walks the module map without locking, and both callers already hold
        // the module list lock.
        int idx = 0;
        Iterator i = modules.values().iterator();
        while (i.hasNext()) {
            ModInfo mi = (ModInfo)i.next();
            if (mi.loadOrder < info.loadOrder && mi.nPopupItems > 0) {
                idx += mi.nPopupItems + 1;
            }
        }
        return idx;
    }

    /**
     * Gets the current prefix for the application's name.
     *
     * @return String value of prefix, or null if not set.
     *
     * @see #setAppTitle(String title)
     */
    public String getAppName()
    {
        return titlePrefix;
    }

    /**
     * The application icon.
     *
     * @return ImageIcon
     */
    public Icon getAppIcon()
    {
        return appIcon;
    }

    /**
     * The standard system icon.
     *
     * @return ImageIcon
     */
    public Icon getSysIcon()
    {
        return sysIcon;
    }

    /**
     * The standard system image.
     *
     * @return Image
     */
    public Image getSysIconImage()
    {
        return sysIcon.getImage();
    }

    /**
     * Sets the application title shown in the main window title.
     *
     * @param title
     */
    public void setAppTitle(String title)
    {
        if (title == null) {
            mainFrame.setTitle(titlePrefix);
        } else {
            mainFrame.setTitle(titlePrefix + " - " + title);
        }
        AttendeeService.setSessionName(title);
    }

    /**
     * Minimizes the main application window.
     */
    public void minimizeApp()
    {
        if (mainFrame != null) {
            // With AWT frame states: 6 is both maximized bits and 1 is iconified. Example: 6
            // becomes 1.
            int extendedState = mainFrame.getExtendedState();
            // Clear the maximized bits and set iconified.
            extendedState = (extendedState & ~6) | 1;
            mainFrame.setExtendedState(extendedState);
            // Recorded so showPrimary can restore it.
            mainFrameState = extendedState;
        }
    }

    /**
     * Restores or zooms the main application window.
     */
    public void zoomApp()
    {
        if (mainFrame != null) {
            int extendedState = mainFrame.getExtendedState();
            // Fully maximized (both bits) returns to normal. Example: 6 becomes 0.
            if (((extendedState & 4) != 0) &&
                ((extendedState & 2) != 0)) {
                extendedState = (extendedState & ~7);
                mainFrame.setExtendedState(extendedState);
            } else {
                // Otherwise iconified is cleared and both maximized bits are set. Examples: 2 or 1
                // becomes 6.
                extendedState = (extendedState & ~1) | 6;
                mainFrame.setExtendedState(extendedState);
            }
            mainFrameState = extendedState;
        }
    }

    /**
     * Provides the IMPS service for showing the auxiliary controller.
     */
    private class AuxiliaryAPI implements AuxiliaryControllerAPI
    {
        /**
         * Gets the provider name for this service.
         */
        public String getProvider()
        {
            return "VClass";
        }

        /**
         * Requests the service priority for this service.
         */
        public byte getTier()
        {
            // Same tier as BrandingIMPS.
            return 32;
        }

        /**
         * Sets a component in the mini-controller.
         *
         * @param module module requesting the change.
         * @param item the item to register
         */
        public void setAuxiliaryContent(com.dormelio.groupware.module.Module module,
                                        java.awt.Component item)
        {
            if (auxcon == null) {
                return;
            }
            auxcon.setAuxContent(module, item);
        }

        /**
         * Updates a component in the auxiliary controller.
         *
         * @param module module requesting the change.
         * @param item the item to update
         */
        public void updateAuxiliaryContent(com.dormelio.groupware.module.Module module,
                                           java.awt.Component item)
        {
            if (auxcon == null) {
                return;
            }
            auxcon.updateAuxContent(module, item);
        }

        /**
         * Removes a component from the mini controller.
         *
         * @param module module requesting the change.
         * @param item the item to un-register.
         */
        public void removeAuxiliaryContent(com.dormelio.groupware.module.Module module,
                                           java.awt.Component item)
        {
            if (auxcon == null) {
                return;
            }
            auxcon.removeAuxContent(module, item);
        }

        /**
         * Returns whether the auxiliary controller window is showing.
         *
         * @return boolean true if it is showing, false otherwise
         */
        public boolean isAuxiliaryShowing()
        {
            if (auxcon == null) {
                return false;
            }
            return auxcon.isWindowVisible();
        }

        public boolean isAuxiliaryContentInUse()
        {
            if (auxcon == null) {
                return false;
            }
            return auxcon.isAuxContentInUse();
        }

        /**
         * Show the auxiliary controller, iconifying the main frame.
         */
        public void showAuxiliary()
        {
            if (auxcon == null) {
                return;
            }

            int prevState = mainFrame.getExtendedState();

            if (VClassFlags.AUXCON.show()) {
                log.message(this,
                            "showAuxiliary",
                            "frameState=" + Integer.toHexString(prevState) +
                                "auxConState=" + Integer.toHexString(auxconState));
            }

            long delay = 0L;
            // When the frame is already iconified (state 1), the layout swap and iconify are
            // skipped and the saved state is kept.
            if (prevState != 1) {
                LayoutAPI api = (LayoutAPI)Imps.findBest(LayoutAPI.class);
                if (api != null) {
                    String curLayout = api.getCurrentLayout();
                    String dftLayout = api.getDefaultLayout();
                    // A locked layout other than the default is saved, and the default is applied.
                    // Iconifying waits 200 ms for it, and deiconify restores it.
                    if (api.isPositionLocked(curLayout) && !curLayout.equals(dftLayout)) {
                        savedLayout = curLayout;
                        api.applyLayout(api.getDefaultLayout());
                        delay += 200L;
                    }
                }
                Runnable iconifyAction = new Runnable()
                {
                    public void run()
                    {
                        mainFrame.setExtendedState(1);
                    }
                };
                // No layout change means no wait, so the frame iconifies at once.
                if (delay < 10L) {
                    SwingRunnerSupport.invokeOnEventThread(iconifyAction);
                } else {
                    LightweightTimer timer =
                        new LightweightTimer((byte)2, iconifyAction);
                    timer.scheduleIn(delay);
                }
                // Restored by showPrimary.
                mainFrameState = prevState;
            }
            // The aux window appears 100 ms after the iconify: 100 ms in total, or 300 ms after a
            // layout swap.
            delay += 100L;
            Runnable showAuxAction = new Runnable()
            {
                public void run()
                {
                    if (!auxcon.isWindowVisible()) {
                        auxcon.packWindow();
                        auxcon.showWindow();
                    }

                    int state = auxcon.getDrawerState();
                    // A status event fires only when the drawer state actually changed.
                    if (auxconState != state) {
                        fireModuleUIStatusListener(auxcon.getWindow(),
                                                   auxconState,
                                                   state,
                                                   8,
                                                   true);
                        auxconState = state;
                    }
                }
            };
            LightweightTimer showAuxTimer = new LightweightTimer((byte)2, showAuxAction);
            showAuxTimer.scheduleIn(delay);
        }
        
        public void showPrimary()
        {
            long delay = 0L;
            // The aux window is hidden first, and the main frame is restored 500 ms later.
            if (isAuxiliaryShowing()) {
                delay += 500L;
                hideAuxiliary();
            }

            Runnable showPrimeAction = new Runnable()
            {
                public void run()
                {
                    // A hidden frame is shown. An iconified frame returns to its saved state.
                    // Otherwise nothing changes.
                    if (!mainFrame.isVisible()) {
                        mainFrame.setVisible(true);
                    } else if (mainFrame.getExtendedState() == 1) {
                        mainFrame.setExtendedState(mainFrameState);
                    }
                }
            };
            if (delay < 10L) {
                SwingRunnerSupport.invokeOnEventThread(showPrimeAction);
            } else {
                LightweightTimer showPrimeTimer = new LightweightTimer(
                    (byte)2, showPrimeAction);
                showPrimeTimer.scheduleIn(delay);
            }
        }

        /**
         * Toggle showing the auxiliary controller.
         */
        public void toggleAuxiliary()
        {
            // Without an aux controller, toggling always shows the main frame.
            if (auxcon == null) {
                showPrimary();
            } else {
                if (!auxcon.isWindowVisible()) {
                    showAuxiliary();
                } else {
                    showPrimary();
                }
            }
        }

        /**
         * Hide the auxiliary controller.
         */
        private void hideAuxiliary()
        {
            if (auxcon == null) {
                return;
            }

            // Runs on a later Swing turn.
            Runnable hideAuxAction = new Runnable()
            {
                public void run()
                {
                    // Hide the auxiliary window and report the state change.
                    if (VClassFlags.AUXCON.show()) {
                        log.message(this,
                                    "hideAuxiliary",
                                    "frameState=" + Integer.toHexString(mainFrame.getExtendedState()) +
                                        ",auxConState=" + Integer.toHexString(auxconState));
                    }
                    // Uses the drawer state when the window is visible, else the last known state.
                    int prevState = auxconState;
                    if (auxcon.isWindowVisible()) {
                        prevState = auxcon.getDrawerState();
                        auxcon.hideWindow();
                    }

                    // The event fires only on the transition to 12, so repeated hides report once.
                    if (auxconState != 12) {
                        fireModuleUIStatusListener(auxcon.getWindow(),
                                                   prevState,
                                                   12,
                                                   8,
                                                   false);
                        auxconState = 12;
                    }
                }
            };
            SwingRunnerSupport.invokeLater(hideAuxAction);
        }

    }

    /**
     * The context menu for participants.  While changes to its items are
     * pending, a request to show it is deferred until they complete.
     */
    private static class ContextMenu extends CPopupMenu implements ContextMenuListener
    {
        /** number of pending changes to the menu */
        private int changeCount = 0;
        
        /** the parent component to display this menu on when it's visible */
        private Component cachedParent;
        
        /** the location to display this menu when it's visible */
        private Point cachedLocation;

        public ContextMenu()
        {
        }

        /**
         * Notes a pending change to the context menu.
         */
        public synchronized void incrementChanges()
        {
            changeCount++;
        }

        /**
         * Acknowledges a change to the context menu, showing a deferred menu
         * once no changes are pending.
         */
        public synchronized void decrementChanges()
        {
            changeCount--;
            // A deferred show happens only once the last pending change is done. Only the most
            // recent deferred request is kept, since showContextMenu overwrites the cached parent
            // and location.
            if (changeCount == 0 && cachedParent != null) {
                Component comp = cachedParent;
                cachedParent = null;
                showContextMenuNow(comp, cachedLocation.x, cachedLocation.y);
            }
        }

        /**
         * Called to pop up this context menu.
         *
         * @param c the Component to which to attach the menu
         * @param e the (mouse) event that triggered the popup
         */
        public void showContextMenu(Component c, MouseEvent e)
        {
            // With changes still pending, the request is remembered instead of shown, so the menu
            // never pops up half-rebuilt.
            if (changeCount == 0) {
                showContextMenuNow(c, e.getX(), e.getY());
            } else {
                cachedParent = c;
                cachedLocation = e.getPoint();
            }
        }

        /**
         * Actually pops up this context menu.
         *
         * @param comp parent component
         * @param x the menu x position relative to the parent component
         * @param y the menu y position relative to the parent component
         */
        private void showContextMenuNow(Component comp, int x, int y)
        {
            // Separators are re-evaluated on every show. A separator is hidden when it comes first
            // or follows another separator, because haveSeparator starts true. Invisible items do
            // not reset the flag. Example: [sep, A, sep, sep, B] shows A, the second separator and
            // B. A trailing separator after the last visible item stays visible.
            int nVisible = 0, nComponents = getComponentCount();
            boolean haveSeparator = true;

            // If there aren't any menu items, don't make an empty menu.
            if (nComponents == 0) {
                return;
            }

            for (int i = 0; i < nComponents; i++) {
                Component child = getComponent(i);
                if (child instanceof JPopupMenu.Separator) {
                    child.setVisible(!haveSeparator);
                    haveSeparator = true;
                } else if (child.isVisible()) {
                    haveSeparator = false;
                    nVisible++;
                }
            }

            // A menu whose only visible children are separators, or nothing at all, is not shown.
            if (nVisible > 0) {
                Point p = comp.getLocationOnScreen();
                Rectangle scr = GuiUtils.getDeviceBounds(p.x + x, p.y + y, comp);
                Dimension size = getPreferredSize();
                // The menu flips to the other side of the pointer when it would cross the screen
                // edge. Example: screen 0..1920, component at screen x 1700, x = 100, width 200.
                // Then 1700 + 100 + 200 = 2000 >= 1920, so x becomes -100 and the menu spans
                // 1600..1800.
                if (p.x + x + size.width >= scr.x + scr.width) {
                    x -= size.width;
                }
                if (p.y + y + size.height >= scr.y + scr.height) {
                    y -= size.height;
                }

                show(comp, x, y);
            }
        }

    }

    /**
     * Returns the border for platform separators (toolbar, menubars, etc.).
     * Edge 1 draws the line at the top, 2 at the left, 3 at the bottom and
     * 4 at the right.
     *
     * @param edge the edge to draw the separator on
     *
     * @return appropriate standard border
     */
    public static Border getSeparatorBorder(int edge)
    {
        Border result = null;

        // For look-and-feel code 502, a 1 px grey line is drawn on the chosen edge. An unknown
        // edge gives a zero-width border.
        if (Platform.getLAF() == 502) {
            int right = 0, bottom = 0, left = 0, top = 0;
            switch (edge) {
                case 1:
                    top = 1;
                    break;
                case 2:
                    left = 1;
                    break;
                case 3:
                    bottom = 1;
                    break;
                case 4:
                    right = 1;
                    break;
            }
            result = BorderFactory.createMatteBorder(top, left, bottom, right,
                                                     new Color(159, 159, 159));
        } else {
            // Otherwise an etched border sits inside an empty border with -2 on every side but the
            // chosen edge. Example: edge 3 gives top -2, left -2, bottom 0, right -2. An unknown
            // edge leaves all four at -2.
            int right = -2, bottom = -2, left = -2, top = -2;
            switch (edge) {
                case 1:
                    top = 0;
                    break;
                case 2:
                    left = 0;
                    break;
                case 3:
                    bottom = 0;
                    break;
                case 4:
                    right = 0;
                    break;
            }
            result = BorderFactory
                .createCompoundBorder(BorderFactory.createEmptyBorder(top,
                                                                      left,
                                                                      bottom,
                                                                      right),
                                      BorderFactory.createEtchedBorder());
        }
        
        return result;
    }

    /**
     * The status bar has two parts.  Components added to the status bar go
     * into the module pane on the left; status items go into a scrolling
     * item pane that fills the rest.
     */
    private class StatusBar extends JPanel
    {
        private JPanel modulePane;
        public JPanel itemPane;
        private MarqueeScroller statusScroller;
        /**
         * inited is still false while the JPanel constructor runs, because field initializers run
         * after super(). That way the layout set by super(new BorderLayout()) and the
         * constructor's own adds reach this panel and not modulePane, which is still null then.
         */
        private boolean inited = false;

        public StatusBar()
        {
            super(new BorderLayout());

            modulePane = new JPanel();
            modulePane.setLayout(new BoxLayout(modulePane, BoxLayout.X_AXIS));
            modulePane.setAlignmentX(0f);
            modulePane.setAlignmentY(0f);
            add(modulePane, BorderLayout.WEST);

            itemPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            itemPane.setAlignmentX(0f);
            itemPane.setAlignmentY(0f);
            itemPane.add(Box.createVerticalStrut(20));

            statusScroller = new MarqueeScroller(itemPane, 250);
            add(statusScroller, BorderLayout.CENTER);

            // The scroller is revalidated whenever the item pane gains or loses a child.
            itemPane.addContainerListener(new ContainerListener() {
                public void componentAdded(ContainerEvent ev) {
                    statusScroller.revalidate();
                }
                public void componentRemoved(ContainerEvent ev) {
                    statusScroller.revalidate();
                }
            });

            inited = true;
        }

        /**
         * After construction, layouts set on the status bar apply to the module pane. The outer
         * BorderLayout stays fixed.
         */
        public void setLayout(LayoutManager l)
        {
            if (!inited) {
                super.setLayout(l);
            } else {
                modulePane.setLayout(l);
            }
        }

        /**
         * Once built, components added to the status bar go into the module pane, not into this
         * panel.
         */
        protected void addImpl(Component comp, Object constraints, int index)
        {
            if (!inited) {
                super.addImpl(comp, constraints, index);
            } else if (comp.getParent() != modulePane) {
                // Each component is preceded by a strut: 5 px before the first and 8 px between
                // later ones. A component already in modulePane is not added again. The index is
                // passed straight to modulePane, so it counts struts too.
                int strutWidth = modulePane.getComponentCount() == 0 ? 5 : 8;
                modulePane.add(Box.createHorizontalStrut(strutWidth));
                modulePane.add(comp, constraints, index);
            }
        }

        /**
         * Removing a module-pane component also removes the strut just before it. The index must
         * therefore be the component's position in modulePane, struts included. Example: with
         * [strut5, A, strut8, B], remove(3) drops B and then the strut at 2; remove(1) drops A and
         * the strut at 0.
         */
        public void remove(int index)
        {
            if (!inited) {
                super.remove(index);
            } else {
                modulePane.remove(index);
                if (index > 0) {
                    modulePane.remove(index - 1);
                }
            }
        }
    }

    /**
     * An IMPS module that implements BrandingAPI to provide
     * access to the branding string tables.
     */
    private class BrandingIMPS implements BrandingAPI
    {
        /**
         * Construct new BrandingIMPS.
         */
        BrandingIMPS()
        {
        }

        /**
         * Gets a string resource from specific branding.
         *
         * @param key the string key.
         *
         * @return The corresponding value.
         */
        public String getBrandingString(String key)
        {
            return branding.getStringLegacy(key);
        }

        /**
         * Gets the provider name for this service.
         */
        public String getProvider()
        {
            return "VClass"; //$NON-NLS-1$
        }

        /**
         * Requests the service priority for this service.
         */
        public byte getTier()
        {
            return 32;
        }
    }

    /**
     * A notification, managed by VClass.
     */
    public static class Notification
    {
        private static final String ENABLED_PROPERTY = ".enabled";

        private String name;
        private String displayName;
        private boolean enabledByDefault;

        /**
         * Construct a new notification metadata.
         *
         * @param name internal name of the notification
         * @param displayName display name of the notification
         * @param enabledByDefault true if it should be enabled by default
         */
        public Notification(String name, String displayName,
                            boolean enabledByDefault)
        {
            this.name = name;
            this.displayName = displayName;
            this.enabledByDefault = enabledByDefault;
        }

        /**
         * Gets the preferences property name associated with the notification.
         * 
         * @return preferences property name
         */
        public String getEnabledPropertyName()
        {
            // Example: name "chat.message" gives "chat.message.enabled".
            return name + ENABLED_PROPERTY;
        }

        /**
         * Returns the display name.
         *
         * @return display name
         */
        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Returns whether it is enabled by default (initially).
         * 
         * @return true if the notification is enabled by default
         */
        public boolean isEnabledByDefault()
        {
            return enabledByDefault;
        }
    }
}
