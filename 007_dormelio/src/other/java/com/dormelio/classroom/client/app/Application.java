package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.ApplicationUIProxy;
import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.client.BrandingI18nProviderImpl;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.classroom.swing.SwingApplicationUI;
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
import com.dormelio.gui.FontUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExceptionHandler;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.TuningParamReader;
import com.dormelio.util.UnknownTuningParamException;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The single injected instance that starts the client. init handles arguments, ExTRA and the
 * clock; run loads preferences and modules; doShutdown unloads them and exits.
 */
@Singleton
public class Application extends WorkerThread
{
   /**
    * Directory name to be used for files that represent the preferences in the preferences directory.
    */
   public static final String PREF_DIR_NAME = "Blackboard";
   /**
    * Used when the branding gives no preferences file name.
    */
   public static final String DFT_PREF_NAME = "Collaborate.preferences";

   public static final String TRACE_ARG = "trace";              // turn on debug
   public static final String LOG_ARG   = "log";                // alt log file
   public static final String MULTIMEDIA_ARG = "multimedia";
   public static final String TUNING_ARG = "tuning";            // turn on tuning params
   public static final String SESSION_ARG = "session";
   public static final String ONLINE_SESSION = "online";
   public static final String PLAYER_SESSION = "player";
   private static final String UNLOAD_ARG = "unload";

   private Logger logger;
   private ModuleContainer<ClientModule> modules;
   private ClassPathModuleLocator<ClientModule> locator;
   private Preferences prefs;
   private BrandingI18nProviderImpl brandingProvider;
   private Imps imps;
   private com.dormelio.util.VersionManager versionMgr;
   private ComponentFeature extraPrefsFeature;
   private ApplicationProperties appProps;
   private ContentCaptureProvider contentCaptureProvider;
   private LoadingStatus loadingStatus;
   private Provider<ApplicationUIProxy> uiProv;
   private Provider<FeatureBroker> brokerProv;
   private Provider<ExtraPrefsPanel> extraPrefsProv;
   private AllowConnectionWhenStartExitsListener startExitListener;
   /**
    * Set by the first doShutdown call and never cleared.
    */
   private boolean shuttingDown = false;

   /** optional instance of wsfix */
   @SuppressWarnings("unused")
   private Object wsfix;

   @Inject
   public Application(Logger logger, VersionManager vmgr)
   {
      this.logger = logger;
      versionMgr = vmgr;
   }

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
      // Needs versionMgr, which the constructor has already set; Guice runs constructor injection
      // before method injection.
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
    * Initailize the application.
    *  - v  Override the branding provider with what was passed in.
    *  - v  Check the locale
    *  - v  Fix up the timezone
    * @param args
    * @param brandedI18n
    */
   public void init(String[] args, I18n brandedI18n)
   {
      // install branded labels
      brandingProvider.init(brandedI18n);

      // Only changes the default locale; the same arguments are parsed again into the application
      // properties later.
      checkLocale(args);

      // Turn off the security manager;
      // ignore security exceptions if no rights to uninstall
      try
      {
         // Failure is ignored, so start-up continues with whatever manager is installed.
         System.setSecurityManager(null);
      }
      catch (Throwable t)
      {}

      // compute the timer resolution in the background
      new WorkerThread()
      {
         public void run()
         {
            // Measured on its own thread so init does not wait for it.
            TimerResolution.compute();
         }
      }.start();

      // check to make sure the system timezone is synced to the proper
      // java timezone
      Date now = new Date();
      String zoneid = System.getProperty("user.timezone");
      TimeZone dftZone = TimeZone.getDefault();
      boolean dftDST = dftZone.inDaylightTime(now);
      // The JVM default zone is compared with the "user.timezone" property. When they differ the
      // property wins, and both the zone and its DST state for now are switched, so the name
      // logged below matches. A blank or missing property leaves the default untouched.
      if (zoneid != null && !zoneid.trim().equals(""))
      {
         TimeZone propZone = TimeZone.getTimeZone(zoneid);
         boolean propDST = propZone.inDaylightTime(now);

         if(!TimeZone.getDefault().equals(TimeZone.getTimeZone(zoneid)))
         {
            logger.error(this, "<init>", "Wrong time zone! Changing from " +
               dftZone.getDisplayName(dftDST, TimeZone.SHORT) + " to " +
               propZone.getDisplayName(propDST, TimeZone.SHORT));
            TimeZone.setDefault(propZone);
            dftZone = propZone;
            dftDST = propDST;
         }
      }

      logger.message("TimeZone = " +
         dftZone.getDisplayName(dftDST, TimeZone.SHORT));

      versionMgr.registerComponent(logger);

      // startup ExTRA and register it as the top level exception handler field
      initExtraSystem(brandedI18n, args);

      // Runs after ExTRA is set up, so ExTRA.exit and the exception handler are in place for
      // argument errors. It also runs before the wsfix lookup, so "-trace wsfix.verbose" takes
      // effect there.
      populateArguments(args);

      // Finally pick up the optional wsfix module, if it is on the class path.
      try
      {
         // Reflection keeps wsfix optional: any failure, including the class being absent, is
         // swallowed and only reported when wsfix.verbose is on. That same flag is passed to the
         // constructor.
         Class<?> wsfixCls = Class.forName("com.dormelio.wsfix.WSFix");
         Constructor<?> wsfixInit = wsfixCls.getConstructor(boolean.class);
         wsfix = wsfixInit.newInstance(AppDebug.WSFIX_VERBOSE.show());
      }
      catch (Throwable t)
      {
         if(AppDebug.WSFIX_VERBOSE.show())
         {
            logger.message(this, "init", "Failed to instantiate wsfix - " + t);
         }
      }

      /**
       * Now the version manager has been initalized. We can
       * Register the ChairProtocol class.
       */
      versionMgr.registerComponent(ChairProtocol.class);
   }

