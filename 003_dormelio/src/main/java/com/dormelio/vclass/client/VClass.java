package com.dormelio.vclass.client;

import com.dormelio.browser.BrowserPane;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.MacWindowFix;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.EventLogDialog;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.DockingAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.CSortedMenu;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.component.MarqueeScroller;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.imps.Imps;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformApp;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugDialog;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExTRA;
import com.dormelio.util.GrowlApplicationBridge;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringUtils;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The main application body for the Virtual Classroom client application.
 */
public class VClass extends AbstractModularApp implements PlatformApp
{
    /** The default preferences file name for the application */
    private static final String DEFAULT_PREF_NAME = "Dormelio Live.properties";

    /** The old default preferences file name for backwards compatibility */
    private static final String OLD_DEFAULT_PREF_NAME = ".vclass.props";

    /** The preferences subdirectory name for Vclass */
    private static final String PREF_DIR_NAME = "Dormelio";

    /** The preferences property name for the main appliation bounds */
    static final String APP_BOUNDS_PROP = "vclass.bounds";

    /** The propetry name for the auxiliary controller's desktop station */
    private static final String AUX_CORNER_PROP = "vclass.auxControllerCorner";

    /** The toolbar orientation preference */
    public static final String APP_TOOL_ORIENTATION = "vclass.toolbarOrientation";

    /** The preference name for the most recent version run: version string */
    private static final String LAST_VERSION_PROP = "vclass.lastVersion";

    /** The preference name for proxy configuration override */
    private static final String PROXY_PROP = "vclass.proxyOverride";

    /** The old layout preference name */
    private static final String OLD_LAYOUT_PREF = "vclass.layout";

    /** The preference name for the most recently used layout controller name */
    private static final String LAYOUT_PREF = "vclass.layoutName";

    /** Property determining whether or not to use Growl for notifications */
    private static final String USE_GROWL_PREF = "vclass.useGrowl";

    /** Growl default as on or off */
    private static final boolean USE_GROWL_DEFAULT = true;

    /** The singleton instance */
    private static VClass instance = null;

    /** The theme that drives the system colors */
    private static PlatformTheme theme = new PlatformTheme();

    /** The application title */
    private static String titlePrefix = null;

    /** Has the license dialog been dealt with? */
    private static boolean licenseAccepted = false;

    /** Command line arguments passed in */
    private ArrayList argList = new ArrayList();

    /** Branding information for this instance */
    private I18n branding = null;

    /** The internationalization resources */
    private I18n i18n = new I18n(this);

    /** The URL to use for ExTRA incidence reporting */
    private URL extraURL = null;

    /** The framework module for menus, etc. */
    private FrameworkModule frameworkModule;

    /** The manager for layout controllers. */
    private LayoutControllerManager layoutManager =
            new LayoutControllerManager(this);

    /** The application icon */
    private ImageIcon appIcon;

    /** The app icon appropriate for the client's operating system */
    private ImageIcon sysIcon;

    /** The number of session option menu items occupied by the actions at this time */
    private int nSessionActionItems = 0;

    /** The number of session option menu items occupied by the framework at this time */
    private int nSessionFrameworkItems = 0;

    /** The splash window shown during startup. */
    private VClassSplash splash = null;

    /** The total number of startup actions that will be performed */
    private int nStartupActions;

    /** The current startup action */
    private int startupAction = 0;

    /** The hot key manager for this application */
    HotKeyMgr hotKeyMgr = new HotKeyMgr();

    /** The thread dump hot key */
    private ManagedHotKey dumpHotKey = null;

    /** This application's version manager */
    private VersionManager versionMgr = VersionManager.getInstance();

    /** The about-box, initially not created */
    private VClassAbout aboutBox = null;

    /** The main application preferences window */
    private PreferencesDialog preferencesWindow = null;

    /** The list of supported Growl notifications, if any */
    private ArrayList notifications = new ArrayList();

    /** The list of enabled Growl notifications, if any */
    private ArrayList enabledNotifications = new ArrayList();

    /** Is the application currently trying to quit? */
    private volatile boolean quitting = false;

    //
    // Major UI components
    //

    /** The primary window for VClass */
    MainFrame mainFrame;

    /**
     * The main application menu bar. This remains the menu bar for the
     * application regardless of whether or not the MiniController is showing.
     */
    private MainMenuBar mainMenuBar;

    /** The main toolbar */
    private VClassToolPanel toolBar;

    /** The status bar */
    private StatusBar statusBar;

    /** Extra panel for playback controller */
    private JPanel playbackControllerPane;

    //
    // Contextual Popup Menu
    //

    /** The pup-up context menu for this frame */
    private ContextMenu contextMenu = new ContextMenu();

    //
    // Layout-related fields
    //

    /** The ID string of a forced layout */
    public String forcedLayoutName = null;

    /** Is this a non-persistent run, whereby preferences are not saved? */
    private boolean nonPersistent = false;

    //
    // MiniController-related fields
    //

    /** Whether windows may be raised on this platform */
    private static final boolean CAN_RAISE_WINDOWS = Platform.getPlatform() != 2;

    /** The "mini" controller. */
    private AuxiliaryController auxcon;

    /** The auxiliary API instance for mini-controller content */
    AuxiliaryAPI auxapi;

    /** The last known auxiliary controller state. */
    private int auxconState = 12;

    /**
     * The state of the main frame when a request to show the auxialiary
     * controller is received.
     */
    private int mainFrameState = Frame.NORMAL;

    /** Name of the layout which was saved when a layout transition was made */
    String savedLayout = null;

    /*
     * Cached class references
     */

    /** The VClass class */
    static Class vClassClass;

    /** The LayoutAPI class */
    static Class layoutApiClass;

    /** The AuxiliaryAPI class */
    static Class auxControllerApiClass;

    /** The DockingAPI class */
    static Class dockingApiClass;

    /**
     * Create, initialize, and launch the client application, creating the main
     * Singleton instance.
     *
     * @param args the command line arguments.
     * @param branding the branding information for this app
     *
     * @throws IllegalStateException if an instance is already created.
     */
    static synchronized void launch(String[] args, I18n branding)
    {
        if (instance != null)
            throw new IllegalStateException("VClass singleton already exists");

        VClass vClass = new VClass(args, branding);
        vClass.launch();
    }

    /**
     * Return the singleton instance for this client.
     *
     * @return the instance, null if not created.
     */
    public static VClass getInstance()
    {
        return instance;
    }

    /**
     * Construct the singleton. Note that it's invisible and communication is
     * not started until the launch() method is called.
     *
     * @param args the list of command line arguments.
     * @param branding branding information for this module
     */
    private VClass(String[] args, I18n branding)
    {
        // This is set first so that getInstance returns this object while the rest of construction
        // runs.
        instance = this;
        this.branding = branding;

        versionMgr.registerComponent(this);


        /* disable the security manager, if any */
        try
        {
            // A failure to remove the security manager is ignored and startup carries on.
            System.setSecurityManager(null);
        }
        catch (Throwable ex)
        {
            // ignore
        }


        /* set the title */
        if (titlePrefix == null)
        {
            // The title is static, so branding is consulted only once per process.
            titlePrefix = branding.getString("VClass.titlePrefix");
        }

        // set the icons
        appIcon = branding.getIcon("VClass.appIcon");
        sysIcon = branding.getIcon("VClass.sysIcon");

        //  determine the timer resolution
        TimerResolution.compute();

        //  initialize the tool tips manager
        initializeToolTips();

        //  the swing exceptions handler
        System.getProperties().put("sun.awt.exception.handler", "com.dormelio.util.DebugSwing");

        //  set our global default thread mask
        Debug.setShowThreadMask((byte) 31);

        //  initialize the look and feel
        initializeSwingLAF();

        // get the ExTRA URL
        try
        {
            // A missing or malformed URL is logged and leaves extraURL null. processArgs can still
            // set or clear it.
            extraURL = new URL(branding.getString("VClass.ExTRA_URL"));
        }
        catch (Exception ex)
        {
            Debug.exception(null, "launch", ex, false);
        }


        // setup the default list of modules
        ArrayList loadList = initializeModuleList();

        /* process any command line arguments that expect parameters and
           setup any default module list changes.  Note that any arguments
           not processed are left on the list for later processing */
        processArgs(args, loadList);

        // install the LoadInfo list
        setModuleLoadList(loadList);

        /* Set up the error reporting system (we do it down here so it has
           access to some command line settings).  Also put in the command
           line arguments as an arbitrary data association. */
        ExTRA.init(extraURL, branding.getString("VClass.name"));
        // ExTRA is set up only after processArgs, so the extraOff and extraURL arguments decide
        // the URL given to init.
        ExTRA.setMessageResource(branding.getString("VClass.ExTRAmessage"));
        ExTRA.setIcon(branding.getIcon("VClass.sysIcon"));
        ExTRA.setPreferencesDir(getPreferencesDir());

        // Each argument is recorded on its own line. For example, {"-a", "b"} becomes "-a\nb\n".
        StringBuffer cmdLine = new StringBuffer();

        for (int i = 0; i < args.length; i++)
        {
            cmdLine.append(args[i]).append("\n");
        }
        ExTRA.setField("args", cmdLine.toString());

        // make sure that the system's clock is not totally whacked
        checkSystemClock();
    }

    /**
     * Initializes the tool tip manager. Tool tips behave differently for
     * different operating systems and Java versions.
     */
    private void initializeToolTips()
    {
        ToolTipManager ttMgr = ToolTipManager.sharedInstance();

        // On OS code 201, tips are on unless the vclass.disableTips system property is true.
        // Heavyweight tip windows are used unless vclass.allowLightTips is true.
        if (Platform.getOS() == 201)
        {
            boolean noTips = Boolean.getBoolean("vclass.disableTips");
            ttMgr.setEnabled(!noTips);

            boolean allowLWTips = Boolean.getBoolean("vclass.allowLightTips");
            if (!allowLWTips)
                ttMgr.setLightWeightPopupEnabled(false);
        }
        else if (Platform.getOS() == 202)
        {
            // On OS code 202 before Java 1.4, tips are off unless vclass.allowTips is true; when
            // on, they re-show without delay.
            if (!Platform.checkJavaVersion("1.4+"))
            {
                boolean allowTips = Boolean.getBoolean("vclass.allowTips");
                ttMgr.setEnabled(allowTips);

                if (allowTips)
                    ttMgr.setReshowDelay(0);

                new MacWindowFix();
            }
        }
        else
        {
            // Everywhere else, tips are enabled only on Java 1.3.1 or later.
            boolean enableToolTips = Platform.checkJavaVersion("1.3.1+");
            ttMgr.setEnabled(enableToolTips);
        }

    }

