/*
 * Boots the classroom client and drives it from start to exit. Dependencies arrive through the
 * constructor and the injected setter methods. init then sets up branding, the time zone, error
 * reporting and preference migration, and parses the command line into the shared
 * ApplicationProperties. The thread body (run) loads preferences, loads the modules through the
 * locator and container, and registers the exit and error-reporting preference features. Exit goes
 * through doShutdownQuery and doShutdown, which unload the modules on their own thread and save
 * preferences and exit once LoadingStatus reports ready. init must run before start(), because run
 * reads the properties that init fills in.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.ApplicationUIProxy;
import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.client.BrandingI18nProviderImpl;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.extra.ExTRA;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.ProgressEvent;
import com.dormelio.framework.moduleloading.ProgressListener;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.QuitQueryAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExceptionHandler;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.VersionManager;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This <CODE>Application</CODE> class is the main classroom application.
 * It stores the command-line arguments in the <CODE>ApplicationProperties</CODE>
 * object, loads the modules, and loads and saves the <CODE>Preferences</CODE>.
 */
@Singleton
public class Application extends Thread
{
    /** Default preferences directory */
    public static final String PREF_DIR_NAME = "Blackboard";
    /** Default preference name */
    public static final String DFT_PREF_NAME = "Collaborate.preferences";

    /** The application properties trace argument name. */
    public static final String TRACE_ARG = "trace";
    /** The application properties log argument name. */
    public static final String LOG_ARG = "log";
    /** The application properties multimedia argument name. */
    public static final String MULTIMEDIA_ARG = "multimedia";
    /** The application properties session type argument name. */
    public static final String SESSION_ARG = "session";
    /** The application session type online. */
    public static final String ONLINE_SESSION = "online";
    /** The application session type player. */
    public static final String PLAYER_SESSION = "player";

    /**
     * Application property listing the modules that are not to be loaded.
     */
    private static final String UNLOAD_ARG = "unload";

    /**
     * Receives the extra properties-file locations and the names of modules to skip in
     * loadModules, before the container loads modules from it.
     */
    private ClassPathModuleLocator<ClientModule> locator;
    /**
     * Gets its load and unload functors and its listeners in loadModules, just before loading.
     * doShutdown unloads it again.
     */
    private ModuleContainer<ClientModule> modules;
    private Logger logger;
    private Preferences prefs;
    private BrandingI18nProviderImpl brandingProvider;
    private Imps imps;
    private VersionManager versionMgr;
    /**
     * Set only in registerFeatures, and only when ExTRA reports it is initialized; otherwise it
     * stays null.
     */
    private ComponentFeature extraPrefsFeature;
    private ApplicationProperties appProps;
    private ContentCaptureProvider contentCaptureProvider;
    /**
     * Shared busy counter: run and the shutdown thread bracket their work with increment and
     * decrement, and shutdown waits until it reports ready before saving and exiting.
     */
    private LoadingStatus loadingStatus;


    /** Provider for the {@link ApplicationUIProxy} used by this application */
    private Provider<ApplicationUIProxy> uiProv;
    /** Provider for the {@link FeatureBroker} used by this application */
    private Provider<FeatureBroker> brokerProv;
    /** Provider for the {@link ExtraPrefsPanel} used by this application */
    private Provider<ExtraPrefsPanel> extraPrefsProv;
    /** Module state listener to allow connections when start state exits */
    private AllowConnectionWhenStartExitsListener startExitListener;

    /**
     * Holds the instance built by reflection in init; stays null when the class cannot be found or
     * constructed.
     */
    private Object wsfix;

    @Inject
    public Application(Logger logger, VersionManager vmgr)
    {
        this.logger = logger;
        versionMgr = vmgr;
    }

    /**
     * Injection method for the {@link Imps} singleton.
     * Invoked by injector.
     *
     * @param imps the interface to the imps system
     * @see Imps
     */
    @Inject
    void initImps(Imps imps)
    {
        this.imps = imps;
    }

    @Inject
    void initBrandingProvider(BrandingI18nProviderImpl prov)
    {
        brandingProvider = prov;
    }

    @Inject
    void initLoadingStatus(LoadingStatus status)
    {
        loadingStatus = status;
    }

    @Inject
    void initContentCapture(ContentCaptureProvider prov)
    {
        contentCaptureProvider = prov;
    }

