/*
 * Bootstraps the client application in two phases that must run in order: init() on the caller's
 * thread and then run() as this thread's body. Guice fills the collaborators first, through the
 * constructor and the @Inject methods. init() applies the branding, time zone and diagnostics
 * setup and parses the command line into the shared application properties. run() then loads
 * preferences and tuning, builds the UI, loads modules and registers features, reading the
 * properties that init() stored. Shutdown goes from the exit feature through doShutdownQuery and
 * doShutdown to a background thread that unloads modules, waits for the loading status to be
 * ready, then saves preferences and exits.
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
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExceptionHandler;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.TuningParamReader;
import com.dormelio.util.UnknownTuningParamException;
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
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Class to handle application-level processing.
 */
@Singleton
public class Application extends Thread {
	/**
	 * Name of the subfolder under the platform preferences directory, used both for the
	 * preferences file and for the ExTRA property file path.
	 */
	public static final String PREF_DIR_NAME = "Blackboard";
	public static final String DFT_PREF_NAME = "Collaborate.preferences";
	
	/**
	 * Command-line keys are matched without their leading dash, so "-trace" is stored under
	 * "trace".
	 */
	public static final String TRACE_ARG = "trace";
	public static final String LOG_ARG = "log";
	public static final String MULTIMEDIA_ARG = "multimedia";
	public static final String TUNING_ARG = "tuning";
	public static final String SESSION_ARG = "session";
	public static final String ONLINE_SESSION = "online";
	public static final String PLAYER_SESSION = "player";
	/**
	 * Expects a single comma-separated list of module names to skip when loading.
	 */
	private static final String UNLOAD_ARG = "unload";

	private ClassPathModuleLocator<ClientModule> locator;
	private ModuleContainer<ClientModule> modules;
	
	/** The logger used for all logging. */
	private Logger logger;

	/** Preferences handler. */
	private Preferences prefs;
	
	/** The branded resources for this application. */
	private BrandingI18nProviderImpl brandingProvider;
	
	/** The helper class for implementations. */
	private Imps imps;

	/** The application version manager */
	private VersionManager versionMgr;

	/** Component feature for extra preferences panel. */
	private ComponentFeature extraPrefsFeature;
	
	/** Application properties from the command line */
	private ApplicationProperties appProps;

	/** Capture status object */
	private ContentCaptureProvider contentCaptureProvider;

	/** Keeps track of resources being loaded */
	private LoadingStatus loadingStatus;
	
	/** UI wrapper */
	private Provider<ApplicationUIProxy> uiProv;
	
	/** The feature broker */
	private Provider<FeatureBroker> brokerProv;
	
	/** Extra preferences component */
	private Provider<ExtraPrefsPanel> extraPrefsProv; 
	
	/** Listener for module state changes */
	private AllowConnectionWhenStartExitsListener startExitListener;
	
	/** WSFix instance, if that class is available */
	@SuppressWarnings("unused")
	private Object wsfix;
		
	/**
	 * Create the Application instance.
	 * 
	 * @param logger The system application logger.
	 * @param vmgr The application version manager.
	 */
	@Inject
	public Application(Logger logger, VersionManager vmgr) {
		// Both fields are set here, before Guice calls any @Inject method, so
		// initConnectionProvider can rely on versionMgr being present.
		this.logger = logger;
		this.versionMgr = vmgr;
	}
	
	@Inject
	void initImps(Imps imps) {
		this.imps = imps;
	}
	
	@Inject
	void initBrandingProvider(BrandingI18nProviderImpl prov) {
		this.brandingProvider = prov;
	}
	
	@Inject
	void initLoadingStatus(LoadingStatus status) {
		this.loadingStatus = status;
	}
	
	@Inject
	void initContentCapture(ContentCaptureProvider prov) {
		this.contentCaptureProvider = prov;
	}
	
	@Inject
	void initConnectionProvider(ConnectionProvider prov) {
		// The connection provider is not stored; it is only registered with the version manager.
		versionMgr.registerComponent(prov);
	}