    /**
     * Figure out what to pass to UIManager.setLookAndFeel. This will set the
     * L&F to the platform default, the cross-platform default, or a user
     * specified L&F class.
     */
    private void initializeSwingLAF()
    {
        try
        {
            // The com.dormelio.elive.laf property accepts default, system or native, java or
            // metal, or a look-and-feel class name. "default" is first mapped according to the
            // platform code.
            String defaultName = System.getProperty("com.dormelio.elive.laf", "default");
            if (defaultName.equalsIgnoreCase("default"))
            {
                // parse the default setting
                switch (Platform.getPlatform())
                {
                    case 1:
                        defaultName = "native";
                        break;

                    case 2:
                        if (Platform.getOS() == 201)
                            defaultName = "metal";
                        else
                            defaultName = "native";
                        break;

                    default:
                        defaultName = "metal";
                        break;

                }
            }
            if (defaultName.equalsIgnoreCase("system") || defaultName.equalsIgnoreCase("native"))
            {
                // get the system L&F
                defaultName = UIManager.getSystemLookAndFeelClassName();
            }
            else if (defaultName.equalsIgnoreCase("java") || defaultName.equalsIgnoreCase("metal"))
            {
                // get the cross-platform L&F
                defaultName = UIManager.getCrossPlatformLookAndFeelClassName();
            }
            if (!defaultName.equalsIgnoreCase("default"))
            {
                LookAndFeel currentLAF = UIManager.getLookAndFeel();
                String currentName
                        = "???";
                if (currentLAF != null)
                {
                    currentName = currentLAF.getClass().getName();
                }
                // The look and feel changes only when it differs from the current one. A failure
                // is logged and the current one stays.
                if (!currentName.equals(defaultName))
                {
                    try
                    {
                        UIManager.setLookAndFeel(defaultName);
                    }
                    catch (Throwable t)
                    {
                        // vClassClass is loaded on first use and cached for later log calls.
                        Debug.exception(vClassClass != null ? vClassClass
                                : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "initializeSwingLAF", t, true,
                                        " Changing L&F to " + defaultName + ", was " + currentName);
                    }

                }
            }
        }
        catch (Throwable t)
        {
            Debug.exception(vClassClass != null ? vClassClass
                    : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "initializeSwingLAF", t, true,
                            "while processing Look & Feel");
        }

        //  if we are using the metal look and feel, then make sure our own
        //  theme is installed
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf instanceof MetalLookAndFeel)
        {
            MetalLookAndFeel metal = (MetalLookAndFeel) laf;
            // Setting the theme alone restyles nothing. Reinstalling the same Metal instance makes
            // the theme take effect.
            MetalLookAndFeel.setCurrentTheme(theme);
            try
            {
                UIManager.setLookAndFeel(metal);
            }
            catch (Throwable t)
            {
                Debug.exception(vClassClass != null ? vClassClass
                        : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "initializeSwingLAF", t, true,
                                " Changing Theme");
            }
            // Platform code 2 also gets MacCommonBase's default key bindings whenever Metal is
            // active.
            if (Platform.getPlatform() == 2)
                MacCommonBase.setDefaultKeyBindings();
        }
    }

    /**
     * Initialize the default list of modules to load. This is the list used
     * if no command line arguments are specified. It is also modified by
     * any "load" and "unload" options that are specified.
     *
     * @return the initialized list of LoadInfo's.
     */
    private ArrayList initializeModuleList()
    {
        // The two base modules start at indexes 0 and 1. processArgs replaces index 0 when the
        // session argument is given.
        ArrayList loadList = new ArrayList();

        // get the base modules that we always have
        loadList.add(new AbstractModularApp.LoadInfo("Online", false, (byte) 1));
        loadList.add(new AbstractModularApp.LoadInfo("Participant", false, (byte) 2));

        // now try to get the default load list from the properties
        try
        {
            String modList = branding.getString("VClass.defaultModules");

            StringTokenizer parser = new StringTokenizer(modList, ",");

            while (parser.hasMoreTokens())
            {
                String token = parser.nextToken().trim();

                boolean isTransient = false;

                // A leading "+" marks a persistent module, a leading "-" a transient one, and no
                // prefix means persistent. For example, "+Audio, -Hand" loads Audio as persistent
                // and Hand as transient.
                if (token.startsWith("+"))
                {
                    isTransient = false;
                    token = token.substring(1);
                }
                else if (token.startsWith("-"))
                {
                    isTransient = true;
                    token = token.substring(1);
                }

                loadList.add(new AbstractModularApp.LoadInfo(token, isTransient, (byte) 0));
            }
        }
        catch (Exception ex)
        {
            // assume the default list
            loadList.add(new AbstractModularApp.LoadInfo("Hand", true, (byte) 0));
            // Together with Hand above, this fixed list is used when the branded default list is
            // missing or cannot be read. Hand is its only transient module.
            loadList.add(new AbstractModularApp.LoadInfo("Audio", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("DirectMsg", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("Whiteboard", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("Chair", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("Recorder", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("StartTime", false, (byte) 0));
            loadList.add(new AbstractModularApp.LoadInfo("Polling", false, (byte) 0));
        }
        return loadList;
    }

    /**
     * Process any command-line arguments we have. Note that any arguments we
     * don't recognize are left unprocessed.
     *
     * @param args the command line to be processed.
     * @param loadList the list of default modules to load (modified to
     *   reflect any requested changes.
     */
    private void processArgs(String[] args, ArrayList loadList)
    {
        //  first pass to process any arguments that expect parameters
        //  and otherwise process them
        String trying = null;

        // Arguments that take a value read it with args[++i]. A missing value throws
        // ArrayIndexOutOfBoundsException, which is reported below using the trying text for that
        // argument.
        try
        {
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equals(i18n.getString("VClass.traceArg")))
                {
                    trying = i18n.getString("VClass.tryingTraceFlag");
                    DebugFlag flg = Debug.getDebugFlag(args[++i]);
                    flg.setEnabled(true);
                }
                else if (args[i].equals(i18n.getString("VClass.logArg")))
                {
                    trying = i18n.getString("VClass.tryingLogFile");
                    FileOutputStream str = new FileOutputStream(args[++i]);
                    PrintStream print = new PrintStream(str);
                    Debug.setLogStream(print);
                }
                else if (args[i].equals(i18n.getString("VClass.loadArg")))
                {
                    trying = i18n.getString("VClass.tryingModuleName");
                    StringTokenizer parser = new StringTokenizer(args[++i], ",");

                    while (parser.hasMoreTokens())
                    {
                        String mod = parser.nextToken();

                        //  be sure it's not already on the list
                        boolean dup = false;
                        Iterator m = loadList.iterator();
                        while (m.hasNext())
                        {
                            AbstractModularApp.LoadInfo li
                                    = (AbstractModularApp.LoadInfo) m.next();

                            // A module already on the list is not added again, so its original
                            // transient flag and kind are kept.
                            if (li.name.equals(mod))
                            {
                                dup = true;
                                break;
                            }
                        }

                        if (!dup)
                            loadList.add(new AbstractModularApp.LoadInfo(mod, true, (byte) 0));
                    }
                }
                else if (args[i].equals(i18n.getString("VClass.unloadArg")))
                {
                    trying = i18n.getString("VClass.tryingModuleName");
                    StringTokenizer parser = new StringTokenizer(args[++i], ",");

                    while (parser.hasMoreTokens())
                    {
                        String mod = parser.nextToken();

                        Iterator m = loadList.iterator();
                        while (m.hasNext())
                        {
                            AbstractModularApp.LoadInfo li
                                    = (AbstractModularApp.LoadInfo) m.next();

                            // Only the first entry with a matching name is removed; names not on
                            // the list are ignored.
                            if (li.name.equals(mod))
                            {
                                m.remove();
                                break;
                            }
                        }
                    }
                }
                else if (args[i].equals(i18n.getString("VClass.sessionArg")))
                {
                    trying = i18n.getString("VClass.tryingSessionName");
                    // The session argument replaces entry 0, the Online base module, with the
                    // named module as kind 1.
                    loadList.set(0, new AbstractModularApp.LoadInfo(args[++i], false, (byte) 1));
                }
                else if (args[i].equals(i18n.getString("VClass.extraOffArg")))
                {
                    extraURL = null;
                }
                else if (args[i].equals(i18n.getString("VClass.extraURLArg")))
                {
                    trying = i18n.getString("VClass.tryingExtraURL");
                    extraURL = new URL(args[++i]);
                }
                else if (args[i].equals(i18n.getString("VClass.statusURLArg")))
                {
                    trying = i18n.getString("VClass.tryingStatusURL");
                    // The notifier starts immediately, while the constructor is still running.
                    new StatusNotifier(this, new URL(args[++i])).start();
                }
                else if (args[i].equals("-layout"))
                {
                    forcedLayoutName = args[++i];
                }
                else if (args[i].equals("-nonPersistent"))
                {
                    nonPersistent = true;
                }
                else
                {
                    // give the attendee service a shot
                    int newIndex = AttendeeService.processArguments(args, i);
                    // A negative result means the attendee service did not claim the argument, so
                    // it is kept for processModuleArgs. Otherwise i jumps to the returned index
                    // and the loop's increment moves past it.
                    if (newIndex < 0)
                    {
                        argList.add(args[i]);
                    }
                    else
                    {
                        i = newIndex;
                    }
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            ModalDialog.showMessageDialog(null,
                    i18n.getString("VClass.missingArgument", trying),
                    i18n.getString("VClass.badArgTitle"),
                    JOptionPane.ERROR_MESSAGE);
            // Bad or missing command-line values end the run with exit code 2.
            System.exit(2);
        }
        catch (Exception ex)
        {
            ModalDialog.showMessageDialog(null,
                    i18n.getString("VClass.invalidArgument", trying),
                    i18n.getString("VClass.badArgTitle"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
    }

    /**
     * Perform the module arg checking remaining. This will permit all the
     * modules to look for their arguments. If a module cannot process an
     * argument, or no module claims it, the application is terminated.
     */
    private void processModuleArgs()
    {
        Iterator i = argList.iterator();

        while (i.hasNext())
        {
            String arg = (String) i.next();

            // push the arg to each module until one of them grabs it
            boolean processed = false;

            try
            {
                // Each module is also given the iterator over the remaining arguments. The first
                // module that claims an argument ends the search for it.
                Debug.lockEnter(this, "VClass", "getModuleListLock", getModuleListLock());
                synchronized (getModuleListLock())
                {
                    Iterator m = modules.values().iterator();

                    while (!processed && m.hasNext())
                    {
                        ModInfo info = (ModInfo) m.next();

                        processed = info.module.checkArgument(arg, i);
                    }
                }
                Debug.lockLeave(this, "VClass", "getModuleListLock", getModuleListLock());
            }
            catch (Exception ex)
            {
                // A module that throws ends the run with exit code 1, while an unclaimed argument
                // ends it with exit code 2.
                if (VClassFlags.MODULE.show())
                    Debug.exception(this, "<init>", ex, true, "during arg check");

                if (splash.isShowing())
                    splash.setVisible(false);

                String msg = ex.getMessage();
                if (msg == null)
                    msg = ex.toString();

                ModalDialog.showMessageDialog(mainFrame,
                        arg + ": " + msg,
                        i18n.getString("VClass.badArgTitle"),
                        JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            if (!processed)
            {
                // no one wants it, complain
                if (splash.isShowing())
                    splash.setVisible(false);

                ModalDialog.showMessageDialog(mainFrame,
                        i18n.getString("VClass.unknownArg", arg),
                        i18n.getString("VClass.badArgTitle"),
                        JOptionPane.ERROR_MESSAGE);
                System.exit(2);
            }
        }
    }

    /**
     * Perform a check of the system clock to make sure it's not invalid,
     * letting the user choose to exit or continue if it is.
     */
    private void checkSystemClock()
    {
        // This is called from the constructor, before mainFrame exists, so these dialogs have no
        // owner. A clock reading of 1 ms or less counts as invalid.
        if (System.currentTimeMillis() <= 1)
        {
            Date today = new Date();

            Debug.message(vClassClass != null ? vClassClass
                    : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "launch", "System clock is invalid: "
                    + System.currentTimeMillis() + " " + today);

            //  ask the user if they want to ignore the situation
            String[] options = new String[2];
            options[0] = i18n.getString("VClass.badClockExit");
            options[1] = i18n.getString("VClass.badClockContinue");

            int which = ModalDialog.showOptionDialog(mainFrame,
                    i18n.getString("VClass.badClockMsg", today),
                    i18n.getString("VClass.badClockTitle"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[1]);

            // Exit is option 0 and Continue, the default, is option 1. Only choosing option 0
            // exits; any other result continues.
            if (which == 0)
                System.exit(1);

            Debug.message(vClassClass != null ? vClassClass
                    : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "launch", "Running with clock: "
                    + System.currentTimeMillis() + " " + today);

            // Continuing does not change the clock. The check is repeated only to log whether the
            // clock is still invalid.
            if (System.currentTimeMillis() <= 1)
            {
                Debug.message(vClassClass != null ? vClassClass
                        : (vClassClass = loadClass("com.dormelio.vclass.client.VClass")), "launch", "***** Clock setting still invalid *****");
            }
        }
    }

    /**
     * Launch the client and start the initialization processing for the client
     * executable.
     */
    public void launch()
    {
        // find the number of progress actions we are going to report
        // note that we always have one for each module plus some others for
        // initialization, processing options, etc.
        nStartupActions = 5;

        // There is one progress step per module plus five fixed steps. For example, 10 modules
        // give 15 steps on the splash.
        ArrayList loadList = getModuleLoadList();

        if (loadList != null)
            nStartupActions += loadList.size();

        // show the splash screen
        showSplash();

        //
        // Do the actual construction work
        //
        progress(i18n.getString("VClass.statusLoadingPrefs"));
        // Preferences load before hot keys and the main frame. The hot key manager uses them as
        // its property store, and the mini-controller reads its corner setting from them.
        loadPreferences();

        // get the hot key manager ready
        prepareHotKeys();

        progress(i18n.getString("VClass.statusLoadingImages"));

        Platform.setApplication(this);
        Platform.applicationInit();

        //
        // Build the main application frame and the top-level component
        // containers for the various modules.  This also loads up the main menu,
        // toolbar, and status bar.
        //
        prepareMainFrame();
        EventLogDialog.setFrame(mainFrame, "Client");
        // On these two Java releases the frame stays disabled until showLicenseDialog enables it
        // again.
        if (Platform.checkJavaVersion("1.5.0_01") || Platform.checkJavaVersion("1.5.0_02"))
        {
            // disable the main window so it will not grab the foreground
            mainFrame.setEnabled(false);
        }

        //
        // Build the mini-controller
        //
        prepareMiniController();

        // create the preferences window
        preferencesWindow = new PreferencesDialog(mainFrame, preferences);

        //
        // load the static modules; framework is loaded from here instead of
        // implicitly loading so it won't appear on the tools menu.
        //
        loadModules((byte) 1, true);
        // Kind 1 modules load first, then kind 2, then the framework as kind 3, then kind 0.
        // initializeModuleList puts Online and Participant under kinds 1 and 2. processModuleArgs
        // runs only after all of these, so every module can claim arguments.
        loadModules((byte) 2, true);

        frameworkModule = new FrameworkModule(branding);
        loadModule(frameworkModule, false, (byte) 3);

        // now load the dynamic modules
        loadModules((byte) 0, false);

        // accept any command args unclaimed by the modules earlier
        processModuleArgs();

        //
        // set up menu controller
        //
        try
        {
            // When participantList is null, no context-menu listener is attached.
            if (participantList != null)
                participantList.addContextMenuListener(contextMenu);
        }
        catch (TooManyListenersException ex)
        {
            Debug.exception(this, "launch", ex, true);
        }

        //
        // Set up Growl if needed
        //
        if (Platform.getOS() == 202
                && preferences.getBooleanSetting(USE_GROWL_PREF, USE_GROWL_DEFAULT)
                && GrowlApplicationBridge.isGrowlInstalled())
        {
            // Growl is given the notification names registered up to this point only. Names
            // registered later are not part of this registration.
            GrowlApplicationBridge.setApplicationName(i18n.getString("VClass.appNameForGrowl"));
            GrowlApplicationBridge.setApplicationIcon(getClass().getResource(i18n.getString("VClass.appIconForGrowl")));
            GrowlApplicationBridge.setAllowedNotifications((String[]) notifications.toArray(new String[0]));
            GrowlApplicationBridge.setDefaultNotifications((String[]) enabledNotifications.toArray(new String[0]));
            GrowlApplicationBridge.register();
        }

        //
        // Finish up with the final layout stuff
        //
        setLayoutController(layoutManager.getCurrentController());
        // The layout controller is applied and validated before the frame is first shown.
        validateLayout();
        mainFrame.show();

        showLicenseDialog();

        // report the toolbar orientation
        switch (toolBar.getOrientation())
        {
            case SwingConstants.HORIZONTAL:
                fireModuleUIStatusListener(toolBar, 0, 5, 6, true);
                break;

            case SwingConstants.VERTICAL:
                fireModuleUIStatusListener(toolBar, 0, 6, 6, true);
                break;
        }

        // schedule modules on the main event thread for start so they can do
        // good stuff with the new frame stuff
        Debug.swingInvokeLater(new Runnable()
        {
            // Module startup is queued to the event thread, so it runs after the frame has been
            // built and shown.
            public void run()
            {
                startModules();
            }
        });
    }

    /**
     * Create and show the splash window.
     */
    private void showSplash()
    {
        splash = new VClassSplash(branding);
        splash.setVisible(true);
    }

    /**
     * Show the license dialog.
     */
    private void showLicenseDialog()
    {
        // This runs synchronously on the event thread, so launch does not continue until the
        // splash is hidden and any license dialog has been shown.
        Debug.swingInvokeAndWait(new Runnable()
        {
            public void run()
            {
                if (splash.isShowing())
                {
                    // finish with the splash
                    splash.setVisible(false);
                }

                // enable the main window so it can now grab the foreground
                mainFrame.setEnabled(true);

                //
                // show the license and have the user accept it
                //
                if (!AttendeeService.isCapturingData())
                {
                    // The license is shown only when this version is newer than the one saved by
                    // savePreferences. "0.0" stands in when no version was saved.
                    if (versionMgr.isNewerThan(preferences.getSetting(LAST_VERSION_PROP, "0.0")))
                    {
                        String title = i18n.getString("VClass.licenseTitle");
                        String path = branding.getString("VClass.licensePath");
                        VClassLicense license = new VClassLicense(mainFrame, title, path);
                        license.show();
                    }
                }
                else
                {
                    AttendeeService.iconifyIfEchoing(mainFrame);
                }

                // This is set even when no license was shown, so from now on doQuit goes through
                // the normal shutdown.
                licenseAccepted = true;
            }
        });
    }

    /**
     * Prepare the hot keys for use. This initializes the manager and loads
     * any system-wide hot keys.
     */
    private void prepareHotKeys()
    {
        // The manager keeps its key settings in the preferences, which must already be loaded.
        hotKeyMgr.setPropertyStore(preferences);

        //  register the thread dump hot key if supported
        if (ThreadDump.isAvailable())
        {
            if (VClassFlags.DEBUG.show())
            {
                dumpHotKey = hotKeyMgr.register("vclass.threadDumpKey",
                        "Write thread stack traced to the log.",
                        new Runnable()
                        {
                            public void run()
                            {
                                ThreadDump.print();
                            }
                        }, KeyEvent.VK_T, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
            }

            // The listener registers the key the first time debugging is turned on and afterwards
            // only enables or disables it. The key is therefore registered at most once.
            VClassFlags.DEBUG.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    if (VClassFlags.DEBUG.show() && dumpHotKey == null)
                    {
                        dumpHotKey = hotKeyMgr.register("vclass.threadDumpKey",
                                "Write thread stack traced to the log.",
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        ThreadDump.print();
                                    }
                                }, KeyEvent.VK_T, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
                    }

                    if (dumpHotKey != null)
                        dumpHotKey.setEnabled(VClassFlags.DEBUG.show());
                }
            });
        }
    }

    /**
     * Perform all initialization necessary for the main container frame.
     * Builds it, adds the menu items, puts in the toolbar, etc.
     */
    private void prepareMainFrame()
    {
        //
        // Construct the main frame
        //
        mainFrame = new MainFrame();
        mainFrame.setTitle(titlePrefix);

        // build the playback player holder pane
        playbackControllerPane = new JPanel(new BorderLayout());
        // The 20-pixel strut gives the playback pane some height even before a controller is
        // added.
        playbackControllerPane.add(Box.createVerticalStrut(20), BorderLayout.EAST);

        //
        // Create the frame menu bar
        //
        progress(i18n.getString("VClass.statusLoadingMenus"));

        mainMenuBar = new MainMenuBar();
        mainFrame.setJMenuBar(mainMenuBar);

        //
        // Construct & configure the toolbar
        //
        progress(i18n.getString("VClass.statusLoadingToolbar"));
        toolBar = new VClassToolPanel(branding);

        // create the status line
        statusBar = new StatusBar(this);

        //
        // Designate the mainFrame as the primary content container.
        //
        setMainContainer(mainFrame);
    }

    /**
     * Construct the "mini-controller" and its menu item, populate it with actions,
     * install into the auxiliary API, etc.
     */
    private void prepareMiniController()
    {
        //  the mini-controller and its API are not created on OS family 201
        if (Platform.getOS() != 201)
        {
            // On OS code 201 nothing here is built. auxcon and auxapi stay null, the main-frame
            // listeners are not added, and location 5 items are dropped.
            auxcon = new AuxiliaryController(this);

            //  create the menu item for returning from mini-controller
            JMenuItem popupItem = new JMenuItem(i18n.getString("VClass.auxReturnMenu"));
            popupItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // auxapi is assigned further down in this method. This listener only runs
                    // later, on a menu click.
                    auxapi.showPrimary();
                }
            });
            auxcon.addControllerMenuItem(popupItem);

            //  create the menu item for hiding mini-controller
            popupItem = new JMenuItem(i18n.getString("VClass.auxHideMenu"));
            popupItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    auxapi.hideAuxiliary();
                }
            });
            auxcon.addControllerMenuItem(popupItem);

            //  hide the mini-controller whenever the main frame is shown.
            mainFrame.addComponentListener(new MainFrameShownListener(this));

            // listen to the main frame for restoration from iconification
            mainFrame.addWindowListener(new MainFrameWindowListener(this));

            //  restore the window position
            int dftCorner = 3;

            String cornerStr = preferences.getSetting(AUX_CORNER_PROP, String.valueOf(dftCorner));

            int val;
            try
            {
                // A missing or unparsable corner setting falls back to corner 3.
                val = Integer.parseInt(cornerStr);
            }
            catch (Throwable t)
            {
                val = dftCorner;
            }
            auxcon.setCorner(val);

            //  create our auxiliary control helper class and register a
            //  singleton instance of the auxiliary API
            auxapi = new AuxiliaryAPI();
            // This registration is what lets modules reach the mini-controller through Imps.
            Imps.provideAPI(auxControllerApiClass != null ? auxControllerApiClass
                    : (auxControllerApiClass = loadClass("com.dormelio.groupware.imps.AuxiliaryControllerAPI")), auxapi);
        }
    }

    /**
     * Overrides superclass <code>processMainContainerClosing</code> to process
     * a quit request when the mainFrame is closed by the user.
     */
    protected void processMainContainerClosing()
    {
        super.processMainContainerClosing();

        doQuit();
    }

    /**
     * Do a session quit command. This unloads all our modules if they all
     * agree to quit.  This is the implementation of the Application API
     * <code>doQuit</code> method.
     *
     * @return true if the quit was accepted
     */
    public boolean doQuit()
    {
        // as long as the user has not accepted the license, we quit
        if (!licenseAccepted)
            System.exit(1);

        // allow the session to be already quitting, this permits us to pass
        // through both the main container closing and quit menu processing
        synchronized (this)
        {
            // A second quit request while one is in progress reports success without repeating the
            // work. Both the window-close path and the quit command can reach here.
            if (quitting)
                return true;

            quitting = true;
        }

        // see if the modules are willing to quit
        boolean mayQuit = true;

        Debug.lockEnter(this, "doQuit", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock())
        {
            Iterator i = modules.values().iterator();
            while (i.hasNext())
            {
                ModInfo mi = (ModInfo) i.next();

                // A single module that declines is enough to stop the quit.
                if (!mi.module.mayQuit())
                {
                    mayQuit = false;
                    break;
                }
            }
        }
        Debug.lockLeave(this, "doQuit", "getModuleListLock", getModuleListLock());
        if (!mayQuit)
        {
            // unset the quitting state
            synchronized (this)
            {
                // A vetoed quit clears the flag so that a later request is processed again.
                quitting = false;
            }
            return false;
        }

        // Hot keys and modules are shut down before preferences are written; ExTRA.exit comes
        // last.
        hotKeyMgr.cleanup();
        shutdownModules();

        savePreferences();

        BrowserPane.shutdown();

        DockingAPI api = (DockingAPI) Imps.findBest(dockingApiClass != null ? dockingApiClass
                : (dockingApiClass = loadClass("com.dormelio.groupware.imps.DockingAPI")));
        if (api != null)
        {
            api.setDockMode('N');
        }

        ExTRA.exit(1);

        return true;
    }

    /**
     * Load a module through the superclass and, if it loaded, add it to the
     * tools menu.
     *
     * @param module the module to be loaded.
     * @param isTransient true if this is a transient load.
     * @param kind the kind of module to start.
     *
     * @return The module instance if successful, null on failure
     */
    protected Module loadModule(Module module, boolean isTransient, byte kind)
    {
        // The progress step is counted even when the module fails to load. Only a loaded module
        // gets a tools-menu partition.
        progress(i18n.getString("VClass.statusInstallingModule", module.getModuleName()));

        // call the superclass to do the bulk of the work
        module = super.loadModule(module, isTransient, kind);

        // do the add to our UI module list if it ended up loading OK
        if (module != null)
        {
            //
            // Install the module into the menu bar
            //
            mainMenuBar.menuTools.addPartition(module,
                    module.getModuleName());
        }

        return module;
    }

    /**
     * Start a module running.  This is an override of the superclass method so
     * it can catch the startup failed exceptions and report the problems to
     * the user.
     *
     * @param module the module to be started.
     */
    protected void startModule(Module module) throws StartupFailedException
    {
        try
        {
            super.startModule(module);
        }
        catch (StartupFailedException ex)
        {
            // The failure is shown on the event thread, and then the application exits with code
            // 1. The exception is not rethrown, so the caller carries on until then.
            final String msg = ex.getMessage();
            final String winTitle = ex.getPreferredWindowTitle();

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    String title = winTitle;

                    if (title == null)
                        title = i18n.getString("VClass.dftStartupErrorTitle");

                    ModalDialog.showMessageDialog(mainFrame,
                            msg, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            });
        }
    }

    //
    // ModuleController API
    //

    /**
     * Set the title to be used when referring to a loaded module. This is used
     * for menu partition headings, debugging, etc.  This is the
     * ModuleController implementation of the method.
     *
     * @param module the module whose title is to be set.
     * @param title the new title.
     */
    public void setModuleTitle(Module module, String title)
    {
        // call the superclass first
        super.setModuleTitle(module, title);

        // now install the new title in the UI
        Debug.lockEnter(this, "setModuleTitle", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock())
        {
            // find the info block
            ModInfo info = getModInfo(module);

            if (info != null)
            {
                info.title = title;

                // note that this must go on the event thread
                moduleRun (
                    new Runnable()
                    {
                        // Values come in through init because the method's parameters are not
                        // final and cannot be read from the anonymous class directly. The title is
                        // captured when the change is queued.
                        private Module module;
                        private String title;

                        public Runnable init (Module module, String title)
                        {
                            this.module = module;
                            this.title = title;
                            return (this);
                        }

                        public void run()
                        {
                            mainMenuBar.menuTools.changePartition(module, title);
                        }
                    }.init(module, info.title));
            }
        }
        Debug.lockLeave(this, "setModuleTitle", "getModuleListLock", getModuleListLock());
    }

    /**
     * Declare the mnemonic used in conjunction with this module's menu items.
     *
     * @param module The module whose mnemonic is to be set
     * @param mnemonic The mnemonic character
     */
    public void setModuleMnemonic(Module module, char mnemonic)
    {
        // call the superclass first
        super.setModuleMnemonic(module, mnemonic);

        // now install the new mnemonic in the UI
        Debug.lockEnter(this, "setModuleMnemonic", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock())
        {
            // find the info block
            ModInfo info = getModInfo(module);

            if (info != null)
            {
                info.mnemonic = new Character(mnemonic);

                // note that this must go on the event thread
                moduleRun (
                    new Runnable()
                    {
                        private Module module;
                        private Character mnemonic;

                        public Runnable init (Module module, Character mnemonic)
                        {
                            this.module = module;
                            this.mnemonic = mnemonic;
                            return (this);
                        }

                        public void run()
                        {
                            mainMenuBar.menuTools.setPartitionMnemonic(module, mnemonic);
                        }
                    }.init(module, info.mnemonic));
            }
        }
        Debug.lockLeave(this, "setModuleMnemonic", "getModuleListLock", getModuleListLock());
    }

    //
    // ApplicationController API
    //

    /**
     * Return this application's preferences directory, creating it if it
     * does not exist.
     *
     * @return the preferences directory.
     */
    public File getPreferencesDir()
    {
        File dir = new File(Platform.getPreferencesDir(),
                Platform.cleanFilename(PREF_DIR_NAME, false));

        if (!dir.exists())
        {
            //
            // Build the directory to contain the preferences
            //
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Loads the application preferences from the preference file located in
     * the preferences directory, with alternates in the user's home directory.
     */
    private void loadPreferences()
    {
        /* try to load from the preferences directory.  Note that we also look
           for older files in the user's home directory */
        preferences.setComments("Virtual Classroom Preferences");

        //
        // Get the name of our preferences file
        //

        String filename;
        File dir = getPreferencesDir();
        boolean defaultFileUsed = false;

        try
        {
            filename = branding.getString("VClass.settings");
        }
        catch (Throwable t)
        {
            filename = DEFAULT_PREF_NAME;
            defaultFileUsed = true;
        }

        filename = Platform.cleanFilename(filename, true);

        //
        // Tell the preferences what file to load
        //
        preferences.setFile(new File(dir, filename));
        // Candidate files are tried in this order: the branded name, then the default name when a
        // branded name was used, then the old branded name and the old default name in the user's
        // home directory.
        if (!defaultFileUsed)
        {
            // add an alternate filename for older version which was using the default
            preferences.addAlternateFile(new File(dir,
                    Platform.cleanFilename(DEFAULT_PREF_NAME, true)));
        }

        String home = System.getProperty("user.home");

        if (home != null)
        {
            try
            {
                // add a possible alternate for user config files
                String oldPropName = branding.getString("VClass.oldSettings");
                preferences.addAlternateFile(new File(home, oldPropName));
            }
            catch (Throwable t)
            {
            }

            // set the alternate name to be used if the first one fails
            preferences.addAlternateFile(new File(home, OLD_DEFAULT_PREF_NAME));
        }

        // actually try to load the preferences
        try
        {
            // A failed load is ignored, and defaults apply.
            preferences.load();
        }
        catch (Exception ex)
        {
        }

        // retrieve the layout identifier
        try
        {
            // Layout precedence is the -layout argument, then the current preference, then the old
            // one. processArgs ran in the constructor, so forcedLayoutName is already set.
            String layout = forcedLayoutName;
            if (layout == null)
                layout = preferences.getSetting(LAYOUT_PREF);
            if (layout == null)
                layout = preferences.getSetting(OLD_LAYOUT_PREF);   // compatability!!
            if (layout != null)
                layoutManager.setCurrentLayout(layout);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "loadPreferences", t, true);
        }
    }

    /**
     * Stores the current settings as application preferences.
     */
    private void savePreferences()
    {
        // remember what version we're on right now
        preferences.setSetting(LAST_VERSION_PROP, versionMgr.getVersionString(null));

        // Settings are always updated in memory; only the write to disk is skipped for a
        // -nonPersistent run.
        switch (toolBar.getOrientation())
        {
            case SwingConstants.HORIZONTAL:
                preferences.setSetting(APP_TOOL_ORIENTATION, "horizontal");
                break;

            case SwingConstants.VERTICAL:
                preferences.setSetting(APP_TOOL_ORIENTATION, "vertical");
                break;
        }

        // save bounds, if they are not null
        if (mainContainerBounds != null)
            preferences.setSetting(APP_BOUNDS_PROP, mainContainerBounds);

        // save the aux window pos if it exists in this platform
        if (auxcon != null)
            preferences.setSetting(AUX_CORNER_PROP, "" + auxcon.getCorner());

        // the active layout ID
        preferences.setSetting(LAYOUT_PREF, layoutManager.getCurrentLayout());

        //
        // Save the preferences into the file unless this is a non-persistent run
        //
        if (!nonPersistent)
        {
            try
            {
                preferences.save();
            }
            catch (Exception ex)
            {
                // A failed save is reported but does not stop the quit.
                ModalDialog.showMessageDialog(mainFrame,
                        i18n.getString("VClass.cantSavePrefs", ex.getMessage()),
                        i18n.getString("VClass.cantSavePrefsTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }


    /**
     * Accessor for the theme which drives our interface colors
     *
     * @return the theme used
     */
    public PlatformTheme getTheme()
    {
        return (theme);
    }

    /**
     * Set a new theme and make it active, updating the interface of the
     * application and its modules.  Does nothing unless metal is the L&F.
     *
     * @param newTheme the saved theme to be used.
     */
    public void setTheme(PlatformTheme newTheme)
    {
        // be sure we have metal as thew L&F
        MetalLookAndFeel laf;

        try
        {
            // The cast fails when another look and feel is active. In that case nothing changes,
            // not even the stored theme.
            laf = (MetalLookAndFeel) UIManager.getLookAndFeel();
        }
        catch (Throwable t)
        {

            // ignore -- we probably have native mode
            return;
        }

        // install the new theme
        theme = newTheme;

        MetalLookAndFeel.setCurrentTheme(theme);
        try
        {
            UIManager.setLookAndFeel(laf);
        }
        catch (Throwable t)
        {
        }

        // tell swing to update the current widget UIs
        SwingUtilities.updateComponentTreeUI(mainFrame);
        SwingUtilities.updateComponentTreeUI(contextMenu);
        SwingUtilities.updateComponentTreeUI(frameworkModule.getLayoutMenu());
        SwingUtilities.updateComponentTreeUI(splash);

        // tell all the modules that they need to update their stuff
        Debug.lockEnter(this, "setTheme", "getModuleListLock", getModuleListLock());
        synchronized (getModuleListLock())
        {
            Iterator i = modules.values().iterator();
            while (i.hasNext())
            {
                ModInfo info = (ModInfo) i.next();
                Container cont = info.getContainer();

                // do the container first
                if (cont != null)
                {
                    SwingUtilities.updateComponentTreeUI(cont);
                }

                // do the border decoration color next
                if (info.getModuleBorder() != null && UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
                {
                    // Module border colors follow the theme only while Metal is active.
                    info.getModuleBorder().setTitleColor(theme.getPrimary0());
                    info.getModuleBorder().setBorder(new LineBorder(theme.getPrimary1(), 1));
                }

                // now do the component
                if (info.component != null)
                {
                    SwingUtilities.updateComponentTreeUI(info.component);
                }

                // and tell the module too
                info.module.updateLookAndFeel();
            }
        }
        Debug.lockLeave(this, "setTheme", "getModuleListLock", getModuleListLock());
    }

    //
    // PlatformApp API
    //

    /**
     * Return the application's toolbar.  This method is part of
     * the PlatformApp API.
     *
     * @return A reference to the toolbar instance
     */
    public VClassToolPanel getToolBar()
    {
        return (toolBar);
    }

    /**
     * Return the application's status or progress line area. The modules will be added to this.
     *
     * @return the application's status/progress pane.
     */
    public JPanel getStatusBar()
    {
        return (statusBar);
    }

    /**
     * Return the application's menu bar.  This method is part of
     * the PlatformApp API.
     *
     * @return A reference to the menu bar instance
     */
    public JMenuBar getMenuBar()
    {
        return (mainMenuBar);
    }

    /**
     * Return the application's embedded playback player pane. This is only
     * returned for playback sessions; otherwise this method returns null.
     *
     * @return A reference to the player pane or null if not a playback.
     */
    public JPanel getPlaybackControllerPane()
    {
        // Outside a playback session this returns null, even though the pane always exists.
        if (client != null && client.isPlayback())
            return (playbackControllerPane);
        return (null);
    }

    //
    // Progress counting
    //

    /**
     * Indicate startup progress to the user. This informs them on the status
     * splash screen what is occurring.
     *
     * @param msg what to tell them the startup process is doing.
     */
    private void progress(String msg)
    {
        // Before the splash exists, progress messages are dropped and not counted.
        if (splash != null)
        {
            splash.setProgress(startupAction, nStartupActions, msg);
            startupAction++;
        }
    }

    //
    // Menu action support methods
    //

    /**
     * Open the chair help page in the browser.
     */
    public void gotoChairHelp()
    {
        try
        {
            BrowserUtil.gotoURL(branding.getString("VClass.chairHelpURL"));
        }
        catch (IOException ex)
        {
            Debug.exception(this, "gotoChairHelp", ex, true);
        }
    }

    /**
     * Open the participant help page in the browser.
     */
    public void gotoParticipantHelp()
    {
        try
        {
            BrowserUtil.gotoURL(branding.getString("VClass.participantHelpURL"));
        }
        catch (IOException ex)
        {
            Debug.exception(this, "gotoParticipantHelp", ex, true);
        }
    }

    /**
     * Got to the customer support web page.
     */
    public void gotoSupport()
    {
        try
        {
            BrowserUtil.gotoURL(branding.getString("VClass.supportURL"));
        }
        catch (IOException ex)
        {
            Debug.exception(this, "helpSupport_actionPerformed", ex, true);
        }
    }

    /**
     * Show the about box for the VClass client.
     */
    public void doAbout()
    {
        if (aboutBox == null)
            aboutBox = new VClassAbout(mainFrame, branding);
        aboutBox.show();
    }

    /**
     * Show the preferences window for the client.
     */
    public void doPreferences()
    {
        preferencesWindow.show();
    }


    /**
     * Show the debugging dialog for the client.
     */
    public void doDebugDialog()
    {
        DebugDialog debugDialog = new DebugDialog(mainFrame, i18n.getString("VClass.debugDialogTitle"));
        debugDialog.show();
    }

    //
    // ModuleUIController methods
    //

    /**
     * Return a textual form of where interface location constants.
     *
     * @param loc one of the where location constants.
     * @param type the IF type associated with it
     *
     * @return a string form of the constant's name.
     */
    private static String getLocationName(int loc, int type)
    {
        // Unknown values fall back to numbered names. For example, loc 9 gives "Loc#9", and loc 1
        // with type 3 gives "Menu#3".
        switch (loc)
        {
            case 0:
                return "None";

            case 1:
                switch (type)
                {
                    case 2:
                    case 8:
                        return "ToolsMenu";

                    case 4:
                        return "NewMenu";

                    case 5:
                        return "OpenMenu";

                    case 6:
                        return "SaveMenu";

                    case 7:
                        return "PrintMenu";

                    case 11:
                        return "ViewMenu";

                    case 12:
                        return "HelpMenu";

                    default:
                        return "Menu#" + type;
                }

            case 2:
                return "Toolbar";

            case 3:
                return "ParticipantMenu";

            case 4:
                return "StatusBar";

            case 5:
                return "MiniController";

            case 6:
                return "Preferences";

            case 7:
                return "PlaybackController";

            default:
                return "Loc#" + loc;
        }
    }

    /**
     * Adds the specified interface element to the appropriate user interface
     * location.  This is the ModuleUIController implementation of this method.
     *
     * @param module the module wishing to add the element
     * @param loc one of the WHERE_XXX location constants
     * @param type the type of interface item (a location-specific concept)
     * @param item the object representing the user interace item to be added
     *
     */
    public void addInterfaceItem(Module module, int loc, int type, Component item)
    {
        //
        // Initialize the interface element for our current system state (e.g.
        // look-n-feel, etc.
        //
        if (item instanceof JComponent)
            AccessibilityUtils.initComponent((JComponent) item);

        // ApplicationBean items keep their own attributes. Every other item gets its name and
        // hierarchy attributes set before it is queued.
        if (item instanceof ApplicationBean == false)
        {
            // Preference panels are named from the short class name, module and location. For
            // example, a com.x.FooPanel from module Chat at location 6 is named
            // "FooPanel@Chat:Preferences".
            if (loc == 6 && item instanceof AbstractPreferencesPanel)
            {
                item.setName(StringUtils.afterLast(item.getClass().getName(), ".") +
                             "@" + module.getModuleName() + ":" + getLocationName(loc, type));
            }
            else
            {
                GuiUtils.setupComponentAttributes(item,
                    module.getModuleName() + ":" + getLocationName(loc, type));
            }
            if (item instanceof Container)
                GuiUtils.setupHierarchyAttributes((Container)item, null);
        }

        Debug.lockEnter(this, "addInterfaceItem", "getModuleListLock", getModuleListLock());
        try
        {
            synchronized (getModuleListLock())
            {
                // update the UI
                ModInfo info = getModInfo(module);
                if (info == null)
                    return; // should never happen
                // An item is registered once per module. A repeated add returns before any UI
                // change is queued.
                if (info.uiItems.contains(item))
                    return;
                info.uiItems.add(item);

                // adds an item to its container on the event thread
                class AddItemUI implements Runnable
                {
                    private Container container;
                    private Component item;
                    private int where;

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

                    /**
                     * The change is counted on the thread that creates this runnable, not when it
                     * runs. The context menu therefore defers any show request until run() has
                     * finished and called decrementChanges.
                     */
                    private void init(Container container, Component item, int where)
                    {
                        this.container = container;
                        this.item = item;
                        this.where = where;
                        if (container == contextMenu)
                            contextMenu.incrementChanges();
                    }

                    public void run()
                    {
                        if (this.item != null)
                        {
                            SwingUtilities.updateComponentTreeUI(this.item);
                            if (container instanceof CSortedMenu)
                            {
                                CSortedMenu menu = (CSortedMenu) container;
                                JMenuItem mItem = (JMenuItem) this.item;
                                menu.add(mItem);
                                menu.setVisible(true);
                            }
                            else if (container instanceof JMenu)
                            {
                                JMenu menu = (JMenu) container;
                                int count = menu.getItemCount();
                                if (this.item instanceof JSeparator)
                                {
                                    // A position outside the menu's current item count appends
                                    // instead, so -1 or a stale index never throws.
                                    if (where >= 0 && where < count)
                                        menu.insertSeparator(where);
                                    else
                                        menu.add(this.item);
                                }
                                else if (this.item instanceof JMenuItem)
                                {
                                    if (where >= 0 && where < count)
                                    {
                                        JMenuItem menuItem = (JMenuItem) this.item;
                                        menu.insert(menuItem, where);
                                    }
                                    else
                                    {
                                        menu.add(this.item);
                                    }
                                }
                                else
                                {
                                    menu.add(this.item);
                                }
                                menu.setVisible(true);
                            }
                            else if (container instanceof AuxiliaryController)
                            {
                                // Mini-controller items of type 3 become configuration items and
                                // items of type 2 become action items. Any other type is dropped
                                // without error.
                                if (type == 3)
                                    ((AuxiliaryController) container).addConfigurationItem(module, this.item);
                                else if (type == 2)
                                    ((AuxiliaryController) container).addActionItem(module, this.item);
                            }
                            else if (container instanceof PreferencesDialog)
                            {
                                getModInfo(module);
                                ((PreferencesDialog) container).addPanel((AbstractPreferencesPanel) this.item);
                            }
                            else if (container == playbackControllerPane)
                            {
                                // BorderLayout keeps one component per position, so a newer
                                // playback controller takes the center from an older one.
                                container.add(this.item, BorderLayout.CENTER);
                            }
                            else if (where >= 0 && where < container.getComponentCount())
                            {
                                container.add(this.item, where);
                            }
                            else
                            {
                                container.add(this.item);
                            }
                        }
                        if (container instanceof JComponent)
                            ((JComponent) container).revalidate();
                        else
                            container.invalidate();
                        container.repaint();
                        if (container == contextMenu)
                            contextMenu.decrementChanges();
                    }
                }

                // adds an item to a module menu on the event thread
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
                        menu.add(owner, this.item);
                    }
                }

                // Menu, mini-controller, status bar, preferences and popup changes are queued as
                // runnables through moduleRun. Toolbar items are handed straight to the toolbar.
                switch (loc)
                {
                    case 1:
                        switch (type)
                        {
                            case 1001:
                                moduleRun(new AddItemUI(mainMenuBar.menuFile, item));
                                break;

                            case 1002:
                                // Framework items sit below all action items. Action items fill
                                // indexes 0 to nSessionActionItems - 1 and framework items follow
                                // them. For example, with 2 action items and 1 framework item, the
                                // next framework item goes in at 2 + 1 = 3.
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item, nSessionActionItems + nSessionFrameworkItems));
                                nSessionFrameworkItems++;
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

                            case 7:
                                moduleRun(new AddItemUI(mainMenuBar.menuPrint, item));
                                break;

                            case 1:
                                moduleRun(new AddItemUI(mainMenuBar.menuWindow, item));
                                break;

                            case 8:
                                // Each new action item goes at the end of the top block, pushing
                                // the framework items down by one. Both counters change on the
                                // calling thread before the queued insert runs, so back-to-back
                                // calls get distinct indexes.
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item, nSessionActionItems));
                                nSessionActionItems++;
                                break;

                            case 9:
                                moduleRun(new AddItemUI(mainMenuBar.menuSession, item));
                                break;

                            case 11:
                                moduleRun(new AddItemUI(mainMenuBar.menuView, item));
                                break;

                            case 12:
                                moduleRun(new AddItemUI(mainMenuBar.menuHelp, item));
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

                    case 5:
                        if (auxcon != null)
                        {
                            moduleRun(new AddItemUI(auxcon, item));
                        }
                        break;

                    case 3:
                        // A module's first popup item also inserts that module's separator at the
                        // block's start index, and the item goes right after it. Later items go
                        // after the separator and the items already present. For example, a start
                        // index of 3 with 2 items present puts the next item at 3 + 2 + 1 = 6.
                        if (info.nPopupItems == 0)
                        {
                            int idx = getModulePopupIndex(info);

                            moduleRun(new AddItemUI(contextMenu, info.popupSeparator, idx++));  // add the separator
                            moduleRun(new AddItemUI(contextMenu, item, idx));                   // add the item right after
                        }
                        else
                        {
                            moduleRun(new AddItemUI(contextMenu, item, getModulePopupIndex(info) + info.nPopupItems + 1));
                        }
                        // The count is raised on the calling thread before the queued inserts run,
                        // so the next call already computes its index from the new count.
                        info.nPopupItems++;
                        break;

                    case 2:
                        switch (type)
                        {
                            case 9:
                            case 8:
                                toolBar.add(item, info, true);
                                break;

                            default:
                                toolBar.add(item, info, false);
                                break;
                        }
                        break;

                    case 4:
                        // Index 0 puts each new status item ahead of those already present,
                        // including the strut added when the status bar was built.
                        moduleRun(new AddItemUI(statusBar.itemPane, item, 0));
                        break;

                    case 6:
                        if (item instanceof AbstractPreferencesPanel)
                        {
                            moduleRun(new AddItemUI(preferencesWindow, item));
                        }
                        break;

                    case 7:
                        // there's only one component we keep here
                        moduleRun( new AddItemUI(playbackControllerPane, item));
                        break;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "addInterfaceItem", "getModuleListLock", getModuleListLock());
        }
    }

    /**
     * Removes the specified interface element from the appropriate user
     * interface location.
     *
     * @param module the module wishing to add the element
     * @param loc one of the WHERE_XXX location constants
     * @param type the type of interface item (a location-specific concept)
     * @param item the object representing the user interace item to be removed
     * @see Module
     */
    public void removeInterfaceItem(Module module, int loc, int type, Component item)
    {
        Debug.lockEnter(this, "removeInterfaceItem", "getModuleListLock", getModuleListLock());
        try
        {
            synchronized (getModuleListLock())
            {
                // update the UI
                ModInfo info = getModInfo(module);
                if (info == null)
                    return; // should never happen
                // Only items previously registered through addInterfaceItem are removed. An
                // unknown item returns without queueing anything.
                if (info.uiItems.remove(item) == false)
                    return;

                // removes an item (or an indexed child) from its container on the event thread
                class RemoveItemUI implements Runnable
                {
                    private Container container;
                    private Component item;
                    private int where;
                    private boolean hideIfEmpty;

                    public RemoveItemUI(JComponent container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    public RemoveItemUI(JComponent container, int where)
                    {
                        init(container, null, where, false);
                    }

                    public RemoveItemUI(JMenu container, Component item, boolean hideEmpty)
                    {
                        init(container, item, -1, hideEmpty);
                    }

                    public RemoveItemUI(AuxiliaryController container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    public RemoveItemUI(PreferencesDialog container, Component item)
                    {
                        init(container, item, -1, false);
                    }

                    private void init(Container container, Component item, int where, boolean hideIfEmpty)
                    {
                        this.container = container;
                        this.item = item;
                        this.where = where;
                        this.hideIfEmpty = hideIfEmpty;
                        if (container == contextMenu)
                            contextMenu.incrementChanges();
                    }

                    public void run()
                    {
                        if (this.item != null)
                        {
                            if (container instanceof AuxiliaryController)
                            {
                                ((AuxiliaryController) container).removeItem(module, this.item);
                            }
                            else if (container instanceof PreferencesDialog)
                            {
                                preferencesWindow.removePanel((AbstractPreferencesPanel) this.item);
                            }
                            else if (container instanceof CSortedMenu)
                            {
                                CSortedMenu menu = (CSortedMenu) container;
                                JMenuItem mItem = (JMenuItem) this.item;
                                menu.remove(mItem);
                                if (hideIfEmpty && menu.getItemCount() == 0)
                                    menu.setVisible(false);
                            }
                            else
                            {
                                container.remove(this.item);
                                if (hideIfEmpty)
                                {
                                    JMenu m = (JMenu) container;
                                    if (m.getItemCount() == 0)
                                        m.setVisible(false);
                                }
                            }
                        }
                        else
                        {
                            // With no item, the child at the given index is removed. This is how a
                            // module's popup separator is taken out.
                            container.remove(where);
                        }
                        if (container instanceof JComponent)
                            ((JComponent) container).revalidate();
                        else
                            container.invalidate();
                        container.repaint();
                        if (container == contextMenu)
                            contextMenu.decrementChanges();
                    }
                }

                // removes an item from a module menu on the event thread
                class ModMenuRemove implements Runnable
                {
                    Object owner;
                    ModuleMenu menu;
                    Component item;

                    public ModMenuRemove(Object owner, ModuleMenu menu, Component item)
                    {
                        this.owner = owner;
                        this.menu = menu;
                        this.item = item;
                    }

                    public void run()
                    {
                        menu.remove(owner, this.item);
                    }
                }

                switch (loc)
                {
                    case 1:
                        switch (type)
                        {
                            case 1001:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuFile, item));
                                break;

                            case 1002:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                // This must be lowered in step with the additions made under type
                                // 1002, or later insertion indexes in the session menu drift.
                                nSessionFrameworkItems--;
                                break;

                            case 4:
                                // The New, Open, Save and Print submenus hide themselves once
                                // their last item is removed.
                                moduleRun(new RemoveItemUI(mainMenuBar.menuNew, item, true));
                                break;

                            case 5:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuOpen, item, true));
                                break;

                            case 6:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSave, item, true));
                                break;

                            case 7:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuPrint, item, true));
                                break;

                            case 1:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuWindow, item));
                                break;

                            case 8:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                // This must be lowered in step with the additions made under type
                                // 8, since framework item positions are computed from this count.
                                nSessionActionItems--;
                                break;

                            case 9:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuSession, item));
                                break;

                            case 11:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuView, item));
                                break;

                            case 12:
                                moduleRun(new RemoveItemUI(mainMenuBar.menuHelp, item));
                                break;

                            case 1003:
                                moduleRun(new ModMenuRemove(null, mainMenuBar.menuTools, item));
                                break;

                            case 1004:
                                moduleRun(new ModMenuRemove(null, mainMenuBar.menuTools, item));
                                break;

                            default:
                                moduleRun(new ModMenuRemove(module, mainMenuBar.menuTools, item));
                                break;

                        }
                        break;

                    case 5:
                        if (auxcon != null)
                        {
                            moduleRun(new RemoveItemUI(auxcon, item));

                        }
                        break;
                    case 3:
                        moduleRun(new RemoveItemUI(contextMenu, item));
                        // Removing a module's last popup item also removes its separator. The
                        // separator sits at the module's start index, which depends only on
                        // earlier modules, so that index is still correct after the count drops.
                        if (--info.nPopupItems == 0)
                        {
                            int idx = getModulePopupIndex(info);
                            moduleRun(new RemoveItemUI(contextMenu, idx));
                        }
                        break;

                    case 2:
                        switch (type)
                        {
                            case 9:
                            case 8:
                                toolBar.remove(item, info, true);
                                break;

                            default:
                                toolBar.remove(item, info, false);
                                break;
                        }
                        break;

                    case 4:
                        moduleRun(new RemoveItemUI(statusBar.itemPane, item));
                        break;

                    case 6:
                        if (item instanceof AbstractPreferencesPanel)
                        {
                            moduleRun(new RemoveItemUI(preferencesWindow, item));
                        }
                        break;

                    case 7:
                        moduleRun(new RemoveItemUI(playbackControllerPane, item));
                        break;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "removeInterfaceItem", "getModuleListLock", getModuleListLock());
        }
    }

    /**
     * Add a hot key described by the string name passed. The actual stored
     * key name is prefixed by a module identification string. This prevents
     * various modules from conflicting an impacting each other. The module
     * passed is the module that the string key is associated with.
     *
     * @param module the module that this hot key is associated with.
     * @param name the simple name to associate with the hot key.
     * @param desc descriptive text explaining what it does.
     * @param run the runnable to be initialized when the key is hit.
     * @param key the key code associated with the key (from KeyEvent).
     * @param mod the key modifier mask (from KeyEvent).
     *
     * @return the managed hot key instance
     */
    public ManagedHotKey registerHotKey(Module module, String name,
                                        String desc, Runnable run, int key,
                                        int mod)
    {
        Debug.lockEnter(this, "registerHotKey", "getModuleListLock", getModuleListLock());
        String full;

        synchronized (getModuleListLock())
        {
            ModInfo info = getModInfo(module);

            // The module prefix keeps names apart. For example, prefix "chat" with name "send"
            // registers "chat.send".
            full = info.prefix + "." + name;
        }
        Debug.lockLeave(this, "registerHotKey", "getModuleListLock", getModuleListLock());

        return (registerHotKey(full, desc, run, key, mod));
    }

    //
    // Notification support
    //

    /**
     * Register a notification type that may later be posted.
     *
     * @param displayName the notification name
     * @param enabledByDefault whether it is enabled by default
     */
    public void registerNotification(String displayName, boolean enabledByDefault)
    {
        notifications.add(displayName);
        if (enabledByDefault)
            enabledNotifications.add(displayName);
    }

    /**
     * Post a notification, via Growl if available and enabled, otherwise
     * via an asynchronous message dialog.
     *
     * @param displayName the notification name
     * @param title the notification title
     * @param message the message; text before the first line feed is a header
     * @param timeout the display timeout
     */
    public void postNotification(String displayName, String title, String message, int timeout)
    {
        // use growl on MacOS X if possible
        if (Platform.getOS() == 202
                && preferences.getBooleanSetting(USE_GROWL_PREF, USE_GROWL_DEFAULT)
                && GrowlApplicationBridge.isGrowlRunning())
        {
            // send it off to growl, use a sticky notify if there is no timeout
            // or the message is over 70 characters long
            GrowlApplicationBridge.notify(displayName, title, message, timeout <= 0 || message.length() > 70);
        }

        // doing it ourselves in all other cases
        else
        {
            // split it in two if possible based on first linefeed
            String hdr;
            String body;
            // Text before the first line feed becomes a bold header. For example, "Saved\nAll
            // files stored" gives header "Saved" and body "All files stored". With no line feed
            // there is no header.
            int pos = message.indexOf('\n');
            if (pos != -1)
            {
                hdr = message.substring(0, pos);
                body = message.substring(pos + 1);
            }
            else
            {
                hdr = null;
                body = message;
            }
            JPanel p = new JPanel(new BorderLayout(0, 6));
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            if (hdr != null)
            {
                JLabel l = new JLabel(hdr);
                Font f = l.getFont();
                l.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
                p.add(l, BorderLayout.NORTH);
            }
            MultilineLabel ml = new MultilineLabel(body);
            // On OS code 202, or when the body has 60 or more characters, the label wraps within
            // 375 pixels.
            if (Platform.getOS() == 202 || body.length() >= 60)
            {
                // give long text a fixed width to wrap in
                ml.setSize(375, Integer.MAX_VALUE);
            }
            p.add(ml, BorderLayout.CENTER);
            ModalDialog.showMessageDialogAsync(timeout, getMainContainer(), p, title,
                    JOptionPane.INFORMATION_MESSAGE);

        }
    }

    //
    // AbstractStandaloneApp API implementation
    //

    /**
     * Show/Unshow the designated item.  Preference panels are shown in the
     * preferences window; everything else goes to the superclass.
     *
     * @param module the owning module
     * @param loc the WHERE location identifier
     * @param type the IF type
     * @param item the item to be shown/unshown
     * @param visible the new state: true means show/selected, false means no.
     */
    public void setInterfaceItemVisible(Module module, int loc, int type,
                                        Component item, boolean visible)
    {
        if (loc == 6)
        {
            if (item instanceof AbstractPreferencesPanel && visible)
            {
                // show the requested panel and show the window
                preferencesWindow.showPanel((AbstractPreferencesPanel)item);
                preferencesWindow.show();
            }
        }
        else
            super.setInterfaceItemVisible(module, loc, type, item, visible);
    }

    /**
     * Add a hot key described by the string name passed.  This registers a
     * global hot key for the application. Normally, modules will want to use
     * the form of the method that takes the module associated with the hot
     * key. This prevents conflicts with other modules.
     *
     * @param fullName the fully-qualified name. This needs to be managed
     *   to prevent conflicts.
     * @param desc descriptive text explaining what it does.
     * @param run the runnable to be initialized when the key is hit.
     * @param key the key code associated with the key (from KeyEvent).
     * @param mod the key modifier mask (from KeyEvent).
     *
     * @return the managed hot key instance, null if hot keys are unsupported
     */
    public ManagedHotKey registerHotKey(String fullName, String desc,
                                        Runnable run, int key, int mod)
    {
        //  do this only if we can
        if (Platform.hasHotKeys())
            return (hotKeyMgr.register(fullName, desc, run, key, mod));

        // Callers must allow for null where the platform has no hot keys.
        return (null);
    }

    //
    // Private helper methods
    //

    /**
     * Computes and returns the index within the main framework popup context
     * menu where the first item for the specified module is located.
     *
     * @param info the ModInfo object for the target module
     *
     * @return the ordinal of the first contextual popup item for the module
     */
    private int getModulePopupIndex(ModInfo info)
    {
        // Sums, for every module loaded before this one that already has popup items, its item
        // count plus the one separator that heads those items. For example, earlier modules
        // holding 2 items and 1 item give (2 + 1) + (1 + 1) = 5, so this module's block starts at
        // index 5. Modules with no popup items take no space. Both callers hold the module-list
        // lock while this walks the module map.
        int idx = 0;

        Iterator i = modules.values().iterator();
        while (i.hasNext())
        {
            ModInfo mi = (ModInfo) i.next();

            if (mi.loadOrder < info.loadOrder && mi.nPopupItems > 0)
                idx += mi.nPopupItems + 1;
        }

        return (idx);
    }

    /**
     * Return the application name to be used in about boxes and such.   This is
     * part of the PlatformApp API.
     *
     * @return the application name.
     */
    public String getAppName()
    {
        return (titlePrefix);
    }

    /**
     * Return an icon representing the application. This may be displayed in
     * various places such as the splash screen.
     *
     * @return the app's icon
     */
    public Icon getAppIcon()
    {
        return (appIcon);
    }

    /**
     * Return a system icon representing the application. This is different than
     * the app icon as it may be appropriate to use different images between
     * different platforms. This is typically used as the window's icon image.
     *
     * @return the system icon to be used for the application.
     */
    public Icon getSysIcon()
    {
        return (sysIcon);
    }

    /**
     * Return the image of the system icon used to represent this application.
     *
     * @return the system's icon image.
     */
    public Image getAppIconImage()
    {
        return (sysIcon.getImage());
    }

    /**
     * Set the application title shown on the main frame.
     *
     * @param title the new title, null for the bare application title.
     */
    public void setAppTitle(String title)
    {
        if (title == null)
        {
            mainFrame.setTitle(titlePrefix);
        }
        else
        {
            // For example, the title "Math 101" is shown as the prefix followed by " - Math 101".
            mainFrame.setTitle(titlePrefix + " - " + title);
        }
    }

    /**
     * Return a separator border of the proper kind for the given edge.
     *
     * @param edge which edge to set borders on.
     *
     * @return the created Border.
     */
    public static Border getSeparatorBorder(int edge)
    {
        Border result = null;

        // Look-and-feel code 502 draws a one-pixel gray line on the requested edge only. Any other
        // edge value gives a border with no line.
        if (Platform.getLAF() == 502)
        {
            // we need some explicit borders
            Color matteColor = new Color(0x9f, 0x9f, 0x9f);
            int right = 0;
            int bottom = 0;
            int left = 0;
            int top = 0;

            switch (edge)
            {
                case SwingConstants.LEFT:
                    left = 1;
                    break;

                case SwingConstants.TOP:
                    top = 1;
                    break;

                case SwingConstants.RIGHT:
                    right = 1;
                    break;

                case SwingConstants.BOTTOM:
                    bottom = 1;
                    break;
            }

            result = BorderFactory.createMatteBorder(top, left, bottom, right, matteColor);
        }
        else
        {
            // just do etched at any position
            int right = -2;
            int bottom = -2;
            int left = -2;
            int top = -2;

            switch (edge)
            {
                case SwingConstants.LEFT:
                    left = 0;
                    break;

                case SwingConstants.TOP:
                    top = 0;
                    break;

                case SwingConstants.RIGHT:
                    right = 0;
                    break;

                case SwingConstants.BOTTOM:
                    bottom = 0;
                    break;
            }

            result = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(top, left, bottom, right), BorderFactory.createEtchedBorder());
        }

        return (result);
    }


    /**
     * Load a class by name, throwing a NoClassDefFoundError instead of the
     * checked ClassNotFoundException.
     *
     * @param className the name of the class to be loaded.
     *
     * @return the created Class instance.
     */
    static Class loadClass(String className)
    {
        try
        {
            // Converting to an unchecked error lets the cached class fields be filled inline
            // within expressions.
            return (Class.forName(className));
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //
    // Internal classes
    //

    /**
     * The API that permits modules to interact with the auxiliary controller
     */
    class AuxiliaryAPI implements AuxiliaryControllerAPI
    {
        private AuxiliaryAPI()
        {
        }

        public String getProvider()
        {
            return "VClass";
        }

        public byte getTier()
        {
            return 32;
        }

        /**
         * Set a component that will become the content of the auxiliary
         * controller.
         *
         * @param module the module providing the auxiliary content
         * @param item the component to be shown as content
         */
        public void setAuxiliaryContent(Module module, Component item)
        {
            if (auxcon == null)
                return;

            auxcon.setAuxContent(module, item);
        }

        /**
         * Update the auxiliary content.
         *
         * @param module the module providing the content
         * @param item the component to update
         */
        public void updateAuxiliaryContent(Module module, Component item)
        {
            if (auxcon == null)
                return;

            auxcon.updateAuxContent(module, item);
        }

        /**
         * Removes content from the auxiliary controller.
         *
         * @param module the module providing the content
         * @param item the component to be removed
         */
        public void removeAuxiliaryContent(Module module, Component item)
        {
            if (auxcon == null)
                return;

            auxcon.removeAuxContent(module, item);
        }

        /**
         * Return an indication of whether or not the auxiliary controller is
         * actually visible.
         *
         * @return true if visible, false if hidden.
         */
        public boolean isAuxiliaryShowing()
        {
            if (auxcon == null)
                return false;

            return auxcon.isWindowVisible();
        }

        /**
         * Indicate if any of the controller content is currently in use.
         *
         * @return true if the content is actively in use, false if not or not used.
         */
        public boolean isAuxiliaryContentInUse()
        {
            if (auxcon == null)
                return false;

            return (auxcon.isAuxContentInUse());
        }

        /**
         * Make the auxiliary controller visible, iconifying the main frame
         * where possible.
         */
        public void showAuxiliary()
        {
            if (auxcon == null)
                return;

            if (VClassFlags.AUXCON.show())
            {
                int frmState = Compatibility.getFrameState(mainFrame);
                Debug.message(this, "showAuxiliary", "frameState=" + Integer.toHexString(frmState) +
                              "auxConState=" + Integer.toHexString(auxconState));
            }

            long delay = 0;

            // Before Java 1.2 the frame could not be deiconified later, so it is hidden instead.
            if (Platform.checkJavaVersion("1.2+"))
            {
                //  iconify the main frame, if needed
                int prevState = Compatibility.getFrameState(mainFrame);
                if (prevState != Frame.ICONIFIED)
                {
                    // see if there is a save criteria
                    LayoutAPI api = (LayoutAPI) Imps.findBest(layoutApiClass != null ? layoutApiClass
                            : (layoutApiClass = loadClass("com.dormelio.groupware.imps.LayoutAPI")));
                    if (api != null)
                    {
                        // get the layout information
                        String curLayout = api.getCurrentLayout();
                        String dftLayout = api.getDefaultLayout();

                        // A locked layout that is not the default is saved, and the default is
                        // applied before iconifying. MainFrameWindowListener restores it on
                        // deiconify.
                        if (api.isPositionLocked(curLayout) && !curLayout.equals(dftLayout))
                        {
                            savedLayout = curLayout;                       // save the original layout
                            api.applyLayout(api.getDefaultLayout());

                            // delay on the window arrangement...
                            delay += 200;
                        }
                    }

                    // perform the iconification
                    Runnable iconifyAction = new Runnable()
                    {
                        public void run()
                        {
                            int state = Frame.ICONIFIED;
                            Compatibility.setFrameState(mainFrame, state);
                        }
                    };

                    // With no layout change the frame iconifies at once. After a layout change it
                    // waits 200 ms.
                    if (delay < 10)
                    {
                        Debug.swingInvokeOnEventThread(iconifyAction);
                    }
                    else
                    {
                        LightweightTimer timer =
                            new LightweightTimer((byte) 2, iconifyAction);
                        timer.scheduleIn(delay);
                    }
                    // This is remembered so that showPrimary can return the frame to this state.
                    mainFrameState = prevState;
                }
            }
            else
            {
                //  just hide the primary, we can't deiconify it later
                if (mainFrame.isVisible())
                    mainFrame.hide();
            }

            // action to show the auxiliary controller
            Runnable showAuxAction = new Runnable()
            {
                public void run()
                {
                    //  just pack and show if it's not already showing
                    if (!auxcon.isWindowVisible())
                    {
                        // adjust it to fit the platform
                        auxcon.packWindow();

                        // then show it
                        auxcon.showWindow();
                    }

                    // get the drawer state
                    int state = auxcon.getDrawerState();

                    // A drawer state change is reported only when it differs from the last
                    // recorded state.
                    if (auxconState != state)
                    {
                        // take note of the change
                        fireModuleUIStatusListener(auxcon.getWindow(), auxconState, state, 8, true);
                        auxconState = state;
                    }
                }
            };

            // schedule the showing action on the event thread
            LightweightTimer showAuxTimer = new LightweightTimer((byte) 2, showAuxAction);

            // allow some delay time to make sure repainting is complete
            delay += 100;
            // The controller is shown 100 ms after the iconify step, which is 100 ms or 300 ms
            // from now.
            showAuxTimer.scheduleIn(delay);
        }

        /**
         * Make the primary window visible again, hiding the auxiliary
         * controller first if it is showing.
         */
        public void showPrimary()
        {
            long delay = 0;

            // hide the mini controller (and wait a little bit for the repaint to happen)
            if (isAuxiliaryShowing())
            {
                // After the mini-controller is hidden, the primary waits 500 ms so the hide can
                // repaint first.
                delay += 500;
                hideAuxiliary();
            }

            // action to perform when the timer expires
            Runnable showPrimeAction = new Runnable()
            {
                public void run()
                {
                    if (mainFrame.isVisible() == false)
                    {
                        mainFrame.show();
                    }
                    else if (Platform.checkJavaVersion("1.2+"))
                    {
                        int prevState = Compatibility.getFrameState(mainFrame);
                        // Only an iconified frame is restored, to the state it had before
                        // showAuxiliary.
                        if (prevState == Frame.ICONIFIED)
                            Compatibility.setFrameState(mainFrame, mainFrameState);
                    }
                    else
                    {
                        Debug.message(this, "showPrimary", "Cannot show or deiconify main frame.");
                    }
                }
            };

            if (delay < 10)
                Debug.swingInvokeOnEventThread(showPrimeAction);
            else
            {
                // schedule the timer
                LightweightTimer showPrimeTimer =
                    new LightweightTimer((byte) 2, showPrimeAction);
                showPrimeTimer.scheduleIn(delay);
            }
        }

        /**
         * Show or toggle the mini-controller. If we have a mini-controller and
         * it is visible and on top, go back to the primary. If it is not on
         * top, bring it to the front. If it is not visible, show it.
         */
        public void toggleAuxiliary()
        {
            if (auxcon == null)
            {
                showPrimary();
            }
            else if (!auxcon.isWindowVisible())
            {
                showAuxiliary();
            }
            else if (auxcon.isWindowOnTop() || !CAN_RAISE_WINDOWS)
            {
                // Where windows cannot be raised (platform code 2), a visible mini-controller
                // always leads back to the primary.
                showPrimary();
            }
            else
            {
                auxcon.raiseWindow();
            }
        }

        /**
         * Makes the Auxiliary Controller go away if it's up and reports the
         * state change. This method is not part of the official API.
         */
        final void hideAuxiliary()
        {
            if (auxcon == null)
                return;

            // hide on the event thread
            Runnable hideAuxAction = new Runnable()
            {
                public void run()
                {
                    if (VClassFlags.AUXCON.show())
                    {
                        int frmState = Compatibility.getFrameState(mainFrame);

                        Debug.message(this, "hideAuxiliary", "frameState=" +
                                      Integer.toHexString(frmState) + ",auxConState=" +
                                      Integer.toHexString(auxconState));
                    }

                    // remember the state once we pass the state override
                    int prevState = auxconState;

                    if (auxcon.isWindowVisible())
                    {
                        // get the current drawer state and take it down
                        prevState = auxcon.getDrawerState();
                        auxcon.hideWindow();
                    }

                    // 12 is both the initial auxconState and the state recorded on hide, so a
                    // second hide reports nothing.
                    if (auxconState != 12)
                    {
                        fireModuleUIStatusListener(auxcon.getWindow(), prevState, 12,
                                8, false);
                        auxconState = 12;
                    }
                }
            };

            // This is queued even when called on the event thread, so the hide happens after the
            // events already pending.
            Debug.swingInvokeLater(hideAuxAction);
        }
    }

    /**
     * Augmented JPopupMenu that assures that only onne separator is visible
     * at a time.  Note that there may be more components on the menu than just
     * separators. In addition, it defers showing the menu while menu
     * components are still being added or removed asynchronously.
     */
    private static class ContextMenu extends CPopupMenu
        implements ContextMenuListener
    {
        /** The number of changes to the menu not yet displayed */
        private int changeCount = 0;

        /** If !null, this is the parent for a pending contextual menu */
        private Component cachedParent;

        /** if cachedParent !null, this is the location for the menu */
        private Point cachedLocation;

        /**
         * Construct an empty menu.
         */
        public ContextMenu()
        {
            super();
        }

        /**
         * Increment the number of changes to this menu pending. Changes are
         * any addition or removal of a component from the structure.
         */
        public synchronized void incrementChanges()
        {
            changeCount++;
        }

        /**
         * Decrement the number of changes pending. If no changes remain and
         * a contextual show menu request is pending, this performs it.
         */
        public synchronized void decrementChanges()
        {
            // This runs once per queued change. Only when the last pending change completes is a
            // cached show request replayed. The cache is cleared before showing so the request
            // fires once.
            --changeCount;
            if (changeCount == 0 && cachedParent != null)
            {
                Component comp = cachedParent;
                cachedParent = null;
                showContextMenuNow(comp, cachedLocation.x, cachedLocation.y);
            }
        }

        /**
         * Show the context menu.  If changes to the structure are pending,
         * the request is cached and performed once they are complete.
         *
         * @param c the component that originated the request.
         * @param e the mouse event that got us going.
         */
        public void showContextMenu(Component c, MouseEvent e)
        {
            // While changes are pending, only the latest request is kept; an earlier cached one is
            // overwritten.
            if (changeCount == 0)
            {
                showContextMenuNow (c, e.getX(), e.getY());
            }
            else
            {
                cachedParent = c;
                cachedLocation = e.getPoint();
            }
        }

        //
        // Private helper methods
        //

        /**
         * Shows the menu now, keeping it on the screen.
         *
         * @param comp the component that triggered the menu.
         * @param x the x position on that component.
         * @param y the y position on that component.
         */
        private void showContextMenuNow (Component comp, int x, int y)
        {
            int nVisible = 0;

            // set the visibility of the extra menu items
            int nComponents = getComponentCount();
            // Starting as if a separator had just been seen hides a leading separator. A separator
            // then stays hidden until a visible item appears after it. For example, separator,
            // item, separator, separator, item shows only the second separator.
            boolean haveSeparator = true;

            if (nComponents == 0)
                return;

            for (int i = 0; i < nComponents; i++)
            {
                Component child = getComponent(i);

                if (child instanceof JPopupMenu.Separator)
                {
                    child.setVisible(!haveSeparator);
                    haveSeparator = true;
                }
                else if (child.isVisible())
                {
                    haveSeparator = false;
                    nVisible++;
                }
            }

            // Nothing is shown when only separators or hidden items remain.
            if (nVisible > 0)
            {
                Point p = comp.getLocationOnScreen();
                Rectangle scr = Compatibility.getDeviceBounds(p.x + x, p.y + y, comp);
                Dimension size = this.getPreferredSize();

                // If the menu would reach the right or bottom edge of the screen holding the click
                // point, it opens to the left of or above the click instead.
                if (p.x + x + size.width >= scr.x + scr.width)
                {
                    x -= size.width;
                }

                if (p.y + y + size.height >= scr.y + scr.height)
                {
                    y -= size.height;
                }
                show(comp, x, y);
            }
        }
    }

    /**
     * The status bar at the bottom of the main frame. This holds the module
     * status components and the scrolling item pane.
     */
    static class StatusBar extends JPanel
    {
        /** The pane where the modules are added. This lays out comps left to right */
        private JPanel modulePane;

        /** The pane where the status items are added */
        public JPanel itemPane;

        /** The scroller containing the item pane */
        MarqueeScroller statusScroller;

        /** Are we through initialzing yet? */
        private boolean inited;

        /* The outer class */
        private final VClass owner;

        /**
         * Construct the status bar.
         *
         * @param vclass the VClass main application class.
         */
        public StatusBar(VClass vclass)
        {
            super(new BorderLayout());
            owner = vclass;

            // Until inited is set, add and setLayout act on the status bar itself, so the
            // constructor can build its own structure. Afterwards both are routed to the module
            // pane.
            inited = false;

            // initialize the modules' status pane
            modulePane = new JPanel();
            modulePane.setLayout(new BoxLayout(modulePane, BoxLayout.X_AXIS));
            modulePane.setAlignmentX(0.0f);
            modulePane.setAlignmentY(0.0f);
            add(modulePane, BorderLayout.WEST);

            // initialize the item status pane
            itemPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            itemPane.setAlignmentX(0.0f);
            itemPane.setAlignmentY(0.0f);

            // The 20-pixel vertical strut keeps the item pane at least 20 pixels tall even when it
            // holds no items.
            itemPane.add(Box.createVerticalStrut(20));
            statusScroller = new MarqueeScroller(itemPane, 250);
            add(statusScroller, BorderLayout.CENTER);
            itemPane.addContainerListener(new ItemPaneListener(this));

            // we're done initializing
            inited = true;
        }


        /**
         * Override of superclass layout method so that, once initialized,
         * the layout applies to the module pane.
         * @param l the layout manager
         */
        public void setLayout(LayoutManager l)
        {
            if (!inited)
                super.setLayout(l);
            else
                modulePane.setLayout(l);
        }

        /**
         * Once initialized, add components to the module pane, preceded by
         * a spacing strut.
         *
         * @param comp the component to be added
         * @param constraints the layout constraints, if any
         * @param index the position to be added
         */
        protected void addImpl(Component comp, Object constraints, int index)
        {
            if (!inited)
                super.addImpl(comp, constraints, index);
            else if (comp.getParent() != modulePane)
            {
                // get the strut size appropriately
                int strutWidth = modulePane.getComponentCount() == 0 ? 5 : 8;

                // get a strut in first
                modulePane.add(Box.createHorizontalStrut(strutWidth));
                modulePane.add(comp, constraints, index);
            }
        }

        /**
         * Overriding remove(int) to handle our structure here.  Once
         * initialized, the component and its preceding strut are removed
         * from the module pane.
         */
        public void remove(int index)
        {
            if (!inited)
                super.remove(index);
            else
            {
                // remove the component...
                modulePane.remove(index);

                // ...and its corresponding strut
                if (index > 0)
                    modulePane.remove(index - 1);
            }
        }
    }
}