   /**
    * Process the command line arguments
    * @param args
    */
   private void populateArguments(String[] args)
   {
      // Each "-name" argument starts a key with an empty value list, replacing any earlier list
      // for that key, and the plain arguments after it are added to that list. Example: "-trace a
      // b -log x" gives trace=[a,b] and log=[x]. Plain arguments before the first key are dropped.
      String currentKey = null;

      // start putting values in the application properties
      for (String arg : args)
      {
         // "placeholder" arguments are skipped wherever they appear.
         if(arg.equals("placeholder"))
         {
            continue;
         }

         if(arg.startsWith("-"))
         {
            // A lone "-" starts no key, so the values after it still go to the previous key.
            if(arg.length() > 1)
            {
               // Only the first dash is removed, so "--x" gives the key "-x".
               currentKey = arg.substring(arg.indexOf("-") + 1);
               appProps.put(currentKey, new ArrayList<String>());
            }
         }
         else
         {
            if(currentKey != null && !currentKey.equals(""))
            {
               appProps.addValue(currentKey, arg);
            }
         }
      }

      /**
       * Process the log argument.
       */
      if (appProps.containsKey(LOG_ARG))
      {
         List<String> logfile = appProps.get(LOG_ARG);
         // Only one log file is accepted; two or more values end the process with status 1. If the
         // file cannot be set, the error is logged and start-up goes on.
         if(logfile.size() > 1)
         {
            LogSupport.error("Too many log files specified.");
            ExTRA.exit(1);
         }
         else
         {
            try
            {
               LogSupport.setLogFile(new File(logfile.get(0)));
            }
            catch (IOException iox)
            {
               LogSupport.error("Unable to set log file '"
                  + logfile.get(0) + "' - " + iox.getMessage());
            }
         }
      }

      /**
       * Process trace arguments
       */
      if (appProps.containsKey(Application.TRACE_ARG))
      {
         List<String> flags = appProps.get(Application.TRACE_ARG);
         for (String flag : flags)
         {
            // Each value names a DebugFlag to switch on, e.g. "-trace wsfix.verbose".
            DebugFlag.get(flag).setEnabled(true);
         }
      }

      // now, initialize the content capture provider
      contentCaptureProvider.init();
   }

   /**
    * Run our application.
    */
   public void run()
   {
      // load in previously saved preferences
      loadPrefs();

      // and tuning params (which store in the Preferences object)
      setTuningParams();

      // get the ui proxy. This will instanciate the UI
      ApplicationUIProxy ui = uiProv.get();
      // uiProv.get() above creates the UI, so preferences and tuning parameters are already in
      // place when it is built.
      versionMgr.registerComponent(ui);

      // set base application information (window titles and such)
      ui.applicationStarting();

      // increment the loading status
      loadingStatus.increment();

      // load all the modules
      loadModules();

      // in a convenient place, register application level features with the FeatureBroker
      // like FILE | Exit
      registerFeatures();

      // ApplicationUI can decide when to render the window and such
      ui.applicationRunning();

      // Comes after module loading and applicationRunning, so every module has had its chance to
      // read its properties. Leftover keys are logged as errors but do not stop start-up.
      logUnreadApplicationProperties();

      // Balances the increment made before module loading.
      loadingStatus.decrement();
   }