    @Inject
    void initConnectionProvider(ConnectionProvider prov)
    {
        // The connection provider is not stored, only registered for version reporting; this works
        // because the constructor has already set versionMgr.
        versionMgr.registerComponent(prov);
    }

    @Inject
    void initAppProps(ApplicationProperties props)
    {
        appProps = props;
    }

    @Inject
    void initUIProvider(Provider<ApplicationUIProxy> prov)
    {
        // Kept as a Provider so the UI proxy is resolved only when run, loadModules or the
        // shutdown path call get().
        uiProv = prov;
    }

    @Inject
    void initLocator(ClassPathModuleLocator<ClientModule> locator)
    {
        this.locator = locator;
    }

    @Inject
    void initModules(ModuleContainer<ClientModule> modules)
    {
        this.modules = modules;
    }

    @Inject
    void initPrefs(Preferences prefs)
    {
        this.prefs = prefs;
    }

    @Inject
    void initBroker(Provider<FeatureBroker> prov)
    {
        brokerProv = prov;
    }

    @Inject
    void initExtraPrefs(Provider<ExtraPrefsPanel> prov)
    {
        extraPrefsProv = prov;
    }

    @Inject
    void initStartExitListener(AllowConnectionWhenStartExitsListener lst)
    {
        startExitListener = lst;
    }

    /**
     * Branding must be initialized first, because migrateBetaPrefs and getPreferencesFile read the
     * preference file name through brandingProvider.get() later in this method.
     */
    public void init(String[] args, I18n brandedI18n)
    {
        brandingProvider.init(brandedI18n);

        // Removes any installed security manager. If the manager forbids the change, the resulting
        // exception is swallowed and startup continues.
        try {
            System.setSecurityManager(null);
        } catch (Throwable t) {
            //--[ Ignored ]-------------------------------------------------------------------------
        }

        // TimerResolution.compute runs on its own thread, so init does not wait for it to finish.
        new Thread() {
            public void run()
            {
                TimerResolution.compute();
            }
        }.start();

        Date now = new Date();
        // The user.timezone property is compared with the JVM default zone. For example, a
        // property naming a zone other than the current default makes the default switch to that
        // zone, logged as an error with both short names.
        String zoneid = System.getProperty("user.timezone");
        TimeZone dftZone = TimeZone.getDefault();
        boolean dftDST = dftZone.inDaylightTime(now);

        if (zoneid != null && !zoneid.trim().equals("")) {
            TimeZone propZone = TimeZone.getTimeZone(zoneid);
            // The daylight flag for the current instant picks the summer or standard short display
            // name in the log lines.
            boolean propDST = propZone.inDaylightTime(now);

            // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown
            // property value makes the default switch to GMT.
            if (!TimeZone.getDefault().equals(TimeZone.getTimeZone(zoneid))) {
                logger.error(this, "<init>", "Wrong time zone! Changing from " +
                        dftZone.getDisplayName(dftDST, TimeZone.SHORT) + " to " +
                        propZone.getDisplayName(propDST, TimeZone.SHORT));

                TimeZone.setDefault(propZone);
                dftZone = propZone;
                dftDST = propDST;
            }
        }

        logger.message("TimeZone = " + dftZone.getDisplayName(dftDST, TimeZone.SHORT));
        versionMgr.registerComponent(logger);
        // Migration runs before initExtraSystem and the argument parsing. It also runs before any
        // preference file is read in run, so moved files are picked up on this launch.
        migrateBetaPrefs();
        initExtraSystem(brandedI18n, args);

        // Parsed after initExtraSystem, which has already recorded the raw argument array for
        // error reports.
        populateArguments(args);

        try {
            // Loaded by name so the class can be absent from the classpath. Any failure, including
            // ClassNotFoundException, is caught and logged only when the verbose debug flag is on.
            // That same flag is passed as the constructor's boolean.
            Class<?> wsfixCls = Class.forName("com.dormelio.wsfix.WSFix");
            Constructor<?> wsfixInit = wsfixCls.getConstructor(boolean.class);
            wsfix = wsfixInit.newInstance(AppDebug.WSFIX_VERBOSE.show());
        } catch (Throwable t) {
            if (AppDebug.WSFIX_VERBOSE.show()) {
                logger.message(this, "init", "Failed to instantiate wsfix - " + t);
            }
        }

        versionMgr.registerComponent(ChairProtocol.class);
    }