	@Inject
	void initAppProps(ApplicationProperties props) {
		this.appProps = props;
	}
	
	@Inject
	void initUIProvider(Provider<ApplicationUIProxy> prov) {
		this.uiProv = prov;
	}
	
	@Inject
	void initLocator(ClassPathModuleLocator<ClientModule> locator) {
		this.locator = locator;
	}
	
	@Inject
	void initModules(ModuleContainer<ClientModule> modules) {
		this.modules = modules;
	}
	
	@Inject
	void initPrefs(Preferences prefs) {
		this.prefs = prefs;
	}
	
	@Inject
	void initBroker(Provider<FeatureBroker> prov) {
		this.brokerProv = prov;
	}
	
	@Inject
	void initExtraPrefs(Provider<ExtraPrefsPanel> prov) {
		this.extraPrefsProv = prov;
	}
	
	@Inject
	void initStartExitListener(AllowConnectionWhenStartExitsListener lst) {
		startExitListener = lst;
	}
	
	/**
	 * Initialize the application. This method performs any initialization
	 * tasks needed prior to startup of resource loading and prior to UI
	 * creation.
	 * 
	 * @param args Command line arguments.
	 * @param brandedI18n The branded resources.
	 */
	public void init(String[] args, I18n brandedI18n) {
		// The following call is needed to use branded resources in the logging
		brandingProvider.init(brandedI18n);
		
		//  Forcefully disable the security manager if one has been
		//  previously installed.
		try {
			// Any failure, such as a SecurityException, is swallowed so startup continues either
			// way.
			System.setSecurityManager(null);
		} catch (Throwable ex)
		{
		}
		
		// Get the timer resolution in the background while other stuff happens.
		new Thread()
		{
			public void run()
			{
				// Runs on its own thread, concurrently with the rest of init and run; nothing here
				// waits for it to finish.
				TimerResolution.compute();
			}
		}.start();

		// Output the current TimeZone if possible.
		Date now = new Date();
		String zoneid = System.getProperty("user.timezone");
		TimeZone dftZone = TimeZone.getDefault();
		boolean dftDST = dftZone.inDaylightTime(now);
		
		// When the user.timezone property names a zone different from the JVM default, the
		// property wins. An unrecognised ID comes back from TimeZone.getTimeZone as GMT, which
		// then replaces the default unless the default is already GMT.
		if (zoneid != null && !zoneid.trim().equals("")) {
			// This may not be the time zone currently set.
			TimeZone propZone = TimeZone.getTimeZone(zoneid);
			boolean propDST = propZone.inDaylightTime(now);

			if (!TimeZone.getDefault().equals(TimeZone.getTimeZone(zoneid))) {
			    // The time zone set is wrong.  Switch to the one from the property.
			    logger.error(this, "<init>", "Wrong time zone! Changing from "+dftZone.getDisplayName(dftDST, TimeZone.SHORT)+" to "+propZone.getDisplayName(propDST, TimeZone.SHORT));
			    TimeZone.setDefault(propZone);
			    // The zone and DST flag are swapped together so the message below shows the short
			    // name of the zone now in effect.
			    dftZone = propZone;
			    dftDST = propDST;
			}
		}

		logger.message("TimeZone = "+dftZone.getDisplayName(dftDST, TimeZone.SHORT));
		versionMgr.registerComponent(logger);

		// Runs before argument parsing so the uncaught-exception handler and diagnostics are
		// active while the command line is processed.
		initExtraSystem(brandedI18n, args);

		// Store the command line arguments in the application properties.
		populateArguments(args);
		
		// Create WSFix instance if that class is available
		try {
			// Loaded by reflection so startup does not depend on the class being on the classpath;
			// a missing class or constructor only logs when WSFIX_VERBOSE is on.
			final Class<?> wsfixCls = Class.forName("com.dormelio.wsfix.WSFix");
			final Constructor<?> wsfixInit = wsfixCls.getConstructor(boolean.class);
			wsfix = wsfixInit.newInstance(AppDebug.WSFIX_VERBOSE.show());
		} catch (Throwable t) {
			if (AppDebug.WSFIX_VERBOSE.show()) {
				logger.message(this, "init", "Failed to instantiate wsfix" + " - " + t);
			}
		}
		
		versionMgr.registerComponent(ChairProtocol.class);
	}
	
