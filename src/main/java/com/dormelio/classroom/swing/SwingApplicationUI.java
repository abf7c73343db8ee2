/*
 * Runs the Swing side of the classroom client's lifecycle. A static block installs the look and
 * feel, and Guice fills the collaborators through the constructor and the init methods. The
 * lifecycle callbacks then move the user from an undecorated splash frame to the main session
 * frame: applicationStarting shows the splash and queues menu, close and license wiring, and
 * applicationRunning closes the splash and, once it is gone, showMainFrame shows the session pane.
 * A loading counter is raised on injection and in the quit task, and lowered in showMainFrame and
 * after the frame is disposed. start and stop publish and revoke a hide-content API whose state
 * lives in HideContentImpl, with RestoreContentInfo holding the snapshot that lets a hide be
 * undone.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.ApplicationUIProxy;
import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.swing.components.skin.shade.ShadeLookAndFeel;
import com.dormelio.classroom.swing.location.AudioNotificationLocationHandler;
import com.dormelio.classroom.swing.location.CaptionWindowLocationHandler;
import com.dormelio.classroom.swing.location.ContextualMenuLocation;
import com.dormelio.classroom.swing.location.HotKeyLocationHandler;
import com.dormelio.classroom.swing.location.VisualNotificationLocationHandler;
import com.dormelio.classroom.swing.location.WindowLocationHandler;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.extra.ExTRA;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.hints.HintingEngine;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.HideContentAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProviderImpl;
import com.dormelio.platform.Platform;
import com.dormelio.platform.macos.MacAppUtils;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.VersionManager;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.xml.sax.SAXException;

/**
 * Singleton scope gives one instance, so the frame, the hide state and the license feature are
 * shared by every caller.
 */
@Singleton
public class SwingApplicationUI implements ApplicationUIProxy {

	/**
	 * Preference key rewritten with the current version string each time showMainFrame runs.
	 */
	private static final String LAST_VERSION_PROP = "collaborate.lastVersion";
	/**
	 * Preference key for the highest accepted version; checkLicenseAgreement compares its major
	 * number with the product's, and acceptLicense raises it.
	 */
	private static final String MAX_VERSION_PROP = "collaborate.maxVersion";

	/**
	 * Written by the lifecycle callbacks and read inside a task queued on the Swing runner;
	 * volatile makes the latest write visible to that task.
	 */
	private volatile boolean running = false;

	private I18n i18n = I18n.create(this);

	private MainFrame mainFrame;
	private FeatureBroker featureBroker;
	private Preferences preferences;
	private PreferencesUIClerk preferencesClerk;
	private AboutUIClerk aboutClerk;
	private Provider<MainMenuBar> menuProvider;

	@Inject
	private LoadingSplashContentPane splashContentPane;

	@Inject
	private LoginContentPane loginContentPane;

	@Inject
	private SessionContentPane sessionContentPane;

	private ContentCapture contentCapture;
	private ComponentFeature licenseFeature;

	private Logger logger;
	private SwingRunner swingRunner;
	private VersionManager versionMgr;
	private BrandingI18nProvider brandingProvider;
	private Imps imps;
	private HideContentImpl hideContentImps;

	private LoadingStatus loadingStatus;

	private ApplicationProperties appProps;
	/**
	 * Defaults to showing the panel; initAppArguments clears it when the noLicenseDialog argument
	 * is present.
	 */
	private boolean showLicenseDialog = true;

	/**
	 * Runs once at class load, before any instance or component exists, so every frame and dialog
	 * built here uses the shade look and feel.
	 */
	static
	{
		/* MacOS "native" look parameter */
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		try
		{
			UIManager.setLookAndFeel(new ShadeLookAndFeel());
		}
		catch (Exception ex)
		{
			// Rethrowing unchecked makes class initialization fail, so the class cannot be used at
			// all without its look and feel.
			throw new RuntimeException(ex);
		}
	}