    /**
     * Each "-key" starts a fresh empty value list, replacing any earlier one for the same key;
     * following plain arguments are appended to it. For example, "-trace a b -log out.txt" gives
     * trace=[a,b] and log=[out.txt]. Arguments before the first key are dropped, and a lone "-" is
     * skipped, so later values still go to the previous key.
     */
    private void populateArguments(String[] args)
    {
        String currentKey = null;

        for (String arg : args) {
            if (arg.startsWith("-")) {
                if (arg.length() > 1) {
                    // Only the first dash is stripped, so "--x" becomes the key "-x".
                    currentKey = arg.substring(arg.indexOf("-") + 1);
                    appProps.put(currentKey, new ArrayList<String>());
                }
            } else if (currentKey != null && !currentKey.equals("")) {
                appProps.addValue(currentKey, arg);
            }
        }

        // Exactly one log file is accepted: two values make the application exit with status 1. An
        // IOException from opening the file is only reported, and logging continues as before.
        if (appProps.containsKey(LOG_ARG)) {
            List<String> logfile = appProps.get(LOG_ARG);

            if (logfile.size() > 1) {
                LogSupport.error("Too many log files specified.");
                ExTRA.exit(1);
            } else {
                try {
                    LogSupport.setLogFile(new File(logfile.get(0)));
                } catch (IOException iox) {
                    LogSupport.error("Unable to set log file '" +
                            logfile.get(0) + "' - " + iox.getMessage());
                }
            }
        }

        // Each trace value names a DebugFlag to switch on, so "-trace a b" enables flags a and b.
        if (appProps.containsKey(TRACE_ARG)) {
            List<String> flags = appProps.get(TRACE_ARG);

            for (String flag : flags) {
                DebugFlag.get(flag).setEnabled(true);
            }
        }

        // The content capture provider is initialized last, after the log file and trace flags are
        // in place.
        contentCaptureProvider.init();
    }


    /**
     * Starts the application: loads preferences and modules and registers the features.
     */
    public void run()
    {
        // Preferences are loaded before any module, so modules see the stored values while they
        // load.
        loadPrefs();

        final ApplicationUIProxy ui = uiProv.get();
        versionMgr.registerComponent(ui);
        ui.applicationStarting();

        loadingStatus.increment();
        loadModules();
        registerFeatures();
        ui.applicationRunning();
        // Checked only after all modules have loaded, because modules read their properties during
        // loading. Unread keys are only logged, never rejected.
        logUnreadApplicationProperties();
        loadingStatus.decrement();
    }

    /**
     * Logs an error for any Application properties which were not read by any module.
     */
    private void logUnreadApplicationProperties()
    {
        for (String value : appProps.getUnreadKeys()) {
            logger.error(value + " application property was not read by any module");
        }
    }