   private void logUnreadApplicationProperties()
   {
      for (String key : appProps.getUnreadKeys())
         logger.error(key + " application property was not read by any module");
   }

   /**
    * Load the modules.
    */
   private void loadModules()
   {
      I18n branding = brandingProvider.get();

      // set the branded module loading properties file
      locator.appendPropertiesLocation(branding.getString(
         BrandingI18nProvider.Values.MODULE_LOADING_PROPS_FILE));

      // No "-session" value, or an empty one, means an online session. "player" and "online" match
      // in any case, and anything else stops the run with an IllegalArgumentException. Only the
      // first value is used.
      List<String> session = appProps.get(SESSION_ARG);
      if (session == null || session.isEmpty())
      {
         locator.appendPropertiesLocation(branding.getString(
            BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
      }
      else if (session.get(0).equalsIgnoreCase(PLAYER_SESSION))
      {
         locator.appendPropertiesLocation(branding.getString(
            BrandingI18nProvider.Values.PLAYER_MODULE_PROPS_FILE));
      }
      else if (session.get(0).equalsIgnoreCase(ONLINE_SESSION))
      {
         locator.appendPropertiesLocation(branding.getString(
            BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
      }
      else
      {
         throw new IllegalArgumentException("Argument for session [" +
            session.get(0) + "] was not recognized");
      }

      /**
       * Notify the locator if there are any	modules that should not be loaded
       */
      if (appProps.containsKey(UNLOAD_ARG))
      {
         List<String> unloads = appProps.get(UNLOAD_ARG);
         // Modules to skip are given as one comma-separated value, e.g. "-unload a,b". "-unload a
         // b" has two values and ends the process with status 1.
         if (unloads.size() > 1)
         {
            LogSupport.error("Too many unload specifications.");
            ExTRA.exit(1);
         }
         else
         {
            String[] notloadedModules = unloads.get(0).split(",");
            locator.noteNotloadedModules(notloadedModules);
         }
      }

      // Setup the SetupUIFunctor
      modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
      modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
      modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
      modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());

      modules.addStateListener(startExitListener);

      modules.addProgressListener(new ProgressListener()
      {
         // The UI proxy is fetched once when the listener is created, not per event.
         ApplicationUIProxy ui = uiProv.get();

         public void progressUpdated(ProgressEvent e)
         {
            int step = e.getProgress();
            int max = e.getProgressSrc().getMax();
            String desc = e.getProgressDescription();

            ui.applicationLoading(step, max, desc);
         }
      });

      // add a state listener
      ModulesStateListener stateListener = new ModulesStateListener()
      {
         // The four states are looked up when the listener is built; a missing one throws here,
         // before any module is loaded.
         private final ModulesState STATE_START = getState("start");
         private final ModulesState STATE_ATTACH = getState("attach");
         private final ModulesState STATE_DETACH = getState("detach");
         private final ModulesState STATE_STOP = getState("stop");
         private ApplicationUIProxy ui = uiProv.get();

         private ModulesState getState(String name)
         {
            ModulesState result = modules.getState(name,
               ModulesState.Status.ENTERING);

            if(result == null)
            {
               throw new RuntimeException("Failed to get " + name + " state constant");
            }

            return result;
         }

         public void moduleStateChanged(ModulesState state)
         {
            // Only these four states, as fetched with ENTERING status, are passed to the UI; any
            // other state is ignored.
            if(STATE_START.equals(state))
            {
               ui.start();
            }
            else if(STATE_ATTACH.equals(state))
            {
               ui.attach();
            }
            else if(STATE_DETACH.equals(state))
            {
               ui.detach();
            }
            else if(STATE_STOP.equals(state))
            {
               ui.stop();
            }
         }
      };
      modules.addStateListener(stateListener);

      // load all the modules
      modules.loadModules(locator);

      // Registers the application with ExTRA again now that the modules are loaded, this time with
      // the version manager's getVersions instead of the product version set during init.
      ExTRA.setApplication(versionMgr.getProductName(), versionMgr.getVersions());
   }

   /**
    * Register application-level features like the menu bar items.
    */
   private void registerFeatures()
   {
      FeatureBroker broker = brokerProv.get();
      I18n i18n = I18n.create(this);

      // register a FILE | Exit menu item
      ActionFeature exitFeature = broker.createActionFeature(this,
         "/classroom/exit",
         i18n.getString(StringsProperties.MENUS_FILE_EXIT),
         i18n.getString(StringsProperties.MENUS_FILE_EXIT_DESC));
      exitFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         public void actionPerformed(ActionFeatureEvent event)
         {
            doShutdownQuery();
         }
      });
      // The Exit item goes through doShutdownQuery, so quit vetoes and the user's confirmation
      // both apply.
      exitFeature.setEnabled(true);
      broker.addFeature(exitFeature);

      // register prefs button if we have one
      if(ExTRA.isInitialized())
      {
         // The ExTRA preferences feature is added only when ExTRA is initialized. The panel comes
         // from its provider each time the feature asks for a component.
         extraPrefsFeature = broker.createComponentFeature(this,
            "/classroom/extraPrefs",
            new ComponentProvider()
            {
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
      // ask around to see if anyone minds if I quit
      List<QuitQueryAPI> quitQueryAPIs = imps.findAll(QuitQueryAPI.class);
      for (Iterator<QuitQueryAPI> iterator = quitQueryAPIs.iterator();
           iterator.hasNext();)
      {
         QuitQueryAPI queryAPI = iterator.next();
         // The first QuitQueryAPI that answers false cancels the quit; later ones are not asked
         // and the user is not prompted.
         if(queryAPI.canQuit() == false)
         {
            return;
         }
      }

      // Well, if we got this far, no one minded, but make sure the user
      // really wants to quit.
      ApplicationUIProxy ui = uiProv.get();
      if(ui.quitApplicationRequested() == false)
      {
         return;
      }

      // start the shutdown unless it is already under way
      doShutdown();
   }

   // Initialize the default thread group and the Swing support.
   static
   {
      // Runs once, when the class is loaded. Worker threads default to the loading thread's group,
      // and the Swing pre-initialization is run through SwingRunnerSupport.invokeAndWait before
      // any instance exists. An interrupt there fails class initialization with a
      // RuntimeException.
      WorkerThread.setDefaultThreadGroup(Thread.currentThread().getThreadGroup());

      // at this point, we're only running the preInItialization part as
      // the GUI hasn't been instantiated yet.

      Runnable swingInitializer = new Runnable()
      {
         @Override
         public void run()
         {
            SwingApplicationUI.preInitialize();
            GuiUtils.initialize();
            FontUtils.initialize();
         }
      };

      try
      {
         SwingRunnerSupport.invokeAndWait(swingInitializer);
      }
      catch (InterruptedException intx)
      {
         throw new RuntimeException("Initialization interrupted", intx);
      }
   }

   private class AppLoadingStatusListener implements LoadingStatusListener
   {
      @Override
      public void onStatusChange(LoadingStatus statusSource, String entityName)
      {
         // Removes itself so later status changes do not trigger it again, then saves preferences
         // and exits with status 0.
         loadingStatus.removeListener(readyStateListener);

         // at this point we can exit
         savePrefs();
         ExTRA.exit(0);
      }
   }

   /**
    * Also called directly, with null arguments, when loading is already ready at the end of
    * shutdown.
    */
   LoadingStatusListener readyStateListener = new AppLoadingStatusListener();

   public void doShutdown()
   {
      // block re-entrance
      if(shuttingDown)
      {
         return;
      }

      shuttingDown = true;

      ApplicationUIProxy ui = uiProv.get();
      ui.applicationQuitting();

      // shutdown runs on its own thread so that it can wait for the modules
      // to unload and the loading status to become ready
      new Thread("Shutdown thread")
      {
         public void run()
         {
            // The increment keeps the loading status from reading ready while the modules unload.
            loadingStatus.increment();

            // Unless exit.extra.enabled is on, ExTRA is told about the shutdown before the modules
            // unload.
            if (!AppDebug.EXIT_EXTRA_ENABLED.show())
               ExTRA.shuttingDown();

            modules.unloadModules();

            loadingStatus.decrement();

            // If other work still holds the loading status, exit waits for it through the
            // listener. Otherwise exit happens right here on the shutdown thread.
            if (loadingStatus.isReady())
               readyStateListener.onStatusChange(null, null);
            else
               loadingStatus.addListener(readyStateListener);
         }
      }.start();

   }

   /**
    * Get any tuning parameters and apply them.
    */
   private void setTuningParams()
   {
      // apply the tuning params held by the preferences
      try {
         // Any failure applying stored tuning parameters is logged, not thrown, so start-up goes
         // on.
         prefs.updateTuningParameters();
      } catch(Throwable t) {
         logger.exception(this, "loadPrefs", t, true);
      }

      // Now check parms from the command line
      if(appProps.containsKey(TUNING_ARG))
      {
         // Command-line tuning values are read after those from the preferences. An unknown one is
         // logged and the rest are still read.
         for (String param : appProps.get(TUNING_ARG) )
         {
            try
            {
               TuningParamReader.read(param);
            }
            catch (UnknownTuningParamException e)
            {
               logger.error(this, "run", e.getMessage());
            }
         }
      }
   }

   /**
    * Read the preferences file.
    */
   private void loadPrefs()
   {
      // Loading never creates the preferences directory; saving does. Preferences are only read or
      // written while content capture reports it is echoing data.
      prefs.setFile(getPreferencesFile(false));
      try
      {
         if(contentCaptureProvider.get().isEchoingData())
         {
            prefs.load();
         }
      }
      catch (IOException iox)
      {
         logger.exception(this, "loadPrefs", iox, false,
            "Error while loading preferences.");
      }
   }

   /**
    * Save the preferences file
    */
   private void savePrefs()
   {
      try
      {
         if(contentCaptureProvider.get().isEchoingData())
         {
            File preferencesFile = getPreferencesFile();
            if(!preferencesFile.getParentFile().exists())
            {
               preferencesFile.getParentFile().mkdirs();
            }
            prefs.setFile(preferencesFile);
            prefs.save();
         }
      }
      catch (IOException iox)
      {
         logger.exception(this, "savePrefs", iox, false,
            "Error while saving preferences.");
      }
   }

   /**
    * Get a reference to the preferences Directory
    * <br>
    * <u>Note:</u>If the directory does not exist then a new directory will be created.
    * @return File object representing the preferences directory
    */
   public File getPreferencesDir()
   {
      return this.getPreferencesDir(true);
   }

   /**
    * Get a reference to the preferences Directory
    * <br>
    * @param allowCreateDir
    * boolean, if true and the preferences directory does not exist then it
    * will be created, otherwise the directory is not created.
    * @return File object representing the preferences directory
    */
   public File getPreferencesDir(boolean allowCreateDir)
   {
      /*
      the following will recover the appropriate user preferences directory for
      all 3 platforms.
       */
      File dir = new File(Platform.getPreferencesDir(),
         Platform.cleanFilename(PREF_DIR_NAME, false));

      // A failure to create the directory is not reported; the File is returned either way.
      if(!dir.exists() && allowCreateDir)
      {
         dir.mkdirs();
      }

      return dir;
   }

   /**
    * Get the preferences file.
    * <br>
    * <u>Note:</u>If the directory does not exist then a new directory will be created.
    *
    * @return Represents the preferences file for this
    * application.
    */
   private File getPreferencesFile()
   {
      return this.getPreferencesFile(true);
   }

   /**
    * Get the preferences file.
    *
    * @param allowCreateDir boolean flag to indicate that the file should be
    * checked and if the directory in which the file resides does not exists
    * and this flag is <code>true</code> then the directory should be created;
    *
    * @return Represents the preferences file for this
    * application.
    */
   private File getPreferencesFile(boolean allowCreateDir)
   {
      // get the preferences dir and the branded file name, falling back to the default
      String filename;
      File dir = getPreferencesDir(allowCreateDir);
      try
      {
         // A branded file name is used when available, and any failure falls back to
         // DFT_PREF_NAME. Either way the name is cleaned for the platform.
         filename = brandingProvider.get().getStringLegacy(
            "Collaborate.settings");
      }
      catch (Throwable t)
      {
         filename = DFT_PREF_NAME;
      }

      filename = Platform.cleanFilename(filename, true);
      return new File(dir, filename);
   }

   /**
    * Initialize the ExTRA system.
    *
    * @param brandedI18n the branded I18n.
    * @param args the command line arguments.
    */
   private void initExtraSystem(I18n brandedI18n, String[] args)
   {
      // Install ExTRA to catch all exceptions
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

      URL extraURL = null;
      try
      {
         // A missing or malformed ExTRA URL is logged, and ExTRA is then initialized with a null
         // URL.
         extraURL = new URL(brandedI18n.getStringLegacy(
            "Collaborate.ExTRA_URL"));
      }
      catch (Exception ex)
      {
         logger.exception(null, "launch",  ex, false);
         // extraURL will be null if and error occurs
      }
      String appName = brandedI18n.getString(BrandingI18nProvider.Values.APP_NAME);

      // keep the ExTRA properties file in the preferences directory
      try
      {
         // The ExTRA properties file goes under the PREF_DIR_NAME folder of the platform
         // preferences directory. An IOException here only prints a stack trace.
         ExTRA.setPropertyFilePath(Platform.getPreferencesDir().getCanonicalPath()
            + File.separator + PREF_DIR_NAME);
         ExTRA.setPropertyFileName(
            Platform.cleanFilename("ExTRA.properties", true));
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      ExTRA.init(this, extraURL, appName);
      ExTRA.addHeirarchy("com.dormelio");

      // Exceptions from the content capture frame's paint are not reported.
      ExTRA.addIgnored("com.dormelio.groupware.module.contentcapture.SwingCaptureFrame.paint");

      ExTRA.setMessageResource(
         brandedI18n.getStringLegacy("Collaborate.ExTRAmessage"));
      ExTRA.setIcon(brandedI18n.getIcon(BrandingI18nProvider.Values.COLLABORATE_SYS_ICON));

      // register version and application info with extra
      String appVer = versionMgr.getProductName()+
         " "+versionMgr.getProductVer();
      // Product name and version serve as both values until the modules load and this is set
      // again.
      ExTRA.setApplication(appVer, appVer);

      ExTRA.setField("edition",
         brandedI18n.getString(BrandingI18nProvider.Values.EDITION_NAME));

      // Each argument is followed by a newline, so "-session player" becomes "-session\nplayer\n".
      StringBuffer cmdLine = new StringBuffer();
      for(int i = 0; i < args.length; i++)
      {
         cmdLine.append(args[i]).append("\n");
      }
      ExTRA.setField("args", cmdLine.toString());
      ExTRA.setField("jre", Platform.getJavaInfo());
      ExTRA.setField("os", Platform.getOSName() +
         " " + Platform.getVersionString() + " " + Platform.getArchName());

      // and register the bad cache exception filter
      BadCacheExceptionFilter badCacheFilter = new BadCacheExceptionFilter(
         this, appName);
      try
      {
         String infoURL = brandedI18n.getStringLegacy("Collaborate.clearJavaCacheInfoURL");
         // A blank or missing info URL leaves the filter's default, and any error reading it is
         // ignored.
         if(infoURL != null && infoURL.trim().length() > 0)
            badCacheFilter.setInfoURL(infoURL);
      }
      catch (Throwable ignored)
      { }
      ExTRASupport.addExceptionFilter(badCacheFilter);
   }

   /**
    * This method is used to set up the Locale used by the application. It looks
    * through the command line arguments passed in, and if there is a -locale
    * defined, this will be used for the locale. If not, the default locale
    * is left unchanged.
    *
    * @param args The commanline arguments of the applet (or application).
    */
   protected static void checkLocale(String[] args)
   {
      LinkedList<String> arglist = new LinkedList<>();

      for(int i = 0; i < args.length; i++)
      {
         String arg = args[i];

         // Only the exact "-locale" is handled here; its value is consumed by advancing i.
         if(arg.equals("-locale"))
         {
            String lang = "";
            String country = "";
            String variant = "";
            String value;

            // A trailing "-locale" with no value is kept as an ordinary argument.
            try
            { value = args[++i]; }
            catch (IndexOutOfBoundsException oobx)
            {
               arglist.add(arg);
               continue;
            }

            // The value splits on "_": "en_US" gives language "en", country "US" and variant "".
            // Missing parts stay empty, and tokens after the third are ignored.
            StringTokenizer parser = new StringTokenizer(value, "_");
            try
            {
               lang = parser.nextToken();
               country = parser.nextToken();
               variant = parser.nextToken();
            }
            catch (NoSuchElementException nsx) { }

            if(lang != null)
            {
               Locale.setDefault(new Locale(lang, country, variant));
            }
         }
         else
         {
            arglist.add(arg);
         }
      }
   }

}