	@Inject
	public SwingApplicationUI(MainFrame mainFrame, DialogParentProviderImpl parentProvider)
	{
		// On macOS the application menu's About, Preferences and Quit items are bound by
		// reflection to the public no-argument methods below, so renaming them breaks the lookup;
		// a failure is printed and construction goes on.
		if (Platform.getOS() == Platform.OS_MAC_OS_X)
		{
			MacAppUtils mac = new MacAppUtils();

			try
			{
				Class<?> clazz = getClass();

				mac.setAboutHandler(this, clazz.getMethod("showAbout"));
				mac.setPreferencesHandler(this, clazz.getMethod("showPreferences"));
				mac.setQuitHandler(this, clazz.getMethod("requestQuit"));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Popups become heavyweight windows, so they are not drawn behind heavyweight components.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		this.mainFrame = mainFrame;
		// Dialogs that take their parent from the provider are owned by the main frame, even
		// before it is shown.
		parentProvider.setDialogParent(mainFrame);
	}

	@Inject
	public void initLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Inject
	public void initSwingRunner(SwingRunner swingRunner)
	{
		this.swingRunner = swingRunner;
	}

	@Inject
	public void initVersionManager(VersionManager versionMgr)
	{
		this.versionMgr = versionMgr;
	}

	@Inject
	public void initBranding(BrandingI18nProvider brandingProvider)
	{
		this.brandingProvider = brandingProvider;
	}

	@Inject
	public void initLoadingStatus(LoadingStatus loadingStatus)
	{
		this.loadingStatus = loadingStatus;
		// Registers the UI as a loading participant; the matching decrement comes in
		// showMainFrame, after the splash has closed.
		loadingStatus.increment();
	}

	@Inject
	public void initFeatureBroker(FeatureBroker featureBroker)
	{
		this.featureBroker = featureBroker;
	}

	@Inject
	public void initPreferences(Preferences preferences)
	{
		this.preferences = preferences;
	}

	@Inject
	public void initPreferencesClerk(PreferencesUIClerk preferencesClerk)
	{
		this.preferencesClerk = preferencesClerk;
	}

	@Inject
	public void initAboutClerk(AboutUIClerk aboutClerk)
	{
		this.aboutClerk = aboutClerk;
	}

	@Inject
	public void initMenuBar(Provider<MainMenuBar> menuProvider)
	{
		this.menuProvider = menuProvider;
	}

	@Inject
	public void initContentCapture(ContentCaptureProvider contentCaptureProvider)
	{
		// Fetched once and reused for the splash, the main frame and the license check.
		contentCapture = contentCaptureProvider.get();
	}

	@Inject
	public void initHandlers(BrokerAdapter adapter,
		WindowLocationHandler windowHandler, CaptionWindowLocationHandler captionWindowHandler,
		VisualNotificationLocationHandler visualNotification,
		AudioNotificationLocationHandler audioNotification,
		ContextualMenuLocation contextMenuHandler, HotKeyLocationHandler hotKeys)
	{
		// Each key names a location in the broker. The caption handler is initialized before it is
		// registered, and the visual notification registers the handler it exposes rather than
		// itself.
		adapter.addLocationHandler("window", windowHandler);
		captionWindowHandler.initializeLocationHandler();
		adapter.addLocationHandler("window.caption",
			captionWindowHandler);
		adapter.addLocationHandler("notify.visual",
			visualNotification.getLocationHandler());
		adapter.addLocationHandler("notify.audio",
			audioNotification);
		adapter.addLocationHandler("menus.context",
			contextMenuHandler);
		adapter.addLocationHandler("hotKey", hotKeys);
	}

	@Inject
	public void initImps(Imps imps)
	{
		this.imps = imps;
	}

	@Inject
	public void initHintEngine(HintingEngine engine)
	{
		try
		{
			// The configuration is a classpath resource beside this class; parse and read failures
			// are logged instead of thrown, so injection is not aborted.
			engine.configure(getClass()
				.getResource("GeminiHintConfig.xml"), i18n);
			if (SwingDebug.HINTING.show())
			{
				LogSupport.message(this, "initHintEngine", "Loaded hint configuration.");
			}
		}
		catch (SAXException sx)
		{
			LogSupport.exception(this, "initHintEngine", sx, true,
				"Unable to parse hint configuration");
		}
		catch (IOException e)
		{
			LogSupport.exception(this, "initHintEngine", e, true,
				"while loading hint configuration");
		}
	}

	@Inject
	public void initAppArguments(ApplicationProperties args) throws IOException
	{
		// Only the presence of the key counts, not its value.
		if (args.containsKey("noLicenseDialog"))
			showLicenseDialog = false;
		else
			showLicenseDialog = true;
	}

	public void showAbout()
	{
		aboutClerk.setAboutBoxVisible(true);
	}

	public void showPreferences()
	{
		preferencesClerk.setPreferencesDialogVisible(true);
	}

	/**
	 * macOS Quit and the window close button both come here, so quitting goes through the exit
	 * action feature's listeners; if no feature is registered at that path, nothing happens.
	 */
	public void requestQuit()
	{
		ActionFeature f = featureBroker.getFeatureAs(
			ActionFeature.class, "/classroom/exit");
		if (f != null)
		{
			f.fireActionFeatureListeners();
		}
	}

	/**
	 * Builds and shows the splash frame right away on the calling thread, then hands main-frame
	 * setup to the Swing runner as a later task.
	 */
	public void applicationStarting()
	{
		I18n branding = brandingProvider.get();
		JFrame f = new JFrame();
		f.setUndecorated(true);
		if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
		{
			f.setIconImage(branding.getImage(BrandingI18nProvider.Values.SYS_ICON));
		}
		if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
		{
			f.setTitle(branding.getString(BrandingI18nProvider.Values.APP_NAME));
		}
		splashContentPane.setInitialFocus();
		splashContentPane.setFrame(f);
		splashContentPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		f.setContentPane(splashContentPane);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		contentCapture.addAlwaysEcho(splashContentPane);
		contentCapture.iconifyIfNotEchoing(f);
		swingRunner.invokeLater(new Runnable()
		{

			public void run()
			{
				mainFrame.setJMenuBar(menuProvider.get());
				// Closing does nothing by itself; the listener sends it to requestQuit so the exit
				// feature decides.
				mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				mainFrame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						requestQuit();
					}
				});
				// The license check runs only while content capture is echoing data, and only
				// after the menu bar and close handling are in place in the same task.
				if (contentCapture.isEchoingData())
				{
					checkLicenseAgreement();
				}
			}
		});
	}

	@Override
	public void applicationLoading(int stepIndex, int stepCount, String description)
	{
		splashContentPane.setProgress(stepIndex, stepCount, description);
	}

	@Override
	public void start()
	{
		// A new implementation is made on each start and published through Imps under the
		// hide-content API.
		hideContentImps = new HideContentImpl();
		imps.provideAPI(HideContentAPI.class, hideContentImps);
	}

	@Override
	public void attach()
	{
	}

	@Override
	public void detach()
	{
	}

	@Override
	public void stop()
	{
		// The null guard turns a second stop, or a stop before start, into a no-op; a hidden area
		// is restored before the reference is dropped.
		if (hideContentImps != null)
		{
			imps.revokeAPI(HideContentAPI.class, hideContentImps);
			if (hideContentImps.isContentAreaHidden())
			{
				hideContentImps.restoreContentArea();
			}
			hideContentImps = null;
		}
	}

	/**
	 * Closes the splash screen and shows the main frame once the splash
	 * frame is gone.
	 */
	public void applicationRunning()
	{
		// Set before the task is queued, so showMainFrame sees true unless applicationQuitting has
		// cleared it first.
		running = true;
		Runnable r = new Runnable()
		{

			// Both paths below share this task, so the main frame is shown the same way however
			// the splash ends.
			private Runnable doShowMainFrame = new Runnable()
			{

				public void run()
				{
					showMainFrame();
				}
			};

			public void run()
			{
				// When close() returns false, as while the license panel has set the splash not
				// ready to close, the main frame waits for the splash frame's windowClosed event.
				if (splashContentPane.close())
				{
					swingRunner.invokeLater(doShowMainFrame);
				}
				else
				{
					JFrame f = splashContentPane.getFrame();
					f.addWindowListener(new WindowAdapter()
					{
						public void windowClosed(WindowEvent e)
						{
							swingRunner.invokeLater(doShowMainFrame);
						}
					});
				}
			}
		};

		swingRunner.invokeLater(r);
	}

	/**
	 * @return <code>true</code>; quitting is always allowed
	 */
	public boolean quitApplicationRequested()
	{
		return true;
	}

	/**
	 * Restores the content area and disposes of the main frame.
	 */
	public void applicationQuitting()
	{
		running = false;
		swingRunner.invokeLater(new Runnable()
		{

			public void run()
			{
				// Raising the count around the teardown keeps it from falling while the frame is
				// still being disposed.
				loadingStatus.increment();
				if (hideContentImps != null)
				{
					hideContentImps.restoreContentArea();
				}
				mainFrame.setVisible(false);
				mainFrame.dispose();
				loadingStatus.decrement();
			}
		});
	}

	/**
	 * Example: a stored max of "4.2" gives major 4, so a product major of 5 shows the panel and 4
	 * does not; an unparseable value counts as 0. A missing, empty or malformed license or privacy
	 * URL skips the panel, and any other throwable is logged rather than passed up.
	 */
	private void checkLicenseAgreement()
	{
		String maxVers;
		try
		{
			maxVers = preferences.getSetting(MAX_VERSION_PROP, "0.0");

			int majorVers = 0;
			try
			{
				majorVers = VersionManager.parse(maxVers)[0];
			}
			catch (Throwable t)
			{
				majorVers = 0;
				logger.exception(this, "checkLicenseAgreement", t, true,
					new StringBuffer().append("Parsing ").append(MAX_VERSION_PROP)
						.append(" '").append(maxVers).append("'").toString());
			}
			if (versionMgr.getProductMajorVersion() > majorVers && showLicenseDialog)
			{
				I18n branding = brandingProvider.get();
				String licenseTextUrl = null;
				String text = null;
				String licenseTextUrlResourceName = "License.licenseTextURL";
				try
				{
					licenseTextUrl = branding.getStringLegacy(licenseTextUrlResourceName);
					if (licenseTextUrl == null) return;
					if ("".equals(licenseTextUrl)) return;
					// The URL object is built only to check syntax; a MalformedURLException is
					// logged and ends the check.
					new URL(licenseTextUrl);
				}
				catch (MissingResourceException mre)
				{
					/*
					 * It's okay if this resource does not exist, there just
					 * isn't a license agreement needed in this situation.
					 */
					return;
				}
				catch (MalformedURLException mux)
				{
					logger.exception(this, "checkLicenseAgreement", mux, true, "Parsing '"
						+ licenseTextUrl + "'");
					return;
				}
				String privacyTextUrl = null;
				String privacyCenterUrlResourceName = "License.privacyTextURL";
				try
				{
					privacyTextUrl = branding.getStringLegacy(privacyCenterUrlResourceName);
					if (privacyTextUrl == null) return;
					if ("".equals(privacyTextUrl)) return;
					new URL(privacyTextUrl);
				}
				catch (MissingResourceException mre)
				{
					/*
					 * It's okay if this resource does not exist, there just
					 * isn't a privacy agreement needed in this situation.
					 */
					return;
				}
				catch (MalformedURLException mux)
				{
					logger.exception(this, "checkLicenseAgreement", mux, true, "Parsing '"
						+ privacyTextUrl + "'");
					return;
				}
				// The loaded text is a MessageFormat pattern in which {0} becomes the license URL
				// and {1} the privacy URL.
				byte[] htmlBytes = branding.getResource(
					"License.licensePanelText").load();
				text = MessageFormat.format(new String(htmlBytes), new Object[] {
					licenseTextUrl, privacyTextUrl });
				showLicenseAgreement(text);
			}
		}
		catch (Throwable t)
		{
			logger.exception(this, "checkPrivacyAgreement", t, true);
		}
	}

	private void showLicenseAgreement(String text)
	{
		// The panel reaches the splash a Swing event later; until it is accepted the splash
		// must not close, even when the modules finish loading first.
		splashContentPane.setReadyToClose(false);
		String path = "/classroomSwing/licenseFeature";
		String name = i18n.getString(StringsProperties.SWINGAPPLICATIONUI_LICENSEFEATURENAME);
		// The provider builds the panel lazily, the first time the broker asks for the component,
		// and returns that same instance afterwards.
		ComponentProvider provider = new ComponentProvider()
		{

			private LicensePanel panel = null;

			public Component get(ComponentFeature feature)
			{
				if (panel == null)
				{
					panel = new LicensePanel(text);
				}
				return panel;
			}
		};
		licenseFeature = featureBroker.createComponentFeature(this, path, provider,
			name, null);
		// Publishing the feature is what makes the panel available to be shown; acceptLicense
		// unpublishes it.
		featureBroker.setFeaturePublished(licenseFeature, true);
	}

	/**
	 * Stores the accepted version. The stored max falls back to the last shown version and then to
	 * "0.0", and is replaced only if the running version is newer. Example: a stored 4.1 with
	 * running 5.0 becomes 5.0, while a stored 6.0 with running 5.0 stays 6.0.
	 */
	private void acceptLicense()
	{
		if (licenseFeature != null)
		{
			featureBroker.setFeaturePublished(licenseFeature, false);
		}
		String prevVers = preferences.getSetting(LAST_VERSION_PROP, "0.0");
		String maxVers = preferences.getSetting(MAX_VERSION_PROP, prevVers);
		if (versionMgr.isNewerThan(maxVers))
		{
			maxVers = versionMgr.getVersionString(null);
		}
		preferences.setSetting(MAX_VERSION_PROP, maxVers);
	}

	private void showMainFrame()
	{
		// If quitting began before the splash closed, the frame is not shown, but the version
		// setting and the decrement still run so the loading count stays balanced.
		if (running)
		{
			mainFrame.setContentPane(sessionContentPane);
			mainFrame.setVisible(true);
			contentCapture.iconifyIfNotEchoing(mainFrame);
			sessionContentPane.setupShortcuts();
			sessionContentPane.setInitialFocus();
		}
		preferences.setSetting(LAST_VERSION_PROP, versionMgr.getVersionString(null));
		loadingStatus.decrement();
	}

	/**
	 * restoreState holds the snapshot taken at hide time and is null while content is shown.
	 * locker ensures that racing hide and restore calls each claim or release it only once, and
	 * the Swing work then runs outside the lock.
	 */
	private class HideContentImpl implements HideContentAPI
	{

		private final Object locker = new Object();
		private RestoreContentInfo restoreState = null;

		/**
		 * @see HideContentAPI#isContentAreaHidden()
		 */
		public boolean isContentAreaHidden()
		{
			boolean hidden;

			synchronized (locker)
			{
				hidden = restoreState != null;
			}

			return hidden;
		}

		/**
		 * @see HideContentAPI#hideContentArea()
		 */
		public void hideContentArea()
		{
			// The snapshot is built before the lock is taken, so it reads the frame's state at
			// call time; if the area is already hidden it is dropped.
			final RestoreContentInfo neoInfo = new RestoreContentInfo();
			final RestoreContentInfo info;

			synchronized (locker)
			{
				if (restoreState != null) return;

				info = neoInfo;
				restoreState = neoInfo;
			}

			Runnable r = new Runnable()
			{

				public void run()
				{
					info.hide();
				}
			};

			swingRunner.invokeOnEventThread(r);
		}

		/**
		 * @see HideContentAPI#restoreContentArea()
		 */
		public void restoreContentArea()
		{
			final RestoreContentInfo info;

			synchronized (locker)
			{
				// Taking and clearing the state under the lock makes a repeated restore return at
				// once.
				if (restoreState == null) return;

				info = restoreState;
				restoreState = null;
			}

			Runnable r = new Runnable()
			{

				public void run()
				{
					info.restore();
				}
			};

			swingRunner.invokeOnEventThread(r);
		}

		public String getProvider()
		{
			return "Gemini UI";
		}

		public byte getTier()
		{
			return IMPS_TIER_FULL;
		}

		public String toString()
		{
			String desc;

			synchronized (locker)
			{
				// isContentAreaHidden takes locker again; Java monitors are reentrant, so this
				// does not block.
				desc = getClass().getSimpleName() + ": hidden=" + isContentAreaHidden()
					+ " state=" + restoreState;
			}

			return desc;
		}
	}

	/**
	 * Field initializers capture the main frame's extended state, bounds and side-bar divider when
	 * the snapshot is built; hide narrows the frame to the side bar and restore puts these values
	 * back.
	 */
	private class RestoreContentInfo
	{

		private JFrame frame = mainFrame;
		private int frameState = mainFrame.getExtendedState();
		private Rectangle frameBounds = mainFrame.getBounds();
		private SessionContentPane content = sessionContentPane;
		private int sideBarDividerPos = sessionContentPane.getSideBarDividerPosition();

		void hide()
		{
			// An iconified frame is left untouched.
			if ((frameState & Frame.ICONIFIED) != 0) return;

			// A maximized frame is first set to normal, and the stored bounds are replaced with
			// its unmaximized bounds, so restore returns to that size.
			if ((frameState & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0)
			{
				frame.setExtendedState(Frame.NORMAL);
				frameBounds = frame.getBounds();
			}

			Rectangle b = new Rectangle(frameBounds);
			Insets frameInsets = frame.getInsets();
			// The width is the divider position, widened off macOS to the menu bar's preferred
			// width since the menu then sits in the frame, plus the side insets. Example: divider
			// 250, menu 300, insets 8 and 8 give 316, and the frame shrinks only if it is wider
			// than that.
			int w = sessionContentPane.getSideBarDividerPosition();

			if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
			{
				JMenuBar menuBar = frame.getJMenuBar();
				Dimension min = menuBar.getPreferredSize();

				if (min != null)
				{
					w = Math.max(w, min.width);
				}
			}

			sessionContentPane.hideContentArea();
			w += frameInsets.left + frameInsets.right;

			if (w < b.width)
			{
				b.width = w;
				mainFrame.setBounds(b);

				// In a later event, hands a copy of the pre-hide bounds, not the narrowed ones, to
				// updateBoundsPreference.
				Runnable r = new Runnable()
				{

					private Rectangle bounds = new Rectangle(frameBounds);

					public void run()
					{
						mainFrame.updateBoundsPreference(bounds);
					}
				};

				swingRunner.invokeLater(r);
			}
		}

		/**
		 * Bounds are set first. If the extended state differs from the snapshot, it is restored in
		 * one event and the divider in the next; otherwise only the divider is queued.
		 */
		void restore()
		{
			frame.setBounds(frameBounds);

			Runnable r2 = new Runnable()
			{

				public void run()
				{
					content.setSideBarDividerPosition(sideBarDividerPos);
				}
			};

			Runnable r1 = new Runnable()
			{

				public void run()
				{
					frame.setExtendedState(frameState);
					swingRunner.invokeLater(r2);
				}
			};

			int curState = frame.getExtendedState();

			swingRunner.invokeLater(curState != frameState ? r1 : r2);
		}

		public String toString()
		{
			return getClass().getSimpleName() + ": frame='" + frame.getTitle()
				+ "',bounds=" + frameBounds + ",content=" + content.hashCode()
				+ ",divider=" + sideBarDividerPos;
		}
	}

	/**
	 * Shows the license HTML, whose links open in the browser, above Cancel and Accept buttons;
	 * Accept records the version and flushes ExTRA properties, and Cancel logs and ends the
	 * process with status 0.
	 */
	private class LicensePanel extends JPanel
	{

		private JTextPane textPane = new JTextPane();
		private JButton acceptBtn = new JButton();
		private JButton cancelBtn = new JButton();
		private Border border = null;

		LicensePanel(String licenseText)
		{
			super(new BorderLayout(0, 6));

			if (licenseText == null)
			{
				throw new IllegalArgumentException("null license text");
			}

			textPane.setEditable(false);
			textPane.setContentType("text/html");
			textPane.setText(licenseText);
			textPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

			I18n branding = brandingProvider.get();
			acceptBtn.setText(branding.getStringLegacy("License.licenseAcceptBtn"));
			cancelBtn.setText(branding.getStringLegacy("License.licenseCancelBtn"));
			textPane.addHyperlinkListener(new HyperlinkListener()
			{

				public void hyperlinkUpdate(HyperlinkEvent ev)
				{
					if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
						showInBrowser(ev.getURL());
					}
				}
			});
			acceptBtn.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent ev)
				{
					acceptLicense();
					ExTRA.flushExTRAProperties();
				}
			});
			cancelBtn.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent ev)
				{
					logger.message(this, "actionPerformed",
						"License rejected, exiting application.");
					System.exit(0);
				}
			});

			final JScrollPane textScroller = new JScrollPane();

			// Both bar policies start as NEVER while the viewport is given its fixed preferred
			// size of 4096 by 95; the vertical policy becomes AS_NEEDED only after the text pane
			// is in place.
			textScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			textScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			textScroller.getViewport().setPreferredSize(
				new Dimension(32 * 128, 95));
			// Keeps the look and feel's border so the listener can put it back after it is removed
			// below.
			border = textScroller.getBorder();

			// Show the scroller border only while the vertical scroll bar is visible
			ComponentListener sbl = new ComponentAdapter()
			{

				public void componentShown(ComponentEvent ev)
				{
					textScroller.setBorder(border);
				}

				public void componentHidden(ComponentEvent ev)
				{
					textScroller.setBorder(null);
				}
			};

			textScroller.getVerticalScrollBar().addComponentListener(sbl);
			textScroller.setBorder(null);
			textScroller.setViewportView(textPane);
			textScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPane.setOpaque(false);
			buttonPane.add(cancelBtn);
			buttonPane.add(acceptBtn);
			add(textScroller, BorderLayout.CENTER);
			add(buttonPane, BorderLayout.SOUTH);
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
			addAncestorListener(new AncestorListener()
			{

				public void ancestorAdded(AncestorEvent ev)
				{
					// The scroll to the top-left is deferred one event so it runs after the panel
					// is laid out in its new parent.
					Runnable r = new Runnable()
					{

						public void run()
						{
							textPane.scrollRectToVisible(new Rectangle(0, 0, 8, 8));
						}
					};

					swingRunner.invokeLater(r);
				}

				public void ancestorRemoved(AncestorEvent ev)
				{
				}

				public void ancestorMoved(AncestorEvent ev)
				{
				}
			});
		}

		/**
		 * If the browser cannot be launched, an asynchronous error dialog over the text pane shows
		 * the URL and the exception text.
		 */
		private void showInBrowser(URL url)
		{
			try
			{
				BrowserUtil.gotoURL(url.toString());
			}
			catch (IOException iox)
			{
				String title = i18n.getString(StringsProperties.SWINGAPPLICATIONUI_BROWSERFAILEDTITLE);
				String msg = i18n.getString(StringsProperties.SWINGAPPLICATIONUI_BROWSERFAILEDMSG,
					new Object[] { url.toString(), iox.toString() });
				ModalDialog.showMessageDialogAsync(-1, textPane, msg, title,
					JOptionPane.ERROR_MESSAGE);
			}
		}

		private void showInDialog(URL url)
		{
			try
			{
				JTextPane text = new JTextPane();

				text.setPage(url);
				text.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

				JScrollPane scroller = new JScrollPane(text);

				scroller.setPreferredSize(new Dimension(800, 600));
				scroller.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));

				JPanel content = new JPanel(new BorderLayout());

				content.add(scroller, BorderLayout.CENTER);

				JFrame parent = splashContentPane.getFrame();
				JDialog dlog = new JDialog(parent, true);

				dlog.setContentPane(content);
				dlog.setModal(true);
				dlog.pack();
				dlog.setLocationRelativeTo(parent);
				dlog.show();
			}
			catch (IOException iox)
			{
				String title = i18n.getString(StringsProperties.SWINGAPPLICATIONUI_BROWSERFAILEDTITLE);
				String msg = i18n.getString(StringsProperties.SWINGAPPLICATIONUI_BROWSERFAILEDMSG,
					new Object[] { url.toString(), iox.toString() });
				ModalDialog.showMessageDialogAsync(-1, textPane, msg, title,
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