    /** Handles module loading. */
    private void loadModules()
    {
        // The base module-loading properties file from branding is always appended first. The
        // session file comes after it: the player file for "player", otherwise the online file.
        I18n branding = brandingProvider.get();

        // Use the appropriate session module and any additional properties file.
        locator.appendPropertiesLocation(branding.getString(BrandingI18nProvider.Values.MODULE_LOADING_PROPS_FILE));

        // Only the first session value counts and case is ignored. "-session Player" selects the
        // player file, no session argument selects online, and any other value throws
        // IllegalArgumentException out of run.
        List<String> session = appProps.get(SESSION_ARG);
        if (session != null && !session.isEmpty()) {
            if (session.get(0).equalsIgnoreCase(PLAYER_SESSION)) {
                locator.appendPropertiesLocation(
                        branding.getString(BrandingI18nProvider.Values.PLAYER_MODULE_PROPS_FILE));
            } else if (session.get(0).equalsIgnoreCase(ONLINE_SESSION)) {
                locator.appendPropertiesLocation(
                        branding.getString(BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
            } else {
                throw new IllegalArgumentException("Argument for " + SESSION_ARG + " [" +
                        session.get(0) + "] was not recognized");
            }
        } else {
            locator.appendPropertiesLocation(
                    branding.getString(BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
        }

        // See if the user has indicated any modules that aren't to be loaded.
        if (appProps.containsKey(UNLOAD_ARG)) {
            // Expects one comma-separated value: "-unload a,b" skips modules a and b, while
            // "-unload a b" ends the application with status 1. The split does not trim, so "a, b"
            // yields " b".
            List<String> unloads = appProps.get(UNLOAD_ARG);
            if (unloads.size() > 1) {
                LogSupport.error("Too many unload specifications.");
                ExTRA.exit(1);     // Terminate the application
            } else {
                String[] notloadedModules = unloads.get(0).split(",");
                locator.noteNotloadedModules(notloadedModules);
            }
        }

        // Specify the methods that should be invoked on the modules during
        // their loading and unloading.
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        // All functors and listeners are added before modules.loadModules, so no module load or
        // state change happens without them.
        modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());

        modules.addStateListener(startExitListener);

        // Add listener to module container that passes the Module Loading progress onto the
        // GUI, so that it knows what it should display while the Modules are being loaded.
        modules.addProgressListener(new ProgressListener() {
            // The UI proxy is fetched once, when the listener is created, and reused for every
            // progress event.
            ApplicationUIProxy ui = uiProv.get();

            /**
             * Called to notify the listener on the ProgressListener that it needs to update.
             *
             * @param e the EventObject which describes the source that is being updated and the
             *          current position of it's progress
             */
            public void progressUpdated(ProgressEvent e)
            {
                // Forwards the event's position, its source's maximum and its description, for
                // example step 3 of 10, to the UI loading display.
                int step = e.getProgress();
                int max = e.getProgressSrc().getMax();
                String desc = e.getProgressDescription();
                ui.applicationLoading(step, max, desc);
            }
        });

        // Add the UI related listener to the module states so that the start, attach,
        // detach and stop states trigger an update to the GUI.
        ModulesStateListener stateListener = new ModulesStateListener() {
            // The four states are looked up with ENTERING status when the listener is created, so
            // the UI callbacks fire as the container enters each state. A missing state throws
            // here, before any module is loaded.
            private final ModulesState STATE_START = getState("start");
            private final ModulesState STATE_ATTACH = getState("attach");
            private final ModulesState STATE_DETACH = getState("detach");
            private final ModulesState STATE_STOP = getState("stop");

            private ApplicationUIProxy ui = uiProv.get();

            private ModulesState getState(String name)
            {
                ModulesState result = modules.getState(name, ModulesState.Status.ENTERING);
                if (result == null) {
                    throw new RuntimeException("Failed to get " + name + " state constant");
                }
                return result;
            }

            // States other than these four are ignored.
            public void moduleStateChanged(ModulesState state)
            {
                if (STATE_START.equals(state)) {
                    ui.start();
                } else if (STATE_ATTACH.equals(state)) {
                    ui.attach();
                } else if (STATE_DETACH.equals(state)) {
                    ui.detach();
                } else if (STATE_STOP.equals(state)) {
                    ui.stop();
                }
            }
        };

        modules.addStateListener(stateListener);

        // Load all the modules that should be loaded in the system.
        modules.loadModules(locator);

        // Replaces the name and version that initExtraSystem gave ExTRA with the product name and
        // the version list gathered by the version manager.
        ExTRA.setApplication(versionMgr.getProductName(), versionMgr.getVersions());
    }

    /** Creates the classroom features and adds them to the feature broker. */
    private void registerFeatures()
    {
        // The exit action calls doShutdownQuery and is enabled before it is added to the broker.
        // The error-reporting preferences panel is registered only when ExTRA is initialized, with
        // empty label and description. Its ComponentProvider asks extraPrefsProv for the panel
        // each time the component is requested.
        FeatureBroker broker = brokerProv.get();
        I18n i18n = I18n.create(this);

        ActionFeature exitFeature = broker.createActionFeature(this, "/classroom/exit",
                i18n.getString(StringsProperties.MENUS_FILE_EXIT),
                i18n.getString(StringsProperties.MENUS_FILE_EXIT_DESC));
        exitFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event)
            {
                doShutdownQuery();
            }
        });
        exitFeature.setEnabled(true);
        broker.addFeature(exitFeature);

        if (ExTRA.isInitialized()) {
            extraPrefsFeature = broker.createComponentFeature(this, "/classroom/extraPrefs",
                    new ComponentProvider() {
                        public Component get(ComponentFeature feature)
                        {
                            ExtraPrefsPanel panel = extraPrefsProv.get();
                            return panel;
                        }
                    }, "", "");
            broker.addFeature(extraPrefsFeature);
        }
    }