	private void populateArguments(String[] args) {
		// A dash token starts a new key and the following plain tokens become its values. For
		// example, "-session player -trace net ui" gives session=[player] and trace=[net, ui].
		String currentKey = null;
		for (String arg : args) {
			if (arg.startsWith("-")) {
				// A lone "-" is ignored, so the values after it go to the previous key.
				if (arg.length() > 1) {
					// Only the first dash is removed, so "--log" is stored under "-log".
					currentKey = arg.substring(arg.indexOf("-") + 1);
					appProps.put(currentKey, new ArrayList<String>());
				}
			} else {
				// Tokens that appear before any key are dropped.
				if (currentKey == null || currentKey.equals("")) {
					continue;
				}
				appProps.addValue(currentKey, arg);
			}
		}
		
		// Handle certain arguments.
		if (appProps.containsKey(LOG_ARG)) {
			List<String> logfile = appProps.get(LOG_ARG);
			// A second value such as "-log a.txt b.txt" ends the process with status 1. A file
			// that cannot be opened is only reported, and logging carries on as before.
			if (logfile.size() > 1) {
				LogSupport.error("Too many log files specified."); //$NON-NLS-1$
				ExTRA.exit(1);
			} else {
				try {
					LogSupport.setLogFile(new File(logfile.get(0)));
				} catch (IOException iox) {
					LogSupport.error("Unable to set log file '"
							+ logfile.get(0) + "' - " + iox.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (appProps.containsKey(TRACE_ARG)) {
			final List<String> flags = appProps.get(TRACE_ARG);
			for (final String flag : flags) {
				// Each value names a debug flag to switch on; "-trace net ui" enables two flags.
				DebugFlag.get(flag).setEnabled(true);
			}
		}
		
		// Called only after the arguments are stored.
		contentCaptureProvider.init();
	}
		
	/** Run in the background; finish initialization which takes longer. */
	public void run() {
		// load static preferences
		loadPrefs();
		// Tuning comes after loadPrefs because updateTuningParameters works from the preferences
		// just loaded.
		setTuningParams();
		
		//load UI early to expose state events
		final ApplicationUIProxy ui = uiProv.get();
		versionMgr.registerComponent(ui);
		// The UI is created before module loading so it can receive the progress and state
		// callbacks registered in loadModules.
		ui.applicationStarting();
		
		// This count is held through module loading and feature registration and released only at
		// the end of run.
		loadingStatus.increment();
		// load plug-ins from modules
		loadModules();
		
		//Register options and menu items
		registerFeatures();
		
		ui.applicationRunning();
		
		// Runs after every module has loaded, so a key no module read, such as a misspelled
		// "-sesion", is reported once per key.
		logUnreadApplicationProperties();
		loadingStatus.decrement();
	}

	private void logUnreadApplicationProperties() {
		Iterator<String> it = appProps.getUnreadKeys().iterator();
		while (it.hasNext()) {
			logger.error(it.next() + " application property was not read by any module");
		}
	}
	
	private void loadModules() {
		I18n branding = brandingProvider.get();
		// The base module list is always added first, followed by one session-specific list.
		locator.appendPropertiesLocation(branding.getString(BrandingI18nProvider.Values.MODULE_LOADING_PROPS_FILE));
		
		List<String> session = appProps.get(SESSION_ARG);
		if (session != null && !session.isEmpty()) {
			// Matching ignores case; with no session argument the online list is used, and any
			// other value throws out of run().
			if (session.get(0).equalsIgnoreCase(PLAYER_SESSION)) {
				locator.appendPropertiesLocation(branding.getString(BrandingI18nProvider.Values.PLAYER_MODULE_PROPS_FILE));	
			} else if (session.get(0).equalsIgnoreCase(ONLINE_SESSION)) {
				locator.appendPropertiesLocation(branding.getString(BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
			} else {
				throw new IllegalArgumentException("Argument for session [" 
						+ session.get(0) + "] was not recognized");
			}
		} else {
			locator.appendPropertiesLocation(branding.getString(BrandingI18nProvider.Values.ONLINE_MODULE_PROPS_FILE));
		}
		
		if (appProps.containsKey(UNLOAD_ARG)) {
			List<String> unloads = appProps.get(UNLOAD_ARG);
			// "-unload a,b" gives ["a","b"], but "-unload a b" supplies two values and ends the
			// process with status 1.
			if (unloads.size() > 1) {
				LogSupport.error("Too many unload specifications."); //$NON-NLS-1$
				ExTRA.exit(1);
			} else {
				final String[] notloadedModules = unloads.get(0).split(",");
				locator.noteNotloadedModules(notloadedModules);
			}
		}
		
		// These functors and listeners are registered before loadModules so they also see the
		// initial load.
		modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
		modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
		modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
		modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());
		modules.addStateListener(startExitListener);
		
		modules.addProgressListener(new ProgressListener() {
			// The UI is fetched once, when this listener is created, and reused for every progress
			// event.
			ApplicationUIProxy ui = uiProv.get();
			@Override
			public void progressUpdated(ProgressEvent e) {
				int step = e.getProgress();
				int max = e.getProgressSrc().getMax();
				String desc = e.getProgressDescription();
				
				ui.applicationLoading(step, max, desc);
			}
		});

		ModulesStateListener stateListener = new ModulesStateListener() {
			// These initializers run while the listener is being built, so a state name the
			// container does not know fails here, before any module loads.
			private final ModulesState STATE_START = getState("start");
			private final ModulesState STATE_ATTACH = getState("attach");
			private final ModulesState STATE_DETACH = getState("detach");
			private final ModulesState STATE_STOP = getState("stop");
			private ApplicationUIProxy ui = uiProv.get();

			private ModulesState getState(String name) {
				ModulesState result = modules.getState(name, ModulesState.Status.ENTERING);
				
				if (result == null) {
					throw new RuntimeException("Failed to get " + name + " state constant");
				}
				return result;
			}

			@Override
			public void moduleStateChanged(ModulesState state) {
				// Only the ENTERING status of these four states drives the UI; every other state
				// change is ignored.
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
		
		modules.loadModules(locator);
		
		// Replaces the product-name-and-version pair set in initExtraSystem with the version list
		// gathered while modules loaded.
		ExTRA.setApplication(versionMgr.getProductName(), versionMgr.getVersions());
	}

	//Feature and Feature Listeners
	private void registerFeatures() {
		FeatureBroker broker = brokerProv.get();
		I18n i18n = I18n.create(this);
		
		//Add exit feature
		ActionFeature exitFeature = broker.createActionFeature(this, "/classroom/exit",
				i18n.getString(StringsProperties.MENUS_FILE_EXIT),
				i18n.getString(StringsProperties.MENUS_FILE_EXIT_DESC));
		// Choosing Exit goes through doShutdownQuery, so quit vetoes and the UI confirmation
		// apply.
		exitFeature.addActionFeatureListener(new ActionFeatureListener() {
			@Override
			public void actionPerformed(ActionFeatureEvent event) {
				doShutdownQuery();
			}
		});
		exitFeature.setEnabled(true);
		broker.addFeature(exitFeature);
		
		//Add Extra preferences
		if (ExTRA.isInitialized()) {
			// Added only when ExTRA initialized; the provider builds a panel on every call to get.
			extraPrefsFeature = broker.createComponentFeature(this,
					"/classroom/extraPrefs", 
					new ComponentProvider() {

						@Override
						public Component get(ComponentFeature feature) {
							return extraPrefsProv.get();
						}
					},								  
					"",
					"");
			broker.addFeature(extraPrefsFeature);
		}
	}

	private void doShutdownQuery() {
		// Stops at the first implementation that refuses, so later ones are not asked. The UI is
		// asked to confirm only after all of them agree.
		List<QuitQueryAPI> quitQueryAPIs = imps.findAll(QuitQueryAPI.class);
		for (QuitQueryAPI query : quitQueryAPIs) {
			if (!query.canQuit()) {
				return;
			}
		}
		final ApplicationUIProxy ui = uiProv.get();
		if (!ui.quitApplicationRequested()) {
			return;
		}
		doShutdown();
	}
	
	/**
	 * Created with the instance and shared by doShutdown, which either calls it directly or
	 * registers it with the loading status.
	 */
	LoadingStatusListener readyStateListener = new AppLoadingStatusListener();
	
	private class AppLoadingStatusListener implements LoadingStatusListener {
		@Override
		public void onStatusChange(LoadingStatus statusSource, String entityName) {
			
			// Removes itself first so a later status change cannot save preferences or exit a
			// second time.
			loadingStatus.removeListener(readyStateListener);
			savePrefs();
			ExTRA.exit(0);
		}
	}
	
	/**
	 * Can be called directly, without the quit queries and confirmation that doShutdownQuery
	 * performs.
	 */
	public void doShutdown() {
		//run a UI swapover
		final ApplicationUIProxy ui = uiProv.get();
		// Called on the caller's thread before the background work starts.
		ui.applicationQuitting();
		
		//run shutdown on background thread
		new Thread("Shutdown thread") {
			public void run() {
				//block shutdown till true shut down occurs
				loadingStatus.increment();
				modules.unloadModules();
				loadingStatus.decrement();

				//Check if already ready
				if (loadingStatus.isReady()) {
					readyStateListener.onStatusChange(null, null);
				} else {
					loadingStatus.addListener(readyStateListener);
				}
			}
		}.start();
	}

	private void setTuningParams() {
		try {
			// A failure here is logged and the command-line tuning values are still applied.
			prefs.updateTuningParameters();
		} catch (Throwable t) {
			logger.exception(this, "loadPrefs", t, true); //$NON-NLS-1$
		}

		if (appProps.containsKey(TUNING_ARG)) {
			for (String param : appProps.get(TUNING_ARG)) {
				try {
					// Each "-tuning" value is read separately, so one unknown parameter is logged
					// and the rest are still read.
					TuningParamReader.read(param);
				} catch (UnknownTuningParamException e) {
					logger.error(this, "run", e.getMessage());
				}
			}
		}
	}
	
	private void loadPrefs() {
		// Passes false so reading never creates the preferences directory.
		prefs.setFile(getPreferencesFile(false));
		try {
			// Preferences are loaded only when the content-capture status reports echoing data;
			// otherwise the in-memory defaults stay.
			if (contentCaptureProvider.get().isEchoingData()) {
				prefs.load();
			}
		} catch (IOException iox) {
			logger.exception(this, "loadPrefs", iox, false, //$NON-NLS-1$
					"Error while loading preferences."); //$NON-NLS-1$
		}
	}
	/**
	 * Has the same echoing-data condition as loadPrefs, and also creates the file's parent
	 * directory before writing.
	 */
	private void savePrefs() {
		try {
			if (contentCaptureProvider.get().isEchoingData()) {
				File preferencesFile = getPreferencesFile();
				if (!preferencesFile.getParentFile().exists()) {
					preferencesFile.getParentFile().mkdirs();
				}
				prefs.setFile(preferencesFile);
				prefs.save();
			}

		} catch (IOException iox) {
			logger.exception(this, "savePrefs", iox, false, //$NON-NLS-1$
					"Error while saving preferences."); //$NON-NLS-1$
		}
	}
	
	public File getPreferencesDir() {
		return getPreferencesDir(true);
	}
	
	/**
	 * The directory is Platform.getPreferencesDir() plus the cleaned PREF_DIR_NAME. It is created
	 * only when asked and missing; the result of mkdirs is not checked.
	 */
	public File getPreferencesDir(boolean allowCreateDir) {
		File dir = new File(Platform.getPreferencesDir(),
				Platform.cleanFilename(PREF_DIR_NAME, false));
		
		if (!dir.exists() && allowCreateDir) {
			dir.mkdirs();
		}

		return dir;
	}
	
	private File getPreferencesFile() {
		return getPreferencesFile(true);
	}

	private File getPreferencesFile(boolean allowCreateDir) {
		File dir = getPreferencesDir(allowCreateDir);
		
		String filename;
		
		try {
			// Any failure to look up the branded file name falls back to DFT_PREF_NAME, and either
			// name is then passed through cleanFilename.
			filename = brandingProvider.get().getStringLegacy("Collaborate.settings");
		} catch (Throwable t) {
			filename = DFT_PREF_NAME;
		}
		
		filename = Platform.cleanFilename(filename, true);
		return new File(dir, filename);
	}
	
	/**
	 * Initialize the extra diagnostics system.
	 *
	 * @param   brandedI18n    Internationalization tools.
	 * @param   args    Command line arguments.
	 */
	private void initExtraSystem(I18n brandedI18n, String[] args)
	{
		// Installed first so exceptions on any thread during the rest of startup reach the
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

		URL extraURL = null;
		try {
			extraURL =
				new URL(brandedI18n.getStringLegacy("Collaborate.ExTRA_URL"));
		}
		catch (Exception ex) {
			// A missing or malformed URL is logged and ExTRA.init receives null.
			logger.exception(null, "launch", ex, false);
		}
		String appName = brandedI18n.getString(BrandingI18nProvider.Values.APP_NAME);
		try
		{
			// The property file lives in the same subfolder as the preferences file. If the
			// canonical path cannot be resolved, the stack trace is printed and ExTRA keeps its
			// own defaults.
			ExTRA.setPropertyFilePath(Platform.getPreferencesDir().getCanonicalPath() + File.separator
					+ PREF_DIR_NAME);
			ExTRA.setPropertyFileName(Platform.cleanFilename("ExTRA.properties", true));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		ExTRA.init(this, extraURL, appName);
		// Limits the recorded class hierarchy and excludes one paint method from diagnostics.
		ExTRA.addHeirarchy("com.dormelio");
		ExTRA.addIgnored("com.dormelio.groupware.module.contentcapture.SwingCaptureFrame.paint");
		ExTRA.setMessageResource(brandedI18n.getStringLegacy("Collaborate.ExTRAmessage"));
		ExTRA.setIcon(brandedI18n.getIcon(BrandingI18nProvider.Values.SYS_ICON));

		String appVer = versionMgr.getProductName() + " " + versionMgr.getProductVer();
		ExTRA.setApplication(appVer, appVer);
		ExTRA.setField("edition", brandedI18n.getString(BrandingI18nProvider.Values.EDITION_NAME));

		StringBuffer cmdLine = new StringBuffer();
		// Each argument is followed by a newline, so ["-session","online"] is recorded as
		// "-session\nonline\n".
		for (int i=0; i<args.length; i++) {
			cmdLine.append(args[i]);
			cmdLine.append("\n");
		}
		ExTRA.setField("args", cmdLine.toString());
		ExTRA.setField("jre", Platform.getJavaInfo());
		ExTRA.setField("os", Platform.getOSName() + " " + Platform.getVersionString() +
				" " + Platform.getArchName());

		// Activate the bad Java cache exception handler.
		BadCacheExceptionFilter badCacheFilter = new BadCacheExceptionFilter(this, appName);
		try
		{
			String infoURL = brandedI18n.getStringLegacy(
					"Collaborate.clearJavaCacheInfoURL");
			// The info URL is set only when the branded string is present and not blank; a missing
			// string throws and is ignored.
			if ((infoURL != null) && (infoURL.trim().length() > 0))
				badCacheFilter.setInfoURL(infoURL);
		} catch (Throwable t) {
			//Ignore missing string - nothing to set
		}
		ExTRASupport.addExceptionFilter(badCacheFilter);
	}
}