    private void doShutdownQuery()
    {
        // Any registered quit query can veto: the first one returning false ends the attempt, and
        // later ones are not asked. With none registered, only the UI confirmation decides.
        List<QuitQueryAPI> quitQueryAPIs = imps.findAll(QuitQueryAPI.class);

        for (QuitQueryAPI query : quitQueryAPIs) {
            if (!query.canQuit()) {
                return;
            }
        }

        ApplicationUIProxy ui = uiProv.get();
        if (!ui.quitApplicationRequested()) {
            return;
        }

        doShutdown();
    }

    /**
     * The same instance is added and removed, so removal works by identity. doShutdown calls it
     * directly, with null arguments, when the status is already ready.
     */
    LoadingStatusListener readyStateListener = new AppLoadingStatusListener();

    private class AppLoadingStatusListener implements LoadingStatusListener
    {
        public void onStatusChange(LoadingStatus statusSource, String entityName)
        {
            // Detaches itself before saving, so a later status change cannot save preferences and
            // exit a second time.
            loadingStatus.removeListener(readyStateListener);

            savePrefs();
            ExTRA.exit(0);
        }
    }

    public void doShutdown()
    {
        // The UI is told about quitting on the caller's thread; unloading then runs on a separate
        // thread so the caller is not blocked while modules unload.
        ApplicationUIProxy ui = uiProv.get();
        ui.applicationQuitting();

        new Thread("Shutdown thread") {
            public void run()
            {
                // The increment and decrement around unloading mirror run. If other work still
                // holds the status afterwards, exit waits for the listener rather than happening
                // here.
                loadingStatus.increment();
                modules.unloadModules();
                loadingStatus.decrement();
                if (loadingStatus.isReady()) {
                    readyStateListener.onStatusChange(null, null);
                } else {
                    loadingStatus.addListener(readyStateListener);
                }
            }
        }.start();
    }

    /**
     * The file is always set, even when nothing is loaded, so savePrefs writes to the same path.
     * Loading and saving happen only while content capture reports it is echoing data. An
     * IOException is logged without being rethrown, and startup continues.
     */
    private void loadPrefs()
    {
        File file = getPreferencesFile();
        prefs.setFile(file);
        try {
            if (contentCaptureProvider.get().isEchoingData()) {
                prefs.load();
            }
        } catch (IOException iox) {
            logger.exception(this, "loadPrefs", iox, false, "Error while loading preferences.");
        }
    }

    private void savePrefs()
    {
        try {
            if (contentCaptureProvider.get().isEchoingData()) {
                prefs.save();
            }
        } catch (IOException iox) {
            logger.exception(this, "savePrefs", iox, false, "Error while saving preferences.");
        }
    }

    /**
     * Moves preference files from the older Collaborate preferences directory into the
     * Blackboard preferences directory, unless the preferences file already exists there.
     */
    private void migrateBetaPrefs()
    {
        try {
            File toPrefsDir = getPreferencesDir();
            File toPrefsFile = getPreferencesFile();

            if (toPrefsFile.exists()) {
                return;
            }

            File fromPrefsDir = new File(Platform.getPreferencesDir(),
                    Platform.cleanFilename("Collaborate", false));

            if (!fromPrefsDir.isDirectory()) {
                return;
            }

            if (fromPrefsDir.equals(toPrefsDir)) {
                return;
            }

            logger.message(this, "migrateBetaPrefs", "Migrating beta preferences from " +
                    fromPrefsDir);

            // The old main properties file is renamed to the new preference file name first, so
            // the general loop below no longer sees it.
            File fromPrefsFile = new File(fromPrefsDir,
                    Platform.cleanFilename("Gemini.properties", true));
            if (fromPrefsFile.exists()) {
                if (fromPrefsFile.renameTo(toPrefsFile)) {
                    logger.message(this, "migrateBetaPrefs", "Migrated beta preferences: " +
                            fromPrefsFile.getName() + " to " + toPrefsFile.getName());
                } else {
                    logger.message(this, "migrateBetaPrefs", "Failed to migrate beta preferences: " +
                            fromPrefsFile.getName());
                }
            }

            // Remaining files keep their names. Any that already exist in the new directory stay
            // behind in the old one.
            for (File fromFile : fromPrefsDir.listFiles()) {
                File toFile = new File(toPrefsDir, fromFile.getName());
                if (toFile.exists()) {
                    logger.message(this, "migrateBetaPrefs", "Not migrating " + fromFile.getName() +
                            ", already exists");
                } else if (fromFile.renameTo(toFile)) {
                    logger.message(this, "migrateBetaPrefs", "Migrated beta prefs file: " +
                            fromFile.getName());
                } else {
                    logger.message(this, "migrateBetaPrefs", "Failed to migrate beta prefs file: " +
                            fromFile.getName());
                }
            }

            String[] contents = fromPrefsDir.list();
            // The old directory is deleted only when every file has moved out of it.
            if (contents.length == 0 && fromPrefsDir.delete()) {
                // preferences dir is empty and now deleted
            }
        } catch (Throwable t) {
            logger.message(this, "migrateBetaPrefs", "Failed to clean up: " + Debug.getStackTrace(t));
        }
    }


    /**
     * Creates the directory whenever it is missing, on every call, and returns the File whether or
     * not creation succeeded.
     */
    public File getPreferencesDir()
    {
        File dir = new File(Platform.getPreferencesDir(), Platform.cleanFilename(PREF_DIR_NAME,
                false));

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    private File getPreferencesFile()
    {
        File dir = getPreferencesDir();
        String filename;

        try {
            // Any failure reading the branded name, not only a missing key, falls back to
            // DFT_PREF_NAME. Either name is then passed through cleanFilename before use.
            filename = brandingProvider.get().getStringLegacy("Collaborate.settings");
        } catch (Throwable t) {
            filename = DFT_PREF_NAME;
        }

        filename = Platform.cleanFilename(filename, true);
        return new File(dir, filename);
    }

    private void initExtraSystem(I18n brandedI18n, String[] args)
    {
        // The default handler for uncaught exceptions is installed before anything else in this
        // method.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        URL extraURL = null;

        try {
            // A missing or malformed URL is logged and leaves extraURL null, which is still passed
            // to ExTRA.init.
            extraURL = new URL(brandedI18n.getStringLegacy("Collaborate.ExTRA_URL"));
        } catch (Exception ex) {
            logger.exception(null, "launch", ex, false);
        }

        String appName = brandedI18n.getString(BrandingI18nProvider.Values.APP_NAME);

        ExTRA.setPropertySaveFile(new File(getPreferencesDir(), Platform.cleanFilename(
                "ExTRA.properties", true)));

        ExTRA.init(this, extraURL, appName);
        ExTRA.addHeirarchy("com.dormelio");
        ExTRA.addIgnored("com.dormelio.groupware.module.contentcapture.SwingCaptureFrame.paint");
        ExTRA.setMessageResource(brandedI18n.getStringLegacy("Collaborate.ExTRAmessage"));
        ExTRA.setIcon(brandedI18n.getIcon(BrandingI18nProvider.Values.SYS_ICON));

        // Name and version both get the product name and version for now; loadModules replaces
        // them after loading.
        String appVer = versionMgr.getProductName() + " " + versionMgr.getProductVer();
        ExTRA.setApplication(appVer, appVer);
        ExTRA.setField("edition", brandedI18n.getString(BrandingI18nProvider.Values.EDITION_NAME));

        // One argument per line: ["-trace","a"] becomes "-trace\na\n".
        StringBuffer cmdLine = new StringBuffer();

        for (int i = 0; i < args.length; i++) {
            cmdLine.append(args[i]);
            cmdLine.append("\n");
        }

        ExTRA.setField("args", cmdLine.toString());
        ExTRA.setField("jre", Platform.getJavaInfo());
        ExTRA.setField("os", Platform.getOSName() + " " + Platform.getVersionString() + " " +
                Platform.getArchName());

        BadCacheExceptionFilter badCacheFilter = new BadCacheExceptionFilter(this, appName);

        try {
            // Only a non-blank info URL is set on the filter. Lookup failures are ignored, and the
            // filter is still added.
            String infoURL = brandedI18n.getStringLegacy("Collaborate.clearJavaCacheInfoURL");

            if (infoURL != null && infoURL.trim().length() > 0) {
                badCacheFilter.setInfoURL(infoURL);
            }
        } catch (Throwable t) {
            //--[ Ignored ]-------------------------------------------------------------------------
        }

        ExTRASupport.addExceptionFilter(badCacheFilter);
    }

}
